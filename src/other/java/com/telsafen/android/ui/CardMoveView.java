/*
 * Shows copies of one or more cards flying from their source bounds to a target rectangle above
 * the game view. A caller first sets the cards and a finish action with setSourceCard or
 * setSourceCards, then calls start with the target card(s) and pile. Start lays this view out over
 * the source area and runs a translate animation, or a translate-plus-scale set when the sizes
 * differ. When the animation ends or is cancelled, finishMoving hides the view, corrects the
 * target pile or pack, and runs the finish action.
 */
package com.telsafen.android.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import com.telsafen.android.solitaires.Card;
import com.telsafen.android.solitaires.CardList;
import com.telsafen.android.solitaires.Game;
import com.telsafen.android.solitaires.GameAction;
import com.telsafen.android.solitaires.GamePage;
import com.telsafen.android.solitaires.Pile;

public class CardMoveView extends View implements Animation.AnimationListener {

	private final CardList mCards = new CardList();
	private final Rect mStartBounds = new Rect();
	private final Rect mEndBounds = new Rect();

	private int[] mStartCardPos;
	private int[] mEndCardPos;

	public Animation mAnimation;
	private GamePage mGamePage;
	private GameAction mFinishAction;
	private Pile mToPile;
	private boolean mFastRun;

	public CardMoveView(Context context) {
		super(context);
	}

	public CardMoveView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CardMoveView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setPage(GamePage page) {
		mGamePage = page;
	}

	public void setFastRun() {
		mFastRun = true;
	}

	/**
	 * The copy gets a zero offset and position so it draws at this view's origin, and
	 * mStartCardPos holds a single zero x,y pair.
	 */
	public void setSourceCard(Card card, GameAction finishAction) {
		mFinishAction = finishAction;
		mFastRun = false;

		Card copy = new Card(card);
		copy.mNextOffset = 0;
		copy.xPos = 0;
		copy.yPos = 0;
		mCards.clear();
		mCards.add(copy);
		card.getRect(mStartBounds);
		mStartCardPos = new int[2];
	}

	/**
	 * Each copy is placed relative to the top-left of the cards' combined bounds, and its x,y is
	 * stored at indices 2i and 2i+1 so onDraw can pair it with the matching end position.
	 */
	public void setSourceCards(CardList cards, GameAction finishAction) {
		mFinishAction = finishAction;
		mFastRun = false;
		cards.getBounds(mStartBounds);
		mStartCardPos = new int[cards.size() * 2];
		mCards.clear();
		int pos = 0;
		for (Card src : cards) {
			Card card = new Card(src);
			card.xPos = src.xPos - mStartBounds.left;
			card.yPos = src.yPos - mStartBounds.top;
			mStartCardPos[pos++] = card.xPos;
			mStartCardPos[pos++] = card.yPos;
			mCards.add(card);
		}
	}

	public Rect getStartRect() {
		return mStartBounds;
	}

	public boolean isAnimation() {
		return mAnimation != null;
	}

	/**
	 * Only one end x,y pair is made, which lines up with a single source card.
	 */
	public void start(Card toCard, Pile toPile) {
		toCard.getRect(mEndBounds);
		mEndCardPos = new int[2];
		start(toPile);
	}

	/**
	 * Returns false without animating when the counts differ, because onDraw pairs start and end
	 * positions by index.
	 */
	public boolean start(CardList toCards, Pile toPile) {

		if (mCards.size() != toCards.size())
			return false;

		toCards.getBounds(mEndBounds);
		mEndCardPos = new int[toCards.size() * 2];
		int pos = 0;
		for (Card dst : toCards) {
			mEndCardPos[pos++] = dst.xPos - mEndBounds.left;
			mEndCardPos[pos++] = dst.yPos - mEndBounds.top;
		}

		start(toPile);

		return true;
	}

	private void start(Pile toPile) {
		View gameView = mGamePage.getGameView();
		mToPile = toPile;

		int left = gameView.getLeft();
		int top = gameView.getTop();

		// The bounds are in game-view coordinates, so adding the game view's left and top places
		// this view within the shared parent.
		int nLeft = left + mStartBounds.left;
		int nTop = top + mStartBounds.top;

		setVisibility(View.VISIBLE);
		layout(nLeft, nTop, nLeft + mStartBounds.width(), nTop
				+ mStartBounds.height());

		int maxSize = Math
				.max(gameView.getWidth(), gameView.getHeight());

		int startX = (mStartBounds.left + mStartBounds.right) / 2;
		int startY = (mStartBounds.top + mStartBounds.bottom) / 2;

		int endX = (mEndBounds.left + mEndBounds.right) / 2;
		int endY = (mEndBounds.top + mEndBounds.bottom) / 2;

		// This is the larger axis gap between the centres; for example, centres (100,50) and
		// (400,250) give 300.
		int distance = Math.max(Math.abs(startX - endX), Math.abs(startY - endY));

		// The translation is a fraction of this view's own size, so a 300 px move on a view 60 px
		// wide gives 5.0.
		mAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, (float) (endX - startX)
				/ (float) getWidth(), TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, (float) (endY - startY)/ (float) getHeight());

		if ((mStartBounds.width() != mEndBounds.width())
				|| (mStartBounds.height() != mEndBounds.height())) {
			AnimationSet aSet = new AnimationSet(true);
			aSet.addAnimation(mAnimation);

			aSet.addAnimation(new ScaleAnimation(1.0f, (float) mEndBounds.width()
					/ (float) mStartBounds.width(), 1.0f,
					(float) mEndBounds.height()
							/ (float) mStartBounds.height()));

			mAnimation = aSet;
		}

		mAnimation.setAnimationListener(this);

		// The base time is 250 ms scaled by distance over the game view's longer side; for
		// example, 300 over 1200 gives 62, which the floor below raises to 100.
		long duration;
		if (maxSize > 0)
			duration = 250 * distance / maxSize;
		else
			duration = 250;

		if (duration < 100)
			duration = 100;

		int speed = 0;
		if(mGamePage != null)
			speed = mGamePage.mActivity.mSettings.getAnimationSpeed();
		// Speeds 0 to 7 multiply the duration by speed+1; any other value leaves it unchanged.
		if((speed >= 0) && (speed < 8))
			duration *= (speed + 1) ;
		 
		mAnimation.setDuration(duration);
	    setAnimation(mAnimation);
	    mAnimation.start();
	}

	/**
	 * Setting fast run makes finishMoving flag the game for later correction and call fastRun
	 * instead of run.
	 */
	public void cancel() {
		if (mAnimation != null) {
			mFastRun = true;
			mAnimation.cancel();
			finishMoving();
		}
	}

	/**
	 * Clearing mAnimation first means a later onAnimationEnd after cancel finds null and does
	 * nothing, so the finish work runs only once.
	 */
	private void finishMoving() {
		if (mAnimation != null) {
			mAnimation = null;
			mCards.clear();
			setVisibility(View.INVISIBLE);

			Game game = mGamePage.getGame();

			if (mFastRun)
				game.mNeedCorrect = true;
			else if (mToPile == null) {
				game.mPack.Correct();
				mGamePage.invalidateGameView(game.mPack.mBounds);
			} else {
				mToPile.Correct();
				mGamePage.invalidateGameView(mToPile.mCardBounds);
			}

			if (mFinishAction != null) {
				// The field is cleared before the action runs, so a new move set up from inside
				// the action keeps its own finish action.
				GameAction action = mFinishAction;
				mFinishAction = null;
				if(mFastRun)
					action.fastRun();
				else 
					action.run();				
			}

			game.CorrectAndRedrawIfNeed();
		}
	}

	@Override
	public void onDraw(Canvas canvas) {
		int startWidth = mStartBounds.width();
		int startHeight = mStartBounds.height();

		int endWidth = mEndBounds.width();
		int endHeight = mEndBounds.height();

		int width = getWidth();
		int height = getHeight();

		boolean widthChanged = startWidth != endWidth;
		boolean heightChanged = startHeight != endHeight;

		int pos = 0;

		// Only an axis whose size changes is recomputed, which also keeps the divisor from being
		// zero; on the other axes the copies keep their stored positions.
		for (Card card : mCards) {
			if (widthChanged)
				card.xPos = mStartCardPos[pos] + (mEndCardPos[pos] - mStartCardPos[pos])
						* (endWidth - width) / (endWidth - startWidth);
			pos++;

			if (heightChanged)
				card.yPos = mStartCardPos[pos] + (mEndCardPos[pos] - mStartCardPos[pos])
						* (endHeight - height) / (endHeight - startHeight);
			pos++;

			card.draw(canvas, null);
		}
	}

	/***** AnimationListener - interface ************************************/

	@Override
	public void onAnimationEnd(Animation animation) {
		// Completes the move, unless cancel has already done so.
		finishMoving();
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	/*****
	 * end of
	 * AnimationListener------------------------------------------------------
	 */
}
