/*
 * Describes one house fullscreen ad read from a string attribute map: the page URL to show, an
 * optional button caption and the link that button opens; absent attributes leave the fields null.
 */
package com.telsafen.android.ad;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.telsafen.android.ui.GameActivity;

import java.util.Map;

class DefaultFullscreenAd {

    private final static String URL_ATTR = "url";
    private final static String BUTTON_ATTR = "button";
    private final static String BUTTON_LINK_ATTR = "button_link";

    private String mUrl;
    private String mButton;
    private String mButtonLink;

    private final Context mContext;

    DefaultFullscreenAd(Context context, Map<String, String> attributes) {
        mContext = context;
        String value = attributes.get(URL_ATTR);
        if (value != null)
            mUrl = value;

        value = attributes.get(BUTTON_ATTR);
        if (value != null)
            mButton = value;

        value = attributes.get(BUTTON_LINK_ATTR);
        if (value != null)
            mButtonLink = value;
    }

    /**
     * Opens the button link in an external viewer and, when the context is a GameActivity, records
     * it as an analytics property; any failure is only logged.
     */
    void onButtonClick() {
        try {
            Uri uri = Uri.parse(mButtonLink);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            mContext.startActivity(intent);

            if (mContext instanceof GameActivity)
                ((GameActivity) mContext).setFirebaseAnalyticsUserProperty(
                        "click_default_ads", mButtonLink);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    String getUrl() {
        return mUrl;
    }

    /**
     * A caption without a link is reported as no button, so the popup hides its button panel.
     */
    public String getButton() {
        return mButtonLink != null? mButton : null;
    }
}
