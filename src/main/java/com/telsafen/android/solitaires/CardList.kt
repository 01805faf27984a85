/*
 * Holds an ordered list of cards and moves cards between lists, draws them, and turns them into
 * and out of a letter string. The move and remove-last methods work on the last card. Changes and
 * most reads lock on cardsSync, but the single-index get, the slice getters and iterator do not.
 * writeCardsV2 writes one letter per card, with a '-' before each closed card. restore reads that
 * text back, pulling the named cards out of another list in order.
 */
package com.telsafen.android.solitaires

import android.graphics.Canvas
import android.graphics.Rect
import com.telsafen.android.cards.CardData
import java.util.Vector
import kotlin.math.max

open class CardList() : Iterable<Card> {

    constructor(cards: Array<Card>) : this() {
        cards.forEach { append(it) }
    }

    private val cards = Vector<Card>()
    /**
     * Lock for cards. It is public, so outside code can hold it across several calls.
     */
    val cardsSync = Object()

    val size: Int
        get() = cards.size

    val isEmpty: Boolean
        get() = cards.isEmpty()

    val firstCard: Card?
        get() = if (!cards.isEmpty()) cards.firstElement() else null

    val lastCard: Card?
        get() = if (!cards.isEmpty()) cards.lastElement() else null

    fun append(card: Card): Boolean {
        return synchronized(cardsSync) { cards.add(card) }
    }

    fun append(list: CardList) {
        synchronized(cardsSync) {
            for (card in list) {
                cards.add(card)
            }
        }
    }

    /**
     * A number at or past the end appends, and a negative one inserts at the front. With 3 cards,
     * 5 appends and -2 goes to index 0.
     */
    fun insert(card: Card, number: Int) {
        synchronized(cardsSync) {
            val size = size
            if (number >= size)
                cards.add(card)
            else
                cards.insertElementAt(card, max(number, 0))
        }
    }

    fun clear() {
        synchronized(cardsSync) { cards.clear() }
    }

    /**
     * Out-of-range numbers give null instead of throwing.
     */
    fun remove(number: Int): Card? {
        return synchronized(cardsSync) {
            if (number >= 0 && number < cards.size)
                cards.removeAt(number)
            else
                null
        }
    }

    /**
     * Takes the last card and appends it to list while this list's lock is held. Returns null when
     * empty.
     */
    fun moveLastTo(list: CardList): Card? {
        return synchronized(cardsSync) {
            if (cards.size > 0) {
                cards.removeAt(cards.size - 1)?.also { card -> list.append(card) }
            } else {
                null
            }
        }
    }

    /**
     * Like moveLastTo, but places the card in list by insert's rules for pos.
     */
    fun moveLastTo(list: CardList, pos: Int): Card? {
        return synchronized(cardsSync) {
            if (cards.size > 0) {
                cards.removeAt(cards.size - 1)?.also { card -> list.insert(card, pos) }
            } else {
                null
            }
        }
    }

    fun removeLastCard(): Card? {
        return synchronized(cardsSync) {
            if (cards.isNotEmpty()) cards.removeAt(size - 1) else null
        }
    }

    /**
     * Returns the last count cards in their present order. With 5 cards and count 2, pos is 3 and
     * index 3 is removed twice, giving cards 3 then 4. A count of zero or less returns an empty
     * list.
     */
    fun removeLast(count: Int): CardList {
        val list = CardList()
        synchronized(cardsSync) {
            val size = cards.size
            if (count >= size) {
                list.append(this)
                cards.clear()
            } else {
                val pos = size - count
                while (cards.size > pos) {
                    cards.removeAt(pos)?.also { card -> list.append(card) }
                }
            }
        }
        return list
    }

    fun removeCardBy(rank: Int, suit: Int): Card? {
        synchronized(cardsSync) {
            // Searches from the end, so the last matching card is removed. remove re-enters the
            // same lock.
            for (i in size - 1 downTo 0) {
                val card = get(i)
                if (card != null && card.rank == rank && card.suit == suit) return remove(i)
            }
        }
        return null
    }

    /**
     * Reads without the lock. An out-of-range number gives null.
     */
    operator fun get(number: Int): Card? {
        return if (number in 0..<cards.size) cards.elementAt(number) else null
    }

    /**
     * slice is not range-checked here, so indices outside the list throw.
     */
    operator fun get(indices: IntRange): List<Card> {
        return cards.slice(indices = indices)
    }

    operator fun get(indices: IntProgression): List<Card> {
        return cards.slice(indices = indices)
    }

    open fun draw(canvas: Canvas, data: CardData) {
        synchronized(cardsSync) {
            for (card in cards) {
                if (card.nextOffset != Card.INVISIBLE_CARD)
                    card.draw(canvas, data)
            }
        }
    }

    /**
     * Sets rect to the union of each card's data.width by data.height box at its position. The
     * flag makes the first card replace rect's old contents. An empty list leaves rect as it was.
     */
    fun getBounds(rect : Rect, data: CardData) {
        synchronized(cardsSync) {
            var flag = false
            for (card in cards) {
                if (!flag) {
                    rect.set(card.xPos, card.yPos, card.xPos + data.width, card.yPos + data.height)
                    flag = true
                } else
                    rect.union(card.xPos, card.yPos, card.xPos + data.width, card.yPos + data.height)
            }
        }
    }

    fun unmarkAll() {
        synchronized(cardsSync) {
            for (card in cards) card.isMarked = false
        }
    }

    fun unlockAll() {
        synchronized(cardsSync) {
            for (card in cards) card.isLocked = false
        }
    }

    /**
     * Hands out the Vector's own iterator without taking cardsSync.
     */
    override fun iterator(): Iterator<Card> {
        return cards.iterator()
    }

    val hasVisibleCard: Boolean
        get() {
            synchronized(cardsSync) {
                for (card in cards) {
                    if (card.nextOffset != Card.INVISIBLE_CARD)
                        return true
                }
            }
            return false
        }

    fun toArray(): Array<Card> {
        return synchronized(cardsSync) { cards.toTypedArray() }
    }

    /**
     * An open card followed by a closed one gives the first letter, then '-', then the second
     * letter. With ignoreOpenState set, no '-' is written.
     */
    fun writeCardsV2(buffer: StringBuilder, ignoreOpenState: Boolean) {
        synchronized(cardsSync) {
            for (i in 0..<size) {
                val card = cards.elementAt(i)
                if (!card.isOpened && !ignoreOpenState)
                    buffer.append('-')
                buffer.append(card.letter)
            }
        }
    }

    /**
     * For each letter, moves the first card in cards with the same rank and suit (any suit for a
     * joker) to the end of this list. The card is opened unless a '-' came just before it. Returns
     * false when a letter has no match, and cards moved before that stay moved. An empty snapshot
     * returns true.
     */
    fun restore(snapshot: String, cards: CardList): Boolean {
        return synchronized(cardsSync) {
            var open = true
            for (j in snapshot.indices) {
                val letter = snapshot[j]
                // '-' marks the next card as closed
                if (letter == '-') {
                    open = false
                    continue
                }

                val rank = Card.getLetterRank(letter)
                val suit = Card.getLetterSuit(letter)
                var find = false
                for (i in 0..<cards.size) {
                    val card = cards[i]
                    if (card != null && rank == card.rank && (rank == Card.JOKER || suit == card.suit)) {
                        val item = cards.remove(i) ?: return false
                        item.isOpened = open
                        append(item)
                        // Reset so that a '-' closes only the card right after it.
                        open = true
                        find = true
                        break
                    }
                }
                if (!find) return false
            }
            true
        }
    }
}
