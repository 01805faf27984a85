/*
 * Base class for one screen of a GameActivity. It inflates the page's layout and, when a title is
 * given, wraps it in a title bar with back and menu buttons tinted from the activity's UiTheme.
 * Subclasses supply the menu, back handling and other hooks, and commands picked from the options
 * menu come back through doCommand. applyTheme and updateSafeRect later restyle and pad the same
 * title-bar views, and they do nothing for pages whose pageTitle is null.
 */
package com.telsafen.android.ui

import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat

import com.telsafen.android.solitairelib.R
import com.telsafen.android.solitaires.Command

import kotlin.math.max

abstract class GameActivityPage : View.OnClickListener, Command.Listener {
    val pageView: View
    val activity: GameActivity
    protected var pageTitle: String? = null
    private var menuButton: ImageView? = null
    private val iconId: Int
    private var icon: Drawable? = null
    private var iconColor = 0

    constructor(activity: GameActivity, layoutId: Int) {
        this.activity = activity
        pageTitle = null
        iconId = 0
        pageView = init(layoutId)
    }

    constructor(activity: GameActivity, layoutId: Int, titleId: Int) {
        this.activity = activity
        pageTitle = activity.getString(titleId)
        iconId = 0
        pageView = init(layoutId)
    }

    constructor(activity: GameActivity, layoutId: Int, title: String?) {
        this.activity = activity
        pageTitle = title
        iconId = 0
        pageView = init(layoutId)
    }

    /**
     * Adopts an existing view as it is: no title bar is built, and because pageTitle stays null,
     * applyTheme and updateSafeRect skip the title-bar work.
     */
    constructor(activity: GameActivity, pageView: View) {
        this.activity = activity
        pageTitle = null
        iconId = 0
        this.pageView = pageView
    }

    constructor(activity: GameActivity, layoutId: Int, titleId: Int, iconId: Int) {
        this.activity = activity
        pageTitle = activity.getString(titleId)
        this.iconId = iconId
        pageView = init(layoutId)
    }

    private fun init(layoutId: Int): View {
        val contentView: View = activity.inflateView(layoutId)
        // Untitled pages use the bare layout, which is why each constructor assigns pageTitle
        // before calling init.
        if (pageTitle == null) return contentView

        val view: View = activity.inflateView(R.layout.titled_page)
        var layout: LinearLayout? = view.findViewById(R.id.PageTitle_Layout) as LinearLayout?
        if (layout != null) layout.addView(contentView)
        var button: ImageView?
        val uiTheme: UiTheme = activity.uiTheme
        val textColor = uiTheme.textColor
        var image: ImageView?
        var text: TextView?
        text = view.findViewById(R.id.PageTitle_Text) as TextView?
        if (text != null) {
            text.setText(pageTitle)
            text.setTextColor(textColor)
        }
        menuButton = view.findViewById(R.id.PageTitle_Menu) as ImageView?
        image = menuButton
        if (image != null) {
            image.setImageDrawable(activity.loadIcon(R.drawable.tab_icon_more, textColor))
            image.setOnClickListener(this)
            // The menu button shows only if menu returns commands; menu is read here inside the
            // base constructor, before any subclass fields are set.
            image.setVisibility(if (menu == null) View.GONE else View.VISIBLE)
        }
        button = view.findViewById(R.id.PageTitle_Back) as ImageView?
        if (button != null) {
            val iconIndex =
                if (activity.isRTL()) R.drawable.tab_icon_back_rtl else R.drawable.tab_icon_back
            button.setImageDrawable(activity.loadIcon(iconIndex, textColor))
            // Back is offered to the page first; only when onBackKey returns false does the
            // activity pop the page.
            button.setOnClickListener(View.OnClickListener {
                if (!onBackKey()) activity.pageBack()
            })
        }
        view.setBackgroundColor(uiTheme.backgroundColor)
        // Dark themes show the separator line instead of the shadow; the light case keeps the
        // layout's own visibility, which applyTheme later sets explicitly.
        if (uiTheme.isDarkTheme()) {
            val separator: View? = view.findViewById(R.id.PageTitle_Separator)
            if (separator != null) separator.setVisibility(View.VISIBLE)
            val shadow: View? = view.findViewById(R.id.PageTitle_Shadow)
            if (shadow != null) shadow.setVisibility(View.INVISIBLE)
        }
        return view
    }

    fun findViewById(viewId: Int): View {
        return pageView.findViewById(viewId)
    }

    /**
     * Routes clicks from another view to showMenu, for pages that keep their menu button
     * elsewhere; the view's icon is not changed.
     */
    protected fun setMenuButtonId(menuButtonId: Int) {
        menuButton = pageView.findViewById(menuButtonId) as ImageView?
        if (menuButton != null) menuButton!!.setOnClickListener(this)
    }

    fun invalidate() {
        pageView.invalidate()
    }

    fun post(runnable: Runnable) {
        pageView.post(runnable)
    }

    fun postDelayed(runnable: Runnable, delayMillis: Long) {
        pageView.postDelayed(runnable, delayMillis)
    }

    fun setVisibility(visibility: Int) {
        pageView.setVisibility(visibility)
        // Hiding the page with either INVISIBLE or GONE fires onInvisible; making it visible does
        // not call onVisible.
        if (visibility == View.INVISIBLE ||
            visibility == View.GONE
        ) onInvisible()
    }

    open val menu: Array<Command>?
        get() = null

    open val isFullscreen: Boolean
        get() = false

    open val safeBottom: Boolean = false

    // The UI theme is applied again on every showing, so a theme chosen meanwhile shows.
    open fun onVisible() = applyTheme()
    open fun onInvisible() {}
    open fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return false
    }

    open fun applyTheme() {
        if (pageTitle == null) return
        val uiTheme: UiTheme = activity.uiTheme
        val textColor = uiTheme.textColor
        pageView.setBackgroundColor(uiTheme.backgroundColor)
        val view: TextView? = pageView.findViewById(R.id.PageTitle_Text) as TextView?
        if (view != null) view.setTextColor(textColor)
        var image: ImageView? = menuButton
        // The more icon is recolored only while the button is visible, so a hidden button keeps
        // its old tint.
        if ((image != null) &&
            image.visibility == View.VISIBLE
        ) image.setImageDrawable(activity.loadIcon(R.drawable.tab_icon_more, textColor))
        image = pageView.findViewById(R.id.PageTitle_Back) as ImageView?
        if (image != null) {
            val iconIndex =
                if (activity.isRTL()) R.drawable.tab_icon_back_rtl else R.drawable.tab_icon_back
            image.setImageDrawable(activity.loadIcon(iconIndex, textColor))
        }
        val separator: View? = pageView.findViewById(R.id.PageTitle_Separator)
        val shadow: View? = pageView.findViewById(R.id.PageTitle_Shadow)
        if (uiTheme.isDarkTheme()) {
            separator?.setVisibility(View.VISIBLE)
            shadow?.setVisibility(View.INVISIBLE)
        } else {
            separator?.setVisibility(View.GONE)
            shadow?.setVisibility(View.VISIBLE)
        }
    }

    open fun updateSafeRect(pageView: View, rect: Rect) {
        if (pageTitle != null) {
            // The wider of the two side insets pads both sides evenly; e.g. left inset 0 and
            // rect.right 1032 on a 1080 px wide view give 48 on each side.
            val sideMargin: Int = max(rect.left, pageView.getWidth() - rect.right)
            var view: View? = pageView.findViewById(R.id.PageTitle_Title)
            if (view != null) {
                view.setPadding(
                    sideMargin,
                    view.getPaddingTop(),
                    sideMargin,
                    view.getPaddingBottom()
                )
            }
            view = pageView.findViewById(R.id.PageTitle_Layout)
            if (view != null) {
                view.setPadding(
                    sideMargin,
                    view.getPaddingTop(),
                    sideMargin,
                    view.getPaddingBottom()
                )
            }
            // Bottom padding grows to the bottom inset only when safeBottom is true and never
            // drops below the current padding; e.g. padding 0, height 2000 and rect.bottom 1900
            // give 100.
            val bottomMargin = max(
                pageView.getPaddingBottom(), if (safeBottom) pageView.getHeight() - rect.bottom else 0
            )
            // Top padding is replaced by rect.top outright, unlike the bottom padding.
            pageView.setPadding(
                pageView.getPaddingLeft(),
                rect.top,
                pageView.getPaddingRight(),
                bottomMargin
            )
        }
    }

    open val systemBarColor: Int
        get() = if (activity.uiTheme.isDarkTheme()) Color.BLACK else Color.WHITE

    open fun onStop() {}
    open val title: String?
        get() = pageTitle

    /**
     * A null title only clears pageTitle and leaves the text view showing the old text, and
     * afterwards applyTheme and updateSafeRect skip the title bar.
     */
    fun setTitle(title: String?) {
        if (title != null) {
            val view: TextView? = pageView.findViewById(R.id.PageTitle_Text) as TextView?
            if (view != null) view.setText(title)
        }
        pageTitle = title
    }

    public override fun onClick(v: View) {
        showMenu()
    }

    open fun showMenu() {
        val menu = this.menu
        if (menu != null) OptionsMenu.show(activity, menu)
    }

    /**
     * Only these commands are handled here; others are ignored unless a subclass overrides
     * doCommand.
     */
    public override fun doCommand(command: Command, data: Any?) {
        when (command) {
            Command.START_RANDOM -> activity.startRandomGame()
            Command.ABOUT -> activity.showAboutPage()
            Command.OPTIONS -> activity.showOptionsPage()
            Command.REMOVE_ADS -> activity.buyPremium()
            Command.OPEN_PUZZLE_DEMO -> activity.openFile(GameActivity.OPEN_PUZZLE_DEMO_REQUEST)
            else -> {}
        }
    }

    fun onPermissionResult(requestCode: Int, permission: String?, grantResult: Boolean) {}

    open fun onBackKey(): Boolean {
        return false
    }

    protected fun setTitleButton(iconId: Int, listener: View.OnClickListener) {
        val button: ImageView? = pageView.findViewById(R.id.PageTitle_Button) as ImageView?
        if (button != null) {
            val icon = VectorDrawableCompat.create(activity.resources, iconId, null)
            if (icon != null) {
                button.setImageDrawable(icon)
                button.setOnClickListener(listener)
                button.setVisibility(View.VISIBLE)
            }
        }
    }

    /**
     * Caches the loaded icon by color and reloads only when a different color is asked for; pages
     * built without an iconId get null.
     */
    fun getIcon(color: Int): Drawable? {
        if (iconId == 0) return null
        if ((icon != null) &&
            (color == iconColor)
        ) return icon
        icon = activity.loadIcon(iconId, color)
        iconColor = color
        return icon
    }
}
