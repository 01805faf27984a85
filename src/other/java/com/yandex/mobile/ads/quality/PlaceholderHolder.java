/*
 * Declares an empty final class that holds no state or behavior.
 */
package com.yandex.mobile.ads.quality;

public final class PlaceholderHolder {}
