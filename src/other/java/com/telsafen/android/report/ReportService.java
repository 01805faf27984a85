/*
 * Watches this process's error log output and offers to mail a crash report. A client binds, and
 * Start(pid) launches a worker thread that runs logcat at error level. The worker keeps the last
 * 256 lines from that pid in a ring buffer. When a run of error lines from that pid ends, it
 * builds a report from the buffer, headed by the current game or demo title, and shows a send
 * dialog on the main thread. startGame, startDemo and startSelection only change that title, and
 * Stop, also called from onDestroy, ends the worker.
 */
package com.telsafen.android.report;

import android.app.AlertDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.WindowManager;

import com.telsafen.android.solitaires.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class ReportService extends Service implements Runnable {

	/**
	 * Read by the worker between lines and cleared by Stop on a binder thread, hence volatile.
	 */
	private volatile boolean mRunning;
	private Thread mThread;
	/**
	 * Published so Stop, on another thread, can destroy the process and unblock a pending
	 * readLine.
	 */
	private volatile Process mLogcatProc;
	/**
	 * Set by Start before the worker starts; only lines parsed with this pid are buffered or count
	 * as errors.
	 */
	private int mPid = 0;
	private String mReportTitle = null;
	
	private String mLog[];
	/**
	 * Ring buffer state: mCurrent is the next slot to write and mCount the total lines ever
	 * stored, so the buffer has wrapped once mCount exceeds mLogSize.
	 */
	private int mLogSize, mCount, mCurrent;
	
	private static final String TAG = "ReportService";

	@Override
	public void onDestroy() {
		try {
			mIBinder.Stop();
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mIBinder;
	}

	@Override
	public void run() {

		mRunning = true;

		//Format: logcat [options] [filterspecs]
		//adb logcat –d > log.txt
		//options: -c - clear; -d - dump; -f <name> - file; 
		//-v <format> - brief, process, tag, thread, raw, time, threadtime, long
		//-b <buffer> - main, radio, events

		Level level = Level.E;
		String line;
		
		boolean last_line_error = false;

		Process logcatProc = null;
		BufferedReader reader = null;
		
		mLogSize = 256;
		if(mLog == null || mLog.length != mLogSize) {
			mLog = new String[mLogSize];
			mCount = mCurrent;
		}
		
		try {
			logcatProc = Runtime.getRuntime().exec(
					new String[] { "logcat", "-v", "time", "-b", "main", "*:" + level });
			mLogcatProc = logcatProc;
			
			reader = new BufferedReader(new InputStreamReader(
					logcatProc.getInputStream()), 1024);

			while (mRunning && (line = reader.readLine()) != null) {
				if (!mRunning)
					break;

				if (line.length() > 0) {
					// The level letter follows the second space, the pid precedes "): "
					int spacePos = 0, pidStart;
					int pid = 0;
					boolean error = false;

					spacePos = line.indexOf(' ');
					if (spacePos > 0)
					{
						spacePos = line.indexOf(' ', spacePos + 1);
						if(spacePos > 0 && line.charAt(spacePos + 1) == 'E') {
							error = true;
						}
						
						pidStart = line.indexOf("): ", spacePos);
						if (pidStart > 0) {
							final int end = pidStart;
							pidStart--;
							while (pidStart > 0
									&& line.charAt(pidStart - 1) >= '0'
									&& line.charAt(pidStart - 1) <= '9')
								pidStart--;

							// Example: for "... E/Tag( 1234): x", end sits on ')', the scan backs
							// over the digits to '1', and the substring parsed is "1234".
							pid = Integer.parseInt(line.substring(pidStart, end));
						}							
					}
					
					// Errors from other processes, or from lines with no pid, never start or
					// extend a run.
					if(pid == 0 || pid != mPid) {
						error = false;
					}
					
					// A report fires on the first non-error line after a run of this process's
					// errors, so the whole run is already in the buffer.
					if(last_line_error && !error) {
						StringBuilder builder = new StringBuilder();
						if(mReportTitle != null) {
							builder.append(mReportTitle).append('\r').append('\n');
						}
						
						int count;
						int pos;
						// The buffer is full, so all 256 slots are output with the oldest at
						// mCurrent; for example, after 300 lines mCurrent is 44, so output starts
						// at slot 44 and wraps round to 43.
						if(mCount > mLogSize) {
							count = mLogSize;
							pos = mCurrent;
						} else {
							count = mCount;
							pos = 0;
						}
						
						for(int i = 0; i < count; i++) {
							builder.append(mLog[pos]).append('\r').append('\n');
							pos = (pos + 1) % mLogSize;
						}
						
						final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				        // Defaults to true; the Never button stores false, which stops all later
				        // dialogs.
				        if(prefs.getBoolean(ReportService.this.getString(R.string.pref_send_crash_report), true)) {
							final String report = builder.toString();
							// This thread has no looper and a service has no window, so the dialog
							// is built on the main thread as a system alert.
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								@Override
								public void run() {
									final AlertDialog.Builder dlg = new AlertDialog.Builder(ReportService.this);
									dlg.setMessage(R.string.crash_question);
									dlg.setCancelable(true);
									dlg.setNegativeButton(R.string.cancel_button, null);
									dlg.setNeutralButton(R.string.never_button, new NeverSendButtonListener());
									dlg.setPositiveButton(R.string.send_button, new SendButtonListener(report));
									final AlertDialog dialog = dlg.create();
									dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
									dialog.show();
								}
							});
				        }
					}					
					last_line_error = error;
					
					// Stored after the report is built, so the line that ended the run lands in
					// the buffer for a later report.
					if (pid == mPid) {
						mLog[mCurrent] = line;
						mCurrent = (mCurrent + 1) % mLogSize;
						mCount++;						
					}
				}
			} // while

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (reader != null)
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			if (logcatProc != null)
				logcatProc.destroy();
		}
		// Lets a later Start launch a new thread once this one has ended.
		mThread = null;
	}

	private final IServiceInterface.Stub mIBinder = new IServiceInterface.Stub() {
		@Override
		public void Start(int pId) throws RemoteException {
			mPid = pId;
			// A second Start while the worker runs only changes the pid it filters on.
			if (mThread == null) {
				mRunning = true;
				mThread = new Thread(ReportService.this);
				mThread.start();
			}
		}

		@Override
		public void Stop() throws RemoteException {
			// run sees the flag only between lines, so the logcat process is destroyed to end a
			// blocked read before join.
			mRunning = false;
			Log.w(TAG, ".");
			final Process proc = mLogcatProc;
			if (proc != null)
				proc.destroy();
			if (mThread != null) {
				try {
					mThread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void startSelection() throws RemoteException {
			mReportTitle = null;			
		}

		@Override
		public void startGame(String gameName) throws RemoteException {
			// Becomes the first line of any report until startSelection clears it.
			mReportTitle = "Game: " + gameName;			
		}

		@Override
		public void startDemo(String gameName) throws RemoteException {
			mReportTitle = "Demo: " + gameName;			
		}	
	};
	
	/**
	 * Holds the report text captured when the dialog was built, so later log lines do not change
	 * what is sent.
	 */
	private class SendButtonListener implements DialogInterface.OnClickListener {
		private final String mReport;
		
		SendButtonListener(String report) {
			mReport = report;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "crash.report@example.com", "" });
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "250+ Solitaire collection Crash report");
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, mReport);

			emailIntent.setType("text/plain");
			// A service starts an activity only in a new task.
			startActivity(Intent.createChooser(emailIntent, "Send mail...")
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}
	}
	
	/**
	 * Turns off the crash-report preference, so the worker skips the dialog from then on.
	 */
	private class NeverSendButtonListener implements DialogInterface.OnClickListener {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ReportService.this);
			final SharedPreferences.Editor edit = prefs.edit();
	        edit.putBoolean(ReportService.this.getString(R.string.pref_send_crash_report), false);
	        edit.commit();			
		}
	}
}
