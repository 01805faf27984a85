/*
 * Shows house fullscreen ads in a full-screen dialog holding a WebView, a close control and an
 * optional button panel. run picks the next ad with a URL and loads its page, onPageFinished marks
 * it ready, and show opens the dialog only after that. Closing the dialog moves to the next ad
 * when there are several, and a load error retries through run after 60 seconds. Any link followed
 * inside the page closes the dialog and opens in an external viewer instead.
 */
package com.telsafen.android.ad;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.telsafen.android.solitairelib.R;
import com.telsafen.android.ui.GameActivity;

import java.util.Vector;

class FullscreenAdPopup extends WebViewClient
        implements Runnable, DialogInterface.OnDismissListener {

    private final GameActivity mActivity;
    private final WebView mWebView;
    private final Button mButton;
    private final View mButtonPanel;
    private Dialog mDialog;
    private String mCurrentUrl;
    private Vector<DefaultFullscreenAd> mFullscreenAds = null;
    private int mCurrentAdIndex;
    private DefaultFullscreenAd mCurrentAd;
    private boolean mLoaded = false;

    FullscreenAdPopup(GameActivity activity) {
        mActivity = activity;

        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(R.layout.fullscreen_ad, null);

        mWebView = (WebView)view.findViewById(R.id.FullscreenAdView);
        if (mWebView != null) {
            mWebView.setWebViewClient(this);
            mWebView.getSettings().setJavaScriptEnabled(true);
        }

        mButton = (Button)view.findViewById(R.id.FullscreenAdMore);
        if (mButton != null)
            mButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mCurrentAd != null)
                        mCurrentAd.onButtonClick();
                    // Dismissing also triggers onDismiss, which rotates to the next ad.
                    mDialog.dismiss();
                }
            });

        mButtonPanel = view.findViewById(R.id.FullscreenAdMorePanel);
        View close = view.findViewById(R.id.FullscreenAdClose);
        if (close != null)
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDialog.dismiss();
                }
            });

        mDialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        mDialog.setContentView(view);
        mDialog.setOnDismissListener(this);
    }

    void setFullscreenAds(Vector<DefaultFullscreenAd> ads) {
        mFullscreenAds = ads;
        mCurrentAd = null;
        // -1 makes the first run start at index 0.
        mCurrentAdIndex = -1;
        mActivity.post(this);
    }

    @Override
    public void run() {
        if ((mFullscreenAds != null) && (mWebView != null)) {
            int size = mFullscreenAds.size();
            // Scans at most one full cycle, skipping ads without a URL; with 3 ads and the index
            // at 2 it tries 0, 1, then 2.
            for (int i = 0; i < size; i++) {
                mCurrentAdIndex = (mCurrentAdIndex + 1) % size;
                mCurrentAd = mFullscreenAds.elementAt(mCurrentAdIndex);
                String url = mCurrentAd.getUrl();
                if (url != null) {
                    // A URL that is already loaded is kept without reloading, as when rotation
                    // comes back to the same page because the other ads lack URLs.
                    if ((mCurrentUrl != null) && mCurrentUrl.equals(url) && mLoaded)
                        return;

                    mLoaded = false;
                    mWebView.loadUrl(url);
                    mCurrentUrl = url;
                    String button_title = mCurrentAd.getButton();
                    if (button_title != null) {
                        mButton.setText(button_title);
                        mButtonPanel.setVisibility(View.VISIBLE);
                    }
                    else
                        mButtonPanel.setVisibility(View.INVISIBLE);
                    return;
                }
            }
        }

        // No ad has a URL: clearing the current ad makes show return false, and index 0 makes the
        // next scan begin at entry 1.
        mCurrentAd = null;
        mCurrentUrl = null;
        mCurrentAdIndex = 0;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if ((mFullscreenAds != null) && (mFullscreenAds.size() > 1))
            run();
    }

    public boolean show() {
        if ((mCurrentAd != null) && mLoaded) {
            mDialog.show();
            mActivity.setFirebaseAnalyticsUserProperty("show_default_ads", mCurrentUrl);
            return true;
        }
        return false;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap icon)
    {
        Log.d("FullscreenAdPopup", "start load: " + url);
    }

    @Override
    public void onPageFinished(WebView view, String url)
    {
        // Only the page requested by run counts as loaded; finish events for other URLs are
        // ignored.
        if (url.equals(mCurrentUrl))
            mLoaded = true;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Retries after 60 seconds; mLoaded is still false, so run reloads the same page when it
        // is the only one with a URL, or moves on to the next ad.
        if (failingUrl.equals(mCurrentUrl))
            mWebView.postDelayed(this, 60000);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning true keeps the WebView on the ad page while the target opens outside it.
        mDialog.dismiss();
        try {
            mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            mActivity.setFirebaseAnalyticsUserProperty("click_default_ads", url);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }
}
