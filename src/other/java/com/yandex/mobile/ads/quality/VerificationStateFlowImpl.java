/*
 * Pairs a verification mode with the flow of verification states given to it. The constructor
 * takes a MutableStateFlow but stores and returns it typed as StateFlow. Holders of this object
 * therefore see updates made by whoever owns the mutable flow, without gaining its setter through
 * this type.
 */
package com.yandex.mobile.ads.quality;

import com.monetization.ads.quality.base.AdQualityVerificationStateFlow;
import com.monetization.ads.quality.base.model.AdQualityVerificationMode;

import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlow;

public final class VerificationStateFlowImpl implements AdQualityVerificationStateFlow {

    public final AdQualityVerificationMode verificationMode;

    public final StateFlow resultStateFlow;

    public VerificationStateFlowImpl(AdQualityVerificationMode verificationMode, MutableStateFlow resultStateFlow) {
        this.verificationMode = verificationMode;
        this.resultStateFlow = resultStateFlow;
    }

    public AdQualityVerificationMode getVerificationMode() {
        return this.verificationMode;
    }

    public StateFlow getVerificationResultStateFlow() {

        return this.resultStateFlow;
    }
}
