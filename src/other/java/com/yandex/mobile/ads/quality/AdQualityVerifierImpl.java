/*
 * Holds an adapter manager and an analyzer fixed at construction; VerifierFactory builds each
 * instance with newly created ones of both.
 */
package com.yandex.mobile.ads.quality;

import com.mibefen.sdk.adapter.AdQualityAdapterManager;

public final class AdQualityVerifierImpl implements AdQualityVerifier {

    public final AdQualityAdapterManager adapterManager;

    public final AdQualityAnalyzer analyzer;


    public AdQualityVerifierImpl(AdQualityAdapterManager adapterManager, AdQualityAnalyzer analyzer) {
        this.adapterManager = adapterManager;
        this.analyzer = analyzer;
    }


}
