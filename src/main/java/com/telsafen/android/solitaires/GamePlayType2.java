/*
 * Runs a solitaire variant where touching a non-foundation pile sends its top card to the first
 * foundation pile that takes it. getPileForMove picks that target, and a foundation whose top card
 * is a joker also qualifies when the custom game allows any card on jokers or lastIsPackOpen
 * reports true for that pile. For hints, findAvailableMoves walks each removable group according
 * to its remove type and either reports at the first foundation move or marks the source card of
 * every such move. Hint stepping does nothing, and custom games may set a shuffle limit where zero
 * means unlimited.
 */
package com.telsafen.android.solitaires;

import com.telsafen.android.custom.CustomGame;
import com.telsafen.android.custom.CustomGameInfo;
import com.telsafen.android.select.BuiltinGameInfo;
import com.telsafen.android.ui.GameActivity;

import java.io.IOException;
import java.util.Vector;

final public class GamePlayType2  extends GamePlay {
	/**
	 * Shuffle limit: Integer.MAX_VALUE for a custom count of 0, and 0 when shuffling is off or the
	 * game is built in.
	 */
	private final int numberOfShuffles;
	/**
	 * Whether any card may go onto a foundation joker; always false for built-in games.
	 */
	private final boolean isPutAnyCardOnJoker;	

	private int numberOfLeftShuffles;

	public GamePlayType2(GameActivity activity, BuiltinGameInfo gameInfo, int puzzleNumber) throws IOException {
		super(activity, gameInfo, puzzleNumber);

		numberOfShuffles = 0;
		isPutAnyCardOnJoker = false;
	}

	public GamePlayType2(GameActivity activity, CustomGameInfo file) {
		super(activity, file);

		CustomGame game = file.getGame();
		if (game != null) {
			if (game.isEnableShuffle()) {
				int shuffles = game.getNumberOfShuffles();
				numberOfShuffles = shuffles == 0 ? Integer.MAX_VALUE : shuffles;
			} else 
				numberOfShuffles = 0;

			isPutAnyCardOnJoker = game.isPutAnyCardOnJoker();
		} else {
			numberOfShuffles = 0;
			isPutAnyCardOnJoker = false;
		}
	}

    @Override
    public boolean isEnableShuffle() {
		return (numberOfShuffles > 0) || super.isEnableShuffle();
	}

    @Override
	protected int getNumberOfLeftShuffles() {
		return isUnlimitedShuffle() ? Integer.MAX_VALUE : numberOfLeftShuffles;
	}

    @Override
	protected void setNumberOfLeftShuffles(int leftShuffles) {
		if (!isUnlimitedShuffle())
			numberOfLeftShuffles = leftShuffles;
	}

	@Override
	public boolean isUnlimitedShuffle() {
		return super.isEnableShuffle() || (numberOfShuffles == Integer.MAX_VALUE);
	}

	@Override
	public boolean isAvailableShuffles() {
		// A limited game also needs isPossibleShuffle, so a positive counter alone does not offer
		// a shuffle.
		return isUnlimitedShuffle() || ((numberOfLeftShuffles > 0) && isPossibleShuffle());		
	}
	
        
    @Override
    protected void resetShuffleCounter() {				
		numberOfLeftShuffles = numberOfShuffles;
    }
    

    @Override
    protected void shuffleCompleted() {
		super.shuffleCompleted();

		if (!isUnlimitedShuffle())
			numberOfLeftShuffles--;
	}

	@Override
	public boolean isTouchDownPackOpen() {
		return true;
	}

	@Override
	public boolean isTouchDownPile(Pile pile) {
		// Accepts only a touch whose top card can be removed alone and has a foundation target, so
		// a touch never starts a move that would fail.
		if (!pile.isFoundation() && pile.isEnableRemove(pile.getSize() - 1, 1) && (getPileForMove(pile) != null))
			return true;

		return false;
	}

	private Pile getPileForMove(Pile pile) {
		if (pile.getSize() > 0) {
			int index = pile.getSize() - 1;
			// Foundation groups are scanned in group order and their piles in pile order, and the
			// first match wins; if two foundations accept the card, the earlier one gets it.
			for (PileGroup group : getGroups())
				if (group.isFoundation())
					for (Pile toPile : group.getPiles()) {
						if (toPile.isEnableAdd(pile, index, 1))
							return toPile;
						
						if (toPile.getSize() > 0) {
							Card card = toPile.getLastCard();
							// A joker on top makes the pile a target even when isEnableAdd refuses
							// the card.
							if ((card != null) && (card.getRank() == Card.JOKER) && (isPutAnyCardOnJoker || getMoves().lastIsPackOpen(toPile)))
								return toPile;
						}
					}
		}
		return null;
	}

	@Override
	public void touchDownAction(int x, int y, Vector<Pile> pileVector) {
		if (pileVector.size() > 0) {
			Pile pile = pileVector.firstElement();
			Pile toPile = getPileForMove(pile);
			if (toPile != null)
				moveCardAndSave(pile, pile.getSize() - 1, toPile, true, new ResumeMoveAction(false));
		}
	}

	@Override
	public void availableMovesFinish() {
		// Unmarks every card, because the hint scan can mark cards below the top of a pile.
		for (Pile pile : getPiles())
			pile.unmarkAll();

		super.availableMovesFinish();
	}

	@Override
	public boolean isAvailablePileMove() {
		return findAvailableMoves(false);
	}

	/**
	 * With selectCards false it returns true at the first move found and marks nothing; with true
	 * it marks each source card and keeps scanning, returning whether any was found.
	 */
	private boolean findAvailableMoves(boolean selectCards) {
		if (selectCards)
			resetSelection();

		boolean findFirst = false;
		for (PileGroup group : getGroups()) {
			if (group.getRemoveType() <= Pile.REMOVE_DISABLE)
				continue;

			for (Pile fromPile : group.getPiles()) {
				int fromCount = fromPile.getSize();
				if (fromCount <= 0)
					continue;

				int index;
				switch (group.getRemoveType()) {
				case Pile.REMOVE_LAST_ONLY:
					// Only the top card is tried. The break leaves just the current foundation
					// group's pile loop, so a later foundation group can match the same card
					// again.
					index = fromCount - 1;
					if (fromPile.isEnableRemove(index, 1)) 
						for (PileGroup toGroup : getGroups())
							if (toGroup.isFoundation() && (toGroup.getAddType() > Pile.ADD_DISABLE)) 
								for (Pile toPile : toGroup.getPiles()) {
									Card card = fromPile.getLastCard();
									if ((card != null) && (fromPile != toPile) && toPile.isEnableAdd(fromPile, index, 1)) {
										if (selectCards) 
											card.setMarked(true);
										else
											return true;

										findFirst = true;
										break;
									}
								} //for(Pile toPile : toGroup.piles)
					break;
					
				case Pile.REMOVE_ANY_ONE:
					// Each card from the top down is tried alone, and the labelled break stops
					// after its first target, so several cards of one pile may be marked.
					for (index = fromCount - 1; index >= 0; index--)
						if (fromPile.isEnableRemove(index, 1)) 
							A: for (PileGroup toGroup : getGroups())
								if (toGroup.isFoundation() && (toGroup.getAddType() > Pile.ADD_DISABLE)) 
									for (Pile toPile : toGroup.getPiles()) {
										Card card = fromPile.get(index); 
										if ((card != null) && (fromPile != toPile) && toPile.isEnableAdd(fromPile, index, 1)) {
											if (selectCards) 
												card.setMarked(true);
											else
												return true;

											findFirst = true;
											break A;
										}
									} //for(Pile toPile : toGroup.piles)
					break;
					
				case Pile.REMOVE_ONE_OR_SERIES:
					// Grows a run from the top, with index as its length and from as its first
					// card; on a 5-card pile, index 2 tests cards 3 and 4. The loop stops at the
					// first length the pile will not release, and only the run's first card is
					// marked.
					for (index = 1; index <= fromCount; index++) {
						int from = fromCount - index;
						if (fromPile.isEnableRemove(from, index)) {
 A: 							for (PileGroup toGroup : getGroups())
								if (toGroup.isFoundation() && (toGroup.getAddType() > Pile.ADD_DISABLE)) 
									for (Pile toPile : toGroup.getPiles()) {
										Card card = fromPile.get(from);
										if ((card != null) && (fromPile != toPile) && toPile.isEnableAdd(fromPile, from, index)) {
											if (selectCards) 
												card.setMarked(true);
											else
												return true;

											findFirst = true;
											break A;
										}
									} //for(Pile toPile : toGroup.piles)
						} else
							break;
					}
					break;
					
				case Pile.REMOVE_SERIES_ONLY:
					// Only a run of exactly the series size is tried; a size of 3 on a 7-card pile
					// starts at index 4.
					if (fromCount >= group.getRemoveSeriesSize()) {
						index = fromCount - group.getRemoveSeriesSize();

						if (fromPile.isEnableRemove(index, group.getRemoveSeriesSize())) 
							A: for (PileGroup toGroup : getGroups())
								if (toGroup.isFoundation() && (toGroup.getAddType() > Pile.ADD_DISABLE)) 
									for (Pile toPile : toGroup.getPiles()) {
		 								Card card = fromPile.get(index);
										if ((card != null) && (fromPile != toPile) && toPile.isEnableAdd(fromPile, index, group.getRemoveSeriesSize())) { 
											if (selectCards) {
												card.setMarked(true);
											} else 
		 										return true;

											findFirst = true;
											break A;
										}
									} //for(Pile toPile : toGroup.piles)
					}
				} //switch(group.removeType)
			} //for(Pile fromPile : group.piles)
		} //for(PileGroup group : groups)

		return findFirst;
	} //private boolean findAvailableMoves(boolean selectCards)
	
	@Override
	public boolean startAvailableMoves() {
		if (findAvailableMoves(true))
			super.startAvailableMoves();
		else
			showNoAvailableMovesMessage();

		// Returns false whether or not hints were found.
		return false;
	}

	@Override
	public boolean hasNextAvailableMoves() {
		// All found moves are marked at once, so there is no next or previous hint.
		return false;
	}

	@Override
	public void nextAvailableMoves() {		
	}

	@Override
	public boolean hasPreviousAvailableMoves() {
		return false;
	}

	@Override
	public void previousAvailableMoves() {
	}

	@Override
	public void moveFirstAvailable() {
	}
}
