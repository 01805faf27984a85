/*
 * Implemented here by VerificationStateTracker, which records each outcome as state, and by
 * VerificationResultCallback, which forwards to a tracker and then resumes a waiting coroutine.
 * VerificationReporter calls onVerified with empty reason lists.
 */
package com.yandex.mobile.ads.quality;

import com.monetization.ads.quality.base.model.AdQualityVerificationError;
import com.monetization.ads.quality.base.model.configuration.AdQualityVerifierAdType;

import java.util.ArrayList;
import java.util.List;

/**
 * Callbacks for ad quality verification outcomes.
 */
public interface VerificationListener {

    /**
     * Takes plain Lists, while the two blocking callbacks below take ArrayLists, so callers of
     * those must pass ArrayList instances.
     */
    void onVerified(Object adObject, AdQualityVerifierAdType adType,
            int adUnitWidth, String adUnitHeight, long verificationFromUnix,
            List blockingReasons,
            List incidentReasons);

    void onShouldBeBlockedOnDisplay(Object adObject, AdQualityVerifierAdType adQualityVerifierAdType,
            String adUnitId, int attempt, String networkName, String creativeId,
            ArrayList blockingReasons,
            ArrayList incidentReasons, long timestamp);

    void onBlocked(Object adObject, AdQualityVerifierAdType adQualityVerifierAdType,
            String adUnitId, int attempt, String networkName, String creativeId,
            ArrayList blockingReasons,
            ArrayList incidentReasons, long timestamp);

    void onError(AdQualityVerificationError adQualityVerificationError);
}
