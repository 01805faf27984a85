/*
 * Turns verification callbacks into an AdQualityVerificationState held in one MutableStateFlow
 * that starts at NotStarted. Each callback replaces the current value outright, so the latest call
 * wins and nothing is merged. Reason lists are only tested for emptiness and passed through, so a
 * null list throws NullPointerException.
 */
package com.yandex.mobile.ads.quality;

import com.monetization.ads.quality.base.model.AdQualityVerificationBlockingReasons;
import com.monetization.ads.quality.base.model.AdQualityVerificationError;
import com.monetization.ads.quality.base.model.AdQualityVerificationIncidentReport;
import com.monetization.ads.quality.base.model.configuration.AdQualityVerifierAdType;
import com.monetization.ads.quality.base.state.AdQualityVerificationState;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;

import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

public final class VerificationStateTracker implements VerificationListener {

    public final MutableStateFlow stateFlow =
            StateFlowKt.MutableStateFlow(AdQualityVerificationState.NotStarted.INSTANCE);

    /**
     * Same object as stateFlow, not a copy. VerificationResultCallback passes it to
     * VerificationStateFlowImpl, which exposes it as a StateFlow.
     */
    public final MutableStateFlow readOnlyStateFlow = stateFlow;

    @Override
    public void onVerified(
            Object adObject,
            AdQualityVerifierAdType adType,
            int adUniId,
            String networkName,
            long timestamp,
            List blockingReasons,
            List incidentReasons
    ) {
        AdQualityVerificationState state;
        // Only when both lists are empty does this give Verified with no report. Otherwise both
        // lists go into an incident report, and even non-empty blocking reasons still produce
        // Verified here.
        if (blockingReasons.isEmpty() && incidentReasons.isEmpty()) {
            state = new AdQualityVerificationState.Verified(null);
        } else {
            state = new AdQualityVerificationState.Verified(
                    new AdQualityVerificationIncidentReport(blockingReasons, incidentReasons)
            );
        }
        stateFlow.setValue(state);
    }

    @Override
    public void onShouldBeBlockedOnDisplay(
            Object adObject,
            AdQualityVerifierAdType adQualityVerifierAdType,
            String adUnitId, int attempt, String networkName, String creativeId,
            ArrayList blockingReasons,
            ArrayList incidentReasons,
            long timestamp) {

        AdQualityVerificationState state;
        // Blocking reasons decide the state: if any are present, the state is
        // ShouldBeBlockedOnDisplay carrying both lists.
        if (!blockingReasons.isEmpty()) {
            state = new AdQualityVerificationState.ShouldBeBlockedOnDisplay(
                    new AdQualityVerificationBlockingReasons(blockingReasons, incidentReasons)
            );
        } else {
            // With no blocking reasons the state falls back to Verified. For example, blocking []
            // with incidents [x] gives a report with an empty blocking list and [x], while both
            // lists empty give Verified(null).
            state = new AdQualityVerificationState.Verified(
                    incidentReasons.isEmpty()
                            ? null
                            : new AdQualityVerificationIncidentReport(CollectionsKt.emptyList(), incidentReasons)
            );
        }

        stateFlow.setValue(state);
    }

    @Override
    public void onBlocked(Object adObject,
            AdQualityVerifierAdType adQualityVerifierAdType,
            String adUnitId, int attempt, String networkName, String creativeId,
            ArrayList blockingReasons,
            ArrayList incidentReasons,
            long timestamp) {

        // Follows the same rule as onShouldBeBlockedOnDisplay, except that non-empty blocking
        // reasons give Blocked.
        stateFlow.setValue(!blockingReasons.isEmpty()
                ? new AdQualityVerificationState.Blocked(
                new AdQualityVerificationBlockingReasons(blockingReasons, incidentReasons))
                : new AdQualityVerificationState.Verified(
                        incidentReasons.isEmpty()
                        ? null
                        : new AdQualityVerificationIncidentReport(
                                CollectionsKt.emptyList(),
                                incidentReasons)));
    }

    @Override
    public void onError(AdQualityVerificationError error) {

        // Overwrites any earlier state, including a Verified or Blocked one.
        stateFlow.setValue(new AdQualityVerificationState.Error(error));
    }
}
