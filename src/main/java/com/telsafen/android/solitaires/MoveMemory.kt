/*
 * Keeps the game's move history as one list of move records split by a cursor: records before
 * undoCount are applied, and the rest can be redone. Each record carries the step number current
 * when it was added, so one step can span several records. Undo and redo work a whole step at a
 * time through GameAction classes, either through the game's card moves or directly through
 * quickUndo and quickRedo. Adding a record drops any redo tail. Bookmarks sit in the same list and
 * hold a game snapshot, and the history can be written to, and rebuilt from, a ';'-separated text.
 */
package com.telsafen.android.solitaires

import android.util.Log
import java.util.Vector

class MoveMemory(val game: GamePlay) {
    /**
     * Current step number. Only addTrashMove and addRoundIncrease raise it themselves; the other
     * add methods stamp it as is, so several records share a step until increaseMoveNumber is
     * called.
     */
    var moveNumber = 0
        private set
    /**
     * Number of applied records, which is also the index of the first record redo would replay; it
     * is kept between 0 and moves.size.
     */
    private var undoCount = 0
    /**
     * Applied records come first, then the redoable tail. Entries are read with !! throughout, so
     * a null entry would throw.
     */
    private val moves = Vector<Move?>()
    /**
     * Empties the history and returns the step to 0, then refreshes the toolbar so it shows that
     * nothing can be undone or redone.
     */
    fun reset() {
        moves.clear()
        undoCount = 0
        moveNumber = 0
        game.updateToolbar()
    }

    /**
     * With exactly one applied record, a lone bookmark does not count as something to undo; for
     * example, a bookmark set on the deal leaves undo disabled.
     */
    val isUndoAvailable: Boolean
        get() = when (undoCount) {
            0 -> false
            1 -> moves[0]!!.moveCode != MT_BOOKMARK
            else -> true
        }

    val isRedoAvailable: Boolean
        get() = moves.size > undoCount

    /**
     * Recording a new move first cuts the list back to undoCount, so anything that could have been
     * redone is lost, bookmarks included. For example, 5 records with undoCount 3 become 3, then 4
     * after the add.
     */
    private fun addUndoMove(move: Move?) {
        if (undoCount < moves.size) moves.setSize(undoCount)
        moves.add(move)
        ++undoCount
        game.updateToolbar()
    }

    /**
     * Starts a new step for the records added after it; it records nothing by itself.
     */
    fun increaseMoveNumber() {
        ++moveNumber
    }

    /**
     * Stamped with the current step without raising it, so the caller picks when a new step
     * begins.
     */
    fun addOneCardMove(fromPile: Pile, number: Int, toPile: Pile) {
        addUndoMove(MoveOneCard(moveNumber, fromPile, number, toPile))
    }

    fun addSeriesCardMove(fromPile: Pile, toPile: Pile, count: Int) {
        addUndoMove(MoveSeries(moveNumber, fromPile, toPile, count))
    }

    /**
     * The record keeps only the target pile; its quick paths move whatever card lies last in the
     * pack.
     */
    fun addMoveFromPack(toPile: Pile) {
        addUndoMove(MoveCardFromPack(moveNumber, toPile))
    }

    fun addCardsToPack(fromPile: Pile, count: Int) {
        addUndoMove(MoveCardsToPack(moveNumber, fromPile, count))
    }

    /**
     * Raises the step before recording, so a trash removal starts a step of its own.
     */
    fun addTrashMove(piles: Vector<PileCard>) {
        ++moveNumber
        addUndoMove(TrashMove(moveNumber, piles))
    }

    fun addOpenCard(pile: Pile) {
        addUndoMove(OpenCardMove(moveNumber, pile))
    }

    fun addRoundIncrease() {
        ++moveNumber
        addUndoMove(PackRoundMove(moveNumber))
    }

    /**
     * Does nothing when nothing is applied. Otherwise the UndoAction, which resets the selection
     * when created, rolls back the current step.
     */
    fun undo() {
        if (undoCount > 0) UndoAction().run()
    }

    /**
     * Lowers the step first, then reverts every applied record stamped above it. For example, from
     * step 5 all step-5 records are reverted and the step becomes 4.
     */
    fun quickUndo() {
        --moveNumber
        game.resetSelection()
        while (undoCount > 0 && moves[undoCount - 1]!!.moveNumber > moveNumber) {
            --undoCount
            moves[undoCount]!!.quickUndo()
        }
        game.needCorrect()
    }

    /**
     * The step is raised before the action runs, so its loop replays every record up to and
     * including that step.
     */
    fun redo() {
        if (undoCount < moves.size) {
            ++moveNumber
            RedoAction().run()
        }
    }

    /**
     * The do-while always replays the next record, then keeps going while the following records
     * belong to the new step. For example, at step 3 with next records stamped 4, 4, 5, it replays
     * two records and ends at step 4.
     */
    fun quickRedo() {
        if (undoCount < moves.size) {
            game.resetSelection()
            ++moveNumber
            do {
                moves[undoCount]!!.quickRedo()
                ++undoCount
            } while (undoCount < moves.size && moves[undoCount]!!.moveNumber <= moveNumber)
            game.needCorrect()
        }
    }

    /**
     * Counts the steps left to redo from the step numbers at both ends of the tail; for example,
     * next record at step 6 and last at step 9 give 4. The result is 0 when the tail is empty.
     */
    val quickRedoCount: Int
        get() = if (undoCount < moves.size) moves.lastElement()!!.moveNumber - moves[undoCount]!!.moveNumber + 1 else 0

    /**
     * Returns early when the last applied record is already a bookmark, so repeated calls do not
     * stack bookmarks. The one-argument Bookmark constructor takes the game's snapshot at this
     * moment.
     */
    fun setBookmark() {
        if (undoCount != 0 && moves[undoCount - 1]!!.moveCode == MT_BOOKMARK) return
        addUndoMove(Bookmark(moveNumber))
    }

    /**
     * An identity search over the whole list decides the direction: a bookmark among the applied
     * records is reached by undoing, and one in the redo tail by redoing. Nothing happens if it is
     * already the last applied record or is no longer in the list, for example after a new move
     * cut the tail.
     */
    fun backToBookmark(bookmark: Bookmark) {
        if (undoCount > 0 && moves[undoCount - 1] === bookmark) return
        var i = 0
        for (m in moves) {
            if (m === bookmark) {
                if (i < undoCount) BackToBookmarkAction(bookmark).run() else ForwardToBookmarkAction(bookmark).run()
                break
            }
            ++i
        }
    }

    /**
     * Gathers bookmarks from both the applied and redoable parts, ordered by step number through
     * Bookmark.compareTo.
     */
    val bookmarks: Array<Bookmark>
        get() {
            val bookmarks = Vector<Bookmark>()
            for (m in moves) {
                if (m!!.moveCode == MT_BOOKMARK) bookmarks.add(m as Bookmark)
            }
            bookmarks.sort()
            return bookmarks.toTypedArray()
        }

    /**
     * True if some bookmark, applied or not, lies at a step other than the current one, so there
     * is somewhere to jump to.
     */
    val isBookmarkAvailable: Boolean
        get() {
            for (m in moves) {
                if (m!!.moveCode == MT_BOOKMARK && m.moveNumber != moveNumber) return true
            }
            return false
        }

    // Looks back past card-open moves for a move from the pack to the given pile
    fun lastIsPackOpen(toPile: Pile): Boolean {
        // Starts at the last applied record and steps over card-open records. Any other kind, or
        // running past the front, ends the search with false. For example, records [from-pack to
        // X, open] with toPile X give true.
        var index = undoCount - 1
        if (undoCount > 0) {
            var move = moves[index]
            while (move != null) {
                when (move.moveCode) {
                    MT_MOVE_FROM_PACK -> return (move as MoveCardFromPack).toPile == toPile
                    MT_OPEN -> {
                        --index
                        if (index >= 0) move = moves.get(index) else return false
                    }
                    else -> return false
                }
            }
        }
        return false
    }

    /**
     * Compares the described move with the next redoable record, first stepping over one record of
     * kind MT_MOVE_NUMBER_INCREMENT. A count of 1 can only match a one-card record (piles and
     * index); a larger count can only match a series record (piles and count).
     */
    fun isUndoMove(fromPile: Pile, number: Int, count: Int, toPile: Pile): Boolean {
        if (undoCount >= moves.size) return false
        var move = moves[undoCount]
        if (move!!.moveCode == MT_MOVE_NUMBER_INCREMENT) {
            if (undoCount + 1 < moves.size) move = moves[undoCount + 1] else return false
        }
        if (count == 1) {
            if (move!!.moveCode == MT_MOVE_ONE_CARD) {
                val moveOneCard = move as MoveOneCard
                return moveOneCard.fromPile == fromPile && moveOneCard.toPile == toPile && moveOneCard.number == number
            }
        } else {
            if (move!!.moveCode == MT_MOVE_SERIES) {
                val moveSeries = move as MoveSeries
                return moveSeries.fromPile == fromPile && moveSeries.toPile == toPile && moveSeries.count == count
            }
        }
        return false
    }

    val snapshotV2: String
        get() {
            // Writes the applied records, then UNDO_MARKER, then the redo tail, each piece
            // followed by ';'. A MOVE_NUMBER_MARKER goes before any record whose step is above the
            // last one seen, starting from the first record's step. Only the rise is written, not
            // its size: three applied records A, B, C at steps 1, 1, 2 give "A;B;|;C;?;". An empty
            // history gives "".
            if (moves.isEmpty()) return ""
            val str = StringBuilder()
            var number = moves[0]!!.moveNumber
            var i = 0
            while (i < undoCount) {
                if (number < moves[i]!!.moveNumber) {
                    str.append(MOVE_NUMBER_MARKER).append(';')
                    number = moves[i]!!.moveNumber
                }
                str.append(moves[i]!!.code).append(';')
                ++i
            }
            str.append(UNDO_MARKER).append(';')
            var index = undoCount
            val n = moves.size
            while (index < n) {
                if (number < moves[index]!!.moveNumber) {
                    str.append(MOVE_NUMBER_MARKER).append(';')
                    number = moves[index]!!.moveNumber
                }
                str.append(moves[index]!!.code).append(';')
                ++index
            }
            return str.toString()
        }

    fun restore(data: String): Boolean {
        // Restored moves are numbered from 1 like live ones; the move number ends as that of the
        // last applied move.
        moveNumber = 1
        // Only the record list is rebuilt; no record's undo or redo is called here, so the piles
        // are left as they are.
        undoCount = 0
        moves.clear()
        var applied = 0
        val array = data.split(";").toTypedArray()
        for ((index, str) in array.withIndex()) {
            // An empty piece is accepted only as the last one, which the trailing ';' from
            // snapshotV2 produces; an empty piece anywhere else fails. An empty input splits into
            // one empty piece and yields an empty history at step 0.
            if (str.isEmpty()) {
                moveNumber = applied
                return index == array.size - 1
            }
            var pile: Pile?
            when (str[0]) {
                UNDO_MARKER -> {
                    // Everything read so far is applied, and the step of the last of those becomes
                    // the final step. Without this marker, applied stays 0 and the whole list is
                    // left redoable from step 0.
                    undoCount = moves.size
                    applied = if (undoCount > 0) moves[undoCount - 1]!!.moveNumber else 0
                }
                // Each marker raises the step number by exactly one.
                MOVE_NUMBER_MARKER -> moveNumber = moveNumber + 1
                // Each record takes the step reached by the markers seen so far.
                PACK_ROUND_MARKER -> moves.add(PackRoundMove(moveNumber))
                CARD_OPEN_MARKER -> {
                    pile = game.getPileByLabel(str.substring(1))
                    if (pile == null) {
                        Log.e("MoveMemory.restore", "Invalid element '$str'")
                        return false
                    }
                    moves.add(OpenCardMove(moveNumber, pile))
                }
                TRASH_MARKER -> {
                    val trash = Vector<PileCard>()
                    // Each comma-separated entry is label:index; a missing colon or an unknown
                    // label fails the restore.
                    for (t in str.substring(1).split(",").toTypedArray()) {
                        val elm = t.split(":").toTypedArray()
                        if (elm.size < 2) {
                            Log.e("MoveMemory.restore", "Invalid element '$str'")
                            return false
                        }
                        pile = game.getPileByLabel(elm[0])
                        if (pile == null) {
                            Log.e("MoveMemory.restore", "Invalid element '$str'")
                            return false
                        }
                        val number = elm[1].toInt()
                        trash.add(PileCard(pile, number))
                    }
                    moves.add(TrashMove(moveNumber, trash))
                }
                BOOKMARK_MARKER -> {
                    // A bookmark ahead of every move was set on the deal, step 0.
                    if (moves.isEmpty()) moveNumber = 0
                    moves.add(Bookmark(moveNumber, str.substring(1)))
                }
                CARD_MOVE_MARKER -> {
                    // The format is count:from:to, with an optional fourth field holding the card
                    // index. "P" in the from or to field stands for the pack: "~1:P:x" reads as a
                    // card from the pack to pile x, and "~3:x:P" as three cards from x to the
                    // pack.
                    val elm = str.substring(1).split(':').toTypedArray()
                    if (elm.size < 3) {
                        Log.e("MoveMemory.restore", "Invalid element '$str'")
                        return false
                    }
                    try {
                        val count = elm[0].toInt()
                        var toPack = elm[1] == "P"
                        if (!toPack) toPack = elm[2] == "P"
                        // A from-pack record ignores count, and both pack branches skip the
                        // pile-to-pile lookups below through continue.
                        if (toPack) {
                            if (elm[1] == "P") {
                                val toPile = game.getPileByLabel(elm[2])
                                if (toPile == null) {
                                    Log.e("MoveMemory.restore", "Invalid pile label '" + elm[2] + "'")
                                    return false
                                }
                                moves.add(MoveCardFromPack(moveNumber, toPile))
                            } else {
                                val fromPile = game.getPileByLabel(elm[1])
                                if (fromPile == null) {
                                    Log.e("MoveMemory.restore", "Invalid pile label '" + elm[1] + "'")
                                    return false
                                }
                                moves.add(MoveCardsToPack(moveNumber, fromPile, count))
                            }
                            continue
                        }
                        val from = game.getPileByLabel(elm[1])
                        if (from == null) {
                            Log.e("MoveMemory.restore", "Invalid pile label '" + elm[1] + "'")
                            return false
                        }
                        val to = game.getPileByLabel(elm[2])
                        if (to == null) {
                            Log.e("MoveMemory.restore", "Invalid pile label '" + elm[2] + "'")
                            return false
                        }
                        // A count above 1 is a series and needs no index. A count of 1 or less
                        // must carry the index as a fourth field.
                        if (count > 1) {
                            moves.add(MoveSeries(moveNumber, from, to, count))
                            continue
                        }
                        if (elm.size < 4) {
                            Log.e("MoveMemory.restore", "Invalid element '$str'")
                            return false
                        }
                        moves.add(MoveOneCard(moveNumber, from, elm[3].toInt(), to))
                    } catch (ex: NumberFormatException) {
                        ex.printStackTrace()
                        return false
                    }
                }
                else -> {
                    Log.e("MoveMemory.restore", "Unknown element '$str'")
                    return false
                }
            }
        }
        // Reached only when the text has no trailing empty piece; the step still comes from the
        // undo marker.
        moveNumber = applied
        return true
    }

    /**
     * Appends every record, applied or redoable, except bookmarks, using the same piece format as
     * snapshotV2 but with no undo marker. A ';' is added first if the builder holds text not
     * ending with one. Records whose code is empty, such as a trash record with no entries, are
     * left out and emit no step marker.
     */
    fun createDemoV2(demo: StringBuilder) {
        if (moves.isEmpty()) return
        if (demo.isNotEmpty() && demo[demo.length - 1] != ';') demo.append(';')
        var number = moves[0]!!.moveNumber
        for (move in moves) {
            if (move!!.moveCode == MT_BOOKMARK) continue
            val code = move.code
            if (code.isNotEmpty()) {
                if (number < move.moveNumber) {
                    demo.append(MOVE_NUMBER_MARKER).append(';')
                    number = move.moveNumber
                }
                demo.append(code).append(';')
            }
        }
    }

    // Consecutive pack moves of the same kind count as a single step
    val stepCount: Int
        get() {
            var res = 0
            for (i in 0 until undoCount) {
                // Counts applied records only. Each one-card or series move is one step, and each
                // trash record starts one. A pack move starts one unless the record before it is a
                // pack move in the same direction; opens, rounds and bookmarks add nothing. For
                // example, from-pack, from-pack, open, from-pack gives 2, since the open breaks
                // the run.
                val code = moves[i]!!.moveCode
                if (code != MT_MOVE_ONE_CARD && code != MT_MOVE_SERIES) {
                    var startsStep = when (code) {
                        MT_MOVE_FROM_PACK -> i == 0 || moves[i - 1]!!.moveCode != MT_MOVE_FROM_PACK
                        MT_MOVE_TO_PACK -> i == 0 || moves[i - 1]!!.moveCode != MT_MOVE_TO_PACK
                        MT_TRASH -> true
                        else -> false
                    }

                    if (startsStep) ++res
                } else {
                    ++res
                }
            }
            return res
        }

    /**
     * undo and redo return true when the change was handed to the game with nextAction and the
     * running action must stop; they return false when the change finished at once and the action
     * goes on to the next record. quickUndo and quickRedo change the piles directly, with no
     * action involved.
     */
    abstract class Move(val moveCode: Int, val moveNumber: Int) {
        abstract fun undo(nextAction: GameAction?): Boolean
        abstract fun redo(nextAction: GameAction?): Boolean
        abstract fun quickUndo()
        abstract fun quickRedo()
        abstract val code: String
    }

    /**
     * number is the card's index in fromPile. Undo takes toPile's last card back to that index;
     * redo moves the card at that index onto the end of toPile.
     */
    private inner class MoveOneCard(moveNumber: Int, val fromPile: Pile, val number: Int, val toPile: Pile) :
        Move(MT_MOVE_ONE_CARD, moveNumber) {
        override fun undo(nextAction: GameAction?): Boolean {
            game.moveCard(toPile, toPile.size - 1, fromPile, number, nextAction)
            return true
        }

        override fun redo(nextAction: GameAction?): Boolean {
            game.moveCard(fromPile, number, toPile, toPile.size, nextAction)
            return true
        }

        override fun quickUndo() {
            toPile.moveLastTo(fromPile, number)
        }

        override fun quickRedo() {
            fromPile.remove(number)?.let { toPile.append(it) }
        }

        /**
         * Serialised as "~1:from:to:index", the four-field form that restore requires for a single
         * card.
         */
        override val code: String
            get() = CARD_MOVE_MARKER.toString() + "1:" + fromPile.label + ":" + toPile.label + ":" + number
    }

    /**
     * Moves the last count cards as a block. The quick paths cut them off the end of one pile and
     * append them to the other, keeping their order, so no index is stored.
     */
    private inner class MoveSeries(moveNumber: Int, val fromPile: Pile, val toPile: Pile, val count: Int) :
        Move(MT_MOVE_SERIES, moveNumber) {
        override fun undo(nextAction: GameAction?): Boolean {
            game.moveCards(toPile, fromPile, count, nextAction)
            return true
        }

        override fun redo(nextAction: GameAction?): Boolean {
            game.moveCards(fromPile, toPile, count, nextAction)
            return true
        }

        override fun quickUndo() {
            fromPile.append(toPile.removeLast(count))
        }

        override fun quickRedo() {
            toPile.append(fromPile.removeLast(count))
        }

        override val code: String
            get() = CARD_MOVE_MARKER.toString() + count + ":" + fromPile.label + ":" + toPile.label
    }

    /**
     * Covers a card dealt from the pack onto toPile. The quick paths move the last card between
     * the pack and toPile, opening it on the way out and closing it on the way back, while undo
     * goes through the game's moveCardsToPack with a count of 1.
     */
    private inner class MoveCardFromPack(moveNumber: Int, val toPile: Pile) :
        Move(MT_MOVE_FROM_PACK, moveNumber) {
        override fun undo(nextAction: GameAction?): Boolean {
            game.moveCardsToPack(toPile, 1, nextAction)
            return true
        }

        override fun redo(nextAction: GameAction?): Boolean {
            game.moveCardFromPack(toPile, true, nextAction)
            return true
        }

        override fun quickUndo() {
            toPile.moveLastTo(game.pack)?.isOpened = false
        }

        override fun quickRedo() {
            game.pack.moveLastTo(toPile)?.isOpened = true
        }

        /**
         * "P" in the from field marks the pack for restore.
         */
        override val code: String
            get() = CARD_MOVE_MARKER.toString() + "1:P:" + toPile.label
    }

    /**
     * The quick paths move count cards one at a time from the end, which keeps their order. From
     * [.., a, b], redo puts b then a on the pack, and undo takes a then b back, giving [.., a, b]
     * again. Cards going to the pack are closed; cards coming back are opened.
     */
    private inner class MoveCardsToPack(moveNumber: Int, val fromPile: Pile, val count: Int) :
        Move(MT_MOVE_TO_PACK, moveNumber) {
        /**
         * The result of the game call is passed through, so the game's answer decides whether the
         * running action stops here.
         */
        override fun undo(nextAction: GameAction?): Boolean {
            return game.moveCardsFromPack(fromPile, count, nextAction)
        }

        override fun redo(nextAction: GameAction?): Boolean {
            return game.moveCardsToPack(fromPile, count, nextAction)
        }

        override fun quickUndo() {
            for (i in 0 until count) {
                game.pack.moveLastTo(fromPile)?.isOpened = true
            }
        }

        override fun quickRedo() {
            for (i in 0 until count) {
                fromPile.moveLastTo(game.pack)?.isOpened = false
            }
        }

        override val code: String
            get() = CARD_MOVE_MARKER.toString() + count + ":" + fromPile.label + ":P"
    }

    /**
     * Each entry is a pile and a card index. Redo removes the cards in list order onto the trash;
     * undo walks the list backwards, taking the trash's last card for each entry. This reverses
     * both the trash order and the index shifts: entries at indices 2 then 3 of one pile are
     * reinserted at 3 first, then at 2. Both paths return false.
     */
    private inner class TrashMove(moveNumber: Int, piles: Vector<PileCard>) : Move(MT_TRASH, moveNumber) {
        /**
         * Copied into an array when the record is built, so later changes to the passed Vector do
         * not alter the record.
         */
        private val piles: Array<PileCard> = piles.toTypedArray()
        override fun undo(nextAction: GameAction?): Boolean {
            for (index in piles.indices.reversed()) {
                val pile = piles[index]
                val card = game.trash.removeLastCard()
                if (card != null) {
                    pile.pile.insert(card, pile.number)
                    pile.pile.correct()
                }
            }
            return false
        }

        override fun redo(nextAction: GameAction?): Boolean {
            for (pile in piles) {
                val card = pile.pile.remove(pile.number)
                if (card != null) {
                    game.trash.append(card)
                    pile.pile.correct()
                }
            }
            return false
        }

        override fun quickUndo() {
            for (index in piles.indices.reversed()) {
                val pile = piles[index]
                val card = game.trash.removeLastCard()
                card?.let { pile.pile.insert(it, pile.number) }
            }
        }

        override fun quickRedo() {
            for (pile in piles) {
                val card = pile.pile.remove(pile.number)
                if (card != null) game.trash.append(card)
            }
        }

        /**
         * Written as "$label:index,label:index", the comma list that restore splits apart; a
         * record with no entries gives an empty code.
         */
        override val code: String
            get() {
                val str = StringBuilder()
                var c = TRASH_MARKER
                for (pile in piles) {
                    str.append(c)
                    c = ','
                    str.append(pile.pile.label)
                        .append(':')
                        .append(pile.number)
                }
                return str.toString()
            }
    }

    /**
     * Flips the last card of pile: undo closes it and redo opens it. The slow paths reuse the
     * quick ones and never stop the action.
     */
    private inner class OpenCardMove(moveNumber: Int, val pile: Pile) : Move(MT_OPEN, moveNumber) {
        override fun undo(nextAction: GameAction?): Boolean {
            quickUndo()
            return false
        }

        override fun redo(nextAction: GameAction?): Boolean {
            quickRedo()
            return false
        }

        override fun quickUndo() {
            pile.lastCard?.isOpened = false
        }

        override fun quickRedo() {
            pile.lastCard?.isOpened = true
        }

        override val code: String
            get() = CARD_OPEN_MARKER.toString() + pile.label
    }

    /**
     * Undo calls increaseCurrentRound and redo calls decreaseCurrentRound, each finishing at once.
     * The code holds only the marker, since no pile is involved.
     */
    private inner class PackRoundMove(moveNumber: Int) : Move(MT_ROUND, moveNumber) {
        override fun undo(nextAction: GameAction?): Boolean {
            game.pack.increaseCurrentRound()
            return false
        }

        override fun redo(nextAction: GameAction?): Boolean {
            game.pack.decreaseCurrentRound()
            return false
        }

        override fun quickUndo() {
            game.pack.increaseCurrentRound()
        }

        override fun quickRedo() {
            game.pack.decreaseCurrentRound()
        }

        override val code: String
            get() = PACK_ROUND_MARKER.toString()
    }

    /**
     * Holds a snapshot string and changes no cards, so undo and redo pass over it. The
     * one-argument form takes the snapshot from the game when created, while restore passes the
     * saved text. Ordering by step number uses subtraction; for example, steps 3 and 7 compare as
     * -4.
     */
    inner class Bookmark(moveNumber: Int, val snapshot: String) : Move(MT_BOOKMARK, moveNumber), Comparable<Bookmark> {
        constructor(moveNumber: Int) : this(moveNumber, game.createSnapshotV2())

        override fun undo(nextAction: GameAction?): Boolean {
            return false
        }

        override fun redo(nextAction: GameAction?): Boolean {
            return false
        }

        override fun quickUndo() {}
        override fun quickRedo() {}
        override val code: String
            get() = BOOKMARK_MARKER.toString() + snapshot

        override fun compareTo(b: Bookmark): Int {
            return moveNumber - b.moveNumber
        }
    }

    /**
     * Undoes every applied record stamped at or above the current step, then lowers the step. For
     * example, at step 4 with records 3, 4, 4, both step-4 records are undone and the step becomes
     * 3.
     */
    private inner class UndoAction : GameAction {
        override fun fastRun() {
            while (undoCount > 0 && moves[undoCount - 1]!!.moveNumber >= moveNumber) {
                --undoCount
                moves[undoCount]!!.quickUndo()
            }
            if (moveNumber > 0) --moveNumber
            game.needCorrect()
            game.correctAndRedrawIfNeed()
            game.updateToolbar()
        }

        override fun run() {
            // The step is lowered only after the loop. If a record's undo returns true and run
            // stops early, running this action again finds the same step and resumes below the
            // cursor, because undoCount was already lowered.
            while (undoCount > 0 && moves[undoCount - 1]!!.moveNumber >= moveNumber) {
                --undoCount
                if (moves[undoCount]!!.undo(this)) return
                game.needCorrect()
            }
            if (moveNumber > 0) --moveNumber
            game.correctAndRedrawIfNeed()
            game.updateToolbar()
        }

        init {
            game.resetSelection()
        }
    }

    private inner class RedoAction : GameAction {
        override fun fastRun() {
            while (undoCount < moves.size && moves[undoCount]!!.moveNumber <= moveNumber) {
                moves[undoCount]!!.quickRedo()
                ++undoCount
            }
            game.needCorrect()
            game.correctAndRedrawIfNeed()
            game.updateToolbar()
            game.isVictoryOrDeadEnd()
        }

        override fun run() {
            // undoCount is raised before a record's redo, so a stop after a true result leaves the
            // cursor past that record and a later run continues with the next one. Both paths end
            // by asking the game to check for victory or a dead end.
            while (undoCount < moves.size && moves[undoCount]!!.moveNumber <= moveNumber) {
                ++undoCount
                if (moves[undoCount - 1]!!.redo(this)) return
                game.needCorrect()
            }
            game.correctAndRedrawIfNeed()
            game.updateToolbar()
            game.isVictoryOrDeadEnd()
        }

        init {
            game.resetSelection()
        }
    }

    /**
     * Undoes records until the bookmark is the last applied one, then takes the step from that
     * record, which is the bookmark's own step. If the list is emptied, the step becomes 0.
     */
    private inner class BackToBookmarkAction(private val bookmark: Bookmark) : GameAction {
        override fun fastRun() {
            while (undoCount > 0 && moves[undoCount - 1] !== bookmark) {
                --undoCount
                moves[undoCount]!!.quickUndo()
            }
            moveNumber = if (undoCount > 0) moves[undoCount - 1]!!.moveNumber else 0
            game.needCorrect()
            game.correctAndRedrawIfNeed()
            game.updateToolbar()
        }

        override fun run() {
            while (undoCount > 0 && moves[undoCount - 1] !== bookmark) {
                --undoCount
                if (moves[undoCount]!!.undo(this)) return
                game.needCorrect()
            }
            moveNumber = if (undoCount > 0) moves[undoCount - 1]!!.moveNumber else 0
            game.correctAndRedrawIfNeed()
            game.updateToolbar()
        }

        init {
            game.resetSelection()
        }
    }

    /**
     * Replays records until the bookmark itself has been replayed. The undoCount == 0 test lets
     * the first record run before there is a previous record to compare.
     */
    private inner class ForwardToBookmarkAction(private val bookmark: Bookmark) : GameAction {
        override fun fastRun() {
            while (undoCount < moves.size && (undoCount == 0 || moves[undoCount - 1] !== bookmark)) {
                moves[undoCount]!!.quickRedo()
                ++undoCount
            }
            moveNumber = if (undoCount > 0) moves[undoCount - 1]!!.moveNumber else 0
            game.needCorrect()
            game.correctAndRedrawIfNeed()
            game.updateToolbar()
        }

        override fun run() {
            while (undoCount < moves.size && (undoCount == 0 || moves[undoCount - 1] !== bookmark)) {
                ++undoCount
                if (moves[undoCount - 1]!!.redo(this)) return
                game.needCorrect()
            }
            moveNumber = if (undoCount > 0) moves[undoCount - 1]!!.moveNumber else 0
            game.correctAndRedrawIfNeed()
            game.updateToolbar()
        }

        init {
            game.resetSelection()
        }
    }

    /**
     * Marker characters start each ';'-separated piece of the saved history; MT_ values are the
     * record kinds checked through moveCode.
     */
    companion object {
        const val UNDO_MARKER = '?'
        const val MOVE_NUMBER_MARKER = '|'
        const val PACK_ROUND_MARKER = '-'
        const val CARD_MOVE_MARKER = '~'
        const val CARD_OPEN_MARKER = '#'
        const val REDEAL_MARKER = '*'
        const val TRASH_MARKER = '$'
        const val BOOKMARK_MARKER = '^'
        private const val MT_MOVE_NUMBER_INCREMENT = 0
        private const val MT_BOOKMARK = 8
        private const val MT_MOVE_ONE_CARD = 1
        private const val MT_MOVE_SERIES = 2
        private const val MT_MOVE_FROM_PACK = 3
        private const val MT_MOVE_TO_PACK = 4
        private const val MT_TRASH = 5
        private const val MT_OPEN = 6
        private const val MT_ROUND = 7
    }
}
