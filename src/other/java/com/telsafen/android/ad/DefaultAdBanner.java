/*
 * Holds one house banner ad and paints it onto a canvas: a background (bitmap or solid color), an
 * icon at the left, an optional button image at the right, and a title with an optional subtitle
 * between them. Content comes either from built-in defaults or from a string attribute map, and
 * updateForLanguage can later replace the texts. Bitmaps named by URL are fetched on threads
 * started by the constructor, so draw skips any image that has not arrived yet. A tap opens the
 * link in an external viewer and records the click as an analytics user property.
 */
package com.telsafen.android.ad;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;

import com.telsafen.android.solitairelib.R;
import com.telsafen.android.solitaires.Utils;
import com.telsafen.android.ui.BaseGameActivity;
import com.telsafen.android.ui.GameActivity;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import org.xml.sax.Attributes;

class DefaultAdBanner {
    private static final String TITLE_ATTR = "title";
    private static final String SUBTITLE_ATTR = "subtitle";
    private static final String ICON_ATTR = "icon";
    private static final String LINK_ATTR = "link";
    private static final String BUTTON_ATTR = "button";
    private static final String COLOR_ATTR = "color";
    private static final String SUBCOLOR_ATTR = "subcolor";
    private static final String BACKGROUND_ATTR = "background";

    /**
     * Owning activity: source of resources, of the display scale used when drawing, and of the
     * link intent.
     */
    private final GameActivity mActivity;
    private String mTitle;
    private Bitmap mIcon;
    private String mLink;
    private String mSubTitle;
    private Bitmap mButton;
    private int mTitleColor = Color.WHITE;
    private int mSubTitleColor = 0xFFD0D0D0;
    private int mBackgroundColor = Color.BLACK;
    private Bitmap mBackground;

    /**
     * Built-in banner used without a configuration map; only the icon is set, from app resources,
     * so no download thread starts and the button and background image stay null.
     */
    DefaultAdBanner(GameActivity activity) {
        mActivity = activity;

        mLink = BaseGameActivity.HOME_PAGE;
        mTitle = "250+ Solitaire Collection";
        mSubTitle = "is also available for Windows, iOS and macOS";

        Resources resources = activity.getResources();
        mIcon = Utils.loadBitmap(resources, R.drawable.icon_game);
    }

    /**
     * Texts and the link missing from the map stay null, while the three colors keep their field
     * defaults when absent or malformed.
     */
    DefaultAdBanner(GameActivity activity, Map<String, String> attributes) {
        mActivity = activity;
        mLink = attributes.get(LINK_ATTR);
        mTitle = attributes.get(TITLE_ATTR);
        mSubTitle = attributes.get(SUBTITLE_ATTR);

        String color = attributes.get(COLOR_ATTR);
        if (color != null)
            mTitleColor = parseColor(color, mTitleColor);

        color = attributes.get(SUBCOLOR_ATTR);
        if (color != null)
            mSubTitleColor = parseColor(color, mSubTitleColor);

        color = attributes.get(BACKGROUND_ATTR);
        if (color != null) {
            String background_url = color.trim();
            // A leading '#' marks a color value; anything else is treated as an image URL. Until
            // that download finishes mBackground is null, and draw fills with mBackgroundColor,
            // black unless set.
            if (background_url.charAt(0) == '#')
                mBackgroundColor = parseColor(background_url, mBackgroundColor);
            else
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        mBackground = loadBitmapFromUrl(background_url);
                    }
                }).start();
        }

        String icon_url = attributes.get(ICON_ATTR);
        String button_url = attributes.get(BUTTON_ATTR);
        // Icon and button load one after the other on one thread; a missing or malformed URL
        // leaves that image null, and draw then omits it without reserving space.
        new Thread (new Runnable() {
            @Override
            public void run() {
                mIcon = loadBitmapFromUrl(icon_url);
                mButton = loadBitmapFromUrl(button_url);
            }
        }).start();

        // A lone subtitle is promoted to the title so it is drawn in the larger font and centered
        // over the whole text area instead of in the lower half.
        if ((mTitle == null) && (mSubTitle != null)) {
            mTitle = mSubTitle;
            mSubTitle = null;
        }
    }

    /**
     * Applies per-language texts from an XML element; an attribute absent from the element leaves
     * that text unchanged, and the subtitle-to-title promotion is repeated.
     */
    public void updateForLanguage(Attributes attributes) {
        String value = attributes.getValue(TITLE_ATTR);
        if (value != null)
            mTitle = value;

        value = attributes.getValue(SUBTITLE_ATTR);
        if (value != null)
            mSubTitle = value;

        if ((mTitle == null) && (mSubTitle != null)) {
            mTitle = mSubTitle;
            mSubTitle = null;
        }
    }

    // Parses "#RRGGBB" or "#AARRGGBB" hex colors; anything else yields default_color
    private int parseColor(String string, int default_color) {
        if (string.charAt(0) == '#') {
            int len = string.length();
            if ((len == 7) || (len == 9)) {
                // Starting from 0xFF makes six-digit colors opaque: after six 4-bit shifts it
                // fills the top byte, so "#102030" gives 0xFF102030. With eight digits the 0xFF is
                // shifted out of the int and the alpha comes from the first two digits.
                int color = 0xFF;
                for (int i=1; i<len; i++) {
                    int ch = string.charAt(i);
                    if ((ch >= '0') && (ch <= '9'))
                        ch -= '0';
                    else if ((ch >= 'A') && (ch <= 'F'))
                        ch = ch - 'A' + 10;
                    else if ((ch >= 'a') && (ch <= 'f'))
                        ch = ch - 'a' + 10;
                    else
                        return default_color;

                    color = (color << 4) | ch;
                }
                return color;
            }
        }
        return default_color;
    }

    /**
     * Returns null for a null or malformed URL; otherwise returns whatever Utils.loadBitmap yields
     * for it.
     */
    private Bitmap loadBitmapFromUrl(String url) {
        if (url != null)
            try {
                return Utils.loadBitmap(new URL(url));
            } catch (MalformedURLException e1) {
                e1.printStackTrace();
            }
        return null;
    }

    /**
     * Any failure in parsing the link or starting the viewer is caught and only logged, and then
     * no analytics property is set.
     */
    public void onClick()
    {
        try {
            Uri uri = Uri.parse(mLink);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            mActivity.startActivity(intent);

            mActivity.setFirebaseAnalyticsUserProperty("click_default_banner", mLink);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reused across draw calls so nothing is allocated per frame; src_rect also receives the
     * measured text bounds.
     */
    private final Paint paint = new Paint();
    private final Rect src_rect = new Rect();
    private final Rect dst_rect = new Rect();

    public void draw(Canvas canvas, int width, int height) {

        paint.reset();
        paint.setAntiAlias(true);

        if (mBackground != null) {
            int sw = mBackground.getWidth();
            int sh = mBackground.getHeight();

            // Fit the background to the banner height, centering or cropping horizontally
            if (sh * width / height > sw) {
                int dw = height * sw / sh;
                int x = (width - dw) / 2;
                src_rect.set(0, 0, sw, sh);
                dst_rect.set(x, 0, x + dw, height);
            } else {
                int cw = sh * width / height;
                int x = (sw - cw) / 2;
                src_rect.set(x, 0, x + cw, sh);
                dst_rect.set(0, 0, width, height);
            }

            canvas.drawBitmap(mBackground, src_rect, dst_rect, paint);
        } else
            canvas.drawColor(mBackgroundColor);

        // Margins scale with the display: a 4-unit border around everything and a 12-unit gap
        // between the icon and the text.
        float scale = mActivity.getScale();
        int border = (int)(4 * scale);
        int right = width - border;
        int bottom = height - border;
        int inner_border = (int)(12 * scale);
        int text_pos = border;

        if (mIcon != null) {
            int sw = mIcon.getWidth();
            int sh = mIcon.getHeight();
            // The icon fills the height inside the border and keeps its aspect ratio; at scale 1 a
            // 50-high banner and a 200x100 icon give dh 42 and dw 84, so text starts at 4 + 84 +
            // 12 = 100.
            int dh = height - border * 2;
            int dw = dh * sw / sh;

            src_rect.set(0, 0, sw, sh);
            dst_rect.set(border, border, border + dw, border + dh);

            canvas.drawBitmap(mIcon, src_rect, dst_rect, paint);
            text_pos += dw + inner_border;
        }

        if (mButton != null) {
            int sw = mButton.getWidth();
            int sh = mButton.getHeight();
            // Sized like the icon but anchored to the right border; text_pos does not change for
            // it.
            int dh = height - border * 2;
            int dw = dh * sw / sh;

            src_rect.set(0, 0, sw, sh);
            dst_rect.set(right - dw, border, right, border + dh);

            canvas.drawBitmap(mButton, src_rect, dst_rect, paint);
        }

        Paint.FontMetricsInt fm;

        paint.setTypeface(Typeface.DEFAULT);

        // With a subtitle the title takes the upper half only
        int title_bottom = bottom;

        if (mSubTitle != null) {
            paint.setTextSize(14 * scale);
            paint.setColor(mSubTitleColor);

            paint.getTextBounds(mSubTitle, 0, mSubTitle.length(), src_rect);
            fm = paint.getFontMetricsInt();

            title_bottom = height / 2;
            // Baseline is the top of the centered text box minus the negative ascent, which
            // centers the subtitle's measured bounds between the middle line and the bottom
            // border.
            canvas.drawText(mSubTitle, text_pos, (title_bottom + bottom - src_rect.height()) / 2
                    - fm.ascent, paint);
        }

        if (mTitle != null) {
            paint.setTextSize(18 * scale);
            paint.setColor(mTitleColor);

            paint.getTextBounds(mTitle, 0, mTitle.length(), src_rect);
            fm = paint.getFontMetricsInt();

            // Centered the same way between the top border and title_bottom, which is the bottom
            // border when there is no subtitle.
            canvas.drawText(mTitle, text_pos, (title_bottom + border - src_rect.height()) / 2
                    - fm.ascent, paint);
        }
    }
}
