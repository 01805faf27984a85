/*
 * Shows a wait panel whose progress bar advances one step every 100 ms, wrapping from 19 back to
 * 0. The panel does this by reposting itself on the panel's message queue for as long as the panel
 * stays visible. hide posts the visibility change, so it runs on the UI thread.
 */
package com.telsafen.android.ui;

import android.view.View;
import android.widget.ProgressBar;

import com.telsafen.android.solitairelib.R;

public class WaitPanel implements Runnable {
	private static final int TIME_STEP = 100;
	private static final int PROGRESS_MAX = 20;

	private final View mPanel;
	private final ProgressBar mProgress;

	WaitPanel(GameActivity activity) {
		mPanel = activity.findViewById(R.id.WaitPanel);
		mProgress = mPanel.findViewById(R.id.Wait_Progress);
		mProgress.setMax(PROGRESS_MAX);
	}

	public void show() {
		mProgress.setProgress(0);
		mPanel.setVisibility(View.VISIBLE);
		mPanel.postDelayed(this, TIME_STEP);
	}

	public void hide() {
		mPanel.post(() -> mPanel.setVisibility(View.INVISIBLE));
	}

	@Override
	public void run() {
		// Once the panel is hidden, the task is not posted again, which ends the loop.
		if (mPanel.getVisibility() == View.VISIBLE) {
			mProgress.setProgress((mProgress.getProgress() + 1) % PROGRESS_MAX);
			mProgress.invalidate();
			mPanel.postDelayed(this, TIME_STEP);
		}
	}
}
