/*
 * Custom view that shows a list of house banners one at a time, sized to a standard ad slot, and
 * forwards taps to the banner on screen. After start it advances to the next banner every 60
 * seconds while the list holds more than one; stop only clears a flag, so the pending callback
 * runs once more and then stops rescheduling. Starting with a null or empty list hides the view.
 */
package com.telsafen.android.ad;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.telsafen.android.ui.BaseView;

import java.util.Vector;

public class DefaultAdBannerView extends BaseView
    implements View.OnClickListener, Runnable {

    private Vector<DefaultAdBanner> mBanners;
    private boolean mStarted = false;
    private int mCurrent;

    public DefaultAdBannerView(Context context) {
        super(context);
        init();
    }

    public DefaultAdBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DefaultAdBannerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setOnClickListener(this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float scale = getScale();

        int width;
        int height;
        // Base sizes by AdManager setting: 1 gives 468x60, 2 gives 728x90, anything else 320x50,
        // each then multiplied by the view's scale.
        switch (AdManager.getBannerSize(getContext())) {
            case 1:
                width = 468;
                height = 60;
                break;

            case 2:
                width = 728;
                height = 90;
                break;

            default:
                width = 320;
                height = 50;
                break;
        }

        width = (int)(width * scale);
        height = (int)(height * scale);

        // UNSPECIFIED mode bits are zero, so these specs carry just the scaled sizes and the
        // parent's constraints are not applied.
        int spec_width = MeasureSpec.makeMeasureSpec(width, MeasureSpec.UNSPECIFIED);
        int spec_height = MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED);
        setMeasuredDimension(spec_width, spec_height);
    }

    public void start(Vector<DefaultAdBanner> banners) {
        mBanners = banners;
        mCurrent = 0;
        if ((mBanners != null) && (mBanners.size() > 0)) {
            mStarted = true;
            setVisibility(View.VISIBLE);
            postInvalidate();
            // Rotation is scheduled only when there is more than one banner. run schedules
            // itself again, so an earlier start's rotation is removed first.
            removeCallbacks(this);
            if (mBanners.size() > 1)
                postDelayed(this, 60000);
        } else
            setVisibility(View.GONE);
    }

    @SuppressWarnings("unused")
    public void stop() {
        mStarted = false;
    }

    @Override
    public void run() {
        if (mStarted && (mBanners != null)) {
            int size = mBanners.size();
            if (size > 1) {
                // Wraps around: with 3 banners the index goes 0, 1, 2, 0.
                mCurrent = (mCurrent + 1) % size;
                postInvalidate();
                postDelayed(this, 60000);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn until start has supplied banners.
        if (mBanners != null) {
            if (mBanners.size() > 0)
                mBanners.get(mCurrent).draw(canvas, getWidth(), getHeight());
        }
    }

    @Override
    public void onClick(View v) {
        if (mBanners != null) {
            if (mBanners.size() > 0)
                mBanners.get(mCurrent).onClick();
        }
    }
}
