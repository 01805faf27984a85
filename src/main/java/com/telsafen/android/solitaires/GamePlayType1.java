package com.telsafen.android.solitaires;

import com.telsafen.android.custom.CustomGame;
import com.telsafen.android.custom.CustomGameException;
import com.telsafen.android.custom.CustomGameFile;
import com.telsafen.android.select.BuiltinGameInfo;

import java.io.IOException;
import java.util.Vector;

/**
 * Trash-type play: the player marks top cards of piles until the trash rule accepts the marked
 * set, then all marked cards go to the trash together as one move.
 */
final public class GamePlay_Type1 extends GamePlay {

	private static final class AvailableMove {

		/**
		 * pile2 is null when pile1 alone satisfies the trash rule.
		 */
		final Pile pile1, pile2;

		AvailableMove(Pile pile1) {
			this.pile1 = pile1;
			this.pile2 = null;
		}

		AvailableMove(Pile pile1, Pile pile2) {
			this.pile1 = pile1;
			this.pile2 = pile2;
		}
	}
	private final int numberOfShuffles;

	private int markedCount = 0;
	private int numberOfLeftShuffles;
	private final Pile [] markedPiles;
	private final Vector<AvailableMove> availableMoves = new Vector<>();
	private int currentAvailableMoves;

	public GamePlay_Type1(PlayPage gameView, BuiltinGameInfo gameInfo) throws IOException {
		super(gameView, gameInfo);

		numberOfShuffles = 0;
		// Capacity equals the largest set the trash rule accepts, so a selection can never grow
		// beyond one trash move.
		markedPiles = new Pile[trashRule.getMaxTrashCards()];
	}
	
	public GamePlay_Type1(PlayPage gameView, CustomGameFile file) throws CustomGameException {

		super(gameView, file);
		CustomGame game = file.getGame(gameView.activity);
		if ((game != null) && game.isEnableShuffle()) {
			int shuffles = game.getNumberOfShuffles();
			// A shuffle count of 0 in a custom game means unlimited and is stored as
			// Integer.MAX_VALUE.
			numberOfShuffles = shuffles == 0 ? Integer.MAX_VALUE : shuffles;
		} else
			numberOfShuffles = 0;

		markedPiles = new Pile[trashRule.getMaxTrashCards()];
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
		return isUnlimitedShuffle() || 
				((numberOfLeftShuffles > 0) && isPossibleShuffle());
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
	boolean isTouchDownPile(Pile pile) {
		// Touches are refused once the selection is full.
		if (pile.isEnableType1Remove() && (markedCount != markedPiles.length)) {			
			if (markedCount == 0)
				return true;

			// An already marked pile stays touchable so that a second touch can unmark it.
			for (int i = 0; i < markedCount; i++)
				if (markedPiles[i] == pile)
					return true;
			
			// Writes a trial entry past markedCount without counting it, so the rule tests the
			// selection as it would be after this pile; the slot is overwritten by the next mark.
			markedPiles[markedCount] = pile;	
			return trashRule.testTrashPiles(markedPiles, markedCount + 1);
		}

		return false;
	}

	void resetSelection() {
		if (markedCount > 0) {					
			for (int i = 0; i < markedCount; i++) {
				Pile pile = markedPiles[i];
				if (pile != null) {
					Card card = pile.lastCard();
					if ((card != null) && card.isMarked) {
						card.isMarked = false;
						needRedraw();
					}
				}
			}

			markedCount = 0;
		}
	}
	
	@Override
	void touchDownAction(int x, int y, Vector<Pile> pileVector) {	
		// While a selection is in progress, a touch only toggles pile marks; the pack is opened
		// only when nothing is marked.
		if ((markedCount > 0) && (pileVector.size() > 0))
			markLastCard(pileVector.firstElement());
		else {
			if (pack.isBelong(x, y)) {
				resetSelection();
				new PackOpenCardsAction(new ResumeMoveAction(true), moves).run();
			}
			if (pileVector.size() > 0)
				markLastCard(pileVector.firstElement());
		}
	}

	private void markLastCard(Pile pile) {
		playTakeSound();		
		needRedraw();
		// Touching a marked pile unmarks it and shifts later entries down, keeping
		// markedPiles[0..markedCount) contiguous.
		for (int i = 0; i < markedCount; i++)
			if (markedPiles[i] == pile) {
				Card card = pile.lastCard();
				if (card != null)
					card.isMarked = false;

				for (int j = i + 1; j < markedCount; j++)
					markedPiles[j - 1] = markedPiles[j];	
				markedCount--;
				return;
			}
		
		Card card = pile.lastCard();
		if (card == null)
			return;
		
		card.isMarked = true;
			
		markedPiles[markedCount++] = pile;
		if (trashRule.testTrashPiles(markedPiles, markedCount)) {
			for (int i = 0; i < markedCount; i++) {
				Card trashCard = markedPiles[i].moveLastTo(trash);	
				if (trashCard != null) {
					trashCard.isLocked = false;
					trashCard.isMarked = false;				 
				}
				markedPiles[i].correct();	
			}
			moves.increaseMoveNumber();
			moves.addTrashMove(markedPiles, markedCount);		
			markedCount = 0;
			new ResumeMoveAction(true).run();
		} else if (markedCount == markedPiles.length)
			gameView.postDelayed(() -> {
				resetSelection();
				gameView.invalidate();
			}, 1000);	
	}
	
	void availableMovesFinish() {
		resetSelection();
		availableMoves.clear();			
		super.availableMovesFinish();
	}

	@Override
	boolean isAvailablePileMove() {
		Pile[] piles = new Pile[2];
		for (int i = 0; i < this.piles.length; i++)
			if (this.piles[i].isEnableType1Remove()) {
				piles[0] = this.piles[i];
				if (trashRule.testTrashPiles(piles, 1))
					return true;

				// Starting at i + 1 tests each unordered pair once.
				for (int j = i + 1; j < this.piles.length; j++)
					if (this.piles[j].isEnableType1Remove()) {
						piles[1] = this.piles[j];
						if (trashRule.testTrashPiles(piles, 2)) 
							return true;
					}
			}
		return false;
	}
	
	boolean isAvailableMoves() {
		resetSelection();
		availableMoves.clear();

		Pile[] piles = new Pile[2];
		for (int i = 0; i < this.piles.length; i++)
			if (this.piles[i].isEnableType1Remove()) {
				piles[0] = this.piles[i];
				// A pile that is a move on its own is not also paired with other piles.
				if (trashRule.testTrashPiles(piles, 1))
					availableMoves.add(new AvailableMove(piles[0]));
				else {
					for (int j = i + 1; j < this.piles.length; j++)
						if (this.piles[j].isEnableType1Remove()) {
							piles[1] = this.piles[j];
							if (trashRule.testTrashPiles(piles, 2))
								availableMoves.add(new AvailableMove(piles[0], piles[1]));
						}
				}
			}

		if (availableMoves.size() > 0) {
			setCurrentAvailableMoves(0);
			return super.isAvailableMoves();
		} else {
			showNoAvailableMovesMessage();
			return false;
		}
	}

	private void setCurrentAvailableMoves(int current) {
		// Out-of-range indexes are ignored, so next and previous stop at the ends of the list.
		if ((current < 0) || (current >= availableMoves.size()))
			return;

		resetSelection();
		currentAvailableMoves = current;
		AvailableMove move = availableMoves.get(current);
		Card card = move.pile1.lastCard();
		if (card != null)
			card.isMarked = true;
		markedPiles[0] = move.pile1;
		if (move.pile2 != null) {
			card = move.pile2.lastCard();
			if (card != null)
				card.isMarked = true;
			markedPiles[1] = move.pile2;
			markedCount = 2;
		} else
			markedCount = 1;
	}

	boolean hasNextAvailableMoves() {
		// Example: with 3 moves, index 2 is the last and this returns false.
		return currentAvailableMoves < availableMoves.size() - 1;
	}
	
	void nextAvailableMoves() {
		setCurrentAvailableMoves(currentAvailableMoves + 1);
		updateAvailableMoves();	
	}
	
	
	boolean hasPreviousAvailableMoves() {
		return currentAvailableMoves > 0;
	}
	
	void previousAvailableMoves() {
		setCurrentAvailableMoves(currentAvailableMoves - 1);
		updateAvailableMoves();	
	}
	
	void moveFirstAvailable() {
		if ((currentAvailableMoves < 0) || (currentAvailableMoves >= availableMoves.size()))
			return;

		// Calls the base finish directly because this class's override would reset the selection
		// about to be trashed; the move made is the one currently shown, not necessarily index 0.
		availableMoves.clear();
		super.availableMovesFinish();
		
		for (int i = 0; i < markedCount; i++) {
			Card card = markedPiles[i].moveLastTo(trash);
			if (card != null) {
				card.isLocked = false;
				card.isMarked = false;
			}
			markedPiles[i].correct();
		}
		moves.increaseMoveNumber();
		moves.addTrashMove(markedPiles, markedCount);
		markedCount = 0;
		new ResumeMoveAction(true).run();	
	}

	@Override
	boolean isTouchDownPackOpen() {
		return false;
	}
}
