package com.telsafen.android.solitaires

import com.telsafen.android.custom.CustomGameInfo
import com.telsafen.android.select.BuiltinGameInfo
import com.telsafen.android.ui.GameActivity

import java.io.IOException
import java.util.Vector

/**
 * Replays a recorded V1 demo: the demo section of raw/games_data for a built-in game, or the
 * letter-encoded <Demo> of a custom game (CustomGame.demoStack). The demo runs on its own thread,
 * which hands every change of the layout to the UI thread and waits for it to finish; the pace
 * comes from Demo.delay. DemoV2 replays the text demos on the same machinery.
 *
 * V1 data is a BitStack, most significant bit first:
 * - the start pack: for each of the pack's cards, in Pack.startPack order, 2 bits suit and 4 bits
 *   rank (0 is a joker); the game is dealt from it without animation;
 * - then steps, each a 3-bit code, until code 0 or the end of the data:
 *   - 1 move: from pile and to pile (an index into piles, pileBits wide); the card number
 *     readInt(5, 8) only in games that can take any card of a pile (isStoreCardNumber), else the
 *     moved cards are the top ones; the card count minus one readInt(3, 7) only in games that
 *     move series (isUseCardSeries), else one card;
 *   - 2 stock: one tap on the stock, which deals to the pack piles, or takes them back into the
 *     stock for the next round when it is empty;
 *   - 3 trash: the card count minus one readInt(2, 4), then per card its pile and card number
 *     readInt(5, 8);
 *   - 4 redeal and 5 shuffle: a count readInt(5, 8) and that many cards (as in the start pack)
 *     that come first in the new order; the cards it does not name follow in their order;
 *   - 0, 6 and 7 end the demo.
 * After every step the top cards are opened as the rules say (Demo.afterStep).
 */
open class DemoV1 : Demo {

    constructor(activity: GameActivity, file: CustomGameInfo) : super(activity, file)
    constructor(activity: GameActivity, info: BuiltinGameInfo) : super(activity, info)

    override val title: String
        get() = gameInfo.name

    /**
     * Width of a pile index: the least bit count whose range holds every pile number.
     */
    private val pileBits: Int
        get() {
            var bits = 1
            while ((1 shl bits) < piles.size)
                bits++
            return bits
        }

    /**
     * The body of the demo thread.
     */
    private val demoRun = Runnable {
        val thread = Thread.currentThread()
        play()
        post {
            // A restart or terminate in the meantime has taken the demo over.
            if (demoThread === thread)
                demoCompleted()
        }
    }

    /**
     * Each start stops a demo thread that still runs, clears the layout and plays the demo from
     * its start.
     */
    override fun start() {
        stopThread()
        super.start()
        isPause = false
        additionalDraw = null
        resumeDraw = null

        val thread = Thread(demoRun, "Demo")
        demoThread = thread
        thread.start()
    }

    /**
     * The old thread is told to stop and woken from any wait; none of its waits needs the UI
     * thread, so the join here ends soon.
     */
    private fun stopThread() {
        val thread = demoThread ?: return
        demoThread = null
        thread.interrupt()
        finishNotify.run()
        try {
            thread.join(JOIN_TIMEOUT)
        } catch (_: InterruptedException) {
        }
    }

    /**
     * True while the calling thread is the demo's current thread.
     */
    protected val isRunning: Boolean
        get() = demoThread === Thread.currentThread()

    /**
     * Plays the whole demo on the demo thread.
     */
    protected open fun play() {
        val data = loadData()

        val startPack = ByteArray(pack.cardCount) { readCard(data) }
        if (!postAndWait { dealStart(startPack, false); true })
            return

        while (isRunning) {
            afterStep()
            val done = when (data.readInt(3)) {
                MOVE -> moveStep(data)
                STOCK -> stockStep()
                TRASH -> trashStep(data)
                REDEAL -> {
                    val order = readCards(data)
                    newOrderStep { redealStart(false, order); true }
                }
                SHUFFLE -> {
                    val order = readCards(data)
                    // Game.shuffle reports the end only when it has cards to shuffle.
                    newOrderStep {
                        val hasCards = pack.size > 0 || piles.any { !it.isFoundation && it.size > 0 }
                        shuffle(order)
                        hasCards
                    }
                }
                else -> false
            }

            if (!done)
                break
        }
    }

    /**
     * The demo section of the game's data. A game without one gives an empty stack, so the demo
     * deals the unshuffled pack and ends.
     */
    private fun loadData(): BitStack {
        val info = gameInfo
        try {
            if (info is BuiltinGameInfo)
                DataSource(activity, info).mDemo?.let { return it }
            else if (info is CustomGameInfo)
                return info.game.demoStack
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return BitStack(ByteArray(0))
    }

    private fun readCard(data: BitStack): Byte {
        val suit = data.readInt(2)
        val rank = data.readInt(4)
        return ((suit shl 4) or rank).toByte()
    }

    private fun readCards(data: BitStack): ByteArray {
        val count = data.readInt(5, 8)
        return ByteArray(count) { readCard(data) }
    }

    /**
     * Null for an index past the piles, which ends the demo.
     */
    private fun readPile(data: BitStack): Pile? = piles.getOrNull(data.readInt(pileBits))

    private fun moveStep(data: BitStack): Boolean {
        val fromPile = readPile(data) ?: return false
        val toPile = readPile(data) ?: return false
        val number = if (isStoreCardNumber) data.readInt(5, 8) else -1
        val count = if (isUseCardSeries) data.readInt(3, 7) + 1 else 1

        return cardMoveStep(fromPile, toPile, if (number < 0) fromPile.size - count else number, count)
    }

    private fun trashStep(data: BitStack): Boolean {
        val count = data.readInt(2, 4) + 1
        val trashPiles = Vector<PileCard>()
        for (i in 0 until count) {
            val pile = readPile(data) ?: return false
            trashPiles.add(PileCard(pile, data.readInt(5, 8)))
        }

        trashStep(trashPiles)
        return isRunning
    }

    /**
     * Shows the arrow between the stock and the pack piles, then taps the stock.
     */
    protected fun stockStep(): Boolean {
        additionalDraw = if (pack.size > 0) PackOpenArrowDraw() else ToPackArrowDraw()
        gameView.postInvalidate()

        delay()

        return isRunning && postAndWait {
            additionalDraw = null
            PackOpenCardsAction(finishNotify, null).run()
            true
        }
    }

    private fun newOrderStep(action: () -> Boolean): Boolean {
        delay()
        return isRunning && postAndWait(action)
    }

    /**
     * Runs the action on the UI thread and waits until finishNotify wakes this thread. The action
     * returns true when it runs finishNotify itself, at once or from a later step; otherwise the
     * wait ends when the action is done. The post is made while this thread holds waitObject, so
     * the wake-up cannot come before the wait. A demo that is stopped in the meantime skips the
     * action, and the result is then false.
     */
    protected fun postAndWait(action: () -> Boolean): Boolean {
        val thread = Thread.currentThread()
        try {
            synchronized(waitObject) {
                post {
                    if (demoThread !== thread || !action())
                        finishNotify.run()
                }
                (waitObject as Object).wait()
            }
        } catch (_: InterruptedException) {
            return false
        }
        return isRunning
    }

    companion object {
        private const val MOVE = 1
        private const val STOCK = 2
        private const val TRASH = 3
        private const val REDEAL = 4
        private const val SHUFFLE = 5

        private const val JOIN_TIMEOUT = 1000L
    }
}
