/*
 * Provides a process-wide verification policy and verifier factory, each built by its initializer
 * on the first getter call and reused after that.
 */
package com.yandex.mobile.ads.quality;

import kotlin.Lazy;
import kotlin.LazyKt;

public abstract class VerificationServices {

    public static final Lazy verifierFactoryLazy = LazyKt.lazy(VerifierFactoryInitializer.INSTANCE);

    public static final Lazy policyLazy = LazyKt.lazy(PolicyInitializer.INSTANCE);


    public static VerificationPolicy getPolicy() {
        return (VerificationPolicy) policyLazy.getValue();
    }


    public static VerifierFactory getVerifierFactory() {
        return (VerifierFactory) verifierFactoryLazy.getValue();
    }
}
