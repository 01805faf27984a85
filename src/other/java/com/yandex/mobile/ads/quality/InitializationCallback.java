/*
 * Bridges SDK initialization callbacks to a suspended coroutine. On success it resumes the weakly
 * held continuation with SuccessResult.SUCCESS. On failure it translates the SDK reason to the
 * FailureReason of the same name and resumes with a FailureResult carrying that reason's code.
 * Either path resumes the continuation only while it is still reachable and active.
 */
package com.yandex.mobile.ads.quality;

import com.mibefen.sdk.engine.InitializationFailureReason;
import com.mibefen.sdk.engine.listeners.OnMibeFenInitializationCompleteListener;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Result;

import kotlinx.coroutines.CancellableContinuation;

public final class InitializationCallback implements OnMibeFenInitializationCompleteListener {
    public final ContinuationHolder continuationHolder;
    public final FailureReasonMapper reasonMapper;

    public InitializationCallback(ContinuationHolder continuationHolder, FailureReasonMapper reasonMapper) {
        this.continuationHolder = continuationHolder;
        this.reasonMapper = reasonMapper;
    }

    @Override
    public void onSuccess() {
        CancellableContinuation cancellableContinuation =
                (CancellableContinuation) this.continuationHolder.continuationRef.get();

        // A collected or no longer active continuation is skipped, so a callback that arrives
        // after cancellation or after an earlier outcome is dropped instead of resuming twice.
        if (cancellableContinuation != null && cancellableContinuation.isActive()) {
            cancellableContinuation.resumeWith(Result.constructor_impl(SuccessResult.SUCCESS));
        }
    }

    @Override
    public void onFailure(InitializationFailureReason initializationFailureReason) {

        ContinuationHolder continuationHolder = this.continuationHolder;
        FailureReasonMapper mapper = this.reasonMapper;
        // Throws NullPointerException here if the mapper field is null, before any mapping or
        // resume happens.
        mapper.getClass();
        FailureReason failureReason;

        // Switching on a null reason throws NullPointerException. Each of the eight listed reasons
        // maps to the FailureReason of the same name; for example, MISSING_CONTEXT becomes
        // FailureReason.MISSING_CONTEXT.
        switch (initializationFailureReason) {
            case INVALID_API_KEY:
                failureReason = FailureReason.INVALID_API_KEY;
                break;
            case INTERNAL_ERROR:
                failureReason = FailureReason.INTERNAL_ERROR;
                break;
            case MISSING_CONTEXT:
                failureReason = FailureReason.MISSING_CONTEXT;
                break;
            case MISSING_CONNECTION:
                failureReason = FailureReason.MISSING_CONNECTION;
                break;
            case INVALID_ACTIVATION:
                failureReason = FailureReason.INVALID_ACTIVATION;
                break;
            case MISSING_WEBVIEW_PACKAGE:
                failureReason = FailureReason.MISSING_WEBVIEW_PACKAGE;
                break;
            case MISSING_INTERNET_PERMISSION:
                failureReason = FailureReason.MISSING_INTERNET_PERMISSION;
                break;
            case MISSING_EXTERNAL_STORAGE_PERMISSION:
                failureReason = FailureReason.MISSING_EXTERNAL_STORAGE_PERMISSION;
                break;
            // Any other reason throws. Because mapping runs before the continuation lookup, it
            // throws even when nothing is waiting.
            default:
                throw new NoWhenBranchMatchedException();
        }

        CancellableContinuation cancellableContinuation =
                (CancellableContinuation) continuationHolder.continuationRef.get();

        if (cancellableContinuation != null && cancellableContinuation.isActive()) {
            cancellableContinuation.resumeWith(
                    Result.constructor_impl(new FailureResult(failureReason.code)));
        }
    }
}
