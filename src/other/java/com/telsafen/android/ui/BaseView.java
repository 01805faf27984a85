/*
 * A View base that exposes a scale factor, read live from the hosting BaseGameActivity when there
 * is one and otherwise computed once from the context by Utils.getScale.
 */
package com.telsafen.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.telsafen.android.solitaires.Utils;

public class BaseView extends View {
    private float mScale = 1.0f;
    private BaseGameActivity mMainActivity = null;

    public BaseView(Context context) {
        super(context);
        init(context);
    }

    public BaseView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BaseView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        if (context instanceof BaseGameActivity) {
            mMainActivity = (BaseGameActivity) context;
            // This copy is not what getScale returns while an activity is present.
            mScale = mMainActivity.getScale();
        } else
            mScale = Utils.getScale(context);
    }

    /**
     * Reads the activity on each call so a changed activity scale is picked up; the cached value
     * serves only contexts that are not a BaseGameActivity.
     */
    public final float getScale() {
        return mMainActivity != null ? mMainActivity.getScale() : mScale;
    }
}
