/*
 * Shows a color picker dialog that pairs a grid of sixteen remembered colors with four component
 * views for red, green, blue and alpha. The class is its own grid adapter, grid click listener and
 * component listener, so all three lead into setCurrentColor, which updates the component views
 * and the fraction labels. Component edits reach the Listener at once, Cancel reports the starting
 * color back, and OK puts the chosen color first in the history, stores it under
 * TextKey.USER_COLORS and reports it only if it changed. Instances come only from the show
 * functions, which set dialog right after construction.
 */
package com.telsafen.android.ui.options

import android.database.DataSetObserver
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.GridView
import android.widget.ListAdapter
import android.widget.TextView
import com.telsafen.android.settings.TextKey
import com.telsafen.android.solitairelib.R
import com.telsafen.android.ui.Dialog
import com.telsafen.android.ui.GameActivity
import java.util.Locale
import java.util.Scanner

class ColorSelection private constructor(
    private val activity: GameActivity,
    private val key: Int,
    private var color: Int,
    private val listener: Listener
) : ListAdapter, AdapterView.OnItemClickListener, ColorComponentView.OnColorListener {
    interface Listener {
        fun onColorChanged(key: Int, color: Int)
    }

    /**
     * Kept apart from color, which follows the current choice, so Cancel can restore it and OK can
     * tell whether anything changed.
     */
    private val startColor = color
    /**
     * Color history shown as the grid cells, most recently added first; its fixed length of 16 is
     * also the grid's item count and the limit on how many saved values are read.
     */
    private val userColors = IntArray(16)
    /**
     * Assigned by show right after construction; the OK and Cancel handlers read it, so it must be
     * set before either button can be pressed.
     */
    lateinit var dialog: Dialog
    /**
     * Declared before the init block, so it is already inflated when init looks up views in it.
     */
    private val rootView: View = activity.inflateView(R.layout.color_select)

    init {
        val colors = intArrayOf(
            Color.BLACK, Color.DKGRAY, Color.GRAY, Color.LTGRAY,
            Color.WHITE, Color.rgb(51, 181, 229), Color.CYAN, Color.rgb(128, 0, 0),
            Color.RED, Color.rgb(0, 128, 0), Color.GREEN, Color.rgb(0, 0, 128),
            Color.BLUE, Color.rgb(128, 128, 0), Color.YELLOW, Color.MAGENTA
        )
        // Starts from the built-in palette so that any slot the saved string does not fill keeps a
        // default.
        System.arraycopy(colors, 0, userColors, 0, userColors.size)
        val colorsString = activity.settings[TextKey.USER_COLORS]
        if (colorsString != null) {
            val scanner = Scanner(colorsString)
            scanner.useDelimiter(";")
            var i = 0
            // The saved text is decimal ints separated by semicolons, for example "-16777216;-1;"
            // for opaque black then white; reading stops after 16 values even if more follow.
            while (scanner.hasNext() && i < userColors.size) {
                try {
                    val n = scanner.next()
                    userColors[i] = n.toInt()
                    i++
                } catch (e: NumberFormatException) {
                    e.printStackTrace()
                }
            }
        }
        // Makes sure the starting color appears in the grid, put at the front if the history did
        // not already hold it.
        addUserColor(color)
        val grid = rootView.findViewById<GridView>(R.id.ColorSelect_ColorGrid)
        if (grid != null) {
            grid.adapter = this
            grid.onItemClickListener = this
        }

        setCurrentColor(startColor)
        for (i in COMPONENT_VIEW_ID.indices) {
            val component = rootView.findViewById<ColorComponentView>(COMPONENT_VIEW_ID[i])
            // The index i is the position in COMPONENT_VIEW_ID, so 0 is the red view and 3 the
            // alpha view.
            component.init(i, startColor, this)
        }
        val textColor = activity.uiTheme.textColor
        val textViewIds = intArrayOf(
            R.id.ColorSelect_OK,
            R.id.ColorSelect_Cancel,
            R.id.ColorSelect_RedText,
            R.id.ColorSelect_GreenText,
            R.id.ColorSelect_BlueText,
            R.id.ColorSelect_AlphaText
        )

        for (id in textViewIds) {
            val textView = rootView.findViewById<TextView>(id)
            textView?.setTextColor(textColor)
        }
        val cancel = rootView.findViewById<View>(R.id.ColorSelect_Cancel)
        cancel?.setOnClickListener {
            // Component edits were already reported live, so Cancel reports startColor to undo
            // them.
            listener.onColorChanged(key, startColor)
            dialog.dismiss()
        }
        val ok = rootView.findViewById<View>(R.id.ColorSelect_OK)
        ok?.setOnClickListener {
            addUserColor(color)
            // Written in the same semicolon format that init reads, with a semicolon after every
            // value including the last.
            val buffer = StringBuilder()
            for (c in userColors) {
                buffer.append(c).append(';')
            }
            activity.settings[TextKey.USER_COLORS] = buffer.toString()
            if (startColor != color) {
                listener.onColorChanged(key, color)
            }
            dialog.dismiss()
        }
    }

    /**
     * Does nothing if the color is already in the history, and does not move it forward; otherwise
     * every entry shifts one slot right, the last is dropped and the color goes to slot 0, so [A,
     * B, …, P] plus X becomes [X, A, …, O].
     */
    private fun addUserColor(color: Int) {
        for (c in userColors) {
            if (color == c) {
                return
            }
        }
        System.arraycopy(userColors, 0, userColors, 1, userColors.size - 1)
        userColors[0] = color
    }

    override fun getCount(): Int {
        return userColors.size
    }

    override fun getItem(index: Int): Any? {
        return null
    }

    override fun getItemId(index: Int): Long {
        return index.toLong()
    }

    override fun hasStableIds(): Boolean {
        return true
    }

    override fun getView(index: Int, oldView: View?, parent: ViewGroup): View {
        var view = oldView
        if (view == null) {
            view = activity.inflateView(
                R.layout.color_sample,
                parent
            )
        }
        val swatch = view!!.findViewById<View>(R.id.ColorSample_Color)
        swatch?.setBackgroundColor(userColors[index])
        return view
    }

    override fun getItemViewType(index: Int): Int {
        return 0
    }

    override fun getViewTypeCount(): Int {
        return 1
    }

    /**
     * Always false because the grid always has 16 cells.
     */
    override fun isEmpty(): Boolean {
        return false
    }

    /**
     * Observers are not kept, so the grid is never told of changes; updateGridView redraws it with
     * invalidateViews instead.
     */
    override fun registerDataSetObserver(observer: DataSetObserver) {}

    override fun unregisterDataSetObserver(observer: DataSetObserver) {}

    override fun areAllItemsEnabled(): Boolean {
        return true
    }

    override fun isEnabled(position: Int): Boolean {
        return true
    }

    /**
     * Only selects the tapped color here; the listener hears of it when OK is pressed.
     */
    override fun onItemClick(sender: AdapterView<*>?, view: View, index: Int, id: Long) {
        setCurrentColor(userColors[index])
    }

    private fun updateGridView() {
        val grid = rootView.findViewById<GridView>(R.id.ColorSelect_ColorGrid)
        grid?.invalidateViews()
    }

    private fun componentToString(component: Int): String {
        // Shows a component from 0 to 255 as a fraction with two decimals in the default locale,
        // so 128 gives 128 / 255 = 0.502, shown as 0.50, or 0,50 where a comma is the decimal
        // separator.
        return String.format(Locale.getDefault(), "%.2f", component.toFloat() / 255.0f)
    }

    private fun setCurrentColor(color: Int) {
        this.color = color
        for (id in COMPONENT_VIEW_ID) {
            val componentView = rootView.findViewById<ColorComponentView>(id)
            componentView.setColor(color)
        }
        var textView = rootView.findViewById<TextView>(R.id.ColorSelect_RedText)
        textView?.text = componentToString(Color.red(color))
        textView = rootView.findViewById(R.id.ColorSelect_GreenText)
        textView?.text = componentToString(Color.green(color))
        textView = rootView.findViewById(R.id.ColorSelect_BlueText)
        textView?.text = componentToString(Color.blue(color))
        textView = rootView.findViewById(R.id.ColorSelect_AlphaText)
        textView?.text = componentToString(Color.alpha(color))
    }

    /**
     * Called by a component view: updates the shared color, redraws the grid and reports the color
     * at once, which Cancel later reverses.
     */
    override fun onColorChanged(color: Int) {
        setCurrentColor(color)
        updateGridView()
        listener.onColorChanged(key, color)
    }

    companion object {
        private val COMPONENT_VIEW_ID = intArrayOf(
            R.id.ColorSelect_RedComponent,
            R.id.ColorSelect_GreenComponent,
            R.id.ColorSelect_BlueComponent,
            R.id.ColorSelect_AlphaComponent
        )

        /**
         * Passes a title resource to Dialog.showView; the overload below omits that argument.
         */
        fun show(context: GameActivity, title: Int, key: Int, color: Int, listener: Listener) {
            val cs = ColorSelection(context, key, color, listener)
            cs.dialog = Dialog.showView(context, title, cs.rootView)
        }

        fun show(context: GameActivity, key: Int, color: Int, listener: Listener) {
            val cs = ColorSelection(context, key, color, listener)
            cs.dialog = Dialog.showView(context, cs.rootView)
        }
    }
}
