/*
 * Shows a progress dialog, runs the given process on a new background thread, and then, through
 * the activity's handler, dismisses the dialog and runs the finish callback.
 */
package com.telsafen.android.ui;

import android.app.ProgressDialog;

import com.telsafen.android.solitaires.R;

public class WaitDialog implements Runnable {
	
	private final Runnable mProcess,mFinish;
	private final LaunchActivity mActivity; 
	
	private ProgressDialog mDialog;

	private WaitDialog(LaunchActivity activity,Runnable process,Runnable finish) {
		mActivity = activity;
		mProcess = process;
		mFinish = finish;
	}
	
	private void start() {
		mDialog = ProgressDialog.show(mActivity,null,mActivity.getString(R.string.start_menu_item));
		Thread thread = new Thread(this,"WaitDialog");
		thread.start();
	}
	
	public static WaitDialog show(LaunchActivity activity,Runnable process,Runnable finish) {
		WaitDialog dialog = new WaitDialog(activity,process,finish);
		dialog.start();
		return dialog;
	}

	@Override
	public void run() {
		mProcess.run();
		// Dismissal and the finish callback go through the activity's handler instead of running
		// on this worker thread, and only after the process has returned.
		mActivity.mHandler.post(new Runnable() {
			@Override
			public void run() {
				mDialog.dismiss();
				mFinish.run();			
			}
		});
	}
}
