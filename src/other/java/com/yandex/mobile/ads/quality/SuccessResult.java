/*
 * Represents success as a VerificationResult with code 0. Any two SuccessResult instances are
 * equal and share one fixed hash code, which keeps hashCode consistent with equals.
 */
package com.yandex.mobile.ads.quality;

public final class SuccessResult extends VerificationResult {
    public static final SuccessResult SUCCESS = new SuccessResult();

    public SuccessResult() {
        super(0);
    }

    public final String toString() {
        return "Success";
    }

    public final int hashCode() {
        return 2040932856;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SuccessResult)) {
            return false;
        }
        return true;
    }
}
