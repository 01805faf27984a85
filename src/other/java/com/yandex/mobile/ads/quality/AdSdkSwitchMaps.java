/*
 * Builds two ordinal-indexed lookup tables once, when the class initializes: one for verifiable
 * networks and one for SDKs. Each table is sized to its enum's constant count, so every ordinal
 * has a slot. Both tables use the same label number for corresponding entries, for example
 * APPLOVINMAX and MAX are both 2, and GOOGLE and GAM are both 6.
 */
package com.yandex.mobile.ads.quality;

import com.mibefen.sdk.engine.AdSdk;
import com.monetization.ads.quality.base.model.configuration.AdQualityVerifiableNetwork;

/** Ordinal lookup tables for switches over verifiable networks and MibeFen SDKs. */
public abstract class AdSdkSwitchMaps {
    /**
     * Maps each network's ordinal to a case label from 1 to 17; constants not listed stay 0 and
     * match no case.
     */
    public static final int[] $SwitchMap$com$monetization$ads$quality$base$model$configuration$AdQualityVerifiableNetwork;

    /**
     * Maps each SDK's ordinal to a case label from 1 to 17. Entries left at 0 match no case.
     */
    public static final int[] $SwitchMap$com$mibefen$sdk$engine$AdSdk;

    static {
        // Filled in a local array and assigned to the static field only after all seventeen slots
        // have been attempted.
        int[] networkMap = new int[AdQualityVerifiableNetwork.values().length];
        // A constant absent from the enum at run time throws NoSuchFieldError; catching it leaves
        // that slot at 0 and lets the remaining assignments go ahead, so one missing constant does
        // not abort class initialization.
        try {
            networkMap[AdQualityVerifiableNetwork.APPLOVIN.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            networkMap[AdQualityVerifiableNetwork.APPLOVINMAX.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            networkMap[AdQualityVerifiableNetwork.BIGOADS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            networkMap[AdQualityVerifiableNetwork.CHARTBOOST.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            networkMap[AdQualityVerifiableNetwork.DIGITALTURBINE.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            networkMap[AdQualityVerifiableNetwork.GOOGLE.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            networkMap[AdQualityVerifiableNetwork.ADMOB.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            networkMap[AdQualityVerifiableNetwork.INMOBI.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        try {
            networkMap[AdQualityVerifiableNetwork.IRONSOURCE.ordinal()] = 9;
        } catch (NoSuchFieldError e) {}
        try {
            networkMap[AdQualityVerifiableNetwork.LEVELPLAY.ordinal()] = 10;
        } catch (NoSuchFieldError e) {}
        try {
            networkMap[AdQualityVerifiableNetwork.MINTEGRAL.ordinal()] = 11;
        } catch (NoSuchFieldError e) {}
        try {
            networkMap[AdQualityVerifiableNetwork.MYTARGET.ordinal()] = 12;
        } catch (NoSuchFieldError e) {}
        try {
            networkMap[AdQualityVerifiableNetwork.PANGLE.ordinal()] = 13;
        } catch (NoSuchFieldError e) {}
        try {
            networkMap[AdQualityVerifiableNetwork.TAPJOY.ordinal()] = 14;
        } catch (NoSuchFieldError e) {}
        try {
            networkMap[AdQualityVerifiableNetwork.UNITYADS.ordinal()] = 15;
        } catch (NoSuchFieldError e) {}
        try {
            networkMap[AdQualityVerifiableNetwork.VUNGLE.ordinal()] = 16;
        } catch (NoSuchFieldError e) {}
        try {
            networkMap[AdQualityVerifiableNetwork.YANDEX.ordinal()] = 17;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$monetization$ads$quality$base$model$configuration$AdQualityVerifiableNetwork = networkMap;
        // Built the same way as the network table and with the same numbering; any SDK constant
        // not named below keeps 0.
        int[] sdkMap = new int[AdSdk.values().length];
        try {
            sdkMap[AdSdk.APPLOVIN.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            sdkMap[AdSdk.MAX.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            sdkMap[AdSdk.BIGO_ADS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            sdkMap[AdSdk.CHARTBOOST.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            // FYBER takes 5, the same label DIGITALTURBINE has in the network table.
            sdkMap[AdSdk.FYBER.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            sdkMap[AdSdk.GAM.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            sdkMap[AdSdk.ADMOB.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            sdkMap[AdSdk.INMOBI.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        try {
            sdkMap[AdSdk.IRONSOURCE.ordinal()] = 9;
        } catch (NoSuchFieldError e) {}
        try {
            sdkMap[AdSdk.LEVELPLAY.ordinal()] = 10;
        } catch (NoSuchFieldError e) {}
        try {
            sdkMap[AdSdk.MINTEGRAL.ordinal()] = 11;
        } catch (NoSuchFieldError e) {}
        try {
            sdkMap[AdSdk.MYTARGET.ordinal()] = 12;
        } catch (NoSuchFieldError e) {}
        try {
            sdkMap[AdSdk.PANGLE.ordinal()] = 13;
        } catch (NoSuchFieldError e) {}
        try {
            sdkMap[AdSdk.TAPJOY.ordinal()] = 14;
        } catch (NoSuchFieldError e) {}
        try {
            // UNITY takes 15, matching UNITYADS in the network table.
            sdkMap[AdSdk.UNITY.ordinal()] = 15;
        } catch (NoSuchFieldError e) {}
        try {
            sdkMap[AdSdk.VUNGLE.ordinal()] = 16;
        } catch (NoSuchFieldError e) {}
        try {
            sdkMap[AdSdk.YANDEX.ordinal()] = 17;
        } catch (NoSuchFieldError e) {}
        // Assigned last, after every slot has been attempted.
        $SwitchMap$com$mibefen$sdk$engine$AdSdk = sdkMap;
    }
}
