/*
 * Feeds each verification outcome to a VerificationStateTracker and then resumes a weakly held
 * continuation with a Verified result. That result wraps the tracker's state flow and a
 * verification mode. The tracker is updated before each resume, so the flow handed over already
 * holds the outcome that triggered it, and later callbacks keep updating the same flow.
 */
package com.yandex.mobile.ads.quality;

import com.monetization.ads.quality.base.model.AdQualityVerificationError;
import com.monetization.ads.quality.base.model.AdQualityVerificationMode;
import com.monetization.ads.quality.base.model.configuration.AdQualityVerifierAdType;
import com.monetization.ads.quality.base.result.AdQualityVerificationResult;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import kotlin.Result;

import kotlinx.coroutines.CancellableContinuation;

public final class VerificationResultCallback implements VerificationListener {

    public final VerificationStateTracker tracker;
    public final WeakReference continuationRef;
    /**
     * Null until set. The first of setModeIfAbsent, onShouldBeBlockedOnDisplay, onBlocked or
     * onError fixes it, and later calls leave it unchanged; onVerified never sets it.
     */
    public AdQualityVerificationMode mode;

    public VerificationResultCallback(VerificationStateTracker tracker, WeakReference continuationRef) {
        this.tracker = tracker;
        this.continuationRef = continuationRef;
    }

    @Override
    public void onVerified(Object adObject,
            AdQualityVerifierAdType adQualityVerifierAdType, int adUniId,
            String width, long timestamp,
            List blockingReasons,
            List incidentReasons) {

        // Leaves mode as it is, so a result resumed from here reports FAST_VERIFICATION unless a
        // mode was already set.
        tracker.onVerified(adObject, adQualityVerifierAdType, adUniId, width, timestamp, blockingReasons, incidentReasons);
        resumeIfActive();
    }

    @Override
    public void onShouldBeBlockedOnDisplay(Object adObject,
            AdQualityVerifierAdType adQualityVerifierAdType, String adUnitId, int attempt, String networkName, String creativeId, ArrayList blockingReasons, ArrayList incidentReasons, long timestamp) {

        if (this.mode == null) {
            this.mode = AdQualityVerificationMode.FAST_VERIFICATION;
        }
        tracker.onShouldBeBlockedOnDisplay(adObject, adQualityVerifierAdType, adUnitId, attempt, networkName, creativeId, blockingReasons, incidentReasons, timestamp);
        resumeIfActive();
    }

    @Override
    public void onBlocked(Object adObject,
            AdQualityVerifierAdType adQualityVerifierAdType, String adUnitId, int attempt, String networkName, String creativeId, ArrayList blockingReasons, ArrayList incidentReasons, long timestamp) {

        // The only callback that picks LONG_VERIFICATION. For example, onBlocked as the first call
        // gives LONG, but calling setModeIfAbsent(FAST_VERIFICATION) before it keeps FAST.
        if (this.mode == null) {
            this.mode = AdQualityVerificationMode.LONG_VERIFICATION;
        }
        tracker.onBlocked(adObject, adQualityVerifierAdType, adUnitId, attempt, networkName, creativeId, blockingReasons, incidentReasons, timestamp);
        resumeIfActive();
    }

    @Override
    public void onError(AdQualityVerificationError adQualityVerificationError) {

        if (this.mode == null) {
            this.mode = AdQualityVerificationMode.FAST_VERIFICATION;
        }
        this.tracker.onError(adQualityVerificationError);
        resumeIfActive();
    }

    /**
     * Lets a caller choose the mode before any callback arrives; once a mode is set, this has no
     * effect.
     */
    public void setModeIfAbsent(AdQualityVerificationMode newMode) {
        if (this.mode == null) {
            this.mode = newMode;
        }
    }

    /**
     * Resumes at most once per continuation, because isActive turns false after the first resume;
     * a collected or cancelled continuation is left alone.
     */
    public void resumeIfActive() {

        CancellableContinuation cancellableContinuation = (CancellableContinuation) this.continuationRef.get();

        if (cancellableContinuation != null && cancellableContinuation.isActive()) {

            AdQualityVerificationMode mode = this.mode;

            if (mode == null) {
                mode = AdQualityVerificationMode.FAST_VERIFICATION;
            }

            // Wraps the tracker's live flow rather than a snapshot, so the consumer also sees
            // later state changes.
            VerificationStateFlowImpl stateFlow =
                    new VerificationStateFlowImpl(mode, this.tracker.readOnlyStateFlow);

            cancellableContinuation.resumeWith(
                    Result.constructor_impl(
                            new AdQualityVerificationResult.Verified(stateFlow)
                    )
            );
        }
    }
}
