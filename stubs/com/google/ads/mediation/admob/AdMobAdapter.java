/*
 * Stand-in for the Google Mobile Ads SDK's AdMobAdapter: the app uses only its class literal, as the
 * key of the AdMob network extras.
 */
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
