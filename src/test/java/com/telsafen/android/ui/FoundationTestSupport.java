package com.telsafen.android.ui;

import com.telsafen.android.TestThreads;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Shared setup of the foundation tests: starts the program as the launcher does, and joins the
 * catalog loader thread the start leaves behind so it can't disturb the next test.
 */
public final class FoundationTestSupport {
    private FoundationTestSupport() {
    }

    public static ActivityController<LaunchActivity> launch() {
        return Robolectric.buildActivity(LaunchActivity.class).setup();
    }

    public static void joinLoaders() throws InterruptedException {
        TestThreads.join("Online catalog loading");
    }
}
