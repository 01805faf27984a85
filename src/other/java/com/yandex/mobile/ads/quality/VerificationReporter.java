/*
 * Reports a clean verification by passing its arguments unchanged to onVerified with empty
 * blocking and incident lists, which VerificationStateTracker records as Verified with no report.
 */
package com.yandex.mobile.ads.quality;

import com.monetization.ads.quality.base.model.configuration.AdQualityVerifierAdType;

import kotlin.collections.CollectionsKt;

public abstract class VerificationReporter {

    public static void reportVerification(VerificationListener verifier, Object adObject, AdQualityVerifierAdType adType, int positionX, String positionY, long windowWidth) {
        verifier.onVerified(adObject, adType, positionX, positionY, windowWidth,
                CollectionsKt.emptyList(), CollectionsKt.emptyList());
    }

}
