package com.telsafen.android.ui;

/**
 * The launcher activity of the 250+ edition; a home-screen widget's tap also starts it.
 */
public class LaunchActivity extends GameActivity250 {
}
