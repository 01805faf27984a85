/*
 * Runs touch play for a card layout: dragging cards between piles with a highlighted target,
 * moving by tapping, expanding a pile on a long press, moving multi-card runs through spare piles,
 * showing move hints, and collecting cards to the foundations. A gesture passes through
 * touchDownAction, touchMove and touchUp, which all share one DragData recording the source pile,
 * start index, card count and target; touchCancel discards it. Multi-step moves are GameAction
 * objects whose run() does one step and hands a follow-up action to the move helpers, while
 * fastRun() does every step at once. Hints are kept in availableMoves with currentAvailableMoves
 * as a cursor, and additionalDraw paints arrows for the current hint.
 */
package com.telsafen.android.solitaires;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.widget.Toast;

import com.telsafen.android.cards.CardData;
import com.telsafen.android.custom.CustomGameInfo;
import com.telsafen.android.select.BuiltinGameInfo;
import com.telsafen.android.settings.Flag;
import com.telsafen.android.theme.Theme;
import com.telsafen.android.ui.GameActivity;
import com.telsafen.android.ui.popup.MoveSelectPopup;
import com.telsafen.android.ui.popup.ShowPilePopup;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Vector;

public final class GamePlayType0 extends GamePlay implements AdditionalDraw {

	/**
	 * Delay in milliseconds given to postDelayed before ShowAllDelay checks whether a press held
	 * still should expand the pile.
	 */
	private static final int LONG_CLICK_DELAY = 750;
	/**
	 * Index into availableMoves of the hint shown now; it changes only through
	 * setCurrentAvailableMoves, which ignores out-of-range values.
	 */
	private int currentAvailableMoves;
	/**
	 * Current gesture, or null when none is active. ShowAllDelay compares against it by identity
	 * to tell whether its gesture is still running.
	 */
	private DragData drag;
	/**
	 * Null while hint mode is off; otherwise never empty, because getAvailableMoves returns null
	 * instead of an empty list.
	 */
	private Vector<AvailableMove> availableMoves = null;

	public GamePlayType0(GameActivity activity, BuiltinGameInfo gameInfo, int puzzleNumber)
			throws IOException {
		super(activity, gameInfo, puzzleNumber);
	}

	public GamePlayType0(GameActivity activity, CustomGameInfo gameFile) {
		super(activity, gameFile);
	}

	@Override
	public boolean isEqualSuitAutoplayOption() {
		if (getPack().getCardCount() < 104)
			return false;

		int count = 0;
		for (PileGroup group : getGroups()) {
			if (group.isFoundation() && group.getPiles().length == 4)
				count++;
		}
		return count > 1;
	}

	@Override
	public boolean isTouchDownPile(Pile pile) {
		// Only the boolean result is used; the variants collected into the temporary vector are
		// discarded.
		return pile.getAllRemoveVariants(new Vector<>());
	}

	@Override
	public void touchDownAction(int xPos, int yPos, Vector<Pile> piles) {
		CardData cardData = getCardData();
		if (cardData == null)
			return;

		playTakeSound();
		drag = new DragData(piles, xPos, yPos, cardData);
		if (isMoveByTapping()) {
			getGameView().postDelayed(new ShowAllDelay(drag), LONG_CLICK_DELAY);
		}

		try {
			setDragPos(xPos, yPos);
		} catch (OutOfMemoryError e) {
			drag = null;
			Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void touchCancel() {
		if (drag != null) {
			drag = null;
			needRedraw();
			resetSelection();
		}
		if (getAdditionalDraw() != null) {
			setAdditionalDraw(null);
			needRedraw();
		}
	}

	/**
	 * Among the piles under the touch, it considers those that are expandable or that hold cards
	 * in a group that is not VISIBLE_ALL. It picks the one whose card bounds are nearest the start
	 * point, using the larger of the x and y gaps, which is 0 inside the bounds. With bounds left
	 * 100, right 160, top 50, bottom 130 and a start at (90,150), dx is 10, dy is 20 and delta is
	 * 20. On a tie the earlier pile is kept. It returns true after showing the popup.
	 */
	private boolean expandPile(DragData drag) {
		Pile bestPile = null;
		int bestDelta = Integer.MAX_VALUE;
		int x = drag.xStart;
		int y = drag.yStart;

		for (Pile pile : drag.piles) {
			if (pile.isExpandable()
					|| (pile.getGroup().getVisible() != Pile.VISIBLE_ALL && pile.getSize() > 0)) {
				int dx = 0;
				if (x < pile.getCardBounds().left)
					dx = pile.getCardBounds().left - x;
				else if (x > pile.getCardBounds().right)
					dx = x - pile.getCardBounds().right;

				int dy = 0;
				// Because dy is still 0 here, Math.max just yields the gap itself.
				if (y < pile.getCardBounds().top)
					dy = Math.max(dy, pile.getCardBounds().top - y);
				else if (y > pile.getCardBounds().bottom)
					dy = Math.max(dy, y - pile.getCardBounds().bottom);

				int delta = Math.max(dx, dy);
				if (bestPile == null || delta < bestDelta) {
					bestDelta = delta;
					bestPile = pile;
				}
			}
		}

		if (bestPile != null) {
			bestPile.unmarkAll();
			needRedraw();
			correctAndRedrawIfNeed(false);

			ShowPilePopup.Companion.show(bestPile);
			return true;
		}

		return false;
	}

	/**
	 * Moves the floating card, then looks for the target pile it overlaps most that can take cards
	 * from one of the touched piles. It remembers that source, the start index and the count,
	 * marks the cards that would move, and shows the first of them as the floating card.
	 */
	private void setDragPos(int xPos, int yPos) {
		if (drag.piles.size() == 0)
			return;

		needRedraw();
		drag.setPos(xPos, yPos);

		Pile sourcePile = null;
		Pile targetPile = null;
		int maxSquare = 0;
		int number = 0;

		for (Pile target : getPiles()) {
			int square = target.getOverlapping(drag.card);
			// Piles the floating card does not overlap cannot be targets.
			if (square <= 0)
				continue;

			for (Pile source : drag.piles) {
				if (target == source)
					continue;

				// A plain add gives the start index of the first tail the target accepts as one
				// move; -1 means none.
				int startIndex = getAddVariant(target, source);
				int type = source.getGroup().getRemoveType();
				// For remove types 1 and 3, when no plain add fits, the first tail length from 2
				// upward that allows a complex add decides the start index. For a 5-card source
				// and count 2, startIndex is 3.
				if (startIndex < 0 && (type == Pile.REMOVE_LAST_ONLY || type == Pile.REMOVE_ONE_OR_SERIES)) {
					for (int count = 2; count <= source.getSize(); count++) {
						if (target.isEnableComplexAdd(source, count)) {
							startIndex = source.getSize() - count;
							break;
						}
					}
				}

				// The comparison is strict, so when overlaps are equal the first target and source
				// found are kept.
				if (startIndex >= 0 && square > maxSquare) {
					maxSquare = square;
					number = startIndex;
					sourcePile = source;
					targetPile = target;
				}
			}
		}

		if (sourcePile == null) {
			// With no candidate, the earlier source is unmarked, the source and target are
			// cleared, and the floating card goes back to the blank card (-1,-1).
			if (drag.sourcePile != null) {
				drag.sourcePile.unmarkAll();
				drag.sourcePile = null;
				drag.count = 0;
				drag.number = 0;
			}
			if (drag.targetPile != null) {
				drag.targetPile = null;
				drag.count = 0;
				drag.number = 0;
			}

			// The blank card is rebuilt only when a real card is showing, so repeated moves with
			// no target do not allocate a new card each time.
			if (drag.card.getRank() != -1 || drag.card.getSuit() != -1) {
				drag.card = new Card(-1, -1);
				drag.card.setNextOffset(Card.NEXT_DRAG);
				drag.card.setOpened(true);
				drag.setPos(drag.xPos, drag.yPos);
			}
		} else if (drag.sourcePile != sourcePile
				|| drag.targetPile != targetPile) {
			// REMOVE_ANY_ONE moves just the card at number; other types move the whole tail from
			// number to the end. For example, size 7 and number 4 give count 3.
			int count = (sourcePile.getGroup().getRemoveType() == Pile.REMOVE_ANY_ONE) ? 1
					: sourcePile.getSize() - number;
			// When only the target changes and the source, index and count stay the same, the
			// marks and the floating card are left as they are.
			if (drag.sourcePile == null || drag.sourcePile != sourcePile
					|| drag.number != number || drag.count != count) {
				if (drag.sourcePile != null) {
					drag.sourcePile.unmarkAll();
				}

				drag.sourcePile = sourcePile;
				drag.number = number;
				drag.count = count;

				Card card = sourcePile.get(number);
				if (card != null
						&& (card.getRank() != drag.card.getRank() || card.getSuit() != drag.card.getSuit())) {
					drag.card = new Card(card);
					drag.card.setNextOffset(Card.NEXT_DRAG);
					drag.card.setOpened(true);
					drag.setPos(drag.xPos, drag.yPos);
				}

				// Marks every card of the tail so it is drawn as selected while it is being
				// dragged.
				for (int i = 0; i < count; i++) {
					card = sourcePile.get(number + i);
					if (card != null)
						card.setMarked(true);
				}
			}

			drag.targetPile = targetPile;
		}

		correctAndRedrawIfNeed(false);
	}

	/**
	 * Start index in source of the first tail that target takes as one move, or -1.
	 */
	private int getAddVariant(Pile target, Pile source) {
		// Passes false as the last argument of getAllAddVariants and uses only the first variant's
		// start index.
		Vector<MoveVariant> variants = new Vector<>();
		if (target.getAllAddVariants(source, variants, false))
			return variants.get(0).getNumber();
		return -1;
	}

	@Override
	public void touchMove(int xPos, int yPos) {
		// Moves after the gesture ended, for example after a long press expanded a pile, are
		// ignored.
		if (drag != null) {
			setDragPos(xPos, yPos);
		}
	}

	/**
	 * Fires LONG_CLICK_DELAY after touch-down. It acts only if the same gesture is still active
	 * and has moved less than half the touch area. If a pile was expanded, the gesture is dropped
	 * so touchUp does nothing.
	 */
	private class ShowAllDelay implements Runnable {
		private final DragData drag;

		ShowAllDelay(DragData drag) {
			this.drag = drag;
		}

		@Override
		public void run() {
			if (drag == GamePlayType0.this.drag && drag.maxDrag < (getTouchArea() / 2)) {
				if (expandPile(drag)) {
					GamePlayType0.this.drag = null;
				}
			}
		}
	}

	@Override
	public void touchUp(int xPos, int yPos) {
		DragData drag = this.drag;
		if (drag == null)
			return;

		this.drag = null;
		setAdditionalDraw(null);
		needRedraw();
		resetSelection();

		CardData cardData = getCardData();
		if (cardData == null)
			return;

		// A tap is a release within 700 ms of touch-down that moved no more than half the touch
		// area.
		if (System.currentTimeMillis() < (getTouchDownTime() + 700)
				&& drag.maxDrag <= getTouchArea() / 2) {
			if (isMoveByTapping()) {
				Pile quickMovePile = null;
				int quickMoveIndex = 0;
				for (Pile pile : drag.piles) {
					// Only the first touched pile whose card bounds contain the release point is
					// searched. It scans from the top card down to the card under the point; a
					// null card ends the scan, and the outer break stops even when no card was
					// hit.
					if (pile.getCardBounds().contains(xPos, yPos)) {
						int index = pile.getSize() - 1;
						for (; index >= 0; index--) {
							Card card = pile.get(index);
							if (card == null)
								break;
							if (card.isBelong(xPos, yPos, cardData)) {
								quickMovePile = pile;
								quickMoveIndex = index;
								break;
							}
						}
						break;
					}
				}
				if (quickMovePile != null) {
					if (quickMove(quickMovePile, quickMoveIndex))
						return;
				}

				// In tap mode the pack is opened only after a quick move fails or no card was
				// under the point.
				if (getPack().isAvailable() && getPack().isAround(xPos, yPos)) {
					new PackOpenCardsAction(new ResumeMoveAction(true), getMoves())
							.run();
					return;
				}
			} else {
				// Without tap mode, a tap opens the pack when it is near the pack and otherwise
				// tries to expand a touched pile.
				if (getPack().isAvailable() && getPack().isAround(xPos, yPos)) {
					new PackOpenCardsAction(new ResumeMoveAction(true), getMoves())
							.run();
					return;
				}

				if (expandPile(drag))
					return;
			}
		}

		if (drag.sourcePile != null && drag.targetPile != null) {
			Vector<MoveVariant> variants = new Vector<>();
			// Passing true collects every variant. Several variants open a popup to choose from;
			// one is applied directly. If the add is refused, handling falls through to the pack
			// check.
			if (drag.targetPile.getAllAddVariants(drag.sourcePile, variants, true)) {
				if (variants.size() > 1) {
					correctAndRedrawIfNeed(false);

					MoveSelectPopup.Companion.show(drag.sourcePile, drag.targetPile,
							variants);
				} else {
					doVariantAction(drag.sourcePile, drag.targetPile,
							variants.get(0));
				}
				return;
			}
		}

		// For a non-tap release, the pack opens only when both the start point and the end point
		// are near it.
		if (getPack().isAvailable() && getPack().isAround(xPos, yPos)
				&& getPack().isAround(drag.xStart, drag.yStart)) {
			new PackOpenCardsAction(new ResumeMoveAction(true), getMoves()).run();
			return;
		}

		correctAndRedrawIfNeed(false);
		playDropSound();
	}

	/**
	 * Applies one add variant. ONE uses the single-card or series save helpers, COMPLEX plans a
	 * route through spare piles, and SEQUENTIALLY moves the cards one at a time.
	 */
	public void doVariantAction(Pile source, Pile target, MoveVariant variant) {
		switch (variant.getType()) {
		case ONE: {
			// The flag is false only when cards leave a foundation for a pile that is not a
			// foundation.
			ResumeMoveAction action = new ResumeMoveAction(!source.isFoundation()
					|| target.isFoundation());
			if (variant.getCount() == 1) {
				moveCardAndSave(source, variant.getNumber(), target, true, action);
			} else {
				moveCardsAndSave(source, target, variant.getCount(), action);
			}
		}
			break;

		case COMPLEX:
			complexMovement(source, target, variant.getCount());
			break;

		case SEQUENTIALLY:
			new SequentiallyMovementAction(source, target, variant.getCount()).run();
			break;

		default:
			break;
		}
	}

	private boolean complexMovement(Pile source, Pile target, int count) {
		// Starts a new move that ends with the default ResumeMoveAction.
		return complexMovement(source, target, count, true, null);
	}

	private void sortComplexPiles(Pile[] piles, int count, Pile source,
			Pile target) {
		double[] distances = new double[count];
		for (int i = 0; i < count; i++)
			distances[i] = source.getDistanceTo(piles[i])
					+ target.getDistanceTo(piles[i]);

		for (int i = 1; i < count; i++)
			for (int j = i; j > 0 && distances[j] < distances[j - 1]; j--) {
				double d = distances[j];
				distances[j] = distances[j - 1];
				distances[j - 1] = d;
				Pile pile = piles[j];
				piles[j] = piles[j - 1];
				piles[j - 1] = pile;
			}
	}

	/**
	 * Builds a scenario: a flat list of pile pairs (from, to), each pair moving one top card.
	 * Helpers of COMPLEX_TYPE_SERIES go to tempPiles and can hold stacks; COMPLEX_TYPE_ONLY_ONE
	 * piles go to targetPiles and hold one card. The method returns false when there are no
	 * helpers or not enough capacity, and otherwise starts a ComplexMovementAction.
	 */
	private boolean complexMovement(Pile source, Pile target, int count,
			boolean isNewMove, GameAction nextAction) {
		Pile[] tempPiles = new Pile[getPiles().length];
		Pile[] targetPiles = new Pile[getPiles().length];
		int emptyPileCount = 0;
		int optionPileCount = 0;

		for (Pile pile : getPiles()) {
			if (pile == source || pile == target)
				continue;

			switch (pile.getComplexMovePileType()) {
			case Pile.COMPLEX_TYPE_SERIES:
				tempPiles[emptyPileCount] = pile;
				emptyPileCount++;
				break;

			case Pile.COMPLEX_TYPE_ONLY_ONE:
				targetPiles[optionPileCount] = pile;
				optionPileCount++;
				break;
			}
		}

		int pileCount = emptyPileCount + optionPileCount;
		// With no helper piles nothing is planned, even for a single card.
		if (pileCount == 0)
			return false;

		Vector<Pile> scenario = new Vector<>();
		int needCount = count - 1;

		// Easy case: each of the count-1 upper cards gets its own helper. Series helpers are
		// appended after the one-card helpers and all are sorted by distance. For count 3 the
		// pairs are source→h0, source→h1, source→target, h1→target, h0→target.
		if (pileCount >= needCount) {
			if (emptyPileCount >= 0)
				System.arraycopy(tempPiles, 0, targetPiles, optionPileCount,
						emptyPileCount);
			sortComplexPiles(targetPiles, pileCount, source, target);

			for (int i = 0; i < needCount; i++) {
				scenario.add(source);
				scenario.add(targetPiles[i]);
			}

			scenario.add(source);
			scenario.add(target);

			for (int i = count - 2; i >= 0; i--) {
				scenario.add(targetPiles[i]);
				scenario.add(target);
			}

			if (nextAction != null)
				new ComplexMovementAction(scenario, nextAction).start(isNewMove);
			else
				new ComplexMovementAction(scenario, !source.isFoundation())
						.start(isNewMove);
			return true;
		}

		// With no one-card helpers, the last series helper is used as the one-card helper.
		// pileCount is at least 1 here, so one series helper exists.
		if (optionPileCount == 0) {
			emptyPileCount--;
			optionPileCount++;
			targetPiles[0] = tempPiles[emptyPileCount];
		}

		if (emptyPileCount > 1)
			sortComplexPiles(tempPiles, emptyPileCount, source, target);

		if (optionPileCount > 1)
			sortComplexPiles(targetPiles, optionPileCount, source, target);

		// Capacity with e series helpers and o one-card helpers is the sum over i from 1 to e of
		// (o+1)*i, plus o. For e=2 and o=1 that is 2 + 4 + 1 = 7. It stays 0, so the method fails,
		// unless there are at least two helpers including a series pile.
		int maxCount = 0;

		if (pileCount >= 2) {
			if (emptyPileCount > 0) {
				for (int i = 1; i <= emptyPileCount; i++) {
					maxCount += (optionPileCount + 1) * i;
				}
				maxCount += optionPileCount;
			}
		}

		if (maxCount < needCount)
			return false;

		// tempCounts holds the cards on each series helper and targetCounts the cards on each
		// one-card helper (0 or 1). emptyCount is how many series helpers are still separate
		// stacks; it shrinks when stacks are gathered.
		int[] tempCounts = new int[emptyPileCount];
		int[] targetCounts = new int[optionPileCount];
		int emptyCount = emptyPileCount;
		int parkedCount = 0;

		// Move all cards except the bottom one to the free piles
		while (parkedCount < needCount) {
			// Each pass parks one source card. It goes to the first free one-card helper;
			// otherwise to the first empty series helper, and then every one-card helper, last to
			// first, is emptied onto that pile.
			int i;
			for (i = 0; i < optionPileCount
							&& targetCounts[i] != 0; i++)
				;

			if (i < optionPileCount) {
				scenario.add(source);
				scenario.add(targetPiles[i]);
				targetCounts[i] = 1;
			} else {
				int tempPile;
				for (tempPile = 0; tempPile < emptyPileCount
						&& tempCounts[tempPile] != 0; tempPile++)
					;

				if (tempPile < emptyPileCount) {
					Pile pile = tempPiles[tempPile];
					scenario.add(source);
					scenario.add(pile);
					tempCounts[tempPile] = 1;

					if (parkedCount < needCount) {
						for (i = optionPileCount - 1; i >= 0; i--) {
							scenario.add(targetPiles[i]);
							scenario.add(pile);
							targetCounts[i] = 0;
							tempCounts[tempPile]++;
						}

						// Gather the cards of the previous temporary piles onto the last one
						if (tempPile == emptyCount - 1 && tempPile > 0) {
							for (int k = emptyCount - 2; k >= 0; k--) {
								Pile previousTempPile = tempPiles[k];
								for (i = 0; i < optionPileCount; i++) {
									scenario.add(previousTempPile);
									scenario.add(targetPiles[i]);
								}

								scenario.add(previousTempPile);
								scenario.add(pile);

								for (i = optionPileCount - 1; i >= 0; i--) {
									scenario.add(targetPiles[i]);
									scenario.add(pile);
								}

								tempCounts[tempPile] += tempCounts[k];
								tempCounts[k] = 0;
							}
							emptyCount--;
						}
					}
				}
			}

			parkedCount++;
		}

		// The bottom card of the run goes to the target.
		scenario.add(source);
		scenario.add(target);

		// Move the cards from the free piles onto the target
		for (int i = 0; i < needCount; i++) {
			// Each pass sends one more card to the target, taking first the occupied one-card
			// helper with the highest index.
			int tempPile;
			for (tempPile = optionPileCount - 1; tempPile >= 0; tempPile--) {
				if (targetCounts[tempPile] == 0)
					continue;

				scenario.add(targetPiles[tempPile]);
				scenario.add(target);
				targetCounts[tempPile] = 0;
				break;
			}
			
			int tempIndex;

			// If no one-card helper is occupied, the last series helper holding cards is
			// unstacked: all but its bottom card go onto the one-card helpers, then its bottom
			// card goes to the target.
			if (tempPile < 0) {
				for (tempIndex = emptyCount - 1; tempIndex >= 0; tempIndex--) {
					Pile pile = tempPiles[tempIndex];
					if (tempCounts[tempIndex] <= 0)
						continue;

					int c = tempCounts[tempIndex];

					for (int k = 0; k < c - 1; k++) {
						scenario.add(pile);
						scenario.add(targetPiles[k]);
						targetCounts[k] = 1;
					}

					scenario.add(tempPiles[tempIndex]);
					scenario.add(target);
					tempCounts[tempIndex] = 0;
					break;
				}

				// If no series helper in range has cards, tempPiles[emptyCount], the pile left by
				// the gathering above, is used. Its cards rebuild each earlier series helper as a
				// stack of optionPileCount+1 cards through the one-card helpers, the rest are
				// spread onto those helpers, and its last card goes to the target.
				if (tempIndex < 0) {
					for (tempIndex = 0; tempIndex < emptyCount; tempIndex++) {
						for (int target_index = 0; target_index < optionPileCount; target_index++) {
							scenario.add(tempPiles[emptyCount]);
							scenario.add(targetPiles[target_index]);
						}

						Pile refillPile = tempPiles[tempIndex];
						scenario.add(tempPiles[emptyCount]);
						scenario.add(refillPile);

						for (int k = optionPileCount - 1; k >= 0; k--) {
							scenario.add(targetPiles[k]);
							scenario.add(refillPile);
						}

						tempCounts[tempIndex] = optionPileCount + 1;
					}

					for (int k = 0; k < optionPileCount; k++) {
						scenario.add(tempPiles[emptyCount]);
						scenario.add(targetPiles[k]);
						targetCounts[k] = 1;
					}

					scenario.add(tempPiles[emptyCount]);
					scenario.add(target);
					tempCounts[emptyCount] = 0;
				}
			}
		}

		if (nextAction != null)
			new ComplexMovementAction(scenario, nextAction).start(isNewMove);
		else
			new ComplexMovementAction(scenario, !source.isFoundation())
					.start(isNewMove);
		return true;
	}

	@Override
	protected boolean isFinishAutoplay() {
		if (getPack().getSize() > 0)
			return false;

		for (PileGroup group : getGroups())
			if (group.isFoundation() && group.getAddType() == Pile.ADD_SERIES_ONLY)
				return false;

		int cardCount = 0;
		int emptyCount = 0;
		for (PileGroup group : getGroups()) {
			if (group.isFoundation() || group.getRemoveType() == Pile.REMOVE_DISABLE)
				continue;
			for (Pile pile : group.getPiles()) {
				int size = pile.getSize();
				if (size == 0) {
					if (pile.getComplexMovePileType() != Pile.COMPLEX_TYPE_DISABLE)
						emptyCount++;
				} else if (size != 1) {
					cardCount += size - 1;
				}
			}
		}

		return cardCount > 0 && cardCount <= emptyCount;
	}

	@Override
	public void collectAll() {
		// Starts the animated collection; each step chains to the next.
		new CollectAllAction().run();
	}

	@Override
	public boolean isAvailablePileMove() {
		for (Pile source : getPiles()) {
			int count = source.getSize();
			if (count > 0) {
				switch (source.getGroup().getRemoveType()) {
				case Pile.REMOVE_ONE_OR_SERIES:
					for (int i = count - 1; i >= 0; i--) {
						int tailCount = count - i;
						if (!source.isEnableRemove(i, tailCount))
							break;
						if (isValidMoveExists(source, i, tailCount))
							return true;
					}
					break;

				case Pile.REMOVE_LAST_ONLY:
					count--;
					if (source.isEnableRemove(count, 1)
							&& isValidMoveExists(source, count, 1))
						return true;
					break;

				case Pile.REMOVE_SERIES_ONLY: {
					int needCount = source.getGroup().getRemoveSeriesSize();
					int startPos = count - needCount;
					if (count >= needCount
							&& source.isEnableRemove(startPos, needCount)
							&& isValidMoveExists(source, startPos, needCount))
						return true;
				}
					break;

				case Pile.REMOVE_ANY_ONE:
					for (int i = 0; i < count; i++)
						if (source.isEnableRemove(i, 1)
								&& isValidMoveExists(source, i, 1))
							return true;
					break;
				}
			}
		}

		return false;
	}

	@Override
	public boolean startAvailableMoves() {
		availableMoves = getAvailableMoves();
		if (availableMoves != null) {
			setCurrentAvailableMoves(0);
			setAdditionalDraw(this);
			return super.startAvailableMoves();
		}
		showNoAvailableMovesMessage();
		return false;
	}

	/**
	 * One movable tail (fromPile, start number, count) with its destinations sorted by descending
	 * getAddPriority. compareTo orders moves by the priority of their best destination, highest
	 * first, so priorities 5 and 3 sort as 5, 3.
	 */
	private static final class AvailableMove implements
			Comparable<AvailableMove> {
		final Pile fromPile;
		final int number;
		final int count;
		final Pile[] toPiles;

		AvailableMove(Pile from, int number, int count, Pile[] moveToPiles) {
			this.fromPile = from;
			this.number = number;
			this.count = count;
			this.toPiles = moveToPiles;
			Arrays.sort(moveToPiles, (pile1, pile2) -> pile2.getAddPriority(fromPile, number, count)
					- pile1.getAddPriority(fromPile, number, count));
		}

		@Override
		public int compareTo(AvailableMove another) {
			return another.toPiles[0].getAddPriority(another.fromPile,
					another.number, another.count)
					- toPiles[0].getAddPriority(fromPile, number, count);
		}

	}

	private boolean isValidMove(Pile from, int number, int count, Pile to) {
		// Rejects the pile itself. It also rejects moving a whole pile into an empty pile of the
		// same group unless the game is carpet type, for example all 4 cards of a 4-card pile. The
		// target must then accept the add.
		return to != from
				&& (from.getGroup() != to.getGroup() || getGameInfo().isCarpetType()
				|| from.getSize() != count || to.getSize() != 0)
				&& to.isEnableAdd(from, number, count);
	}

	private boolean isValidMoveExists(Pile from, int number, int count) {
		for (Pile to : getPiles()) {
			if (isValidMove(from, number, count, to))
				return true;
		}
		return false;
	}

	/**
	 * Returns false only when the tail cannot be removed, which lets callers stop trying longer
	 * tails. Otherwise it returns true and adds an entry only if at least one destination is
	 * valid.
	 */
	private boolean findAvailableMoves(Pile from, int number, int count,
                                       Vector<AvailableMove> moves) {
		if (!from.isEnableRemove(number, count))
			return false;

		Vector<Pile> movesTo = new Vector<>();

		for (Pile to : getPiles()) {
			if (isValidMove(from, number, count, to))
				movesTo.add(to);
		}

		int size = movesTo.size();
		if (size == 0)
			return true;

		Pile[] toPiles = new Pile[size];
		movesTo.toArray(toPiles);

		moves.add(new AvailableMove(from, number, count, toPiles));
		return true;
	}

	private Vector<AvailableMove> getAvailableMoves() {
		// Scans the same tails as isAvailablePileMove but collects every move. It returns null
		// when none are found, and sorts by priority only when SORT_AVAILABLE_MOVES is set;
		// otherwise the moves stay in pile scan order.
		Vector<AvailableMove> result = new Vector<>();

		for (Pile source : getPiles()) {
			int count = source.getSize();
			if (count > 0) {
				switch (source.getGroup().getRemoveType()) {
				case Pile.REMOVE_ONE_OR_SERIES:
					for (int i = count - 1; i >= 0; i--) {
						int tailCount = count - i;
						if (!findAvailableMoves(source, i, tailCount, result))
							break;
					}
					break;

				case Pile.REMOVE_LAST_ONLY:
					count--;
					findAvailableMoves(source, count, 1, result);
					break;

				case Pile.REMOVE_SERIES_ONLY: {
					int needCount = source.getGroup().getRemoveSeriesSize();
					int startPos = count - needCount;
					findAvailableMoves(source, startPos, needCount, result);
				}
					break;

				case Pile.REMOVE_ANY_ONE:
					for (int i = 0; i < count; i++)
						findAvailableMoves(source, i, 1, result);
					break;
				}
			}
		}

		if (result.size() <= 0)
			return null;

		if (getActivity().getSettings().get(Flag.SORT_AVAILABLE_MOVES))
			Collections.sort(result);
		return result;
	}

	private void setCurrentAvailableMoves(int newCurrentAvailableMoves) {
		// Before hint mode starts, the call is ignored.
		if (availableMoves == null)
			return;

		if ((newCurrentAvailableMoves >= 0)
				& (newCurrentAvailableMoves < availableMoves.size())) {
			currentAvailableMoves = newCurrentAvailableMoves;
		}
	}

	@Override
	public void availableMovesFinish() {
		availableMoves = null;
		setAdditionalDraw(null);
		super.availableMovesFinish();
	}

	@Override
	public boolean hasNextAvailableMoves() {
		// A next hint exists while the cursor is before the last entry.
		return (availableMoves != null)
				&& (currentAvailableMoves < availableMoves.size() - 1);
	}

	@Override
	public boolean hasPreviousAvailableMoves() {
		return (availableMoves != null) && (currentAvailableMoves > 0);
	}

	@Override
	public void nextAvailableMoves() {
		setCurrentAvailableMoves(currentAvailableMoves + 1);
		updateAvailableMoves();
	}

	@Override
	public void previousAvailableMoves() {
		setCurrentAvailableMoves(currentAvailableMoves - 1);
		updateAvailableMoves();
	}

	@Override
	public void moveFirstAvailable() {
		int number = currentAvailableMoves;
		if ((availableMoves != null)
				&& (number >= 0 & (number < availableMoves.size()))) {
			AvailableMove move = availableMoves.get(number);
			Pile target = move.toPiles[0];
			availableMovesFinish();

			ResumeMoveAction resume = new ResumeMoveAction(
					!move.fromPile.isFoundation() || target.isFoundation());
			if (move.count == 1)
				moveCardAndSave(move.fromPile, move.number, target, true,
						resume);
			else
				moveCardsAndSave(move.fromPile, target, move.count, resume);
		}
	}

	/**
	 * Tap-to-move for the card at index. If that card can be removed alone, only it moves.
	 * Otherwise the whole tail from index is used: a single-card tail fails, and a tail that
	 * cannot be removed as one unit is placed by a complex or card-by-card move. Otherwise the
	 * target with the best add priority takes it in one move.
	 */
	private boolean quickMove(Pile pile, int index) {
		if ((index < 0) || (index >= pile.getSize()))
			return false;

		int size = pile.getSize() - index;

		boolean nearest = getActivity().getSettings().get(Flag.MOVE_TO_NEAREST_PILE);

		if (pile.isEnableRemove(index, 1)) {
			size = 1;
		} else {
			if (size == 1)
				return false;

			if (!pile.isEnableRemove(index, size)) {
				Pile bestPile = null;
				double minDist = 1000000;
				// -2 is below the -1 given to undo moves, so any candidate can replace it.
				int bestPriority = -2;
				boolean sequentialAdd = false;

				for (Pile target : getPiles()) {
					if (target == pile) {
						continue;
					}

					if (target.isEnableComplexAdd(pile, size)) {
						int priority = target.getAddPriority(pile, index, size);
						if (bestPile == null || bestPriority < priority) {
							bestPriority = priority;
							bestPile = target;
							sequentialAdd = false;
						}
					}

					// The target must take at least size cards one by one; the priority is judged
					// for the top card alone.
					if (target.getSequentiallyAddCount(pile) >= size) {
						int priority = target.getAddPriority(pile, pile.getSize() - 1,
								1);
						if (bestPile == null || bestPriority < priority) {
							bestPriority = priority;
							minDist = pile.getDistanceTo(target);
							bestPile = target;
							sequentialAdd = true;
						} else if (nearest && (bestPriority == priority)
								& !target.isFoundation()) {
							double dist = pile.getDistanceTo(target);
							if (dist < minDist) {
								minDist = dist;
								bestPile = target;
								sequentialAdd = true;
							}
						}
					}
				}

				if (bestPile != null) {
					if (sequentialAdd) {
						new SequentiallyMovementAction(pile, bestPile, size).run();
						return true;
					}
					return complexMovement(pile, bestPile, size);
				}
				return false;
			}
		}

		Pile bestPile = null;
		double minDist = 1000000;
		int bestPriority = -2;

		for (Pile target : getPiles()) {
			if (target != pile && target.isEnableAdd(pile, index, size)) {
				int priority;
				// A move that getMoves().isUndoMove reports gets priority -1, so it is chosen only
				// when no other target accepts the cards.
				if (getMoves().isUndoMove(pile, index, size, target))
					priority = -1;
				else
					priority = target.getAddPriority(pile, index, size);

				// On equal priority, a nearer pile wins only when MOVE_TO_NEAREST_PILE is on and
				// the pile is not a foundation.
				if (bestPile == null || bestPriority < priority) {
					bestPriority = priority;
					minDist = pile.getDistanceTo(target);
					bestPile = target;
				} else if (nearest && (bestPriority == priority)
						&& !target.isFoundation()) {
					double dist = pile.getDistanceTo(target);
					if (dist < minDist) {
						minDist = dist;
						bestPile = target;
					}
				}
			}
		}

		if (bestPile != null) {
			ResumeMoveAction resume = new ResumeMoveAction(
					!pile.isFoundation());
			if (size == 1)
				moveCardAndSave(pile, index, bestPile, true, resume);
			else
				moveCardsAndSave(pile, bestPile, size, resume);
			return true;
		}

		return false;
	}

	/**
	 * Moves cards to the foundations. run() makes at most one move and passes itself inside a
	 * ResumeMoveAction, so it is called again until nothing moves. isNewMove makes the whole
	 * collection count as one move number.
	 */
	private class CollectAllAction implements GameAction {
		private boolean isNewMove = true;

		/**
		 * Moves the cards straight into the first foundation that accepts them and records the
		 * move, raising the move number only on the first move of the collection.
		 */
		private boolean fastFindFoundationAndAdd(Pile source, int index,
				int count) {
			for (PileGroup group : getGroups()) {
				if (group.isFoundation() && group.getAddType() != Pile.ADD_DISABLE)
					for (Pile foundation : group.getPiles()) {
						if (foundation.isEnableAdd(source, index, count)) {
							resetSelection();
							if (isNewMove) {
								isNewMove = false;
								getMoves().increaseMoveNumber();
							}
							if (count == 1) {
								Card card = source.remove(index);
								if (card != null) {
									foundation.append(card);
									getMoves().addOneCardMove(source, index,
											foundation);
								}
							} else {
								// Series are taken from the top with removeLast; callers always
								// pass index as size - count, so the same cards are meant.
								CardList cards = source.removeLast(count);
								if (cards.getSize() > 0) {
									foundation.append(cards);
									getMoves().addSeriesCardMove(source, foundation,
											cards.getSize());
								}
							}

							needCorrect();
							return true;
						}
					}
			}
			return false;
		}

		@Override
		public void fastRun() {
			boolean available;
			do {
				available = false;

				iteration: for (PileGroup group : getGroups()) {
					if (group.isFoundation()
							|| group.getRemoveType() == Pile.REMOVE_DISABLE)
						continue;

					for (Pile pile : group.getPiles()) {
						int size = pile.getSize();
						if (size == 0)
							continue;

						int lastIndex = size - 1;
						if (pile.isEnableRemove(lastIndex, 1)) {
							available = fastFindFoundationAndAdd(pile,
									lastIndex, 1);
							if (available)
								break iteration;
						}

						switch (group.getRemoveType()) {
						case Pile.REMOVE_ONE_OR_SERIES:
							for (int count = 2; count <= size; count++) {
								int index = size - count;
								if (pile.isEnableRemove(index, count)) {
									available = fastFindFoundationAndAdd(pile,
											index, count);
									if (available)
										break iteration;
								}
							}

							break;

						case Pile.REMOVE_ANY_ONE:
							for (int index = size - 2; index >= 0; index--) {
								if (pile.isEnableRemove(index, 1)) {
									available = fastFindFoundationAndAdd(pile,
											index, 1);
									if (available)
										break iteration;
								}
							}

							break;

						case Pile.REMOVE_SERIES_ONLY:
							if ((size) >= group.getRemoveSeriesSize()
									&& pile.isEnableRemove(size
											- group.getRemoveSeriesSize(),
											group.getRemoveSeriesSize())) {
								available = fastFindFoundationAndAdd(
										pile,
										size - group.getRemoveSeriesSize(),
										group.getRemoveSeriesSize());
								if (available)
									break iteration;
							}
							break;
						}
					}
				}

				if (!available) {
					if (isFinishAutoplay()) {
						findEmpty: for (PileGroup group : getGroups()) {
							if (group.isFoundation()
									|| group.getRemoveType() == Pile.REMOVE_DISABLE)
								continue;

							for (Pile pile : group.getPiles()) {
								int index = pile.getSize() - 1;
								// Piles with one card or none are skipped, so a lone card is never
								// moved between empty piles.
								if (index <= 0)
									continue;
								if (pile.isEnableRemove(index, 1)) {
									for (PileGroup group2 : getGroups()) {
										if (group2.isFoundation()
												|| group2.getRemoveType() == Pile.REMOVE_DISABLE)
											continue;

										for (Pile pile2 : group2.getPiles()) {
											if (pile2.getSize() == 0
													&& pile2.isEnableAdd(pile,
															index, 1)) {
												Card card = pile.remove(index);
												if (card != null) {
													pile2.append(card);
													if (isNewMove) {
														isNewMove = false;
														getMoves().increaseMoveNumber();
													}
													getMoves().addOneCardMove(pile,
															index, pile2);
													available = true;
													break findEmpty;
												}
											}
										}
									}
								}
							}
						}
					}
				}

				if (available && fastResumeMove(false))
					break;

			} while (available);
		}

		/**
		 * Animated form of the foundation move. The resume action brings control back to this
		 * CollectAllAction, and only its first move is saved as a new move.
		 */
		private boolean findFoundationAndAdd(Pile source, int index, int count) {
			for (PileGroup group : getGroups()) {
				if (group.isFoundation() && group.getAddType() != Pile.ADD_DISABLE)
					for (Pile foundation : group.getPiles()) {
						if (foundation.isEnableAdd(source, index, count)) {
							ResumeMoveAction resume = new ResumeMoveAction(
									GamePlayType0.CollectAllAction.this, false);
							if (count == 1) {
								if (moveCardAndSave(source, index, foundation,
										isNewMove, resume)) {
									isNewMove = false;
									return true;
								}
							} else if (moveCardsAndSave(source, foundation,
									count, resume)) {
								isNewMove = false;
								return true;
							}
						}
					}
			}
			return false;
		}

		/**
		 * For each foundation it tries tails of length 2 and up while the group's add rule accepts
		 * their order; the loop stops at the first length it rejects. The first foundation reached
		 * through complexMovement wins.
		 */
		private boolean findFoundationAndComplexAdd(Pile source) {
			int size = source.getSize();
			for (PileGroup group : getGroups()) {
				if (group.isFoundation() && group.getAddType() != Pile.ADD_DISABLE)
					for (Pile foundation : group.getPiles())
						for (int count = 2; (count <= size)
								&& ((group.getAdd() != null)
										&& (group.getAdd().checkOrder(source, size
												- count, count, false))); count++) {
							if (foundation.isEnableComplexAdd(source, count)) {
								resetSelection();
								ResumeMoveAction resume = new ResumeMoveAction(
										CollectAllAction.this, false);
								if (complexMovement(source, foundation, count,
										isNewMove, resume)) {
									isNewMove = false;
									return true;
								}
							}
						}
			}

			return false;
		}

		@Override
		public void run() {
			for (PileGroup group : getGroups()) {
				if (group.isFoundation()
						&& group.autoplay(getMoves(),
								new ResumeMoveAction(
										GamePlayType0.CollectAllAction.this,
										false), isNewMove)) {
					isNewMove = false;
					return;
				}
			}

			for (PileGroup group : getGroups()) {
				if (group.isFoundation() || group.getRemoveType() == Pile.REMOVE_DISABLE)
					continue;

				for (Pile pile : group.getPiles()) {
					int size = pile.getSize();
					if (size == 0)
						continue;

					int lastIndex = size - 1;
					if (pile.isEnableRemove(lastIndex, 1)
							&& findFoundationAndAdd(pile, lastIndex, 1))
						return;

					switch (group.getRemoveType()) {
					case Pile.REMOVE_ONE_OR_SERIES: {
						for (int count = 2; count <= size; count++) {
							int index = size - count;
							if (pile.isEnableRemove(index, count)
									&& findFoundationAndAdd(pile, index, count))
								return;
						}
					}
						break;
					case Pile.REMOVE_ANY_ONE: {
						for (int index = size - 2; index >= 0; index--) {
							if (pile.isEnableRemove(index, 1)
									&& findFoundationAndAdd(pile, index, 1))
								return;
						}
					}
						break;

					case Pile.REMOVE_SERIES_ONLY:
						if ((size) >= group.getRemoveSeriesSize()
								&& pile.isEnableRemove(size
										- group.getRemoveSeriesSize(),
										group.getRemoveSeriesSize())
								&& findFoundationAndAdd(pile, size
										- group.getRemoveSeriesSize(),
										group.getRemoveSeriesSize()))
							return;
						break;
					}
				}
			}

			for (PileGroup group : getGroups()) {
				if (group.isFoundation() || group.getRemoveType() == Pile.REMOVE_DISABLE)
					continue;

				for (Pile pile : group.getPiles()) {
					if (pile.getSize() > 1 && findFoundationAndComplexAdd(pile))
						return;
				}
			}

			if (isFinishAutoplay()) {
				for (PileGroup group : getGroups()) {
					if (group.isFoundation() || group.getRemoveType() == Pile.REMOVE_DISABLE)
						continue;
					for (Pile pile : group.getPiles()) {
						int index = pile.getSize() - 1;
						Card card = pile.get(index);
						// Jokers are never spread, and neither are piles holding one card or none.
						if (index <= 0 || card == null || card.getRank() == Card.JOKER)
							continue;
						if (pile.isEnableRemove(index, 1)) {
							for (PileGroup group2 : getGroups()) {
								if (group2.isFoundation() || group2.getRemoveType() == Pile.REMOVE_DISABLE)
									continue;
								for (Pile pile2 : group2.getPiles()) {
									if ((pile2 != pile) && pile2.getSize() == 0
											&& pile2.isEnableAdd(pile, index, 1)) {
										resetSelection();
										ResumeMoveAction resume = new ResumeMoveAction(
												CollectAllAction.this, false);
										// Uses moveCard directly, so the move number and the card
										// move are recorded here after it succeeds.
										if (GamePlayType0.this.moveCard(pile, index,
												pile2, pile2.getSize(), resume)) {
											if (isNewMove) {
												isNewMove = false;
												getMoves().increaseMoveNumber();
											}
											getMoves().addOneCardMove(pile, index, pile2);
											return;
										}
									}
								}
							}
						}
					}
				}
			}
		}

	}

	@Override
	public void additionalDraw(Canvas canvas) {
		if (availableMoves != null) {
			AvailableMove move = availableMoves.get(currentAvailableMoves);
			Card card = move.fromPile.get(move.number);
			CardData cardData = getCardData();
			if (card == null || cardData == null)
				return;

			int fx = card.getVisibleCenterX(cardData);
			int fy = card.getVisibleCenterY(cardData);

			boolean isMain = true;

			for (Pile target : move.toPiles) {
				int tx = target.getLastCardCenterX(cardData);
				int ty = target.getLastCardCenterY(cardData);

				Utils.INSTANCE.drawArrow(getActivity(), canvas, fx, fy, tx, ty, isMain);
				isMain = false;
			}
		}
	}

	@Override
	public boolean isTouchDownPackOpen() {
		return false;
	}

	/**
	 * State of one touch gesture: start point, clamped current point, floating card, chosen source
	 * tail and target, and the largest distance moved. As the overlay it outlines the target pile
	 * and draws the floating card.
	 */
	private final class DragData implements AdditionalDraw {
		int xStart;
		int yStart;

		int xPos;
		int yPos;
		Card card;

		Pile sourcePile;
		int number;
		int count;

		Pile targetPile;

		final Vector<Pile> piles;
		private final CardData cardData;
		int maxDrag;

		final Rect rect = new Rect();

		final Paint paint = new Paint();
		final RectF drawRect = new RectF();

		/**
		 * Starts with the blank card (-1,-1) and replaces any current overlay, such as hint
		 * arrows, with itself.
		 */
		DragData(Vector<Pile> piles, int x, int y, CardData cardData) {
			this.cardData = cardData;
			this.piles = piles;

			card = new Card(-1, -1);
			card.setNextOffset(Card.NEXT_DRAG);
			card.setOpened(true);

			setPos(x, y);

			// The start is taken after clamping, and maxDrag is reset because setPos measured it
			// against a start of zero.
			xStart = xPos;
			yStart = yPos;
			maxDrag = 0;

			setAdditionalDraw(this);
		}

		/**
		 * The touch point is the bottom center of the floating card, clamped so the card stays on
		 * screen horizontally and its top stays inside the screen. With a card width of 80, a
		 * screen left of 0 and x=10, xPos becomes 40 and the card's x becomes 0. maxDrag keeps the
		 * largest x or y distance from the start.
		 */
		void setPos(int x, int y) {
			int dx = cardData.getWidth() / 2;

			xPos = (x < getScreen().left + dx) ? getScreen().left + dx : Math.min(x,
					getScreen().right - dx);

			yPos = (y < getScreen().top + cardData.getHeight()) ? getScreen().top
					+ cardData.getHeight() : Math.min(y, getScreen().bottom);

			card.setXPos(xPos - dx);
			card.setYPos(yPos - cardData.getHeight());

			rect.set(card.getXPos(), card.getYPos(), card.getXPos() + cardData.getWidth(),
					card.getYPos() + cardData.getHeight());

			maxDrag = Math.max(maxDrag, Math.abs(xStart - xPos));
			maxDrag = Math.max(maxDrag, Math.abs(yStart - yPos));
		}

		@Override
		public void additionalDraw(Canvas canvas) {
			if (targetPile != null && sourcePile != null) {
				float lineWidth = Theme.CARDS_BORDER.getSize()
						* getActivity().getScale();

				paint.reset();
				paint.setAntiAlias(true);
				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(Theme.CARDS_BORDER_COLOR.getColor());
				paint.setStrokeWidth(lineWidth);

				// The rectangle is inset by half the stroke so the outline stays inside the
				// target's card bounds; the corner radius is at least 2.
				lineWidth /= 2;

				drawRect.left = targetPile.getCardBounds().left + lineWidth;
				drawRect.top = targetPile.getCardBounds().top + lineWidth;
				drawRect.right = targetPile.getCardBounds().right - lineWidth;
				drawRect.bottom = targetPile.getCardBounds().bottom - lineWidth;

				float r = cardData.getBorderRadius() - lineWidth;
				if (r < 2)
					r = 2;

				canvas.drawRoundRect(drawRect, r, r, paint);
			}

			// The floating card appears only once the drag has gone past half the touch area, so
			// taps do not show it.
			if (maxDrag >= (getTouchArea() / 2))
				card.draw(canvas, cardData);

		}
	}

	/**
	 * Moves count top cards from source to target one at a time. number counts the cards moved. In
	 * run() the first card starts a new move and the last hands over to a ResumeMoveAction; an
	 * empty source ends early.
	 */
	private class SequentiallyMovementAction implements GameAction {

		private final Pile source;
		private final Pile target;
		private final int count;
		private int number;

		SequentiallyMovementAction(Pile source, Pile target, int count) {
			this.source = source;
			this.target = target;
			this.count = count;
			number = 0;
		}

		@Override
		public void fastRun() {
			if (number == 0) {
				resetSelection();
				getMoves().increaseMoveNumber();
			}

			while (number < count && source.getSize() > 0) {
				if (source.moveLastTo(target) != null) {
					// After moveLastTo, the source size equals the index the moved card had.
					getMoves().addOneCardMove(source, source.getSize(), target);
					number++;
				}
			}

			needCorrect();
			fastResumeMove(!source.isFoundation());
		}

		@Override
		public void run() {
			if (source.getSize() == 0) {
				new ResumeMoveAction(!source.isFoundation()).run();
			} else if (++number == count) {
				moveCardAndSave(source, source.getSize() - 1, target, false,
						new ResumeMoveAction(!source.isFoundation()));
			} else {
				moveCardAndSave(source, source.getSize() - 1, target,
						(number == 1), this);
			}
		}

	}

	/**
	 * Plays a scenario of (from, to) pile pairs, one top card per pair; number is the position in
	 * the scenario and advances by 2 per step.
	 */
	private class ComplexMovementAction implements GameAction {
		private final Vector<Pile> scenario;
		private final GameAction nextAction;
		private int number = 0;

		ComplexMovementAction(Vector<Pile> scenario, boolean countMove) {
			this.scenario = scenario;
			nextAction = new ResumeMoveAction(countMove);
		}

		ComplexMovementAction(Vector<Pile> scenario, GameAction nextAction) {
			this.scenario = scenario;
			this.nextAction = nextAction;
		}

		/**
		 * Raises the move number once for a new move, then starts the first step.
		 */
		void start(boolean newMove) {
			if (newMove)
				getMoves().increaseMoveNumber();
			run();
		}

		@Override
		public void fastRun() {
			int count = scenario.size();
			while (number < count) {
				Pile source = scenario.get(number);
				Pile target = scenario.get(++number);
				number++;
				if (source.moveLastTo(target) != null)
					getMoves().addOneCardMove(source, source.getSize(), target);
			}

			needCorrect();
			nextAction.fastRun();
		}

		@Override
		public void run() {
			if (number < scenario.size()) {
				Pile source = scenario.get(number);
				Pile target = scenario.get(++number);

				// The follow-up is this action until the last pair, then the final nextAction.
				// With 6 entries, reading the pair at 4 and 5 leaves number at 6, so nextAction
				// follows.
				GameAction nextAction = (++number < scenario.size()) ? this
						: this.nextAction;

				int index = source.getSize() - 1;
				// The step is recorded only when moveCard reports success.
				if (moveCard(source, index, target, target.getSize(), nextAction))
					getMoves().addOneCardMove(source, index, target);
			}
		}

	}
}
