/*
 * Holds the state of one solitaire layout: the pack, the trash and the pile groups, with flat pile
 * arrays built from the groups. The state comes either from a custom game description or from a
 * builtin rule stack read in a fixed field order. Moves between piles and the pack either start a
 * card animation kept in cardAnimation or, with animation off, change the piles at once, redraw
 * and post the follow-up action to the view. Layout depends on cardData, which setScreenSize
 * creates for the screen, and correctPackAndPiles uses it to place the groups. Dealing, redealing
 * and shuffling refill piles from the pack, and snapshots write piles, trash and pack as
 * comma-separated text that restoreSnapshotV2 reads back.
 */
package com.telsafen.android.solitaires

import android.graphics.Canvas
import android.graphics.Rect
import android.util.Log
import android.view.View

import com.telsafen.android.cards.CardData
import com.telsafen.android.custom.CustomGameInfo
import com.telsafen.android.select.BuiltinGameInfo
import com.telsafen.android.select.GameInfo
import com.telsafen.android.settings.Flag
import com.telsafen.android.settings.Settings
import com.telsafen.android.solitaires.animation.CardAnimation
import com.telsafen.android.solitaires.animation.CardMoveAnimation
import com.telsafen.android.solitaires.animation.CardsMoveAnimation
import com.telsafen.android.solitaires.animation.CardsMoveFromPackAnimation
import com.telsafen.android.solitaires.animation.CardsMoveToPackAnimation
import com.telsafen.android.storage.Storage
import com.telsafen.android.ui.GameActivity
import com.telsafen.android.ui.MoveSound
import com.telsafen.android.ui.SwipeGesture
import com.telsafen.android.ui.SwipeGestureHandler
import com.telsafen.android.ui.Toolbar

import java.util.Collections
import java.util.Vector

/**
 * Subclasses supply the view, toolbar, swipe handler and shuffle permission; the pile model,
 * dealing and card moves are handled here.
 */
abstract class Game : Command.Listener, SwipeGesture.Listener {
	val activity: GameActivity;

	/**
	 * touchArea and additionOffset are pixel sizes scaled by the activity scale: 16 and 2 units,
	 * so at scale 2.0 they are 32 and 4 pixels.
	 */
	val touchArea: Int;
	val additionOffset: Int;

	val gameID: Int
		get() = gameInfo.id
	val gameInfo: GameInfo;
	/**
	 * Compared with 0, 1 and 2 here: 0 enables the autoplay setting and the tableau and foundation
	 * customisations, 1 reads a trash order from the rule stack with autoplay off, and 1 or 2
	 * offer the shuffle customisation.
	 */
	val gameType: Int;

	/** Допустимо ли зеркальное расположение раскладки */
	private val isEnableMirror: Boolean;

	/** Количество раундов перезаходов */
	private val redealCountOriginal: Int;

	/** Перезаходы стопок разрешены */
	open val isEnableRedeal: Boolean
		get() = isEnableRedealOriginal

	/** Перезаходы стопок разрешены */
	val isEnableRedealOriginal: Boolean

	/** Раздавать по одной карте в каждую стопку по очереди */
	val isDealByOne: Boolean

	/** При перезаходе не перемешивать собранные карты */
	private val isRedealNotDeal: Boolean;

	/**
	 * Non-null while an animated deal runs; draw uses it to paint the pack above the piles, and
	 * dealFinish clears it.
	 */
	var dealThread: DealThread? = null
		protected set

	/**
	 * Becomes true when a deal finishes, or when a snapshot restore leaves allCards empty.
	 */
	var isStarted: Boolean = false
		protected set

	/** Автоматический перенос карт в базу, одно из значений AUTOPLAY_* */
	val autoplayType: Int
		get() = if (gameType == 0)
			/**
			 * Only gameType 0 honours the per-game autoplay setting, and DEFAULT falls back to the
			 * rule value; every other type gets AUTOPLAY_DISABLED.
			 */
			activity.getSettings().getAutoplay(gameID).let {autoplay ->
				when(autoplay) {
					Settings.Autoplay.DEFAULT -> autoplayTypeOriginal
					Settings.Autoplay.ALL -> Game.AUTOPLAY_ALL
					Settings.Autoplay.ONE -> Game.AUTOPLAY_ONE
					Settings.Autoplay.OFF -> Game.AUTOPLAY_DISABLED
				}
			}
		else
			AUTOPLAY_DISABLED

	/**
	 * The autoplay level from the rules; in both constructors a level above AUTOPLAY_ONE also
	 * turns on card locking.
	 */
	private val autoplayTypeOriginal: Int

	open fun isEqualSuitAutoplayOption(): Boolean = false

	/**
	 * True when the subclass offers no equal-suit option; otherwise it follows the
	 * EQUAL_SUIT_AUTOPLAY flag.
	 */
	val isEqualSuitAutoplay: Boolean get() = !isEqualSuitAutoplayOption()
				|| activity.getSettings().get(Flag.EQUAL_SUIT_AUTOPLAY)

	/** Запрет переноса порядков карт */
	private val isNoWrapOriginal: Boolean

	/** Запрет переноса порядков карт */
	val isNoWrap: Boolean
		get() = isNoWrapOriginal && (customization and Customization.WRAP_CARDS.mask) == 0

	/** Использовать блокировку карт */
	val isUseCardLock: Boolean

	/** Используются ли последовательности */
	val isUseCardSeries: Boolean
		get() = groups.any { (it.addType > Pile.ADD_ONE_ONLY) || (it.removeType > Pile.REMOVE_ANY_ONE) }

	/** Нужно ли хранить номер карты */
	val isStoreCardNumber: Boolean
		get() = groups.any { it.removeType == Pile.REMOVE_ANY_ONE }

	/** Порядок складывания карт в отбой */
	val trashRule: CardOrder

	/** Текущий размер карт */
	var cardData: CardData? = null
		/**
		 * Null until setScreenSize gets a positive size, and null again after releaseCardData;
		 * draw and correctPackAndPiles skip card work while it is null.
		 */
		private set

	/** Колода карт */
	val pack: Pack;

	/** Карты в отбое */
	val trash = CardList()

	/**
	 * Bit width of group indices. Custom games compute it from the group count; builtin games read
	 * it from the rule stack.
	 */
	val indexSize: Int;

	/**
	 * Groups in rule order; piles, foundations, notFoundations and packPiles are flattened from
	 * them once in the constructor and keep that order.
	 */
	val groups: Array<PileGroup>;

	val piles: Array<Pile>;
	val foundations: Array<Pile>;
	val notFoundations: Array<Pile>;
	val foundationGroupCount: Int;
	val packPiles: Array<Pile>;

	val cardSync = Any()

	/**
	 * Characters already used as labels; markLabelAsUsed stores duplicates again, and isLabelUsed
	 * only checks presence.
	 */
	private val usedLabels = Vector<Char>()

	/**
	 * Builds from a custom description. game.prepare() runs before any rule getter is read;
	 * mirroring is always allowed, dealing is never one card at a time, and redeals always
	 * reshuffle.
	 */
	constructor(activity: GameActivity, file: CustomGameInfo) {
		this.activity = activity

		val scale = activity.getScale()
		touchArea = (16f * scale).toInt()
		additionOffset = (2f * scale).toInt()
		val game = file.getGame()
		game.prepare()
		gameInfo = file
		gameType = game.getGameType()
		isEnableMirror = true
		redealCountOriginal = game.getRedealCount()
		// Redeals are enabled exactly when the rule's redeal count is positive.
		isEnableRedealOriginal = redealCountOriginal > 0
		/* Раздача не по одной карте */
		isDealByOne = false
		/* При перезаходе собранные карты перемешиваются */
		isRedealNotDeal = false

		autoplayTypeOriginal = game.getAutoplay()
		isNoWrapOriginal = game.isNoWrap()
		// Card locking applies only to autoplay levels above AUTOPLAY_ONE, that is AUTOPLAY_TWO
		// and AUTOPLAY_ALL.
		isUseCardLock = autoplayTypeOriginal > AUTOPLAY_ONE

		// this is passed here while pack, groups and piles are still unassigned.
		trashRule = game.getTrashRules(this)

		pack = Pack(this, game)

		val groupsLen = game.getPileGroupCount()
		var indexNumberSize = 1
		// Finds the smallest width n of at least 1 with 2^n greater than the group count. With 5
		// groups, n goes 1→2 (2≤5), then 2→3 (4≤5), and stops at 3 because 8>5.
		while(1 shl indexNumberSize <= groupsLen)
			indexNumberSize++

		indexSize = indexNumberSize

		var foundationGroupCount = 0
		// Groups are created in index order; each gets its index, and foundation groups are
		// counted as they are built.
		groups = Array(groupsLen) {
			PileGroup(it,this,game).also {group ->
				if (group.isFoundation)
					foundationGroupCount++
			}
		}

		// Each group's piles are appended in order, so piles lists group 0's piles first, then
		// group 1's, and so on.
		val pilesArray = Vector<Pile>()
		groups.forEach {
			Collections.addAll(pilesArray, *it.piles)
		}
		piles = pilesArray.toTypedArray()

		foundations = pilesArray.filter {it.isFoundation}.toTypedArray()
		notFoundations = pilesArray.filter {!it.isFoundation}.toTypedArray()
		this.foundationGroupCount = foundationGroupCount
		packPiles = pilesArray.filter {it.group.isPackPile}.toTypedArray()
	}

	/**
	 * Reads the builtin rule stack from its start. Each readFlag or readInt consumes the next
	 * field in order, so every read, including discarded ones, must stay in this sequence or every
	 * later field is misread.
	 */
	constructor(activity: GameActivity, info: BuiltinGameInfo) {
		this.activity = activity

		val scale = activity.getScale()
		touchArea = (16f * scale).toInt()
		additionOffset = (2f * scale).toInt()

		val stack = info.getRuleStack(activity)
		stack.resetPos()
		gameInfo = info
		gameType = info.getType()
		isEnableMirror = stack.readFlag()
		// пропуск полей правил, не используемых здесь
		if (isEnableMirror)
			// This extra flag is present only when mirroring is enabled.
			stack.readFlag()

		stack.readInt(1)

		// A flag decides whether another one-bit value follows.
		if (stack.readFlag())
			stack.readInt(1)

    	isDealByOne = stack.readFlag()

		isEnableRedealOriginal = stack.readFlag()
		if (isEnableRedealOriginal) {
			// The stored count is offset by one, so an enabled redeal with a stored 0 gives one
			// redeal.
			redealCountOriginal = stack.readIntF(3,4) + 1
			isRedealNotDeal = stack.readFlag()
		} else {
			redealCountOriginal = 0
			isRedealNotDeal = false
		}

		// Type 1 reads a trash order instead of the autoplay level and no-wrap flag; other types
		// read a 2-bit autoplay level and a no-wrap flag, and use a default CardOrder.
		if (gameType == 1) {
			autoplayTypeOriginal = AUTOPLAY_DISABLED
			isNoWrapOriginal = false
			isUseCardLock = false
			trashRule = CardOrder(this, stack)
		} else {
			autoplayTypeOriginal = stack.readInt(2)
			isNoWrapOriginal = stack.readFlag()
			isUseCardLock = autoplayTypeOriginal > AUTOPLAY_ONE
			trashRule = CardOrder()
		}

		// The pack fields come before the group fields in the stack, so the pack is read first.
		pack = Pack(this, stack)

		// The index width and the group count are both stored minus one; the width read here sets
		// how many bits the group count takes.
		indexSize = stack.readIntF(2,4) + 1
		val groupCount = stack.readInt(indexSize) + 1

		var foundationGroupCount = 0
		groups = Array(groupCount) {
			PileGroup(it,this, stack).also {group ->
				if (group.isFoundation)
					foundationGroupCount++
			}
		}
		this.foundationGroupCount = foundationGroupCount

		val pilesArray = Vector<Pile>()
		groups.forEach {
			Collections.addAll(pilesArray, *it.piles)
		}
		piles = pilesArray.toTypedArray()

		foundations = pilesArray.filter {it.isFoundation}.toTypedArray()
		notFoundations = pilesArray.filter {!it.isFoundation}.toTypedArray()
		packPiles = pilesArray.filter {it.group.isPackPile}.toTypedArray()
	}

	open val redealCount: Int get() = redealCountOriginal

	/**
	 * Redeals done in this game; resetGame zeroes it and redealStart increments it before dealing.
	 */
	var redealCurrent: Int = 0

	val screen = Rect()
	var screenType = SCREEN_NORMAL
		private set

	/**
	 * Subclasses may override this to change card sizing; the base passes true, while
	 * setScreenSize builds its size probe with false.
	 */
	protected open fun createCardData(width: Int, height: Int, columnCount: Int, rowCount: Int): CardData =
		 CardData(activity, width, height, columnCount, rowCount, true)

	/**
	 * The running animation, if any; draw clears it once its draw returns true, and
	 * fastFinishAnimation clears it before finishing it.
	 */
	private var cardAnimation: CardAnimation? = null

	abstract fun getSwipeGestureHandler(): SwipeGestureHandler?

	fun isLabelUsed(label: Char): Boolean = usedLabels.any{ it == label }

	fun markLabelAsUsed(label: Char) {
		usedLabels.add(label)
	}

	/**
	 * Ignores non-positive sizes. A width of at least ten normal card widths picks the landscape
	 * grid; with a normal width of 60 px, 600 is landscape and 599 is not. The current cardData is
	 * kept only if a probe built for the new size has the same card width and height. Otherwise
	 * createCardData makes a new one, then the layout and any running animation are adjusted.
	 */
	fun setScreenSize(width: Int, height: Int) {
		if (width > 0 && height > 0) {
			val type = if (width >= CardData.getNormalWidth(activity) * 10) SCREEN_LANDSCAPE else SCREEN_NORMAL
			screen.set(0,0,width,height)
			screenType = type;

			val (columnCount, rowCount) = getGrid(type == SCREEN_LANDSCAPE);
			cardData?.let {
				val temp = CardData(activity, width, height, columnCount, rowCount, false);
				if (it.width != temp.width || it.height != temp.height)
					cardData = null
			}

			if (cardData == null)
				cardData = createCardData(width, height, columnCount, rowCount)

			correctPackAndPiles()
			cardAnimation?.resize()
		}
	}

	/**
	 * Releasing cardData first makes setScreenSize create a new instance even when the card size
	 * would be unchanged.
	 */
	fun updateCardData() {
		val width = screen.width()
		val height = screen.height()
		if (width > 0 && height > 0) {
			releaseCardData()
			setScreenSize(width, height)
			isNeedRedraw = true
		}
	}

	private fun releaseCardData() {
		cardData?.let {
			cardData = null
			isNeedRedraw = true
		}
	}

	/**
	 * Starts from 8 columns and 5 rows, enlarged for three specific game IDs, then raises each
	 * dimension to the largest one any group asks for. A group grid holds rows in its low 16 bits
	 * and columns above them, so 0x00090004 asks for 4 rows and 9 columns. Columns are capped at
	 * 10; rows are not capped.
	 */
	private fun getGrid(landscape: Boolean): Pair<Int,Int> {
		var columnCount = 8
		var rowCount = 5
		if (gameID == 1024)
		{
			columnCount = 10
			rowCount = 6
		}
		else if (gameID == 2055)
		{
			columnCount = 9
		}
		else if (gameID == 2308)
		{
			columnCount = 10
			rowCount = 6
		}

		groups.forEach {
			val grid = it.getGrid(landscape)
			val x = grid and 0xffff
			val y = grid shr 16

			if (x > rowCount)
				rowCount = x

			if (y > columnCount)
				columnCount = y
		}

		if (columnCount > 10)
			columnCount = 10

		return Pair(columnCount,rowCount)
	}

	/**
	 * With no deal running, the pack is painted under the piles; during a deal it is painted after
	 * them so it shows above. Extra drawing and then the animation come last, and isNeedRedraw is
	 * cleared at the end.
	 */
	fun draw(g: Canvas) {
		val data = cardData
		data?.also {
			if (dealThread == null)
				pack.draw(g, it)

			piles.forEach {pile ->
				pile.draw(g, data)
			}

			if (dealThread != null)
				pack.draw(g, it)
		}

		additionalDraw?.additionalDraw(g)

		cardAnimation?.let {
			if (it.draw(g))
				cardAnimation = null
		}

		isNeedRedraw = false
	}

	/**
	 * Returns false and changes nothing when there is no cardData. Otherwise it places the pack,
	 * gives every group a vertical centre y and a half-card step, and clears isNeedCorrect.
	 */
	open protected fun correctPackAndPiles(): Boolean {
		val data = cardData ?: return false
		pack.correct()

		var y = (screen.top + screen.bottom) / 2
		// Group rows are placed in units of half a card height, measured from the screen's
		// vertical middle.
		var step = data.height / 2

		// Для пирамид все ряды должны уместиться на экране по вертикали
		if (gameInfo.isPyramidType()) {
			// minY and maxY collect the vertical extent of the non-pack rows, in half-card steps.
			var minY = 8
			var maxY = -8

			groups.forEach {group ->
				if (group.isPackPile)
					return@forEach

				val layout = group.layout
				when (layout.top.type) {
					Coordinate.FROM_CENTER -> {
						// A FROM_CENTER row at pos p spans 2p to 2p+2; pos -1 covers -2 to 0.
						val n = layout.top.pos * 2
						if (n < minY)
							minY = n

						if (n + 2 > maxY)
							maxY = n + 2
					}

					// A FROM_CENTER_PLUS_HALF_CARD row at pos p spans 2p-1 to 2p+1, one half step
					// higher than a FROM_CENTER row at the same pos.
					Coordinate.FROM_CENTER_PLUS_HALF_CARD -> {
						val n = layout.top.pos * 2
						if (n - 1 < minY)
							minY = n - 1

						if (n + 1 > maxY)
							maxY = n + 1
					}
				}
			}

			val minPos = minY * step + y
			val maxPos = maxY * step + y


			// On overflow, y moves so that minY maps to the screen top; the step shrinks only when
			// the whole extent is taller than the screen. For a screen of 0..1000 with minY -4 and
			// maxY 6, y = 4*1000/10 = 400 and step = 100, so the top row lands at 0.
			if (minPos < screen.top || maxPos > screen.bottom)  {
				y = screen.top + -minY * (screen.bottom - screen.top) / (maxY - minY)

				if (maxPos - minPos > screen.bottom - screen.top)
					step = (screen.bottom - screen.top) / (maxY - minY)
			}
		}

		groups.forEach {
			it.correct(y, step)
		}

		isNeedCorrect = false
		return true
	}

	/**
	 * Always redoes the layout and clears isNeedRedraw; post=true uses postInvalidate, which may
	 * be called off the UI thread, and otherwise it calls invalidate directly.
	 */
	fun correctAndRedraw(post: Boolean = false) {
		correctPackAndPiles()
		isNeedRedraw = false
		if (post)
			postRedraw()
		else
			gameView.invalidate()
	}

	/**
	 * Every pile is asked, even after one has returned true; the result says whether any pile
	 * changed.
	 */
	fun correctEmptyCards(): Boolean {
		var correct = false
		piles.forEach {
			if (it.correctEmptyCard())
				correct = true
		}
		return correct
	}

	/**
	 * Redoes the layout only if one was requested and cardData exists, and a successful layout
	 * forces a redraw. The view is invalidated only if a redraw is pending, and that flag is
	 * cleared first.
	 */
	fun correctAndRedrawIfNeed(post: Boolean = false) {
		if (isNeedCorrect && cardData != null && correctPackAndPiles())
			isNeedRedraw = true

		if (isNeedRedraw) {
			isNeedRedraw = false
			if (post)
				postRedraw()
			else
				gameView.invalidate()
		}
	}

	/**
	 * With animation on, the animation object carries out the move and later runs nextAction; a
	 * CardAnimation.Exception is logged and returns false. Otherwise the card moves at once. It
	 * stays locked only if it came from a foundation, it is unmarked, and it is inserted at
	 * toNumber, or appended when toNumber is at or past the end. nextAction is posted so it runs
	 * after this call returns, followed by any layout it requests.
	 */
	fun moveCard(fromPile: Pile, fromNumber: Int, toPile: Pile, toNumber: Int, nextAction: GameAction?): Boolean {
		if (isEnableAnimation()) {
			return try {
				val animation = CardMoveAnimation(this, fromPile, fromNumber, toPile, toNumber, nextAction);
				animation.start()
				cardAnimation = animation
				true
			} catch (e: CardAnimation.Exception) {
				Log.e("Game.moveCard", "CardAnimation.Exception: ${e.message}")
				e.printStackTrace()
				false
			}
		} else {
			val card = fromPile.remove(fromNumber)
			if (card == null) {
				Log.e("Game.moveCard", "card == null. Card number == $fromNumber; fromPile.size == ${fromPile.size}")
				return false
			}

			playDropSound()
			card.isLocked = fromPile.isFoundation
			card.isMarked = false
			toPile.unlockAll()
			if (toNumber >= toPile.size)
				toPile.append(card)
			else
				toPile.insert(card,toNumber)

			correctAndRedraw()
			if (nextAction != null)
				post(RunnableAndRedraw(nextAction));
			return true
		}
	}

	/**
	 * Moves the pack's last card, face up or down as open says. Unlike the other direct moves, it
	 * requests the redraw through postInvalidate.
	 */
	fun moveCardFromPack(toPile: Pile, open: Boolean, nextAction: GameAction?): Boolean {
		if (isEnableAnimation())
			return try {
				val animation = CardsMoveFromPackAnimation(this, toPile, open, nextAction);
				animation.start()
				cardAnimation = animation
				true
			} catch (e: CardAnimation.Exception) {
				Log.e("Game.moveCardsFromPack", "CardAnimation.Exception: ${e.message}")
				false
			}
		else {
			val card =  pack.moveLastTo(toPile);
			if (card == null) {
				Log.e("Game.moveCardFromPack", "card == null. Pack size == ${pack.size}")
				return false
			}
			card.isOpened = open
			card.isMarked = false;
			card.isLocked = false
			toPile.unlockAll()
			playDropSound()
			correctAndRedraw(true)
			if (nextAction != null)
				post(RunnableAndRedraw(nextAction))
			return true
		}
	}

	/**
	 * One card goes through moveCard: the top card of fromPile is appended to toPile. More cards
	 * move as a block, and an empty removal returns false.
	 */
	fun moveCards(fromPile: Pile, toPile: Pile, count: Int, nextAction: GameAction?): Boolean {
		if (count == 1)
			return moveCard(fromPile, fromPile.size - 1, toPile, toPile.size, nextAction)
		else if (isEnableAnimation()) {
			return try {
				val animation = CardsMoveAnimation(this, fromPile, toPile, count, nextAction);
				animation.start()
				cardAnimation = animation
				true
			} catch (e: CardAnimation.Exception) {
				Log.e("Game.moveCards", "CardAnimation.Exception: ${e.message}")
				e.printStackTrace()
				false
			}
		} else {
			val cards = fromPile.removeLast(count);
			if (cards.size == 0) {
				Log.d("Game.moveCards", "fromPile.removeLast($count) is empty")
				return false
			}

			cards.unmarkAll()
			toPile.unlockAll()
			toPile.append(cards)
			playDropSound()
			correctAndRedraw()
			if (nextAction != null) {
				post(RunnableAndRedraw(nextAction))
			}
			return true
		}
	}

	/**
	 * Without animation, cards are taken one at a time from the end of the pack into a temporary
	 * list, face up, unmarked and unlocked, then appended to toPile. Fewer cards move if the pack
	 * runs out, and none moved returns false.
	 */
	fun moveCardsFromPack(toPile: Pile, count: Int, nextAction: GameAction?): Boolean {
		if (isEnableAnimation()) {
			return try {
				val animation = CardsMoveFromPackAnimation(this, toPile, count, nextAction);
				animation.start()
				cardAnimation = animation
				true
			} catch (e: CardAnimation.Exception) {
				Log.e("Game.moveCardsFromPack", "CardAnimation.Exception: " + e.message)
				false
			}
		} else {
			val cards = CardList()
			for (i in 0 until count) {
				val card = pack.moveLastTo(cards)
				if (card != null) {
					card.isOpened = true
					card.isMarked = false;
					card.isLocked = false
				}
			}

			if (cards.size == 0) {
				Log.e("Game.moveCardsFromPack", "cards.size == 0")
				return false
			}

			toPile.unlockAll()
			toPile.append(cards)
			playDropSound()
			correctAndRedraw()
			if (nextAction != null)
				post(RunnableAndRedraw(nextAction))
			return true
		}
	}

	/**
	 * count is clamped to the pile size, so asking for 5 from a 3-card pile moves 3. Cards
	 * returned to the pack are turned face down, unlocked and unmarked.
	 */
	fun moveCardsToPack(fromPile: Pile, count: Int, nextAction: GameAction?): Boolean {
		var cardCount = count
		if (cardCount > fromPile.size)
			cardCount = fromPile.size

		if (isEnableAnimation()) {
			return try {
				val animation = CardsMoveToPackAnimation(this, fromPile, cardCount, nextAction);
				animation.start()
				cardAnimation = animation
				true
			} catch (e: CardAnimation.Exception) {
				Log.e("Game.moveCardsToPack", "CardAnimation.Exception: " + e.message)
				false
			}
		} else {
			val cards = CardList()
			for (i in 0 until cardCount) {
				val card = fromPile.moveLastTo(cards)
				if (card != null) {
					card.isLocked = false
					card.isOpened = false
					card.isMarked = false
				}
			}

			if (cards.size == 0) {
				Log.e("Game.moveCardsToPack", "cards.size == 0")
				return false
			}

			pack.append(cards)
			playDropSound()
			correctAndRedraw()
			if (nextAction != null)
				post(RunnableAndRedraw(nextAction))

			return true
		}
	}

	fun isAnimationNow(): Boolean = cardAnimation != null

	/**
	 * cardAnimation is cleared before fastFinish, so a move started by the finishing animation's
	 * next action can set a new animation without it being overwritten.
	 */
	fun fastFinishAnimation(): Boolean {
		val animation = cardAnimation ?: return false
		cardAnimation = null
		animation.fastFinish()
		return true
	}

	/**
	 * Requests gathered until correctAndRedrawIfNeed runs; draw also clears isNeedRedraw.
	 */
	private var isNeedCorrect = false
	private var isNeedRedraw = false
	fun needCorrect() {
		isNeedCorrect = true
	}

	fun needRedraw() {
		isNeedRedraw = true
	}

	/**
	 * The pack must be finished. Then every pile's group finish condition must accept the pile's
	 * top card mask, 0 for an empty pile, and its pile number.
	 */
	fun isVictory(): Boolean {
		if (pack.isFinish) {
			piles.forEach {
				val group = it.group;
				if (!group.finishCondition.check(it.lastCard?.mask ?: 0, it.number, null, true))
					return false
			}

			return true
		}

		return false
	}

	/**
	 * Resets the pack's round before clearing its cards; isStarted is left unchanged.
	 */
	fun resetGame() {
		trash.clear()
		redealCurrent = 0
		piles.forEach {
			it.reset()
		}
		pack.resetCurrentRound()
		pack.clear()
	}

	/**
	 * A bit set of Customization masks; the base has none, so isNoWrap equals the rule value.
	 */
	open val customization: Int get() = 0

	/**
	 * Deals from a given card order. Each group gets its fixed card set before dealing; a
	 * ClassicDealThread then drives an animated deal, or fastDeal finishes it synchronously.
	 */
	fun dealStart(startPack: ByteArray, isDealAnimation: Boolean) {
		resetGame()
		pack.startDeal(startPack)
		groups.forEach {
			it.setFixedCard()
		}

		if (isDealAnimation) {
			dealThread = ClassicDealThread.Companion.start(this, false)
		} else {
			fastDeal(false)
		}
	}

	/**
	 * Same as the other dealStart, except that the pack order comes from a game number.
	 */
	fun dealStart(gameNumber: Int, isDealAnimation: Boolean) {
		resetGame()
		pack.startDeal(gameNumber)
		groups.forEach { it.setFixedCard() }
		if (isDealAnimation) {
			dealThread = ClassicDealThread.Companion.start(this, false)
		} else {
			fastDeal(false)
		}
	}

	/**
	 * Walks piles in a cycle starting after current and returns the first one not yet complete. At
	 * most piles.size steps are taken, so current itself is checked last. It returns -1 when the
	 * pack is empty or every pile is complete. With 4 piles, current 2, pile 3 complete and pile 0
	 * not, it returns 0.
	 */
	fun nextDealPile(current: Int): Int {
		var pos = current
		if (pack.size > 0) {
			for (i in piles.indices) {
				pos++
				pos %= piles.size
				if (!piles[pos].isDealComplete)
					return pos
			}
		}
		return -1
	}

	/**
	 * Starts at pile 0 and gives an incomplete pile one dealStep per pass. It moves on when the
	 * pile is complete or, with isDealByOne, after every step, so cards go round the piles one at
	 * a time instead of filling each pile in turn. It stops when the pack is empty or no pile is
	 * left.
	 */
	fun fastDeal(redeal: Boolean) {
		var n = 0
		while (pack.size > 0) {
			if (!piles[n].isDealComplete)
				piles[n].dealStep(null);

			if (piles[n].isDealComplete || isDealByOne)
				n = nextDealPile(n)

			if (n < 0)
				break
		}

		correctEmptyCards()
		correctAndRedraw()
		dealFinish(redeal)
	}

	/**
	 * Gathers the pack's cards and cards from eligible piles into cached. With redeals enabled,
	 * isRedealPile groups take part; otherwise every non-foundation group does. In those groups, a
	 * pile whose redeal condition accepts its top card is emptied and reset, and any other pile is
	 * marked deal-complete so it gets nothing.
	 */
	fun redealStart(isDealAnimation: Boolean, startPack: ByteArray?) {
		val cached = if (pack.size > 0)
			pack.removeLast(pack.size)
		else
			CardList()

		groups.forEach {group ->
			val isRedeal = if (isEnableRedealOriginal)
				group.isRedealPile
			else
				!group.isFoundation

			if (isRedeal)
				group.piles.forEach {pile ->
					if (group.redealCondition.check(pile.lastCard?.mask ?: 0,pile.number,null, false)) {
						if (pile.size > 0)
							cached.append(pile)

						pile.reset()
					} else
						pile.setDealCompleted()
				}
			else
				group.piles.forEach {
					it.setDealCompleted()
				}
		}

		// For each byte, its low four bits and the next two bits select a card to take from
		// cached, in byte order; cards not selected are appended after. Without startPack, cards
		// are either appended in their gathered order or dealt into the pack using a new random
		// seed.
		if (startPack != null) {
			startPack.forEach {
				cached.removeCardBy(it.toInt() and 0xf, (it.toInt() shr 4) and 3)?.let { card ->
					pack.append(card)
				}
			}

			if (cached.size > 0)
				pack.append(cached)
		} else if (isRedealNotDeal)
			pack.append(cached)
		else
			pack.deal(activity.getRandom().nextInt(0x3FFFFFFF)+1, cached, pack)

		// Fixed cards are restored only on emptied piles of fixed-card groups, under the same
		// eligibility rule as above.
		groups.filter {
			it.isFixedCard
		}.filter {
			if (isEnableRedealOriginal)
				it.isRedealPile
			else
				!it.isFoundation
		}.forEach { group ->
			group.piles.forEach {
				if (it.size == 0)
					it.setFixedCard()
			}
		}

		redealCurrent++
		if (isDealAnimation)
			dealThread = ClassicDealThread.Companion.start(this, true)
		else
			fastDeal(true)
	}

	open fun dealFinish(redeal: Boolean) {
		isStarted = true
		dealThread = null;
	}

	open fun resetSelection() {
		piles.forEach {
			it.unmarkAll()
		}
	}

	/**
	 * Every pile is asked to open its last card, with memory passed on; the result says whether
	 * any pile opened one.
	 */
	fun updateLastCard(memory: MoveMemory?): Boolean {
		var isOpenOne = false
		piles.forEach {pile ->
			if (pile.openLastCard(memory))
				isOpenOne = true
		}
		return isOpenOne
	}

	/**
	 * Collects the pack and every non-empty non-foundation pile into one list, keeping each pile's
	 * size in shuffleSize. The cards are then reordered by shufflePack bytes, decoded as in
	 * redealStart, or at random. Each pile takes back the same number of cards from the end of the
	 * list, and foundations keep their cards.
	 */
	fun shuffle(shufflePack: ByteArray?) {
		val cards = CardList()
		if (pack.size > 0) {
			cards.append(pack)
			pack.clear()
		}

		val emptyOpen = BooleanArray(0)
		for (pile in piles) {
			pile.isShuffleOpen = emptyOpen
			if (!pile.isFoundation && pile.size > 0) {
				pile.shuffleSize = pile.size
				// Состояние открытия запоминается, только если в стопке есть закрытые карты
				if (pile.any { !it.isOpened }) {
					val shuffleSize = pile.shuffleSize
					pile.isShuffleOpen = BooleanArray(shuffleSize) { pile.get(it)?.isOpened == true }
				}
				cards.append(pile)
				pile.clear()
			} else
				pile.shuffleSize = 0
		}

		if (cards.size > 0) {
			val shuffled = CardList()
			if (shufflePack != null) {
				shufflePack.forEach {
					cards.removeCardBy(it.toInt() and 0xf, (it.toInt() shr 4) and 3)?.let { card ->
						shuffled.append(card)
					}
				}

				if (cards.size > 0)
					shuffled.append(cards)
			} else
				pack.deal(activity.getRandom().nextInt(0x3FFFFFFF)+1, cards, shuffled)

			for (pile in piles) {
				if (pile.shuffleSize > 0) {
					pile.append(shuffled.removeLast(pile.shuffleSize))
					// Saved face states are applied by position only when their count equals the
					// new pile size; piles with no closed cards get an empty array, so all their
					// cards end up face up.
					if (pile.isShuffleOpen.size == pile.size) {
						var i = 0
						for (card in pile) {
							card.isOpened = pile.isShuffleOpen[i]
							i++
						}
					} else {
						for (card in pile)
							card.isOpened = true
					}
				}
				pile.isShuffleOpen = BooleanArray(0)
			}

			// The piles take back only their own counts, so what remains has the old pack's size
			// and goes back to the pack.
			if (shuffled.size > 0)
				pack.append(shuffled)

			correctAndRedraw()
			shuffleCompleted()
		}
	}

	fun createSnapshotV2(): String {
		val builder = StringBuilder()
		writeSnapshotV2(builder)
		return builder.toString()
	}

	/**
	 * Writes comma-separated label:cards items: each non-empty pile as group label plus pile
	 * number, then $ for the trash and P for the pack, skipping empty ones. With non-empty piles
	 * A0 and B2 and an empty trash and pack, the result is "A0:…,B2:…". Trash and pack pass true
	 * to writeCardsV2, while piles pass false.
	 */
	fun writeSnapshotV2(buffer: StringBuilder) {
		var needComma = false
		for (pile in piles) {
			if (pile.size > 0) {
				if (needComma)
					buffer.append(',')

				buffer.append(pile.group.label)
				buffer.append(pile.number)
				buffer.append(':')
				pile.writeCardsV2(buffer, false)
				needComma = true
			}
		}

		if (trash.size > 0) {
			if (needComma)
				buffer.append(',')

			buffer.append("\$:")
			trash.writeCardsV2(buffer, true)
			needComma = true
		}

		if (pack.size > 0) {
			if (needComma)
				buffer.append(',')

			buffer.append("P:")
			pack.writeCardsV2(buffer, true)
		}
	}

	open fun getPileByLabel(label: String): Pile? {
		for (pile in piles) {
			if (pile.label == label)
				return pile
		}
		return null
	}

	/**
	 * Resets the game, then fills each listed pile, the trash or the pack from allCards. Items
	 * that do not split into exactly two parts are skipped. An unknown label or a failed restore
	 * returns false at once, leaving the items read so far in place. The result and isStarted are
	 * true only if allCards is empty at the end.
	 */
	fun restoreSnapshotV2(snapshot: String): Boolean {
		resetGame()
		val allCards = pack.allCards
		for (item in snapshot.split(",")) {
			val parts = item.split(":")
			if (parts.size == 2) {
				val label = parts[0]
				if (label == "P") {
					if (!pack.restore(parts[1], allCards))
						return false
				} else if (label == "\$") {
					if (!trash.restore(parts[1], allCards))
						return false
				} else {
					val pile = getPileByLabel(label) ?: return false
					if (!pile.restore(parts[1], allCards))
						return false
				}
			}
		}

		correctEmptyCards()
		isStarted = allCards.isEmpty
		needCorrect()
		needRedraw()
		return isStarted
	}

	abstract fun initToolbar(toolbar: Toolbar)

	open fun setExclusionRect(view: View) {}

	abstract fun isEnableShuffle(): Boolean

	/**
	 * Optional extra painter; draw calls it after the piles and before the animation.
	 */
	var additionalDraw: AdditionalDraw? = null;

	/**
	 * Runs the wrapped action, then applies any layout or redraw it asked for.
	 */
	private inner class RunnableAndRedraw(private val r: Runnable): Runnable {
		override fun run() {
			r.run()
			correctAndRedrawIfNeed()
		}

	}

	/**
	 * A resumable action. If the pack had cards when it was created, it deals up to pack.openCount
	 * cards into each usable pack pile; otherwise it moves those piles back into the pack and
	 * calls decreaseCurrentRound. Each animated move gets this action as its next step, so the
	 * saved counters carry on from where the last call returned. The move number or round increase
	 * is recorded once, on the first card.
	 */
	inner class PackOpenCardsAction(private val nextAction: GameAction?, private val moves: MoveMemory?) : GameAction {
		private var groupNumber = 0
		private var openCount = 0
		private var pileNumber = 0
		private var isNewMove = true;

		/**
		 * Fixed when the action is created, so the direction stays the same even after the pack
		 * empties partway through.
		 */
		private val isFromPack = pack.size > 0

		override fun run() {
			if (isFromPack) {
				// If the pack is empty on entry or when resumed, the remaining piles get nothing
				// and nextAction runs at once.
				if (pack.size == 0) {
					if (nextAction != null)
						nextAction.run()
					return
				}

				while (groupNumber < groups.size) {
					val group = groups[groupNumber]
					if (group.isPackPile && group.isEnableUse) {
						while (pileNumber < group.piles.size) {
							val pile = group.piles[pileNumber]
							// At most pack.openCount cards go to each pile. The return waits
							// for the animation to call run again.
							if (openCount < pack.openCount) {
								// A move that returns false skips to the next pile.
								if (moveCardFromPack(pile, true, this)) {
									openCount++
									if (moves != null) {
										if (isNewMove) {
											moves.increaseMoveNumber()
											isNewMove = false
										}

										moves.addMoveFromPack(pile)
									}
									return
								}
							}
							pileNumber++
							openCount = 0
						}
					}
					groupNumber++
					openCount = 0
					pileNumber = 0
				}
			} else {
				while (groupNumber < groups.size) {
					val group = groups[groupNumber]
					if (group.isPackPile && group.isEnableUse) {
						while (pileNumber < group.piles.size) {
							val pile = group.piles[pileNumber]
							// pileNumber advances before the move, so a resumed run carries on
							// with the next pile rather than the one just emptied.
							pileNumber++
							val cardCount = pile.size
							if (cardCount > 0) {
								if (moveCardsToPack(pile, cardCount, this)) {
									if (moves != null) {
										if (isNewMove) {
											moves.addRoundIncrease()
											isNewMove = false
										}

										moves.addCardsToPack(pile, cardCount)
									}
									return
								}
							}
						}
					}
					groupNumber++
					pileNumber = 0
				}
				pack.decreaseCurrentRound()
			}

			if (nextAction != null)
				nextAction.run()
		}

		/**
		 * Does the rest of the work synchronously, from the current counters and without
		 * animation. Cards from the pack are opened, and cards returned to it are closed. It sets
		 * isNeedCorrect, then either redoes the layout and redraws or hands over to
		 * nextAction.fastRun.
		 */
		override fun fastRun() {
			if (isFromPack) {
				while ((pack.size > 0) && groupNumber < groups.size) {
					val group = groups[groupNumber]
					if (group.isPackPile && group.isEnableUse) {
						while ((pack.size > 0) && pileNumber < group.piles.size) {
							val pile = group.piles[pileNumber]
							while ((pack.size > 0) && (openCount < pack.openCount)) {
								openCount++

								if (moves != null) {
									if (isNewMove) {
										moves.increaseMoveNumber()
										isNewMove = false
									}

									moves.addMoveFromPack(pile)
								}

								pack.moveLastTo(pile)?.also {
									it.isOpened = true
								}
							}
							pileNumber++
							openCount = 0
						}
					}
					groupNumber++
					openCount = 0
					pileNumber = 0
				}
			} else {
				while ((groupNumber < groups.size)) {
					val group = groups[groupNumber]
					if (group.isPackPile && group.isEnableUse) {
						while ((pileNumber < group.piles.size)) {
							val pile = group.piles[pileNumber]
							pileNumber++
							if (pile.size > 0) {
								if (moves != null) {
									if (isNewMove) {
										moves.addRoundIncrease()
										isNewMove = false
									}

									moves.addCardsToPack(pile, pile.size)
								}

								while (pile.size > 0) {
									pile.moveLastTo(pack)?.also {
										it.isOpened = false
									}
								}
							}
						}
					}
					groupNumber++
					pileNumber = 0
				}
				pack.decreaseCurrentRound()
			}

			isNeedCorrect = true
			if (nextAction == null)
				correctAndRedraw()
			else
				nextAction.fastRun()
		}
	}
	/**
	 * Settings are read on every call, so a changed flag applies from the next move.
	 */
	open fun isEnableAnimation() = activity.getSettings().get(Flag.ANIMATION)

	open fun isDealAnimation() = activity.getSettings().get(Flag.DEAL_ANIMATION)

	open val isHidePackSize: Boolean get() = activity.getSettings().get(Flag.HIDE_PACK_SIZE)

	val isHidePackRedeal: Boolean get() = activity.getSettings().get(Flag.HIDE_PACK_REDEAL)

	val isMirrorLayout: Boolean get() = activity.getSettings().get(Flag.MIRROR_LAYOUT)

	fun isMoveByTapping() = activity.getSettings().get(Flag.MOVE_BY_TAPPING)

	fun getStorage(): Storage = activity.getStorage()

	fun getSettings(): Settings = activity.getSettings()

	open fun touchDown(x: Int, y: Int): Boolean = false

	open fun touchMove(x: Int, y: Int) {}

	open fun touchUp(x: Int, y: Int) {}

	open fun touchCancel() {}

	protected open fun shuffleCompleted() {}

	abstract val gameView: GameView

	fun playTakeSound() {
		activity.getMoveSound()?.play(MoveSound.TAKE_SOUND)
	}

	fun playDropSound() {
		activity.getMoveSound()?.play(MoveSound.DROP_SOUND)
	}

	fun playMoveSound() {
		activity.getMoveSound()?.play(MoveSound.MOVE_SOUND)
	}

	fun postRedraw() {
		gameView.postInvalidate()
	}

	/**
	 * View.post queues the runnable on the view's UI thread.
	 */
	fun post(runnable: Runnable) {
		gameView.post(runnable)
	}

	/**
	 * Says which Customization options may be offered: none unless the game is customizable, and
	 * for carpet types only TWO_REDEAL when redeals are off. Pack options are PACK_OPEN_BY_ONE
	 * when more than one card opens at a time, and unlimited rounds when the round count is below
	 * UNLIMITED_PACK_ROUND and either positive, or zero with exactly one non-foundation pack pile.
	 */
	open val customizeMask: Int get() {
		if (!gameInfo.isCustomizable())
			return 0

		var mask = 0

		if (gameInfo.isCarpetType()) {
			if (!isEnableRedealOriginal)
				mask = mask or Customization.TWO_REDEAL.mask

			return mask
		}

		if (pack.isUse) {
			if (pack.originalOpenCount > 1)
				mask = mask or Customization.PACK_OPEN_BY_ONE.mask

			val roundCount = pack.originalRoundCount
			if (roundCount < UNLIMITED_PACK_ROUND) {
				if (roundCount > 0)
					mask = mask or Customization.PACK_UNLIMITED_ROUND.mask
				else {
					var count = 0
					groups.forEach {
						if (!it.isFoundation && it.isPackPile)
							count += it.piles.size
					}

					if (count == 1)
						mask = mask or Customization.PACK_UNLIMITED_ROUND.mask
				}
			}
		}

		// Type 0: a foundation group that forbids removal offers FOUNDATION_ENABLE_REMOVE. A
		// tableau group that accepts cards offers TABLEAU_ANY_CARD_TO_EMPTY when empty piles take
		// nothing, or take a fixed card whose rank bits are neither 1 nor all non-joker rank bits.
		// Types 1 and 2 offer SHUFFLE.
		when (gameType) {
			0 -> {
				groups.forEach {
					if (it.isFoundation) {
						if (it.removeType == Pile.REMOVE_DISABLE)
							mask = mask or Customization.FOUNDATION_ENABLE_REMOVE.mask
					} else {
						if (it.addType != Pile.ADD_DISABLE) {
							if (it.addEmptyType != Pile.ADD_EMPTY_DISABLE) {
								if (it.addEmptyType == Pile.ADD_EMPTY_FIXED) {
									if ((it.addEmptyCard and Card.RANK_MASK) != 1) {
										if ((it.addEmptyCard and Card.RANK_MASK_WITHOUT_JOKER) != Card.RANK_MASK_WITHOUT_JOKER)
											mask = mask or Customization.TABLEAU_ANY_CARD_TO_EMPTY.mask
									}
								}
							} else
								mask = mask or Customization.TABLEAU_ANY_CARD_TO_EMPTY.mask
						}
					}
				}

				if ((!isEnableRedealOriginal || redealCount < 2)
						&& groups.isNotEmpty()) {
					val foundationCount = groups.count { it.isFoundation }
					// Requires at least one foundation group and at least one other group; 4
					// foundation groups out of 4 do not qualify.
					if (foundationCount in 1 until groups.size)
						mask = mask or Customization.TWO_REDEAL.mask
				}
			}
			1, 2 ->
				mask = mask or Customization.SHUFFLE.mask
		}

		// Offered whenever the rules forbid wrapping; choosing it makes isNoWrap false.
		if (isNoWrapOriginal)
			mask = mask or Customization.WRAP_CARDS.mask

		return mask;
	}

	companion object {
		/**
		 * The levels are ordered, so comparisons such as greater than AUTOPLAY_ONE select
		 * AUTOPLAY_TWO and AUTOPLAY_ALL.
		 */
		const val AUTOPLAY_DISABLED = 0
		const val AUTOPLAY_ONE = 1
		const val AUTOPLAY_TWO = 2
		const val AUTOPLAY_ALL = 3

		private const val SCREEN_NORMAL = 0
		const val SCREEN_LANDSCAPE = 1

		/**
		 * Pack round counts below this value make the unlimited-rounds option available in
		 * customizeMask.
		 */
		const val UNLIMITED_PACK_ROUND = 11
	}
}
