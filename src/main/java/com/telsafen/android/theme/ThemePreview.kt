/*
 * Draws a static mock of the game screen for previewing theme settings. A custom-drawn background
 * layer shows six sample cards, three empty slots and arrows. A toolbar, a title bar and a popup
 * layer holding a toolbar menu preview sit above it. init creates the children once, and onLayout
 * places them and then calls updateCards to position the cards from the size and from the
 * visibility of the toolbar and title. Nothing card-related is drawn until setCardDataImages
 * supplies a CardData, and update rebuilds that data and requests fresh layout and drawing.
 */
package com.telsafen.android.theme

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.ViewGroup
import com.telsafen.android.cards.CardData
import com.telsafen.android.cards.CardDataImages
import com.telsafen.android.solitairelib.R
import com.telsafen.android.solitaires.Card
import com.telsafen.android.solitaires.Command
import com.telsafen.android.solitaires.Utils
import com.telsafen.android.ui.BaseView
import com.telsafen.android.ui.GameActivity
import com.telsafen.android.ui.Title
import com.telsafen.android.ui.Toolbar
import com.telsafen.android.ui.popup.PopupContent
import com.telsafen.android.ui.popup.PopupLayer
import com.telsafen.android.ui.popup.ToolbarMenuPreviewPopup

class ThemePreview @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : ViewGroup(context,
    attrs, defStyle) {
    /**
     * Casts on every access, so the view must be created with a GameActivity context, including
     * during construction where Background uses it.
     */
    private val activity: GameActivity
        get() = getContext() as GameActivity

    private lateinit var toolbar: Toolbar
    private lateinit var title: Title
    private lateinit var backgroundView: BackgroundView
    private lateinit var popupLayer: PopupLayer
    /**
     * Assigned in the trailing init block before init(context), which needs it because init calls
     * background.load().
     */
    private val background: Background

    private inner class BackgroundView(context: Context) : BaseView(context) {
        private val paint: Paint = Paint()

        init {
            paint.isAntiAlias = true
            paint.style = Paint.Style.STROKE
        }

        /**
         * Passes each new size to the shared background so its update precedes drawing at that
         * size.
         */
        override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
            this@ThemePreview.background.update(w, h)
        }

        override fun onDraw(canvas: Canvas) {
            // Skips all drawing, background included, until setCardDataImages has supplied card
            // data.
            val data = cardData ?: return
            val activity = activity
            val width = getWidth()
            // A quarter of the view width; the empty slots sit at one, two and three quarters,
            // e.g. x = 270, 540 and 810 on a 1080 px view.
            val xOffset: Int = width / 4
            val yOffset = if (title.visibility == VISIBLE) title.height else 0
            // Pooled rect from the activity, filled with the clip bounds and returned with free
            // once the background is drawn; the RectF below follows the same pattern.
            val r: Rect = activity.rect
            canvas.getClipBounds(r)
            this@ThemePreview.background.draw(canvas, r, width, getHeight())
            activity.free(r)
            for (card in cards) card.draw(canvas, data)
            // Labels card 1, the top card of the bottom-right pile.
            Utils.drawCardLabel(activity,
                canvas,
                "12/0",
                cards[1].xPos,
                cards[1].yPos,
                data.width,
                data.height)
            // Arrows run from the centre of card 4, the marked card, to the centre of each slot.
            val arrowStartX = cards[4].xPos + data.width / 2
            val arrowStartY = cards[4].yPos + data.height / 2
            val halfCardWidth: Int = data.width / 2
            val arrowEndY: Int = data.height / 2 + yOffset
            for (col in 1..3) data.drawEmpty(canvas, col * xOffset, yOffset, 1)
            val size: Float = scale * Theme.CARDS_BORDER.getSize()
            paint.color = Theme.CARDS_BORDER_COLOR.getColor()
            paint.strokeWidth = size
            // Insets the stroked outline by half the stroke so it stays inside the slot: a 4 px
            // stroke shrinks the rect 2 px per side and the radius to borderRadius minus 2, never
            // below 2.
            val half = size / 2f
            var rect = activity.getRectF(
                xOffset * 1 + half,
                yOffset + half,
                xOffset * 1 + data.width - half,
                yOffset + data.height - half)
            val radius = Math.max(data.borderRadius - half, 2f)
            canvas.drawRoundRect(rect, radius, radius, this.paint)
            activity.free(rect)
            Utils.drawArrow(activity, canvas, arrowStartX, arrowStartY, halfCardWidth + xOffset * 1, arrowEndY, true)
            Utils.drawArrow(activity, canvas, arrowStartX, arrowStartY, halfCardWidth + xOffset * 2, arrowEndY, false)
            Utils.drawArrow(activity, canvas, arrowStartX, arrowStartY, halfCardWidth + xOffset * 3, arrowEndY, false)
        }
    }

    private fun init(context: Context) {
        background.load()
        backgroundView = BackgroundView(context)
        addView(backgroundView)
        toolbar = Toolbar(context)
        toolbar.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        toolbar.setToolbarButtons(arrayOf(arrayOf(Command.UNDO, Command.REDO, Command.GAME_MENU)))
        toolbar.setVertical(false)
        toolbar.setPreviewMode(true)
        addView(toolbar)
        title = Title(context)
        title.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        title.setTimer(86, "[ 0 ]")
        title.setTitle(R.string.editor_game_name)
        addView(title)
        popupLayer = PopupLayer(context)
        popupLayer.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        popupLayer.setPreviewMode()
        addView(popupLayer)
        // Shown immediately so the preview includes the menu; hidePopupLayer can hide it.
        val popup: PopupContent = ToolbarMenuPreviewPopup(context as GameActivity, toolbar, popupLayer)
        popupLayer.show(popup)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val w = r - l
        val h = b - t
        backgroundView.layout(0, 0, w, h)
        // Anchors the toolbar to the bottom edge at its horizontal height.
        toolbar.layout(0, h - toolbar.getHorizontalHeight(), w, h)
        title.layout(0, 0, w, title.minHeight)
        popupLayer.layout(0, 0, w, h)
        // Runs after the children are laid out because updateCards reads toolbar.height and
        // title.height.
        updateCards(r - l, b - t)
    }

    private var cardData: CardData? = null

    fun hidePopupLayer() {
        popupLayer.setVisibility(INVISIBLE)
    }

    /**
     * The hide methods do not request layout; updateCards checks visibility, so cards shift into
     * the freed space at the next layout, e.g. after update.
     */
    fun hideTitle() {
        title.setVisibility(INVISIBLE)
    }

    fun hideToolbar() {
        toolbar.setVisibility(INVISIBLE)
    }

    fun setCardDataImages(images: CardDataImages) {
        cardData = CardData(getContext() as GameActivity, images)
        updateCards(getWidth(), getHeight())
    }

    private fun updateCards(width: Int, height: Int) {
        val data = cardData ?: return
        if (width > 0 && height > 0) {
            // Example: scale 3 gives interval 6; with height 1920, toolbar 150 and cards 200 by
            // 300, deltaY = 1470, card 1 sits at (880, 1470) and card 0 at (874, 1464) behind it.
            val interval = (2f * activity.getScale()).toInt()
            // Top edge of the bottom row, above the toolbar only when it is visible.
            val deltaY = (if (toolbar.visibility == VISIBLE) height - toolbar.height else height) - data.height
            cards!![0].xPos = width - data.width - interval
            cards!![0].yPos = deltaY - interval
            cards!![1].xPos = width - data.width
            cards!![1].yPos = deltaY
            cards!![2].xPos = 0
            cards!![2].yPos = deltaY
            cards!![3].xPos = data.xOffset
            cards!![3].yPos = deltaY
            cards!![4].xPos = data.xOffset * 2
            cards!![4].yPos = deltaY
            // Card 5 sits top-left, under the title when that is visible.
            cards!![5].xPos = 0
            cards!![5].yPos = if (title.visibility == VISIBLE) title.height else 0
        }
    }

    /**
     * Rebuilding keeps the same activity and images; requestLayout then reruns updateCards with
     * the new card dimensions before the invalidated children redraw.
     */
    fun update(updateCardData: Boolean) {
        if (updateCardData) {
            val data = cardData
            if (data != null) {
                val images = data.images
                if (images != null) cardData = CardData(data.activity, images)
            }
        }
        requestLayout()
        backgroundView.invalidate()
        popupLayer.invalidate()
        toolbar.invalidate()
        title.invalidate()
    }

    /**
     * Fixed indexes that updateCards and onDraw rely on; the first two are face down and form the
     * bottom-right pile.
     */
    private val cards: Array<Card> = arrayOf(
        Card(1, 0).apply {
            isOpened = false
            nextOffset = 0
        },
        Card(1, 1).apply {
            isOpened = false
            nextOffset = 0
        },
        Card(2, 3).apply {
            isOpened = true
            nextOffset = 3
        },
        Card(1, 10).apply {
            isOpened = true
            nextOffset = 3
        },
        Card(2, 1).apply {
            isOpened = true
            nextOffset = 0
            isMarked = true
        },
        Card(0, 2).apply {
            isOpened = true
            nextOffset = 0
        })

    /**
     * Runs after the property initializers above, so cards and cardData already exist when
     * init(context) adds the children.
     */
    init {
        background = Background(activity)
        init(context)
    }
}
