package com.telsafen.android.solitaires;

import com.telsafen.android.custom.CustomGame;
import com.telsafen.android.custom.CustomGameException;
import com.telsafen.android.custom.CustomGameFile;
import com.telsafen.android.select.BuiltinGameInfo;

import java.io.IOException;
import java.util.Vector;

/**
 * Foundation-move play: a touched pile sends its top card to the first foundation pile that
 * accepts it.
 */
final public class GamePlay_Type2  extends GamePlay {
	private final int numberOfShuffles;
	private final boolean isPutAnyCardOnJoker;	

	private int numberOfLeftShuffles;

	public GamePlay_Type2(PlayPage gameView, BuiltinGameInfo gameInfo) throws IOException {
		super(gameView, gameInfo);

		numberOfShuffles = 0;
		isPutAnyCardOnJoker = false;
	}

	public GamePlay_Type2(PlayPage gameView, CustomGameFile file) throws CustomGameException {
		super(gameView, file);

		CustomGame game = file.getGame(gameView.activity);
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

    boolean isEnableShuffle() {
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

	boolean isUnlimitedShuffle() {
		return super.isEnableShuffle() || (numberOfShuffles == Integer.MAX_VALUE);
	}

	boolean isAvailableShuffles() {
		return isUnlimitedShuffle() || ((numberOfLeftShuffles > 0) && isPossibleShuffle());		
	}
	
        
    @Override
    protected void resetShuffleCounter() {				
		numberOfLeftShuffles = numberOfShuffles;
    }
    

    @Override
    protected void Shuffle_DealCardFinish(CardList deck) {
		super.Shuffle_DealCardFinish(deck);

		if (!isUnlimitedShuffle())
			numberOfLeftShuffles--;
	}

	@Override
	boolean isTouchDownPackOpen() {
		return true;
	}

	@Override
	boolean isTouchDownPile(Pile pile) {
		// Only non-foundation piles whose top card can be removed and that have a destination
		// respond to a touch.
		if (!pile.isFoundation() && pile.isEnableRemove(pile.size() - 1, 1) && (getPileForMove(pile) != null))
			return true;

		return false;
	}

	private Pile getPileForMove(Pile pile) {
		// An empty pile has nothing to move and yields null.
		if (pile.size() > 0) {
			int index = pile.size() - 1;
			for (PileGroup group : groups)
				if (group.isFoundation)
					for (Pile toPile : group.piles) {
						if (toPile.isEnableAdd(pile, index, 1))
							return toPile;
						
						if (toPile.size() > 0) {
							Card card = toPile.lastCard();
							// A foundation topped by a rank-0 card also takes the card when
							// isPutAnyCardOnJoker is set or moves.lastIsPackOpen reports true for
							// that pile.
							if ((card != null) && (card.rank == 0) && (isPutAnyCardOnJoker || moves.lastIsPackOpen(toPile)))
								return toPile;
						}
					}
		}
		return null;
	}

	@Override
	void touchDownAction(int x, int y, Vector<Pile> pileVector) {
		if (pileVector.size() > 0) {
			Pile pile = pileVector.firstElement();
			Pile toPile = getPileForMove(pile);
			if (toPile != null)
				moveCardAndSave(pile, pile.size() - 1, toPile, true, new ResumeMoveAction(false));
		}
	}

	@Override
	void availableMovesFinish() {
		for (Pile pile : piles)
			pile.unmarkAll();

		super.availableMovesFinish();
	}

	@Override
	boolean isAvailablePileMove() {
		return findAvailableMoves(false);
	}

	/**
	 * With selectCards false this returns at the first move found; with true it marks every
	 * movable card and returns whether any was found.
	 */
	private boolean findAvailableMoves(boolean selectCards) {
		if (selectCards)
			resetSelection();

		boolean findFirst = false;
		for (PileGroup group : groups) {
			if (group.removeType <= 0)
				continue;

			for (Pile fromPile : group.piles) {
				int fromCount = fromPile.size();
				if (fromCount <= 0)
					continue;

				int index;
				switch (group.removeType) {
				// Type 1: only the top card can move.
				case 1:
					index = fromCount - 1;
					if (fromPile.isEnableRemove(index, 1)) 
						for (PileGroup toGroup : groups)
							if (toGroup.isFoundation && (toGroup.addType > 0)) 
								for (Pile toPile : toGroup.piles) {
									Card card = fromPile.lastCard();
									if ((card != null) && (fromPile != toPile) && toPile.isEnableAdd(fromPile, index, 1)) {
										if (selectCards) 
											card.isMarked = true;
										else
											return true;

										findFirst = true;
										break;
									}
								} //for(Pile toPile : toGroup.piles)
					break;
					
				case 2:
					// Type 2: any single card, scanned from the top down; break A stops after the
					// first destination found for that card.
					for (index = fromCount - 1; index >= 0; index--)
						if (fromPile.isEnableRemove(index, 1)) 
							A: for (PileGroup toGroup : groups)
								if (toGroup.isFoundation && (toGroup.addType > 0)) 
									for (Pile toPile : toGroup.piles) {
										Card card = fromPile.getCard(index); 
										if ((card != null) && (fromPile != toPile) && toPile.isEnableAdd(fromPile, index, 1)) {
											if (selectCards) 
												card.isMarked = true;
											else
												return true;

											findFirst = true;
											break A;
										}
									} //for(Pile toPile : toGroup.piles)
					break;
					
				case 3:
					// Type 3: runs ending at the top, growing by one card. Example with 5 cards:
					// index 1 tests card 4 alone, index 2 tests cards 3 and 4; the scan stops at
					// the first run that cannot be removed.
					for (index = 1; index <= fromCount; index++) {
						int from = fromCount - index;
						if (fromPile.isEnableRemove(from, index)) {
 A: 							for (PileGroup toGroup : groups)
								if (toGroup.isFoundation && (toGroup.addType > 0)) 
									for (Pile toPile : toGroup.piles) {
										Card card = fromPile.getCard(from);
										if ((card != null) && (fromPile != toPile) && toPile.isEnableAdd(fromPile, from, index)) {
											if (selectCards) 
												card.isMarked = true;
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
					
				case 4:
					// Type 4: exactly removeSeriesSize cards from the top; shorter piles are
					// skipped.
					if (fromCount >= group.removeSeriesSize) {
						index = fromCount - group.removeSeriesSize;

						if (fromPile.isEnableRemove(index, group.removeSeriesSize)) 
							A: for (PileGroup toGroup : groups)
								if (toGroup.isFoundation && (toGroup.addType > 0)) 
									for (Pile toPile : toGroup.piles) {
		 								Card card = fromPile.getCard(index);
										if ((card != null) && (fromPile != toPile) && toPile.isEnableAdd(fromPile, index, group.removeSeriesSize)) { 
											if (selectCards) {
												card.isMarked = true;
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
	boolean isAvailableMoves() {
		if (findAvailableMoves(true))
			super.isAvailableMoves();
		else
			showNoAvailableMovesMessage();

		return false;
	}

	@Override
	boolean hasNextAvailableMoves() {
		// All candidates are marked at once, so there is no next or previous suggestion to step
		// to.
		return false;
	}

	@Override
	void nextAvailableMoves() {		
	}

	@Override
	boolean hasPreviousAvailableMoves() {
		return false;
	}

	@Override
	void previousAvailableMoves() {
	}

	@Override
	void moveFirstAvailable() {
	}
}
