/*
 * Holds a weak reference that callbacks read as a continuation, without keeping it reachable.
 */
package com.yandex.mobile.ads.quality;

import java.lang.ref.WeakReference;

public final class ContinuationHolder {
    public final WeakReference continuationRef;

    public ContinuationHolder(WeakReference weakReference) {
        this.continuationRef = weakReference;
    }
}
