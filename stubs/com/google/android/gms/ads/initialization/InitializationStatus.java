/*
 * Stand-in for the Google Mobile Ads SDK's InitializationStatus: the app uses it as a type only.
 */
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
