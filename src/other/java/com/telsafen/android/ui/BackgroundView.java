/*
 * A view that hands both resizing and painting to the hosting GameActivity's mBackground object,
 * keeping no drawing state of its own except a reusable clip rectangle.
 */
package com.telsafen.android.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class BackgroundView extends View  {
    /**
     * Filled by getClipBounds on every draw instead of allocating a new Rect for each frame.
     */
    private final Rect clip_rect = new Rect();

    public BackgroundView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public BackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BackgroundView(Context context) {
        super(context);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // The cast requires the view's context to be a GameActivity; any other context makes this
        // throw ClassCastException.
        GameActivity activity = (GameActivity) getContext();
        activity.mBackground.update(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.getClipBounds(clip_rect);
        GameActivity activity = (GameActivity) getContext();
        activity.mBackground.draw(canvas, clip_rect, getWidth(), getHeight());
    }
}
