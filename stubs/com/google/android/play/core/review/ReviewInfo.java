/*
 * Stand-in for Play In-App Review's ReviewInfo: the app uses it as a type only.
 */
package com.google.android.play.core.review;

public abstract class ReviewInfo {
}
