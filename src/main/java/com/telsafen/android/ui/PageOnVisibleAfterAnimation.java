/*
 * Animation listener that calls onVisible on its page only when the animation ends, not at its
 * start; start and repeat events do nothing.
 */
package com.telsafen.android.ui;

import android.view.animation.Animation;

public class PageOnVisibleAfterAnimation implements Animation.AnimationListener {
    private final GameActivityPage mPage;

    PageOnVisibleAfterAnimation(GameActivityPage page) {
        mPage = page;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // A null page is allowed and then ends silently.
        if (mPage != null)
            mPage.onVisible();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
