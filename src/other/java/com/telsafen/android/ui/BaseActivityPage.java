/*
 * Base for pages shown inside GameActivity: a constructor inflates the page layout and, when a
 * title is given, wraps it in a titled frame with title text, a back button and an optional
 * overflow menu button, all coloured from the activity's UiTheme. The page view is fixed at
 * construction, and helper methods forward invalidation, posting and visibility to it. Subclasses
 * supply commands through getMenu, which the menu button shows via OptionsMenu and which come back
 * to doCommand. Subclasses also override the no-op hooks for keys, back and visibility as needed.
 * applyTheme recolours an already built titled page.
 */
package com.telsafen.android.ui;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.telsafen.android.solitairelib.R;
import com.telsafen.android.solitaires.Command;
import com.telsafen.android.solitaires.Utils;

public abstract class BaseActivityPage implements View.OnClickListener, Command.Listener {
    public final GameActivity activity;
    /**
     * Either the inflated page itself or, for titled pages, the titled_page wrapper that contains
     * it.
     */
    private final View pageView;
    /**
     * Null means the page was built without the title frame, and applyTheme then does nothing.
     */
    private String title = null;
    /**
     * Zero means the page has no icon, and getIcon returns null.
     */
    private final int iconId;

    /**
     * Cached icon tinted with iconColor, reloaded only when a different colour is asked for.
     */
    private Drawable icon = null;
    private int iconColor = 0;

    /**
     * Uses an already built view as is, with no title frame and no icon.
     */
    public BaseActivityPage(GameActivity a, View v) {
        activity = a;
        title = null;
        iconId = 0;
        pageView = v;
    }

    public BaseActivityPage(GameActivity a, int pageId, int title_id, int icon_id) {
        activity = a;
        // The title must be set before init runs, because init checks it to decide whether to
        // build the title frame.
        title = a.getString(title_id);
        iconId = icon_id;
        pageView = init(pageId);
    }

    public BaseActivityPage(GameActivity a, int pageId, int title_id) {
        activity = a;
        title = a.getString(title_id);
        iconId = 0;
        pageView = init(pageId);
    }

    public BaseActivityPage(GameActivity a, int pageId, String title) {
        activity = a;
        this.title = title;
        iconId = 0;
        pageView = init(pageId);
    }

    public BaseActivityPage(GameActivity a, int pageId) {
        activity = a;
        title = null;
        iconId = 0;
        pageView = init(pageId);
    }

    /**
     * Inflates pageId with no parent. If a title is set, the page goes inside the titled_page
     * frame and each title widget is set up. Widgets missing from that layout are skipped.
     */
    private View init(int pageId) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View page = inflater.inflate(pageId, null);
        int textColor;

        if (title != null) {
            View titledPage = inflater.inflate(R.layout.titled_page, null);
            LinearLayout layout = titledPage.findViewById(R.id.PageTitle_Layout);
            if (layout != null)
                layout.addView(page);

            UiTheme theme = activity.getUiTheme();
            textColor = theme.getTextColor();

            TextView textView = titledPage.findViewById(R.id.PageTitle_Text);
            if (textView != null) {
                textView.setText(title);
                textView.setTextColor(textColor);
            }

            // init runs inside the constructor, so getMenu below is called before a subclass's own
            // fields are initialized; an override must not depend on them.
            menuButton = titledPage.findViewById(R.id.PageTitle_Menu);
            if (menuButton != null) {
                Drawable icon = Utils.loadIcon(activity, R.drawable.tab_icon_more, textColor);
                menuButton.setImageDrawable(icon);
                menuButton.setOnClickListener(this);
                Command[] menu = getMenu();
                // A null menu hides the button entirely rather than showing an empty menu.
                menuButton.setVisibility(menu == null ? View.GONE : View.VISIBLE);
            }

            ImageView btnBack = titledPage.findViewById(R.id.PageTitle_Back);
            if (btnBack != null) {
                Drawable icon = Utils.loadIcon(activity, Utils.isRTL(activity) ? R.drawable.tab_icon_back_rtl : R.drawable.tab_icon_back, textColor);
                btnBack.setImageDrawable(icon);
                // The back button acts like the system back key by calling the activity's
                // onBackPressed.
                btnBack.setOnClickListener(v -> activity.onBackPressed());
            }

            titledPage.setBackgroundColor(theme.getBackgroundColor());

            // Only the dark case is set here; in a light theme the separator and shadow keep the
            // visibility the titled_page layout gives them.
            if (theme.isDarkTheme()) {
                View view = titledPage.findViewById(R.id.PageTitle_Separator);
                if (view != null)
                    view.setVisibility(View.VISIBLE);

                view = titledPage.findViewById(R.id.PageTitle_Shadow);
                if (view != null)
                    view.setVisibility(View.INVISIBLE);
            }

            // Returning the wrapper makes pageView and findViewById cover the title widgets as
            // well as the page content.
            page = titledPage;
        }
        return page;
    }

    /**
     * Set by init from the title frame or by setMenuButtonId; it stays null when neither finds a
     * button.
     */
    private ImageView menuButton = null;

    /**
     * Lets a page without the title frame route its own button to showMenu through onClick. Only
     * the listener is attached; no icon or visibility is changed.
     */
    protected void setMenuButtonId(int id) {
        menuButton = pageView.findViewById(id);
        if (menuButton != null)
            menuButton.setOnClickListener(this);
    }

    public View getPageView() {
        return pageView;
    }

    public View findViewById(int id) {
        return pageView.findViewById(id);
    }

    public final void invalidate() {
        pageView.invalidate();
    }

    public final void post(Runnable action) {
        pageView.post(action);
    }

    public final void postDelayed(Runnable action, long delayMillis) {
        pageView.postDelayed(action, delayMillis);
    }

    /**
     * Hiding with either INVISIBLE or GONE calls onInvisible, but making the page visible does not
     * call onVisible here.
     */
    public final void setVisibility(int visibility) {
        pageView.setVisibility(visibility);
        if (visibility == View.INVISIBLE || visibility == View.GONE)
            onInvisible();
    }

    /**
     * Unlike init, this sets the separator and shadow visibility for both dark and light themes,
     * so switching back from dark restores the light look. Pages without a title are left
     * untouched.
     */
    public void applyTheme() {
        if (title != null) {
            UiTheme theme = activity.getUiTheme();
            int textColor = theme.getTextColor();

            pageView.setBackgroundColor(theme.getBackgroundColor());

            TextView textView = pageView.findViewById(R.id.PageTitle_Text);
            if (textView != null)
                textView.setTextColor(textColor);

            // A hidden menu button, meaning the page has no menu, keeps its old icon.
            if (menuButton != null && menuButton.getVisibility() == View.VISIBLE) {
                Drawable icon = Utils.loadIcon(activity, R.drawable.tab_icon_more, textColor);
                menuButton.setImageDrawable(icon);
            }

            ImageView btnBack = pageView.findViewById(R.id.PageTitle_Back);
            if (btnBack != null) {
                Drawable icon = Utils.loadIcon(activity, Utils.isRTL(activity) ? R.drawable.tab_icon_back_rtl : R.drawable.tab_icon_back, textColor);
                btnBack.setImageDrawable(icon);
            }

            View view;
            if (theme.isDarkTheme()) {
                view = pageView.findViewById(R.id.PageTitle_Separator);
                if (view != null)
                    view.setVisibility(View.VISIBLE);

                view = pageView.findViewById(R.id.PageTitle_Shadow);
                if (view != null)
                    view.setVisibility(View.INVISIBLE);
            } else {
                view = pageView.findViewById(R.id.PageTitle_Separator);
                if (view != null)
                    view.setVisibility(View.GONE);

                view = pageView.findViewById(R.id.PageTitle_Shadow);
                if (view != null)
                    view.setVisibility(View.VISIBLE);
            }
        }
    }

    public int getSystemBarColor() {
        return activity.getUiTheme().isDarkTheme() ? Color.BLACK : Color.WHITE;
    }

    public String getTitle() {
        return title;
    }

    /**
     * A null title is stored but the text already shown is left unchanged.
     */
    public void setTitle(String s) {
        title = s;
        if (title != null) {
            TextView textView = pageView.findViewById(R.id.PageTitle_Text);
            if (textView != null)
                textView.setText(title);
        }
    }

    public void setTitle(int id) {
        setTitle(activity.getString(id));
    }

    /**
     * Every view that uses this listener opens the menu, whether it is the title menu button or
     * one set through setMenuButtonId.
     */
    @Override
    public void onClick(View view) {
        showMenu();
    }

    public void showMenu() {
        Command[] menu = getMenu();
        if (menu != null)
            OptionsMenu.show(activity, menu);
    }

    /**
     * The default of null means no menu: init hides the menu button and showMenu does nothing.
     */
    public Command[] getMenu() {
        return null;
    }

    /**
     * Shared commands are forwarded to the activity, and any other command is ignored here.
     */
    @Override
    public void doCommand(Command command, Object data) {
        switch (command) {
            case REMOVE_ADS:
                activity.buyPremium();
                break;
            case ABOUT:
                activity.showAboutPage();
                break;
            case OPTIONS:
                activity.showOptionsPage();
                break;
            case TRANSLATION:
                activity.showTranslationMessage();
                break;
            case START_RANDOM:
                activity.startRandomGame();
                break;
        }
    }

    /**
     * Shows the optional PageTitle_Button with a vector image. If the button is absent or the
     * drawable cannot be created, the button is left as it was.
     */
    protected void setTitleButton(int imageId, View.OnClickListener listener) {
        ImageView button = pageView.findViewById(R.id.PageTitle_Button);
        if (button == null)
            return;

        VectorDrawableCompat drawable = VectorDrawableCompat.create(activity.getResources(), imageId, null);
        if (drawable != null) {
            button.setImageDrawable(drawable);
            button.setOnClickListener(listener);
            button.setVisibility(View.VISIBLE);
        }
    }

    /**
     * For example, a first call with white loads and caches the icon, and a second call with white
     * returns the same Drawable. A later call with black reloads it and replaces the cache.
     */
    public Drawable getIcon(int textColor) {
        if (iconId == 0)
            return null;

        if (icon == null || textColor != iconColor) {
            icon = Utils.loadIcon(activity, iconId, textColor);
            iconColor = textColor;
        }
        return icon;
    }

    /**
     * Returning false reports the key as not consumed.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    public boolean isFullscreen() {
        return false;
    }

    /**
     * False leaves the back press to the caller's default handling.
     */
    public boolean onBackKey() {
        return false;
    }

    public void onVisible() {

    }

    public void onInvisible() {

    }

    public void onStop() {

    }

    public void onPermissionResult(int requestCode, String permission, boolean result) {

    }
}
