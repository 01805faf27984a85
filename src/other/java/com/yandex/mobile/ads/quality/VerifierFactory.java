/*
 * Builds a new AdQualityVerifierImpl on every call, each with its own new adapter manager and
 * analyzer; nothing is cached here.
 */
package com.yandex.mobile.ads.quality;

import com.mibefen.sdk.adapter.AdQualityAdapterManager;

public final class VerifierFactory {

    public static AdQualityVerifierImpl createVerifier() {

        AdQualityAdapterManager adapterManager = new AdQualityAdapterManager();
        AdQualityAnalyzer analyzer = new AdQualityAnalyzer();
        return new AdQualityVerifierImpl(adapterManager, analyzer);
    }
}
