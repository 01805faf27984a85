/*
 * Runs one solitaire session on top of Game: it deals, keeps the timer, saves and restores state,
 * routes taps and toolbar commands, and runs autoplay, while subclasses decide which piles a tap
 * hits and how available moves are stepped through. Setting puzzleNumber is the entry point for
 * state. It saves the choice, then either restores a stored "key:value" state built by
 * getGameStateV2 or loads a puzzle layout into startSnapshot. start, restart, redeal and
 * restartLostGame all lead to dealFinish, which begins demoV2 and posts ResumeMoveAction. Moves go
 * through MoveMemory, and the timer is kept as startTime while running and as currentTime while
 * paused.
 */
package com.telsafen.android.solitaires

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.view.View
import android.widget.Toast
import com.telsafen.android.ads.AdManager
import com.telsafen.android.ads.AdProvider
import com.telsafen.android.custom.CustomGameInfo
import com.telsafen.android.select.BuiltinGameInfo
import com.telsafen.android.select.SelectPuzzleNumber
import com.telsafen.android.settings.EnumKey
import com.telsafen.android.settings.Flag
import com.telsafen.android.solitairelib.R
import com.telsafen.android.storage.LostGame
import com.telsafen.android.ui.CustomizationPage
import com.telsafen.android.ui.Dialog
import com.telsafen.android.ui.GameActivity
import com.telsafen.android.ui.NoMovesLeftMenu
import com.telsafen.android.ui.StatisticsView
import com.telsafen.android.ui.SwipeGesture
import com.telsafen.android.ui.SwipeGestureHandler
import com.telsafen.android.ui.Toolbar
import com.telsafen.android.ui.options.AutoplaySettings
import com.telsafen.android.ui.popup.BookmarkSelectPopup
import com.telsafen.android.ui.popup.ToolbarMenuPopup
import java.util.Vector

abstract class GamePlay : Game, Toolbar.TouchEventEnabled, SelectPuzzleNumber.Result {

	companion object {
		/**
		 * Keys of the saved state text. getGameStateV2 writes them and the puzzleNumber setter
		 * reads them back, so a rename must change both sides.
		 */
		const val SNAPSHOT_KEY = "snapshot"
		const val REDEAL_KEY = "redeal"
		const val ROUND_KEY = "round"
		private const val SHUFFLES_KEY = "shuffles"
		private const val DEMO_KEY = "demo"
		private const val TIME_KEY = "time"
		private const val MOVES_KEY = "moves"
		private const val START_PACK_KEY = "startPack"
		private const val START_KEY = "start"

		const val UNLIMITED_SHUFFLE = Int.MAX_VALUE

		/**
		 * A single toolbar row that replaces the play buttons while available-moves mode is on.
		 */
		private val AVAILABLE_TOOLBAR_BUTTONS = arrayOf(
			arrayOf(Command.AVAILABLE_BACK, Command.AVAILABLE_MOVE, Command.AVAILABLE_PREV, Command.AVAILABLE_NEXT)
		)
	}

	/**
	 * Property initializers run after the Game constructor and before either secondary constructor
	 * body, so page, moves, demoV2 and startSnapshot already exist when the constructors assign
	 * puzzleNumber.
	 */
	val page = PlayPage(activity, this)

	val moves = MoveMemory(this)

	/**
	 * Elapsed play time in milliseconds. It is only up to date while the timer is paused, because
	 * pauseTimer recomputes it from startTime.
	 */
	var currentTime = 0L
		private set

	override val gameView: GameView
		get() = page.gameView

	fun isAvailableMovesMode() = mIsAvailableMovesMode

	private var mCustomization = 0

	final override val customization: Int
		get() = mCustomization

	final override fun getSwipeGestureHandler(): SwipeGestureHandler {
		return mSwipeGestureHandler
	}

	private val mSwipeGestureHandler: SwipeGestureHandler = SwipeGestureHandler(this, activity.getScale())

	/**
	 * Negative means a random deal and 0 or more selects a puzzle. The initial Int.MAX_VALUE
	 * differs from every value a constructor assigns, so the first assignment always runs the
	 * setter body.
	 */
	var puzzleNumber = Int.MAX_VALUE
		set(value) {
			if (field != value) {
				field = value

				// The choice is saved before any loading, so it persists even when the restore
				// below fails.
				getSettings().setCurrentGamePuzzle(value)
				getSettings().setLastGameMode(gameID, value)
				if (value >= 0)
					getStorage().setCurrentPuzzle(gameID, value)

				isStarted = false
				var isGameStarted = false
				// A stored state counts only if it has both START_KEY and SNAPSHOT_KEY and the
				// snapshot restores. A malformed number throws NumberFormatException before
				// isGameStarted is set, so the rest of the restore is skipped.
				getStorage().loadStateV2(gameID, value)?.let { map ->
					try {
						map[START_KEY]?.let { start ->
							map[SNAPSHOT_KEY]?.let { snapshot ->
								if (restoreSnapshotV2(snapshot)) {
									map[TIME_KEY]?.let { timeStr -> currentTime = timeStr.toLong() }
									map[REDEAL_KEY]?.let { redealStr ->
										redealCurrent = redealStr.toInt()
									}
									map[SHUFFLES_KEY]?.let { shufflesStr ->
										numberOfLeftShuffles = shufflesStr.toInt()
									}
									map[START_PACK_KEY]?.let { pack -> this.pack.startPackText = pack }
									map[ROUND_KEY]?.let { round -> pack.restoreCurrentRound(round.toInt()) }
									map[MOVES_KEY]?.let { moves -> this.moves.restore(moves) }
									demoV2.clear()
									map[DEMO_KEY]?.let { demo -> demoV2.append(demo) }

									startSnapshot = start

									correctEmptyCards()

									isGameStarted = true
									isStarted = true
									// Moving startTime back by the restored time makes a timer
									// started later continue from that time. For example, 65000 ms
									// restored resumes the display at 65 s.
									startTime = System.currentTimeMillis() - currentTime
								}
							}
						}
					} catch (e: NumberFormatException) {
						e.printStackTrace()
					}
				}

				// No usable saved state. A puzzle then loads its layout, and if the layout is
				// missing the setter runs again with -1, switching to a random game, and posts the
				// error dialog to the UI thread.
				if (!isGameStarted) {
					startTime = System.currentTimeMillis()
					if (value >= 0) {
						activity.getPuzzles().getPuzzle(gameInfo, value)?.also { snapshot -> startSnapshot = snapshot }
							?: run {
								puzzleNumber = -1
								activity.post{ Dialog.showMessage(activity, R.string.puzzle_layout_error) }
							}
					}
				}
			}
		}

	/**
	 * The wall-clock time at which the running timer would read zero.
	 */
	private var startTime = System.currentTimeMillis()

	/**
	 * When true, ResumeMoveAction calls collectAll once foundation autoplay finds nothing more to
	 * play.
	 */
	protected open val isFinishAutoplay: Boolean = false

	/**
	 * Read from settings each time the timer starts, and used by autoplay to try autoplayToEmpty
	 * before autoplay.
	 */
	private var isFixedFoundationSuit = false

	/**
	 * The replay text: the deal snapshot, then for each redeal or shuffle the moves so far
	 * followed by ";*" and the new snapshot.
	 */
	private val demoV2 = StringBuilder()

	/**
	 * The layout the current game was dealt from. restart replays it, createDemoV2 puts it first,
	 * and postResult reports it.
	 */
	private var startSnapshot: String = ""

	/**
	 * A custom game is always a random deal and keeps no customization.
	 */
	constructor(activity: GameActivity, file: CustomGameInfo) : super(activity, file) {
		this.puzzleNumber = -1
	}

	constructor(activity: GameActivity, info: BuiltinGameInfo, puzzleNumber: Int) : super(activity, info) {
		mCustomization = info.customization
		this.puzzleNumber = puzzleNumber
	}

	override fun initToolbar(toolbar: Toolbar) {
		toolbar.setTouchEventEnabled(this)
		toolbar.setToolbarButtons(playToolbarButtons)
		toolbar.swipeGestureHandler = mSwipeGestureHandler
		updateToolbar()
	}

	fun updateToolbarButtons() {
		if (!mIsAvailableMovesMode) {
			page.toolbar.setToolbarButtons(playToolbarButtons)
			updateToolbar()
		}
	}

	/**
	 * Four alternative button rows. With COMBINE_GAME_AND_MOVES set, the move functions come
	 * through the combined game menus instead of a separate move menu.
	 */
	open val playToolbarButtons: Array<Array<Command>>
		get() = if (getSettings()[Flag.COMBINE_GAME_AND_MOVES]) arrayOf(
				arrayOf(Command.UNDO, Command.REDO, Command.GAME_MOVE_NO_A_MENU, Command.AVAILABLE, Command.MORE_MENU),
				arrayOf(Command.UNDO, Command.REDO, Command.GAME_MOVE_NO_AU_MENU, Command.QUICK_UNDO_REDO, Command.AVAILABLE, Command.MORE_MENU),
				arrayOf(Command.UNDO, Command.REDO, Command.GAME_MENU, Command.QUICK_UNDO_REDO, Command.BOOKMARKS_MENU, Command.AVAILABLE, Command.MORE_MENU),
				arrayOf(Command.UNDO, Command.REDO, Command.GAME_MENU, Command.QUICK_UNDO_REDO, Command.SET_BOOKMARK, Command.BACK_BOOKMARK, Command.AVAILABLE, Command.MORE_MENU)
			) else arrayOf(
				arrayOf(Command.UNDO, Command.REDO, Command.GAME_MENU, Command.MOVE_MENU, Command.MORE_MENU),
				arrayOf(Command.UNDO, Command.REDO, Command.GAME_MENU, Command.MOVE_NO_COLLECT_AVAILABLE_MENU, Command.AVAILABLE, Command.MORE_MENU),
				arrayOf(Command.UNDO, Command.REDO, Command.GAME_MENU, Command.QUICK_UNDO_REDO, Command.BOOKMARKS_MENU, Command.AVAILABLE, Command.MORE_MENU),
				arrayOf(Command.UNDO, Command.REDO, Command.GAME_MENU, Command.QUICK_UNDO_REDO, Command.SET_BOOKMARK, Command.BACK_BOOKMARK, Command.AVAILABLE, Command.MORE_MENU)
			)

	/**
	 * Finishing the animation first makes the snapshot hold the final card positions. Pausing
	 * updates currentTime. Nothing is saved during a deal, or for a won game unless
	 * storeVictoryState is set.
	 */
	internal fun store(storeVictoryState: Boolean) {
		fastFinishAnimation()
		pauseTimer(true)
		if (dealThread == null && (!isVictory() || storeVictoryState))
			getGameStateV2()?.also { state -> getStorage().storeStateV2(gameID, puzzleNumber, state) }
	}

	/**
	 * Unlike store, this does not pause the timer, so the saved time is currentTime as of the last
	 * pause.
	 */
	internal fun storeState() {
		getGameStateV2()?.also { state -> getStorage().storeStateV2(gameID, puzzleNumber, state) }
	}

	/**
	 * A tap during a deal only speeds the deal to its end. During an animation it ends the
	 * animation unless NOT_TERMINATE_ANIMATION_BY_TAP is set. Either way the tap is consumed and
	 * returns false.
	 */
	override fun isTouchEventEnabled(): Boolean {
		dealThread?.let { thread ->
			thread.fastFinish()
			return false
		}

		if (!mIsAvailableMovesMode && isAnimationNow()) {
			if (!getSettings()[Flag.NOT_TERMINATE_ANIMATION_BY_TAP]) {
				if (fastFinishAnimation())
					correctAndRedrawIfNeed()
			}
			return false
		}
		return true
	}

	var isTimePaused = true
		private set

	fun isHideTimer(): Boolean {
		return getSettings()[Flag.HIDE_TIMER]
	}

	/**
	 * Puzzles expose no customization options.
	 */
	override val customizeMask: Int
		get() = if (puzzleNumber >= 0) 0 else super.customizeMask

	/**
	 * At game start with START_TIMER_BY_TAP set, this only shows 0 and leaves starting the timer
	 * to touchDown. For non-premium users it also preloads an interstitial ad when background
	 * loading is on and nothing is loaded yet.
	 */
	fun resumeTimer(gameStart: Boolean) {
		if (gameStart && getSettings()[Flag.START_TIMER_BY_TAP])
			page.titleView.setTimer(0, getAddInfo())
		else
			startTimer()

		if (!activity.isPremium) {
			val adManager = activity.getAdManager()
			if (adManager.isInitialized && adManager.isLoadAdsInBackground && adManager.state == AdManager.State.NONE)
				adManager.loadInterstitialAd()
		}
	}

	/**
	 * Shows redeals left for random games, or otherwise shuffles left when those are limited. For
	 * example, redealCount 3 and redealCurrent 1 give "[ 2 ]", with the pause label added while
	 * paused.
	 */
	private fun getAddInfo(): String {
		var addInfo = ""
		if (isEnableRedeal && puzzleNumber < 0)
			addInfo = "[ ${redealCount - redealCurrent} ]"
		else if (isEnableShuffle() && !isUnlimitedShuffle)
			addInfo = "[ $numberOfLeftShuffles ]"

		if (isTimePaused)
			addInfo += " " + activity.getString(R.string.pause_button)

		return addInfo
	}

	protected var touchDownTime = 0L

	/**
	 * Resetting touchDownTime makes the auto-pause delay count from the resume. Calling
	 * TimeRunnable at once draws the current time without waiting one second.
	 */
	private fun startTimer() {
		if (isTimePaused) {
			activity.keepScreenOn = true
			touchDownTime = System.currentTimeMillis()
			startTime = touchDownTime - currentTime
			isTimePaused = false
			isFixedFoundationSuit = getSettings()[Flag.FIXED_FOUNDATION_SUIT]
			TimeRunnable().run()
		}
	}

	/**
	 * Freezing currentTime here is what lets startTimer and getGameStateV2 rely on it.
	 */
	private fun pauseTimer(resetKeepScreenOn: Boolean) {
		if (!isTimePaused) {
			if (resetKeepScreenOn)
				activity.resetKeepScreenOn()

			isTimePaused = true
			currentTime = System.currentTimeMillis() - startTime
		}
	}

	/**
	 * Reschedules itself every second while the timer runs and stops when it finds isTimePaused
	 * set.
	 */
	private inner class TimeRunnable : Runnable {

		override fun run() {
			if (!isTimePaused) {
				val time = System.currentTimeMillis()
				// -1 tells the title view to hide the timer.
				val seconds = if (isHideTimer())
					-1
				else
					((time - startTime) / 1000L).toInt()

				// Settings 1 to 5 map to 1, 2, 3, 5 and 10 minutes without a touch. Any other
				// value never pauses, so this runnable keeps ticking.
				val delayTime = when (getSettings()[EnumKey.AUTO_PAUSE_DELAY]) {
					1 -> 60000L
					2 -> 120000L
					3 -> 180000L
					4 -> 300000L
					5 -> 600000L
					else -> Long.MAX_VALUE
				}

				// No touch for the configured delay pauses the timer. It is drawn once more so the
				// pause label from getAddInfo appears, and it is not rescheduled.
				if (time - touchDownTime >= delayTime) {
					pauseTimer(false)
					page.titleView.setTimer(seconds, getAddInfo())
				} else {
					page.titleView.setTimer(seconds, getAddInfo())
					// Aligns the next tick to a whole second of elapsed time. For example, 65300
					// ms elapsed gives a 700 ms delay.
					val fitTime = 1000L - (time - startTime) % 1000L
					page.postDelayed(this, fitTime)
				}
			}
		}
	}

	/**
	 * Animated one-card move appended on top of toPile, recorded only when moveCard accepts it.
	 * isNewMove false lets a step join the current move number instead of starting a new one.
	 */
	fun moveCardAndSave(fromPile: Pile,
	                    number: Int,
	                    toPile: Pile,
	                    isNewMove: Boolean,
	                    nextAction: GameAction?): Boolean {

		resetSelection()
		if (moveCard(fromPile, number, toPile, toPile.size, nextAction)) {
			if (isNewMove)
				moves.increaseMoveNumber()

			moves.addOneCardMove(fromPile, number, toPile)
			return true
		}

		return false
	}

	/**
	 * A count of 1 goes through the one-card path using the top card's index. A series move always
	 * starts a new move number.
	 */
	fun moveCardsAndSave(fromPile: Pile,
	                     toPile: Pile,
	                     count: Int,
	                     nextAction: GameAction?): Boolean {

		if (count == 1)
			return moveCardAndSave(fromPile, fromPile.size - 1, toPile, true, nextAction)

		resetSelection()
		if (moveCards(fromPile, toPile, count, nextAction)) {
			moves.increaseMoveNumber()
			moves.addSeriesCardMove(fromPile, toPile, count)
			return true
		}

		return false
	}

	/**
	 * Moves the card at once without animation. A null from remove ends the call with false before
	 * anything is recorded.
	 */
	fun fastMoveCardAndSave(fromPile: Pile,
	                        number: Int,
	                        toPile: Pile,
	                        isNewMove: Boolean): Boolean {

		fromPile.remove(number)?.also { card -> toPile.append(card) } ?: return false
		resetSelection()
		if (isNewMove)
			moves.increaseMoveNumber()

		moves.addOneCardMove(fromPile, number, toPile)
		needCorrect()
		needRedraw()

		return true
	}

	/**
	 * removeLast may return fewer than count cards, so the recorded count is the number actually
	 * moved. Zero returned means nothing happened.
	 */
	fun fastMoveCardsAndSave(fromPile: Pile,
	                         toPile: Pile,
	                         count: Int,
	                         isNewMove: Boolean): Boolean {

		if (count == 1)
			return fastMoveCardAndSave(fromPile, fromPile.size - 1, toPile, isNewMove)

		val cards = fromPile.removeLast(count)
		if (cards.size == 0)
			return false

		toPile.append(cards)
		if (isNewMove)
			moves.increaseMoveNumber()

		moves.addSeriesCardMove(fromPile, toPile, cards.size)
		needCorrect()
		needRedraw()
		return true
	}

	/**
	 * A puzzle number is assigned off the UI thread because the setter may load or download a
	 * layout. The wait panel appears only when the puzzle is not yet downloaded, and start is
	 * posted back to the UI thread afterwards.
	 */
	fun start(newPuzzleNumber: Int) {
		isStarted = false
		if (newPuzzleNumber < 0) {
			puzzleNumber = -1
			start()
		} else
			activity.async {
				val isDownloaded = activity.getPuzzles().isPuzzleDownloaded(gameInfo, newPuzzleNumber)
				if (!isDownloaded)
					activity.waitPanel.postShow()

				puzzleNumber = newPuzzleNumber

				if (!isDownloaded)
					activity.waitPanel.hide()

				activity.post{ start() }
			}
	}

	/**
	 * A random game passes null so that startDeal draws the next game number. A puzzle deals from
	 * its startSnapshot.
	 */
	fun start() {
		currentTime = 0L
		startTime = System.currentTimeMillis()
		page.titleView.setTimer(if (isHideTimer()) -1 else 0, null)

		startDeal(if (puzzleNumber >= 0) startSnapshot else null)
	}

	/**
	 * Replays startSnapshot. Moves are always reset, but the timer is kept unless
	 * RESET_TIMER_ON_RESTART is set.
	 */
	fun restart() {
		if (getSettings()[Flag.RESET_TIMER_ON_RESTART]) {
			currentTime = 0L
			startTime = System.currentTimeMillis()
			page.titleView.setTimer(if (isHideTimer()) -1 else 0, null)
		}

		startDeal(startSnapshot)
	}

	/**
	 * Ignored while a deal thread runs. The timer stays paused until dealFinish resumes it. The
	 * snapshot path checks isDealAnimation() itself, so the dealAnimation argument only reaches
	 * dealStart.
	 */
	private fun startDeal(startSnapshot: String?, dealAnimation: Boolean = isDealAnimation()) {
		if (dealThread != null)
			return

		if (mIsAvailableMovesMode)
			availableMovesFinish()

		hideStatisticsView()
		resetSelection()
		moves.reset()
		resetShuffleCounter()

		// Puzzles always play uncustomized, while random games take the game info's customization
		// again on each deal.
		mCustomization = if (puzzleNumber >= 0)
			0
		else
			gameInfo.customization

		updateTitle()

		pauseTimer(false)
		activity.keepScreenOn = true

		startSnapshot?.also { snapshot ->
			if (isDealAnimation()) {
				dealThread = PuzzleDealThread.start(this, snapshot)
			} else {
				restoreSnapshotV2(snapshot)
				correctAndRedrawIfNeed(true)
				dealFinish(false)
			}
		} ?: run {
			dealStart(getStorage().getNextGameNumber(gameID), dealAnimation)
		}
	}

	/**
	 * Puzzle numbers are zero-based inside and shown one-based, so puzzle 0 appears as "#1".
	 */
	fun updateTitle() {
		page.titleView.text = if (puzzleNumber >= 0)
				getGameName() + " #" + (puzzleNumber + 1)
			else
				getGameName()
	}

	fun startPuzzleCommand() {
		val nextNumber = if (puzzleNumber < 0)
			-1 // random game
		else
			activity.getPuzzles().getNextNumber(gameInfo, puzzleNumber)

		SelectPuzzleNumber.newGame(activity, gameInfo, nextNumber, this)
	}

	/**
	 * Leaving an unfinished random game records it as lost. An unfinished puzzle is saved so it
	 * can be resumed later.
	 */
	private val startClassicYes = Runnable {
		if (puzzleNumber < 0)
			getStorage().lose(this) // random game
		else
			getGameStateV2()?.also { state -> getStorage().storeStateV2(gameID, puzzleNumber, state) }

		start(-1)
	}

	/**
	 * Asks only when a game is under way and not won. The puzzle question has no don't-ask option,
	 * while the random-game question can set DONT_ASK_START.
	 */
	fun startClassicCommand() {
		if (isStarted && !isVictory()) {
			if (getSettings()[Flag.DONT_ASK_START])
				startClassicYes.run()
			else
				if (puzzleNumber >= 0)
					Dialog.showQuestion(activity, R.string.start_classic_question, startClassicYes)
				else
					Dialog.showQuestion(activity, R.string.start_question, Flag.DONT_ASK_START, startClassicYes)
		} else
			start(-1)
	}

	fun startCommand() {
		if (puzzleNumber < 0)
			startClassicCommand()
		else
			startPuzzleCommand()
	}

	/**
	 * Before switching, a won game's saved state is deleted. An unfinished puzzle is saved unless
	 * the same number is picked again; in that case the setter does nothing and start replays the
	 * current layout. Leaving a random game for a puzzle saves it, and picking another random game
	 * records a loss.
	 */
	override fun onPuzzleNumberSelected(number: Int) {
		if (isStarted) {
			if (isVictory())
				getStorage().deleteStateV2(gameID, puzzleNumber)
			else
				when (puzzleNumber) {
					in 0..Int.MAX_VALUE ->
						if (puzzleNumber != number)
							getGameStateV2()?.also { state -> getStorage().storeStateV2(gameID, puzzleNumber, state) }
					else ->
						if (number >= 0)
							getGameStateV2()?.also { state -> getStorage().storeStateV2(gameID, puzzleNumber, state) }
						else
							getStorage().lose(this) // currently random game
				}
		}

		start(number)
	}

	private fun restartCommand() {
		if (getSettings()[Flag.DONT_ASK_RESTART])
			restart()
		else
			Dialog.showQuestion(activity, R.string.restart_question, Flag.DONT_ASK_RESTART) { restart() }
	}

	/**
	 * pack.setStartPack accepts or rejects the lost game's pack. On rejection nothing changes and
	 * false is returned. Otherwise storage is told and the game is redealt with a fresh timer.
	 */
	fun restartLostGame(lost: LostGame): Boolean {
		if (mIsAvailableMovesMode)
			availableMovesFinish()

		if (pack.setStartPack(lost.startPack)) {
			getStorage().restartLastLostGame(gameID, lost.prevSeries)

			currentTime = 0L
			startTime = System.currentTimeMillis()
			hideStatisticsView()
			dealStart(lost.startPack, isDealAnimation())
			return true
		}
		return false
	}

	/**
	 * The moves so far are appended to demoV2 before moves.reset clears them, so the replay keeps
	 * the history from before the redeal.
	 */
	private fun redeal() {
		if (mIsAvailableMovesMode)
			availableMovesFinish()

		hideStatisticsView()
		resetSelection()

		moves.createDemoV2(demoV2)
		moves.reset()

		pauseTimer(false)
		activity.keepScreenOn = true

		redealStart(isDealAnimation(), null)
	}

	/**
	 * The TWO_REDEAL customization enables redeals even for a game that has none.
	 */
	override val isEnableRedeal: Boolean
		get() = isEnableRedealOriginal || mCustomization and Customization.TWO_REDEAL.mask != 0

	/**
	 * With TWO_REDEAL set, at least two redeals are allowed. For example, a base count of 1 gives
	 * 2 and a base count of 3 stays 3.
	 */
	override val redealCount: Int
		get() {
			val count = super.redealCount
			if (mCustomization and Customization.TWO_REDEAL.mask != 0 && count < 2)
				return 2

			return count
		}

	/**
	 * Redeals are only offered in random games and only while redealCurrent is below redealCount.
	 */
	private fun redealCommand() {
		if (isEnableRedeal && puzzleNumber < 0)
			if (redealCurrent < redealCount)
				if (getSettings()[Flag.DONT_ASK_REDEAL])
					redeal()
				else
					Dialog.showQuestion(activity, R.string.redeal_question, Flag.DONT_ASK_REDEAL) { redeal() }
			else
				Dialog.showMessage(activity, R.string.no_more_redeal)
        else
            Dialog.showMessage(activity, R.string.disable_redeal)
    }

	/**
	 * Whether a tap on or near the pack should open cards from it.
	 */
	abstract fun isTouchDownPackOpen(): Boolean

	abstract fun isTouchDownPile(pile: Pile): Boolean

	abstract fun touchDownAction(x: Int, y: Int, pileList: Vector<Pile>)

	/**
	 * Order matters: leave available-moves mode, apply the animation and deal gate, start or
	 * resume the timer, then test the pack, an exact pile hit, the area around the pack and
	 * finally nearby piles.
	 */
	override fun touchDown(x: Int, y: Int): Boolean {
		page.resetBackKeyTime()

		if (mIsAvailableMovesMode)
			availableMovesFinish()

		if (!isTouchEventEnabled())
			return false

		if (isTimePaused)
			startTimer()

		touchDownTime = System.currentTimeMillis()

		if (pack.isAvailable && isTouchDownPackOpen() && pack.isBelong(x, y)) {
			resetSelection()
			PackOpenCardsAction(ResumeMoveAction(true), moves).run()
			return true
		}

		val touchedPiles = Vector<Pile>()
		val distList = Vector<Int>()

		// At most one pile is taken as an exact hit, at distance 0, ahead of the nearby ones.
		for (pile in piles) {
			if (pile.isBelong(x, y) && isTouchDownPile(pile)) {
				touchedPiles.add(pile)
				distList.add(0)
				break
			}
		}

		if (touchedPiles.isEmpty() && isTouchDownPackOpen() && pack.isAround(x, y)) {
			resetSelection()
			PackOpenCardsAction(ResumeMoveAction(true), moves).run()
			return true
		}

		for (pile in piles) {
			if (isTouchDownPile(pile)) {
				// The distance is the larger of the horizontal and vertical gaps to the card
				// bounds, and 0 inside them. For example, a touch 10 px left and 4 px above scores
				// 10.
				val dx = if (x < pile.cardBounds.left) pile.cardBounds.left - x else if (x >= pile.cardBounds.right) x - pile.cardBounds.right else 0
				var dist = dx
				dist = if (y < pile.cardBounds.top) Math.max(dist, pile.cardBounds.top - y) else if (y >= pile.cardBounds.bottom) Math.max(dist, y - pile.cardBounds.bottom) else dist
				if (dist < touchArea) {
					// keep the piles sorted by their distance from the touch point
					var position = distList.size
					// Insertion uses a strict comparison, so a pile with the same distance goes
					// after those already listed. For example, with [0, 5] a distance of 3 is
					// inserted at index 1.
					for (pos in distList.indices) {
						if (dist < distList[pos]) {
							position = pos
							break
						}
					}

					if (position < distList.size) {
						touchedPiles.insertElementAt(pile, position)
						distList.insertElementAt(dist, position)

					} else {
						touchedPiles.add(pile)
						distList.add(dist)
					}
				}
			}
		}

		// With no pile nearby, the tap is consumed only when touch does not open the pack and the
		// tap lies near the pack. touchDownAction then gets an empty list.
		if (touchedPiles.isEmpty() && (isTouchDownPackOpen() || !pack.isAround(x, y)))
			return false

		touchDownAction(x, y, touchedPiles)
		return true
	}

	/**
	 * Produces "startSnapshot;" followed by the recorded moves.
	 */
	private fun createDemoV2(): String {
		val demo = StringBuilder()
		demo.append(startSnapshot)
		demo.append(";")
		moves.createDemoV2(demo)

		return demo.toString()
	}

	/**
	 * Reports only uncustomized random built-in games with an id below 0x10000 where no redeal was
	 * used. The id is four hex digits, so id 26 gives "001A;" and then the snapshot.
	 */
	private fun postResult() {
		if (puzzleNumber < 0 && gameInfo.id < 0x10000 && mCustomization == 0
				&& startSnapshot.isNotEmpty() && (!isEnableRedeal || redealCurrent == 0))
			activity.async {
				val gameId = gameInfo.id
				val result = String.format("%04X;%s", gameId, startSnapshot)
				activity.postDataSync("VICTORY", result)
			}
	}

	val isDeadEnd: Boolean
		get() = !isAvailablePileMove && !pack.isAvailableMove

	abstract val isAvailablePileMove: Boolean

	/**
	 * Both outcomes return true so that autoplay stops. On victory, a puzzle stores its time, move
	 * count and replay. A random game records a win, and a custom game's first win stores its
	 * replay: saved to the file when it is the player's own, otherwise posted with the id masked
	 * to 28 bits.
	 */
	fun isVictoryOrDeadEnd(): Boolean {
		if (isVictory()) {
			pauseTimer(true)
			val seconds = (currentTime / 1000L).toInt()
			if (puzzleNumber >= 0)
				getStorage().storePuzzleResult(gameID, puzzleNumber, seconds, moves.stepCount, createDemoV2())
			else {
				getStorage().win(this, seconds)
				(gameInfo as? CustomGameInfo)?.also { file ->
					if (file.demoV2.isEmpty()) {
						file.demoV2 = createDemoV2()
						if (file.myGame)
							file.save()
						else
							activity.async {
								val data = (file.id and 0xFFFFFFF).toString()+";"+file.demoV2
								activity.postDataSync("DEMO_V2", data)
							}
					}
				}
			}
			correctAndRedrawIfNeed()
			// store(true) saves even the won position, and prepareExit or onPuzzleNumberSelected
			// delete it later.
			store(true)

			getStatisticsView().showVictory(this, false)

			postResult()
			return true
		} else if (isDeadEnd) {
			correctAndRedrawIfNeed()

			// A dead end in a random game with redeals left offers a redeal. Otherwise the
			// no-moves menu appears.
			if (puzzleNumber < 0 && isEnableRedeal && redealCurrent < redealCount)
				Dialog.showQuestion(activity, R.string.no_moves_redeal_question) { redeal() }
			else
				NoMovesLeftMenu.show(this, R.string.no_moves_left)

			return true
		}
		return false
	}

	/**
	 * Makes at most one move per call: the top card of the first pile in an empty-source group
	 * that may legally go into an empty pile of an auto-fill group. With nextAction set, the move
	 * is animated and that action continues afterwards. Otherwise it is moved at once. Move
	 * numbers are not increased here.
	 */
	fun autoFillEmptyPile(nextAction: GameAction?): Boolean {
		for (group in groups.filter { it.isAddEmptyAuto })
			for (pile in group.piles.filter { it.size == 0 })
				for (source in groups.filter { it.isEmptySource })
					for (fromPile in source.piles) {
						val cardNumber = fromPile.size - 1
						if (fromPile !== pile && cardNumber >= 0 && pile.isEnableMove(fromPile, cardNumber, 1)) {
							if (nextAction != null) {
								if (moveCard(fromPile, cardNumber, pile, pile.size, nextAction)) {
									moves.addOneCardMove(fromPile, cardNumber, pile)
									return true
								}
							} else {
								if (fromPile.moveLastTo(pile) != null) {
									moves.addOneCardMove(fromPile, cardNumber, pile)
									needRedraw()
									return true
								}
							}
						}
					}
		return false
	}

	/**
	 * The synchronous form of ResumeMoveAction.run. It loops until a victory or dead end, which
	 * returns true, or until no fill or autoplay move is left, which returns false.
	 */
	fun fastResumeMove(isCollect: Boolean): Boolean {
		var isFirstCollect = true
		while (true) {

			if (updateLastCard(moves))
				needRedraw()

			var moveNow = false
			// Filling empty piles is skipped when gameType is 1.
			if (gameType != 1)
				while (autoFillEmptyPile(null))
					moveNow = true

			if (!moveNow) {
				if (isVictoryOrDeadEnd())
					break
				if (isCollect) {
					var isCollected = false
					if (isFixedFoundationSuit) {
						for (group in groups.filter { it.isFoundation }) {
							if (group.autoplayToEmpty(moves, null, isFirstCollect)) {
								moveNow = true
								// Only the first autoplayed card starts a new move; later ones
								// pass false and join it.
								isFirstCollect = false
								isCollected = true
								break
							}
						}
					}
					if (!isCollected) {
						for (group in groups.filter { it.isFoundation }) {
							if (group.autoplay(moves, null, isFirstCollect)) {
								moveNow = true
								isFirstCollect = false
								break
							}
						}
					}
				}

				if (!moveNow)
					return false
			}
		}
		return true
	}

	/**
	 * Builds the state as "key:value" lines. For example, add(TIME_KEY, "65000") writes
	 * "time:65000".
	 */
	private class StateWriter {

		private val buffer = StringBuilder()

		fun add(key: String, value: String) {
			buffer.append(key).append(':').append(value).append('\n')
		}

		fun add(key: String, value: Int) {
			add(key, value.toString())
		}

		fun getResult(): String = buffer.toString()
	}

	/**
	 * Holds cardSync while it reads cards and moves. An OutOfMemoryError gives null, and every
	 * caller then skips saving.
	 */
	private fun getGameStateV2(): String? {
		return try {
			synchronized(cardSync) {
				val state = StateWriter()
				state.add(TIME_KEY, currentTime.toString())
				// Redeal, shuffle and pack keys are written only for random games, and the setter
				// only finds them there.
				if (puzzleNumber < 0) {
					if (isEnableRedeal)
						state.add(REDEAL_KEY, redealCurrent)
					if (isEnableShuffle() && !isUnlimitedShuffle)
						state.add(SHUFFLES_KEY, numberOfLeftShuffles)
					state.add(START_PACK_KEY, pack.startPackText)
				}
				val roundCount = pack.roundCount
				// The round is saved only for a limited number of pack rounds of at least one.
				if (roundCount in 1 until Game.UNLIMITED_PACK_ROUND)
					state.add(ROUND_KEY, pack.getCurrentRound())

				if (startSnapshot.isNotEmpty())
					state.add(START_KEY, startSnapshot)

				state.add(SNAPSHOT_KEY, createSnapshotV2())
				state.add(MOVES_KEY, moves.snapshotV2)
				if (demoV2.isNotEmpty())
					state.add(DEMO_KEY, demoV2.toString())

				state.getResult()
			}
		} catch (e: OutOfMemoryError) {
			e.printStackTrace()
			null
		}
	}

	/**
	 * On the first deal, demoV2 restarts with the snapshot, and for random games that snapshot
	 * becomes startSnapshot so restart replays the same layout. A redeal instead appends ";*" and
	 * the new snapshot. Timer resume and autoplay are posted so they run after the deal completes.
	 */
	override fun dealFinish(redeal: Boolean) {
		super.dealFinish(redeal)

		isStarted = true
		isTimePaused = true

		demoV2.also { demo ->
			if (!redeal) {
				demo.clear()
				writeSnapshotV2(demo)
				if (puzzleNumber < 0)
					startSnapshot = demoV2.toString()
			} else {
				demo.append(';').append('*')
				writeSnapshotV2(demo)
			}
		}

		post {
			resumeTimer(true)
			ResumeMoveAction(true).run()
		}
	}

	private var mIsAvailableMovesMode = false

	/**
	 * Replaces the toolbar until availableMovesFinish or a touch ends the mode.
	 */
	open fun startAvailableMoves(): Boolean {
		mIsAvailableMovesMode = true
		page.toolbar.setToolbarButtons(AVAILABLE_TOOLBAR_BUTTONS)
		updateAvailableMoves()
		page.toolbar.postInvalidate()
		return true
	}

	fun updateAvailableMoves() {
		val toolbar = page.toolbar
		// The move button is disabled when gameType is 2.
		toolbar.setEnabled(Command.AVAILABLE_MOVE, gameType != 2)
		toolbar.setEnabled(Command.AVAILABLE_PREV, hasPreviousAvailableMoves())
		toolbar.setEnabled(Command.AVAILABLE_NEXT, hasNextAvailableMoves())

		gameView.invalidate()
		page.toolbar.postInvalidate()
	}

	/**
	 * Restores the play buttons that updateToolbarButtons skips while the mode is active.
	 */
	open fun availableMovesFinish() {
		mIsAvailableMovesMode = false
		page.toolbar.setToolbarButtons(playToolbarButtons)

		gameView.invalidate()
		page.toolbar.postInvalidate()
	}

	abstract fun moveFirstAvailable()

	abstract fun hasPreviousAvailableMoves(): Boolean

	abstract fun hasNextAvailableMoves(): Boolean

	abstract fun previousAvailableMoves()

	abstract fun nextAvailableMoves()

	/**
	 * Does nothing here. It is called from the COLLECT command and, when isFinishAutoplay is true,
	 * at the end of autoplay.
	 */
	open fun collectAll() {
	}

	/**
	 * Chooses among four messages depending on whether a redeal is still possible and whether the
	 * pack can still move. Only the cases without pack moves offer an action.
	 */
	fun showNoAvailableMovesMessage() {
		if (isEnableRedeal && puzzleNumber < 0 && redealCurrent < redealCount) {
			if (pack.isAvailableMove)
				Dialog.showMessage(activity, R.string.only_stock_and_redeal_available)
			else
				Dialog.showQuestion(activity, R.string.only_redeal_available) {redeal()}
		} else {
			if (pack.isAvailableMove)
				Dialog.showMessage(activity, R.string.only_stock_available)
			else
				NoMovesLeftMenu.show(this, R.string.no_moves_left)
		}
	}

	fun getStatisticsView() = page.pageView.findViewById<View>(R.id.GameViewStatistics) as StatisticsView

	/**
	 * Pauses the timer but keeps the screen-on setting.
	 */
	private fun showStatistics() {
		pauseTimer(false)
		getStatisticsView().showStatistics(this)
	}

	fun hideStatisticsView() {
		(page.pageView.findViewById<View>(R.id.GameViewStatistics) as StatisticsView).hide(false)
	}

	fun restoreVictoryMessage() {
		(page.pageView.findViewById<View>(R.id.GameViewStatistics) as StatisticsView).showVictory(this, true)
	}

	/**
	 * Random games get redeal, or otherwise shuffle (greyed out when isAvailableShuffles is
	 * false). Puzzles get start-classic instead.
	 */
	private fun createGameMenu(): ToolbarMenuPopup {
		val gameMenu = ToolbarMenuPopup(activity, 2, this, activity.getGestures())
		if (puzzleNumber < 0) {
			if (isEnableRedeal)
				gameMenu.addItem(Command.REDEAL)
			else if (isEnableShuffle())
				gameMenu.addItem(Command.SHUFFLE, isAvailableShuffles())
		} else
			gameMenu.addItem(Command.START_CLASSIC)

		gameMenu.addItems(arrayOf(Command.START, Command.RESTART, Command.STATISTICS))

		// Checks super.customizeMask, which bypasses the puzzle override, so puzzles also list
		// customization and then get the customize_only_classic message.
		if (super.customizeMask != 0)
			gameMenu.addItem(Command.CUSTOMIZATION)

		if (gameType == 0)
			gameMenu.addItem(Command.AUTOPLAY_SETTINGS)

		gameMenu.setTitle(R.string.game_menu_item)
		return gameMenu
	}

	/**
	 * Commands are dropped during deals and, as for taps, during animations. Every handled command
	 * ends with a correction and redraw pass.
	 */
	override fun doCommand(command: Command, data: Any?) {
		if (!isTouchEventEnabled()) return

		when (command) {
			Command.UNDO -> moves.undo()
			Command.REDO -> moves.redo()

			Command.QUICK_UNDO_REDO -> activity.startQuickUndoRedo(this)

			Command.GAME_MENU -> createGameMenu().show()

			Command.GAME_MOVE_MENU -> {
				val gameMenu = createGameMenu().apply {
					// Quick undo/redo is enabled when there is a move behind or a quick redo count
					// ahead.
					addItem(Command.QUICK_UNDO_REDO, moves.moveNumber + moves.quickRedoCount > 0)
					addItem(Command.SET_BOOKMARK)
					addItem(Command.BACK_BOOKMARK, moves.isBookmarkAvailable)
					addItem(Command.AVAILABLE)
				}
				gameMenu.show()
			}

			Command.GAME_MOVE_NO_A_MENU -> {
				val gameMenu = createGameMenu().apply {
					addItem(Command.QUICK_UNDO_REDO, moves.moveNumber + moves.quickRedoCount > 0)
					addItem(Command.SET_BOOKMARK)
					addItem(Command.BACK_BOOKMARK, moves.isBookmarkAvailable)
				}
				gameMenu.show()
			}

			Command.GAME_MOVE_NO_AU_MENU -> {
				val gameMenu = createGameMenu().apply {
					addItem(Command.SET_BOOKMARK)
					addItem(Command.BACK_BOOKMARK, moves.isBookmarkAvailable)
				}
				gameMenu.show()
			}

			Command.MOVE_MENU -> {
				val moveMenu = ToolbarMenuPopup(activity, 3, this, activity.getGestures()).apply {
					if (gameType == 0)
						addItem(Command.COLLECT)
					addItem(Command.QUICK_UNDO_REDO, moves.moveNumber + moves.quickRedoCount > 0)
					addItem(Command.SET_BOOKMARK)
					addItem(Command.BACK_BOOKMARK, moves.isBookmarkAvailable)
					addItem(Command.AVAILABLE)
					setTitle(R.string.move_menu_item)
				}
				moveMenu.show()
			}

			Command.MOVE_NO_COLLECT_MENU -> {
				val moveMenu = ToolbarMenuPopup(activity, 3, this, activity.getGestures()).apply {
					addItem(Command.QUICK_UNDO_REDO, moves.moveNumber + moves.quickRedoCount > 0)
					addItem(Command.SET_BOOKMARK)
					addItem(Command.BACK_BOOKMARK, moves.isBookmarkAvailable)
					addItem(Command.AVAILABLE)
					setTitle(R.string.move_menu_item)
				}
				moveMenu.show()
			}

			Command.MOVE_NO_COLLECT_AVAILABLE_MENU -> {
				val moveMenu = ToolbarMenuPopup(activity, 3, this, activity.getGestures()).apply {
					addItem(Command.QUICK_UNDO_REDO, moves.moveNumber + moves.quickRedoCount > 0)
					addItem(Command.SET_BOOKMARK)
					addItem(Command.BACK_BOOKMARK, moves.isBookmarkAvailable)
					setTitle(R.string.move_menu_item)
				}
				moveMenu.show()
			}

			Command.BOOKMARKS_MENU -> {
				val bookmarksMenu = ToolbarMenuPopup(activity, 4, this, activity.getGestures()).apply {
					addItem(Command.SET_BOOKMARK)
					addItem(Command.BACK_BOOKMARK, moves.isBookmarkAvailable)
					setTitle(R.string.bookmarks_menu_item)
				}
				bookmarksMenu.show()
			}

			Command.MORE_MENU -> {
				val moreMenu = ToolbarMenuPopup(activity, page.toolbar.buttonCount-1, this, activity.getGestures()).apply {
					addItem(Command.SELECT_GAME)
					addItem(Command.START_RANDOM)
					// Offers the opposite of the current portrait height setting.
					if (activity.getSettings()[Flag.PORTRAIT_HEIGHT_2_3])
						addItem(Command.PORTRAIT_HEIGHT_FULL)
					else if (activity.getSettings()[Flag.PORTRAIT_HEIGHT_IN_MENU])
						addItem(Command.PORTRAIT_HEIGHT_2_3)

					addItem(Command.DEMO, gameInfo.hasDemo(activity))
					addItems(arrayOf(Command.RULES, Command.OPTIONS, Command.FAQ, Command.ABOUT))
					if (!activity.isPremium && activity.isBillingAvailable)
						addItem(Command.REMOVE_ADS)

					setTitle(R.string.more_menu_item)
				}
				moreMenu.show()
			}

			Command.START -> startCommand()
			Command.START_PUZZLE -> startPuzzleCommand()
			Command.START_CLASSIC -> startClassicCommand()
			Command.RESTART -> restartCommand()
			Command.STATISTICS -> showStatistics()
			Command.CUSTOMIZATION -> if (puzzleNumber < 0)
				activity.showPage(CustomizationPage(activity, this), true)
			else
				Dialog.showMessage(activity, R.string.customize_only_classic)
			Command.REDEAL -> redealCommand()
			Command.SHUFFLE -> shuffleCommand()
			Command.AUTOPLAY_SETTINGS -> AutoplaySettings.show(activity, gameID)
			Command.COLLECT -> collectAll()
			Command.SET_BOOKMARK -> {
				moves.setBookmark()
				activity.showToast(R.string.bookmark_was_set)
			}
			Command.BACK_BOOKMARK -> if (moves.isBookmarkAvailable)
				BookmarkSelectPopup.show(moves)
			else
				activity.showToast(R.string.no_bookmarks, Toast.LENGTH_SHORT)
			Command.AVAILABLE -> startAvailableMoves()
			Command.DEMO -> activity.startDemo(gameInfo)
			Command.RULES -> activity.showRules(gameInfo)
			Command.OPTIONS -> activity.showOptionsPage()
			Command.ABOUT -> activity.showAboutPage()
			// Without an app to open the link, the exception is only logged.
			Command.FAQ -> {
				try {
					val url = activity.getString(R.string.faq_url)
					val uri = Uri.parse(url)
					activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
				} catch (e: ActivityNotFoundException) {
					e.printStackTrace()
				}
			}

			Command.AVAILABLE_BACK -> availableMovesFinish()
			Command.AVAILABLE_MOVE -> moveFirstAvailable()
			Command.AVAILABLE_PREV -> previousAvailableMoves()
			Command.AVAILABLE_NEXT -> nextAvailableMoves()

			Command.REMOVE_ADS -> activity.buyPremium()

			Command.SELECT_GAME -> {
				prepareExit()
				activity.backToSelectPage()
			}

			// Saves an unfinished game before switching, so it can be resumed.
			Command.START_RANDOM -> {
				if (!isVictory()) {
					store(false)
				}
				activity.startRandomGame()
			}

			Command.PORTRAIT_HEIGHT_2_3, Command.PORTRAIT_HEIGHT_FULL -> {
				getSettings().switchPortraitHeight()
				page.pageView.findViewById<View>(R.id.GameViewGroup).requestLayout()
			}

			else -> {}
		}
		correctAndRedrawIfNeed()
	}

	/**
	 * With background loading, a load is started when nothing is loaded and the ad is shown when
	 * ready. Otherwise a load is started from NONE or NO_ADS, an ongoing load is waited for, other
	 * states return, and a listener shows the ad once it is ready while a loading indicator is
	 * displayed.
	 */
	fun testAds() {
		val adManager = activity.getAdManager()
		if (adManager.isInitialized) {
			when {
				adManager.isLoadAdsInBackground -> when (adManager.state) {
					AdManager.State.NONE -> adManager.loadInterstitialAd()
					AdManager.State.READY -> adManager.showInterstitialAd()
					else -> {}
				}
				else -> {
					when (adManager.state) {
						AdManager.State.NONE, AdManager.State.NO_ADS -> adManager.loadInterstitialAd()
						AdManager.State.LOADING -> {}
						else -> return
					}

					adManager.setReadyListener(object: AdManager.ReadyListener {
						override fun onInterstitialAdReady(provider: AdProvider?) {
							adManager.showInterstitialAd()
						}}
					)
					activity.showAdsLoading()
				}
			}
		}
	}

	/**
	 * A won game's saved state is deleted here, so the won position saved by store(true) is not
	 * resumed.
	 */
	internal fun prepareExit() {
		getSettings().deleteCurrentGameID()
		if (isVictory())
			activity.getStorage().deleteStateV2(gameID, puzzleNumber)
	}

	/**
	 * setEnabled reports whether a button changed, so the toolbar is redrawn only when something
	 * changed.
	 */
	fun updateToolbar() {
		val toolbar = page.toolbar
		var needInvalidate = toolbar.setEnabled(Command.UNDO, moves.isUndoAvailable)
		needInvalidate = needInvalidate or toolbar.setEnabled(Command.REDO, moves.isRedoAvailable)

		val isQuickMoveAvailable = moves.moveNumber + moves.quickRedoCount > 0
		needInvalidate = needInvalidate or toolbar.setEnabled(Command.QUICK_UNDO_REDO, isQuickMoveAvailable)
		if (needInvalidate)
			page.toolbar.postInvalidate()
	}

	/**
	 * A shuffle is possible when the pack has cards or any non-foundation pile is non-empty.
	 */
	fun isPossibleShuffle(): Boolean {
		if (pack.size > 0)
			return true

		for (pile in piles)
			if (!pile.isFoundation && pile.size > 0)
				return true

		return false
	}

	override fun isEnableShuffle(): Boolean {
		return mCustomization and Customization.SHUFFLE.mask != 0
	}

	open fun isAvailableShuffles() = isPossibleShuffle()

	/**
	 * A large default meaning unlimited. Subclasses that limit shuffles override this together
	 * with isUnlimitedShuffle and resetShuffleCounter.
	 */
	protected open var numberOfLeftShuffles = Int.MAX_VALUE

	open val isUnlimitedShuffle = true

	protected open fun resetShuffleCounter() {
	}

	private fun shuffleCommand() {
		Dialog.showQuestion(activity, R.string.shuffle_question) { shuffle(null) }
	}

	/**
	 * Adds to demoV2 the same way a redeal does: moves so far, then ";*" and the new snapshot,
	 * before the moves reset.
	 */
	override fun shuffleCompleted() {
		moves.createDemoV2(demoV2)
		demoV2.append(';').append('*')
		writeSnapshotV2(demoV2)
		moves.reset()
	}

	/**
	 * Appends the title of each active customization. For example, with two options set the result
	 * is the name followed by "(" the first title ", " the second title ")".
	 */
	fun getGameName(): String {
		if (mCustomization == 0)
			return gameInfo.name

		val builder = StringBuilder(gameInfo.name)
		var separator = " ("
		for (customization in Customization.entries)
			if (mCustomization and customization.mask != 0) {
				builder.append(separator)
				separator = ", "
				builder.append(activity.getString(customization.titleId))
			}

		// The separator changes only after the first title, so the closing parenthesis is added
		// only when something was appended.
		if (separator != " (")
			builder.append(')')

		return builder.toString()
	}

	fun cloneGame() = gameInfo.createGamePlay(activity, puzzleNumber)

	override fun onSwipeGesture(gesture: SwipeGesture) {
		val command = activity.getGestures()[gesture]
		if (command != null)
			doCommand(command, null)
	}

	/**
	 * Only on API 29 and later. Excludes the pack and every non-empty removable pile from system
	 * edge gestures so drags there reach the game. After a win the list is empty, which clears the
	 * exclusions.
	 */
	override fun setExclusionRect(view: View) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return

		val rectList = Vector<Rect>()
		if (!isVictory()) {
			if (pack.isAvailableMove)
				rectList.add(pack.bounds)

			for (group in groups.filter { it.removeType != Pile.REMOVE_DISABLE })
				for (pile in group.piles.filter { it.size > 0 })
					rectList.add(pile.cardBounds)
		}
		view.systemGestureExclusionRects = rectList
	}

	/**
	 * Advances autoplay one step per run. Each animated move passes this action as its
	 * continuation, so run is entered again after the animation until nothing moves, and then
	 * nextAction or the cards-settings prompt follows.
	 */
	inner class ResumeMoveAction(private val nextAction: GameAction?, isCollect: Boolean) : GameAction {

		/**
		 * Collecting happens only when requested and autoplayType is above AUTOPLAY_DISABLED.
		 */
		private val isCollect = isCollect and (autoplayType > Game.AUTOPLAY_DISABLED)

		/**
		 * The first autoplayed card starts a new move number and later cards in the same chain
		 * join it.
		 */
		private var isNewMove = true

		constructor(isCollect: Boolean) : this(null, isCollect)

		/**
		 * When the fast loop ends with no move left and a continuation exists, the continuation's
		 * fastRun does the final redraw instead of this one.
		 */
		override fun fastRun() {
			if (!fastResumeMove(this.isCollect)) {
				nextAction?.also { action ->
					action.fastRun()
					return
				}
			}

			correctAndRedrawIfNeed()
			page.showCardsSettings()
		}

		override fun run() {
			if (updateLastCard(moves))
				needRedraw()

			if (gameType != 1)
				// Any fill move ends this run, because the animation calls run again.
				if (autoFillEmptyPile(this)) {
					correctAndRedrawIfNeed(true)
					return
				}

			if (isVictoryOrDeadEnd()) {
				correctAndRedrawIfNeed()
				return
			}

			if (isCollect) {
				if (isFixedFoundationSuit)
					for (group in groups.filter { it.isFoundation })
						if (group.autoplayToEmpty(moves, this, isNewMove)) {
							isNewMove = false
							return
						}
				for (group in groups.filter { it.isFoundation })
					if (group.autoplay(moves, this, isNewMove)) {
						isNewMove = false
						return
					}
				if (isFinishAutoplay)
					collectAll()
			}

			correctAndRedrawIfNeed()
			// A continuation replaces the cards-settings prompt.
			nextAction?.run() ?: page.showCardsSettings()
		}
	}
}
