/*
 * Runs a removal-style solitaire in which the player marks the top cards of removable piles; once
 * the trash rule accepts the marked set, those cards go to the trash together as one recorded
 * move. Touches pass through isTouchDownPile and touchDownAction into markLastCard, which fills a
 * fixed-size array of marked piles sized by the trash rule's maximum card count. The hint mode
 * shares that array: startAvailableMoves collects single piles and pile pairs the rule accepts,
 * next and previous re-mark the selection, and moveFirstAvailable trashes whatever is marked.
 * Custom games may set a shuffle limit, where zero means unlimited.
 */
package com.telsafen.android.solitaires;

import com.telsafen.android.custom.CustomGame;
import com.telsafen.android.custom.CustomGameInfo;
import com.telsafen.android.select.BuiltinGameInfo;
import com.telsafen.android.ui.GameActivity;

import java.io.IOException;
import java.util.Vector;

final public class GamePlayType1 extends GamePlay {

	/**
	 * One hint: either a single pile whose top card the trash rule accepts alone (pile2 is null),
	 * or a pair of piles whose top cards it accepts together.
	 */
	private static final class AvailableMove {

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
	/**
	 * Shuffle limit: Integer.MAX_VALUE when a custom game enables shuffling with a count of 0, and
	 * 0 when shuffling is off or the game is built in.
	 */
	private final int numberOfShuffles;

	/**
	 * Number of leading entries of markedPiles in use; entries past it are stale and ignored.
	 */
	private int markedCount = 0;
	private int numberOfLeftShuffles;
	/**
	 * Piles whose top cards are marked, in marking order; the array length caps how many cards one
	 * trash move can take.
	 */
	private final Pile [] markedPiles;
	private final Vector<AvailableMove> availableMoves = new Vector<>();
	/**
	 * Index into availableMoves of the hint currently marked.
	 */
	private int currentAvailableMoves;

	public GamePlayType1(GameActivity activity, BuiltinGameInfo gameInfo, int puzzleNumber) throws IOException {
		super(activity, gameInfo, puzzleNumber);

		numberOfShuffles = 0;
		markedPiles = new Pile[getTrashRule().getMaxTrashCards()];
	}
	
	public GamePlayType1(GameActivity activity, CustomGameInfo file) {

		super(activity, file);
		CustomGame game = file.getGame();
		if ((game != null) && game.isEnableShuffle()) {
			int shuffles = game.getNumberOfShuffles();
			// A setting of 3 allows 3 shuffles per reset, while 0 becomes Integer.MAX_VALUE, which
			// isUnlimitedShuffle treats as no limit.
			numberOfShuffles = shuffles == 0 ? Integer.MAX_VALUE : shuffles;
		} else
			numberOfShuffles = 0;

		markedPiles = new Pile[getTrashRule().getMaxTrashCards()];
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
		// In both unlimited cases the left-shuffle counter is neither reported nor decremented.
		return super.isEnableShuffle() || (numberOfShuffles == Integer.MAX_VALUE);		
	}

	@Override
	public boolean isAvailableShuffles() {
		// A limited game also needs isPossibleShuffle, so a positive counter alone does not offer
		// a shuffle.
		return isUnlimitedShuffle() || 
				((numberOfLeftShuffles > 0) && isPossibleShuffle());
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
	public boolean isTouchDownPile(Pile pile) {
		// Touches are refused once the selection is full. With nothing marked, any removable pile
		// is accepted, and an already marked pile is accepted so it can be unmarked.
		if (pile.isEnableType1Remove() && (markedCount != markedPiles.length)) {			
			if (markedCount == 0)
				return true;

			for (int i = 0; i < markedCount; i++)
				if (markedPiles[i] == pile)
					return true;
			
			// The candidate goes into the next free slot without raising markedCount, so the rule
			// checks the marked set plus this pile; with one pile marked, two top cards are
			// checked.
			markedPiles[markedCount] = pile;	
			return getTrashRule().checkTrashPiles(getTopCards(markedPiles, markedCount + 1));
		}

		return false;
	}

	/**
	 * The top cards of the first count piles, as the trash rule and the move memory take them.
	 */
	private static Vector<PileCard> getTopCards(Pile[] piles, int count) {
		Vector<PileCard> cards = new Vector<>();
		for (int i = 0; i < count; i++)
			cards.add(new PileCard(piles[i], piles[i].getSize() - 1));
		return cards;
	}

	@Override
	public void resetSelection() {
		// Only the top card of each marked pile is unmarked, and a redraw is requested only when a
		// card actually changed.
		if (markedCount > 0) {					
			for (int i = 0; i < markedCount; i++) {
				Pile pile = markedPiles[i];
				if (pile != null) {
					Card card = pile.getLastCard();
					if ((card != null) && card.isMarked()) {
						card.setMarked(false);
						needRedraw();
					}
				}
			}

			markedCount = 0;
		}
	}
	
	@Override
	public void touchDownAction(int x, int y, Vector<Pile> pileVector) {	
		// While a selection is in progress, a pile touch goes straight to marking and the pack is
		// ignored; otherwise a pack touch clears the selection and opens pack cards first.
		if ((markedCount > 0) && (pileVector.size() > 0))
			markLastCard(pileVector.firstElement());
		else {
			if (getPack().isBelong(x, y)) {
				resetSelection();
				new PackOpenCardsAction(new ResumeMoveAction(true), getMoves()).run();
			}
			if (pileVector.size() > 0)
				markLastCard(pileVector.firstElement());
		}
	}

	private void markLastCard(Pile pile) {
		playTakeSound();		
		needRedraw();
		// Touching a marked pile unmarks it and shifts later entries down one slot, keeping the
		// first markedCount entries contiguous.
		for (int i = 0; i < markedCount; i++)
			if (markedPiles[i] == pile) {
				Card card = pile.getLastCard();
				if (card != null)
					card.setMarked(false);

				for (int j = i + 1; j < markedCount; j++)
					markedPiles[j - 1] = markedPiles[j];	
				markedCount--;
				return;
			}
		
		Card card = pile.getLastCard();
		if (card == null)
			return;
		
		card.setMarked(true);
			
		markedPiles[markedCount++] = pile;
		// The top cards are captured before anything moves, so the recorded move keeps the source
		// piles and indices.
		Vector<PileCard> trashCards = getTopCards(markedPiles, markedCount);
		if (getTrashRule().checkTrashPiles(trashCards)) {
			for (int i = 0; i < markedCount; i++) {
				Card trashCard = markedPiles[i].moveLastTo(getTrash());	
				if (trashCard != null) {
					trashCard.setLocked(false);
					trashCard.setMarked(false);				 
				}
				markedPiles[i].correct();	
			}
			getMoves().addTrashMove(trashCards);
			markedCount = 0;
			new ResumeMoveAction(true).run();
		} else if (markedCount == markedPiles.length)
			getGameView().postDelayed(() -> {
				resetSelection();
				getGameView().invalidate();
			}, 1000);	
	}
	
	@Override
	public void availableMovesFinish() {
		resetSelection();
		availableMoves.clear();			
		super.availableMovesFinish();
	}

	@Override
	public boolean isAvailablePileMove() {
		// Tries each removable pile alone, then with each later removable pile, so every pair is
		// checked once; slot 0 keeps the outer pile while slot 1 changes.
		Pile[] piles = new Pile[2];
		for (int i = 0; i < getPiles().length; i++)
			if (getPiles()[i].isEnableType1Remove()) {
				piles[0] = getPiles()[i];
				if (getTrashRule().checkTrashPiles(getTopCards(piles, 1)))
					return true;

				for (int j = i + 1; j < getPiles().length; j++)
					if (getPiles()[j].isEnableType1Remove()) {
						piles[1] = getPiles()[j];
						if (getTrashRule().checkTrashPiles(getTopCards(piles, 2))) 
							return true;
					}
			}
		return false;
	}
	
	@Override
	public boolean startAvailableMoves() {
		resetSelection();
		availableMoves.clear();

		Pile[] piles = new Pile[2];
		for (int i = 0; i < getPiles().length; i++)
			if (getPiles()[i].isEnableType1Remove()) {
				piles[0] = getPiles()[i];
				// A pile that can be trashed alone is recorded as a single hint and its pairs are
				// skipped.
				if (getTrashRule().checkTrashPiles(getTopCards(piles, 1)))
					availableMoves.add(new AvailableMove(piles[0]));
				else {
					for (int j = i + 1; j < getPiles().length; j++)
						if (getPiles()[j].isEnableType1Remove()) {
							piles[1] = getPiles()[j];
							if (getTrashRule().checkTrashPiles(getTopCards(piles, 2)))
								availableMoves.add(new AvailableMove(piles[0], piles[1]));
						}
				}
			}

		if (availableMoves.size() > 0) {
			// The first hint is marked before the base class starts hint mode; with no hints the
			// message is shown and false returned.
			setCurrentAvailableMoves(0);
			return super.startAvailableMoves();
		} else {
			showNoAvailableMovesMessage();
			return false;
		}
	}

	private void setCurrentAvailableMoves(int current) {
		// Out-of-range indices are ignored, so stepping past either end leaves the current hint
		// marked.
		if ((current < 0) || (current >= availableMoves.size()))
			return;

		resetSelection();
		currentAvailableMoves = current;
		AvailableMove move = availableMoves.get(current);
		Card card = move.pile1.getLastCard();
		if (card != null)
			card.setMarked(true);
		// The hint's piles replace the selection, so moveFirstAvailable trashes exactly these
		// cards.
		markedPiles[0] = move.pile1;
		if (move.pile2 != null) {
			card = move.pile2.getLastCard();
			if (card != null)
				card.setMarked(true);
			markedPiles[1] = move.pile2;
			markedCount = 2;
		} else
			markedCount = 1;
	}

	@Override
	public boolean hasNextAvailableMoves() {
		return currentAvailableMoves < availableMoves.size() - 1;
	}
	
	@Override
	public void nextAvailableMoves() {
		setCurrentAvailableMoves(currentAvailableMoves + 1);
		updateAvailableMoves();	
	}
	
	
	@Override
	public boolean hasPreviousAvailableMoves() {
		return currentAvailableMoves > 0;
	}
	
	@Override
	public void previousAvailableMoves() {
		setCurrentAvailableMoves(currentAvailableMoves - 1);
		updateAvailableMoves();	
	}
	
	@Override
	public void moveFirstAvailable() {
		if ((currentAvailableMoves < 0) || (currentAvailableMoves >= availableMoves.size()))
			return;

		// Calls the base finish rather than this class's override, which would reset the selection
		// before it is trashed.
		availableMoves.clear();
		super.availableMovesFinish();
		
		Vector<PileCard> trashCards = getTopCards(markedPiles, markedCount);
		for (int i = 0; i < markedCount; i++) {
			Card card = markedPiles[i].moveLastTo(getTrash());
			if (card != null) {
				card.setLocked(false);
				card.setMarked(false);
			}
			markedPiles[i].correct();
		}
		getMoves().addTrashMove(trashCards);
		markedCount = 0;
		new ResumeMoveAction(true).run();	
	}

	@Override
	public boolean isTouchDownPackOpen() {
		return false;
	}
}
