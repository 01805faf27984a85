/*
 * Converts SDK analysis results into verification errors whose messages name the result and append
 * the SDK. Seven known results become InternalError; anything else becomes UnknownError.
 */
package com.yandex.mobile.ads.quality;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.mediators.AdAnalysisResult;
import com.monetization.ads.quality.base.model.AdQualityVerificationError;

public final class VerificationErrorMapper {

    /**
     * Both branches produce the same format: withAdSdk("VERSION_MISMATCH", null) returns
     * "VERSION_MISMATCH (adSdk=null)", and a non-null SDK is appended through its string form.
     */
    public static String withAdSdk(String str, AdSdk adSdk) {
        if (adSdk != null) {
            return str + " (adSdk=" + adSdk + ")";
        }
        return str + " (adSdk=null)";
    }

    public static AdQualityVerificationError toVerificationError(AdAnalysisResult result, AdSdk adSdk) {
        switch (result) {
            case UNSUPPORTED_AD_NETWORK:
                return new AdQualityVerificationError.InternalError(withAdSdk("UNSUPPORTED_AD_NETWORK", adSdk));
            case VERSION_MISMATCH:
                return new AdQualityVerificationError.InternalError(withAdSdk("VERSION_MISMATCH", adSdk));
            case INVALID_AD_OBJECT:
                return new AdQualityVerificationError.InternalError(withAdSdk("INVALID_AD_OBJECT", adSdk));
            case MISSING_AD_NETWORK_UNIT_ID:
                return new AdQualityVerificationError.InternalError(withAdSdk("MISSING_AD_NETWORK_UNIT_ID", adSdk));
            case NOT_ANALYZED_SDK_NOT_INITIALIZED:
                return new AdQualityVerificationError.InternalError(withAdSdk("NOT_ANALYZED_SDK_NOT_INITIALIZED", adSdk));
            case NOT_ANALYZED_INITIALIZATION_IN_PROGRESS:
                return new AdQualityVerificationError.InternalError(
                        withAdSdk("NOT_ANALYZED_INITIALIZATION_IN_PROGRESS", adSdk));
            case NOT_ANALYZED_POLICY_UNAVAILABLE:
                return new AdQualityVerificationError.InternalError(
                        withAdSdk("NOT_ANALYZED_POLICY_UNAVAILABLE", adSdk));
            // Reached for any result outside the seven listed; its message embeds the result
            // itself ahead of the SDK suffix. A null result throws NullPointerException at the
            // switch and never gets here.
            default:
                return new AdQualityVerificationError.UnknownError(
                        withAdSdk("unknown analysis result: " + result, adSdk));
        }
    }
}
