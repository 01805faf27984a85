/*
 * Checks, under Robolectric, how the program loads and shows fullscreen ads, the statistics
 * panel's banner, rate-the-app, the remove-ads purchase and the ads options. A test that passes a
 * config writes it under the temporary folder that StandInServer serves and points
 * BaseActivity.SERVERS at that server. It then launches through PlayFixture and waits for the "Ads
 * init" thread before reading any state. Where a test must count loads or see the mute setting,
 * two recording providers take the place of the program's ad sources. They are held in static
 * fields and replaced before each test.
 */
package com.telsafen.android.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import androidx.annotation.Nullable;

import com.android.vending.billing.UnpaidBillingService;
import com.telsafen.android.TestThreads;
import com.telsafen.android.server.StandInServer;
import com.telsafen.android.settings.Flag;
import com.telsafen.android.solitairelib.R;
import com.telsafen.android.solitaires.Command;
import com.telsafen.android.solitaires.GamePlay;
import com.telsafen.android.ui.BaseActivity;
import com.telsafen.android.ui.GameActivity;
import com.telsafen.android.ui.GameActivityPage;
import com.telsafen.android.ui.LaunchActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/**
 * Registering LoadingWebView as a shadow makes every WebView built during these tests report its
 * pages as loaded.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AdsTest.LoadingWebView.class)
public class AdsTest {
    private static final String AD_PAGE = "https://ads.example/fullscreen.html";
    /**
     * One fullscreen page; tests compare a WebView's last loaded URL against AD_PAGE to see which
     * ad is shown.
     */
    private static final String FALLBACK_CONFIG = "<Ads><Fullscreen url=\"" + AD_PAGE + "\" /></Ads>";

    /** Every page a WebView is given loads: the stand-in for the web behind the fallback ad. */
    @Implements(WebView.class)
    public static class LoadingWebView extends ShadowWebView {
        @Implementation
        @Override
        protected void loadUrl(String url) {
            // The success callbacks fire before super records the URL, so the client the program
            // set on the WebView hears of a finished load for every page it asks for.
            performSuccessfulPageLoadClientCallbacks();
            super.loadUrl(url);
        }
    }

    /** An ad source that records what the ads manager asks of it. */
    static class RecordingProvider implements AdProvider {
        private final String name;
        /**
         * Read by isAvailable; a test clears it before launch to make this provider decline.
         */
        boolean available = true;
        /**
         * Counts loadFullscreenAd calls, so a test can tell which provider the manager asked to
         * load.
         */
        int loads;
        /**
         * Stays null until setMuted is called, so a test can tell a provider never given a mute
         * setting from one told false.
         */
        @Nullable Boolean muted;

        RecordingProvider(String name) {
            this.name = name;
        }

        @Override public String getName() { return name; }
        @Override public void init() { }
        @Override public void loadFullscreenAd() { loads++; }
        @Override public void onResume() { }
        @Override public void onPause() { }
        @Override public void onStop() { }
        @Override public void destroy() { }
        @Override public boolean isAvailable() { return available; }
        @Override public boolean showFullscreenAd() { return false; }
        @Override public void setMuted(boolean muted) { this.muted = muted; }
    }

    /** The program with two recording ad sources in place of AdMob and Yandex. */
    public static class RecordingAdsActivity extends LaunchActivity {
        /**
         * Static because Robolectric constructs the activity itself; startServer fills both before
         * each launch and the tests read them afterwards.
         */
        static RecordingProvider first, second;

        @Override
        public AdProvider[] createAdProviders(@Nullable AdsConfig config) {
            // The config is not consulted here, so both providers are always returned; the test
            // with disable="first" expects the manager itself to keep that provider out.
            return new AdProvider[]{first, second};
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StandInServer server;

    /**
     * With a config, the file is written where the server serves it and SERVERS names that server;
     * with null, SERVERS is left untouched.
     */
    private <T extends GameActivity> T launch(Class<T> type, @Nullable String adsConfig) throws Exception {
        if (adsConfig != null) {
            // Files.write creates no folders, so rk must already exist under the temporary root.
            Files.write(new File(folder.getRoot(), "rk/ads.xml").toPath(), adsConfig.getBytes("UTF-8"));
            BaseActivity.SERVERS = new String[]{server.getAddress()};
        }
        T activity = PlayFixture.launch(type);
        // Joining the init thread and then idling runs whatever it posted back to the main thread,
        // before the test reads any state.
        TestThreads.join("Ads init");
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Before
    public void startServer() throws Exception {
        // Port 0 is passed and the address is always read back through getAddress rather than
        // built from a fixed port.
        server = new StandInServer(0, folder.getRoot());
        // New providers for each test, since the static fields would otherwise carry load counts
        // and mute state from the test before.
        RecordingAdsActivity.first = new RecordingProvider("first");
        RecordingAdsActivity.second = new RecordingProvider("second");
    }

    @After
    public void stopServer() throws Exception {
        // Each join waits up to 20 seconds, so threads a test started finish before the server
        // stops and the next test begins.
        TestThreads.join("Online catalog loading");
        TestThreads.join("Ads init");
        server.stop();
        // Reset so that a later test launching with a null config finds no server.
        BaseActivity.SERVERS = new String[0];
    }

    @Test
    public void victoryShowsTheServedFallbackAdAndTheNextDealLoadsAnother() throws Exception {
        LaunchActivity activity = launch(LaunchActivity.class, FALLBACK_CONFIG);
        AdManager ads = activity.getAdManager();

        GamePlay game = PlayFixture.win(activity, PlayFixture.newGame(activity));
        // Runs messages due within one second of looper time; the ad dialog is expected to be up
        // after that.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(ad.isShowing());
        assertEquals(AD_PAGE, shadowOf((WebView) ad.findViewById(R.id.FullscreenAdView)).getLastLoadedUrl());
        // With the ad on screen the manager holds none ready; after the next deal it reports
        // NO_ADS, as this config lists a single page.
        assertEquals(AdManager.State.NONE, ads.getState());

        game.doCommand(Command.START, null);
        ShadowLooper.idleMainLooper();
        assertEquals(AdManager.State.NO_ADS, ads.getState());
    }

    @Test
    public void closingTheFallbackAdLoadsTheNextServedOne() throws Exception {
        String next = "https://ads.example/next.html";
        LaunchActivity activity = launch(LaunchActivity.class,
                "<Ads><Fullscreen url=\"" + AD_PAGE + "\" /><Fullscreen url=\"" + next + "\" /></Ads>");
        PlayFixture.win(activity, PlayFixture.newGame(activity));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        Dialog ad = ShadowDialog.getLatestDialog();
        WebView view = ad.findViewById(R.id.FullscreenAdView);
        assertEquals(AD_PAGE, shadowOf(view).getLastLoadedUrl());
        // Closing the dialog is expected to load the second listed page into the same WebView.
        ad.dismiss();
        ShadowLooper.idleMainLooper();
        assertEquals(next, shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void premiumSetByTheSettingsAloneSkipsTheAds() throws Exception {
        // PREMIUM is only written to the preferences, with no purchase behind it, yet the test
        // expects it alone to stop ads: no dialog, and NONE instead of NO_ADS.
        PlayFixture.presetFlags(Flag.PREMIUM);
        LaunchActivity activity = launch(LaunchActivity.class, FALLBACK_CONFIG);

        GamePlay game = PlayFixture.win(activity, PlayFixture.newGame(activity));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(ShadowDialog.getLatestDialog());

        game.doCommand(Command.START, null);
        ShadowLooper.idleMainLooper();
        assertEquals(AdManager.State.NONE, activity.getAdManager().getState());
    }

    @Test
    public void statisticsPanelShowsTheServedMiniBannerAndATapOpensIt() throws Exception {
        // Preset so the panel's top shows the mini banner; without it, the next test shows that
        // the top tap opens the store instead.
        PlayFixture.presetFlags(Flag.RATE_APP_SHOWN);
        // A blank 48 by 48 image that the server hands out as the banner icon.
        ImageIO.write(new BufferedImage(48, 48, BufferedImage.TYPE_INT_ARGB), "png", new File(folder.getRoot(), "rk/more.png"));
        LaunchActivity activity = launch(LaunchActivity.class, "<Ads><MiniBanner url=\"https://games.example/more\" "
                + "title=\"More games\" icon=\"" + server.getAddress() + "/rk/more.png\" /></Ads>");
        GamePlay game = PlayFixture.startNearlyWon(activity, PlayFixture.newGame(activity));

        game.doCommand(Command.STATISTICS, null);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        Intent opened = tapPanelTop(activity, game.getStatisticsView());
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("https://games.example/more"), opened.getData());
    }

    @Test
    public void rateTheAppOpensTheStoreWhenTheReviewFails() throws Exception {
        LaunchActivity activity = launch(LaunchActivity.class, null);
        GamePlay game = PlayFixture.startNearlyWon(activity, PlayFixture.newGame(activity));
        game.doCommand(Command.STATISTICS, null);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Uri store = Uri.parse("market://details?id=" + activity.getPackageName());

        // The first tap on the panel's top opens the store page and marks RATE_APP_SHOWN.
        assertEquals(store, tapPanelTop(activity, game.getStatisticsView()).getData());
        assertTrue(activity.getSettings().get(Flag.RATE_APP_SHOWN));

        // The command path is checked too: RATE_APP again ends at the store URI.
        game.getStatisticsView().doCommand(Command.RATE_APP, null);
        ShadowLooper.idleMainLooper();
        assertEquals(store, shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void removeAdsIsOfferedWhenBillingAnswersAndTheFailedBuyKeepsTheAds() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Making the billing intent resolve and binding it to UnpaidBillingService lets the
        // program reach a billing service, so REMOVE_ADS is offered and the purchase gets an error
        // answer.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo billing = new ResolveInfo();
        billing.serviceInfo = new ServiceInfo();
        billing.serviceInfo.packageName = "com.android.vending";
        billing.serviceInfo.name = "com.android.vending.billing.InAppBillingService";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, billing);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(billing.serviceInfo.packageName, billing.serviceInfo.name), new UnpaidBillingService());

        LaunchActivity activity = launch(LaunchActivity.class, null);
        GameActivityPage page = activity.getCurrentPage();
        assertTrue(Arrays.asList(page.getMenu()).contains(Command.REMOVE_ADS));

        page.doCommand(Command.REMOVE_ADS, null);
        ShadowLooper.idleMainLooper();
        assertEquals("Unable to buy item, Error response: 3 (Billing Unavailable)",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // After the failed purchase the program stays non-premium and the menu still offers the
        // command.
        assertFalse(activity.isPremium());
        assertTrue(Arrays.asList(page.getMenu()).contains(Command.REMOVE_ADS));
    }

    @Test
    public void adsPageSwitchesChangeTheirSettingsAndTheSoundReachesTheProviders() throws Exception {
        RecordingAdsActivity activity = launch(RecordingAdsActivity.class, null);
        activity.showOptionsPage();
        ShadowLooper.idleMainLooper();
        // Opens the ads group; the two clicks after it are each expected to have flipped their
        // flag.
        PlayFixture.clickRow(activity, R.string.game_ads_group);
        PlayFixture.clickRow(activity, R.string.ads_in_background);
        PlayFixture.clickRow(activity, R.string.non_personalized_ads);
        assertFalse(activity.getSettings().get(Flag.LOAD_ADS_IN_BACKGROUND));
        assertTrue(activity.getSettings().get(Flag.NON_PERSONALIZED_ADS));

        // second was muted at launch while ads sound was off; switching the sound on unmutes both
        // providers.
        assertEquals(Boolean.TRUE, RecordingAdsActivity.second.muted);
        PlayFixture.clickRow(activity, R.string.enable_sound);
        assertTrue(activity.getSettings().get(Flag.ENABLE_ADS_SOUND));
        assertEquals(Boolean.FALSE, RecordingAdsActivity.first.muted);
        assertEquals(Boolean.FALSE, RecordingAdsActivity.second.muted);
    }

    @Test
    public void aProviderReportedUnavailableIsSkippedForTheNext() throws Exception {
        // first declines before launch, so only second receives the initial load.
        RecordingAdsActivity.first.available = false;
        launch(RecordingAdsActivity.class, null);
        assertEquals(0, RecordingAdsActivity.first.loads);
        assertEquals(1, RecordingAdsActivity.second.loads);
    }

    @Test
    public void aProviderTheAdsConfigDisablesIsKeptOut() throws Exception {
        // disable matches getName; the disabled provider is neither loaded nor ever given a mute
        // setting.
        launch(RecordingAdsActivity.class, "<Ads disable=\"first\" />");
        assertEquals(0, RecordingAdsActivity.first.loads);
        assertEquals(1, RecordingAdsActivity.second.loads);
        assertNull(RecordingAdsActivity.first.muted);
    }

    /**
     * Taps down the middle of the panel from its top edge until a tap opens something: the first
     * part of the panel under the finger is its banner.
     */
    private static Intent tapPanelTop(GameActivity activity, View panel) {
        // Rows are tried one pixel at a time from the top, so the first row whose tap starts an
        // activity gives the topmost link on the panel's centre line.
        float x = panel.getWidth() / 2f;
        for (int y = 0; y < panel.getHeight(); y++) {
            // A down and an up at the same point make a click; idling lets any click handling
            // posted as a message run before the check.
            panel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
            panel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
            ShadowLooper.idleMainLooper();
            // getNextStartedActivity takes the intent off the shadow's queue, so a later call sees
            // only activities started afterwards.
            Intent opened = shadowOf(activity).getNextStartedActivity();
            if (opened != null)
                return opened;
        }
        // Reaching the bottom without anything opening fails the test.
        throw new AssertionError("nothing on the panel opens a link");
    }
}
