/*
 * Plays short card sounds on a worker thread that owns a SoundPool. play records the volume and
 * sound index, then either starts that thread or wakes it. The thread plays the current index,
 * waits for the next signal and, after destroy, unloads the samples.
 */
package com.telsafen.android.ui;

import android.content.Context;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.SoundPool;

import com.telsafen.android.solitairelib.R;

public class MoveSound implements Runnable {

	private static final int AUDIO_STREAM = AudioManager.STREAM_MUSIC;
	private static final int[] SOUND_RES_ID = {R.raw.take, R.raw.drop, R.raw.move};

	public static final int DEFAULT_SOUND_LEVEL = 5;
	public static final int MAX_SOUND_LEVEL = 10;

	public static final int TAKE_SOUND = 0;
	public static final int DROP_SOUND = 1;
	public static final int MOVE_SOUND = 2;
	private Thread mThread;
	private final int[] mSampleId = new int[SOUND_RES_ID.length];
	private final Object mSoundSync = new Object();
	/**
	 * -1 means no sound chosen; run plays only indexes 0 through 2 (TAKE, DROP, MOVE).
	 */
	private int mSoundNumber = -1;
	/**
	 * The flag keeps a notify sent before the thread waits from being lost, and keeps a spurious
	 * wakeup from replaying a sound.
	 */
	private boolean mSignalled;
	private float mVolume;
	private final GameActivity mActivity;
	private final AudioManager mAudioManager;

	private MoveSound(GameActivity activity) {
		mActivity = activity;
		mAudioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
	}

	public static MoveSound create(GameActivity activity) {
		return new MoveSound(activity);
	}

	/**
	 * Clearing mThread before the signal makes the woken loop see null and exit to its cleanup.
	 */
	void destroy() {
		if (mThread != null) {
			mThread = null;
			synchronized (mSoundSync) {
				mSignalled = true;
				mSoundSync.notify();
			}
		}
	}

    @Override
	public void run() {
    	SoundPool soundPool = new SoundPool(10, AUDIO_STREAM, 0);
    	try {
			for (int i = 0; i < SOUND_RES_ID.length; i++) {
				mSampleId[i] = soundPool.load(mActivity, SOUND_RES_ID[i], 1);
			}
		} catch (Resources.NotFoundException e) {
	      	e.printStackTrace();
	    	return;
		}

	    while (mThread != null) {
			// Copied once so that the range check and the playback use the same index even if play
			// changes it meanwhile.
			final int sound = mSoundNumber;
	    	if (sound >= 0 && sound < mSampleId.length) {
	    		try {
					soundPool.play(mSampleId[sound], mVolume, mVolume, 0, 0, 1);
				} catch (Exception e) {
	    	      	e.printStackTrace();
	    	      	soundPool.unload(mSampleId[sound]);
	    	      	mSampleId[sound] = soundPool.load(mActivity, SOUND_RES_ID[sound], 1);
				}
	    	}

	    	try {
	    		synchronized (mSoundSync) {
					while (!mSignalled)
						mSoundSync.wait();
					mSignalled = false;
				}
			} catch (InterruptedException e) {
	    		e.printStackTrace();
			}
	    }

    	for (int i = 0; i < SOUND_RES_ID.length; i++)
    		soundPool.unload(mSampleId[i]);
		soundPool.release();

		mThread = null;
	}

	public final void play(int soundNumber) {
		final int soundLevel = mActivity.mSettings.getSoundLevel();
		if (soundLevel <= 0 || mAudioManager == null ||
				mAudioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL)
			return;

		// Maps the 0 to 10 setting to SoundPool's 0 to 1 range; level 5 gives 0.5. Level 0 or
		// below, or a ringer that is not normal, returns earlier and stays silent.
		mVolume = (float) soundLevel / MAX_SOUND_LEVEL;

		mSoundNumber = soundNumber;

		// The first audible call starts the thread, which loads the samples and then plays; later
		// calls only signal it.
		if (mThread == null) {
			mThread = new Thread(this, "Move Sound Thread");
			mThread.start();
		} else {
			synchronized (mSoundSync) {
				mSignalled = true;
				mSoundSync.notify();
			}
		}
	}
}
