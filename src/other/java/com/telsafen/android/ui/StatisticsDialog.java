/*
 * Builds and shows one modal dialog with the game's win, loss, series and time statistics, either
 * as a plain statistics view or as a victory message after a win. The two static entry points
 * create a StatisticsDialog, which inflates and fills the layout, then hand its root view and the
 * instance itself to a Dialog as button, close and show listener. That Dialog is kept in the
 * static g_Dialog, so while it is set further show calls do nothing, and closing clears it. When a
 * victory dialog is shown with the instance as show listener, a background thread may play a
 * sound, and mStopped with synchronized blocks coordinates that thread with the stop path.
 */
package com.telsafen.android.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telsafen.android.ad.MiniBanner;
import com.telsafen.android.solitaires.GamePlay;
import com.telsafen.android.solitaires.R;
import com.telsafen.android.solitaires.Statistics;
import com.telsafen.android.solitaires.Utils;

public class StatisticsDialog implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, Dialog.OnButtonClickListener, Dialog.OnCloseListener, Dialog.OnShowListener, Runnable {

	/**
	 * The constructor gives each id here the theme's text color and casts the lookup result
	 * without a null check, so every id must exist in statistics_view.
	 */
	private static final int[] TEXT_IDS = {		
		R.id.Statistics_BannerTitle,
		R.id.Statistics_BannerInfo,
		R.id.Statistics_Title,
		R.id.Statistics_WinsLabel,
  	    R.id.Statistics_Wins,
  	    R.id.Statistics_LossesLabel,
  	    R.id.Statistics_Losses,
  	    R.id.Statistics_TotalLabel,
  	    R.id.Statistics_Total,
  	    R.id.Statistics_CurrentSeriesLabel,
  	    R.id.Statistics_CurrentSeries,
  	    R.id.Statistics_BestSeriesLabel,
  	    R.id.Statistics_BestSeries,
  	    R.id.Statistics_CurrentTimeLabel,
  	    R.id.Statistics_CurrentTime,
  	    R.id.Statistics_BestTimeLabel,
  	    R.id.Statistics_BestTime,
  	    R.id.Statistics_AverageTimeLabel,
  	    R.id.Statistics_AverageTime
  	    };  	    
	
	public static interface OnShowListener {
		public void onStatisticsShown(StatisticsDialog dialog);
	}
	
	/**
	 * Shared by both show methods and cleared in onDialogClosed, so at most one statistics or
	 * victory dialog is open at a time.
	 */
	private static Dialog g_Dialog = null;   
    
    private final GamePlay mGame;
    private final boolean mVictoryMessage;
    private final OnShowListener mOnShowListener;
    private final View mRootView;
    private final MiniBanner mBanner;
    /**
     * mPlayer and mStopped are written by the sound thread and by stopPlayer on listener
     * callbacks, and are guarded by this instance's lock.
     */
    private MediaPlayer mPlayer;
    private boolean mStopped;
        
    /**
     * Fills the table from the game's statistics, then sets either the win title plus elapsed time
     * or the game name with the current-time row hidden, and finally sets up or hides the banner.
     */
    private StatisticsDialog(GamePlay game, OnShowListener listener, boolean victoryMessage) {
    	final MainActivity activity = game.getActivity();
    	mGame = game;      
    	mVictoryMessage = victoryMessage;    	
    	mOnShowListener =  listener;
    	
    	@SuppressLint("InflateParams") 
    	LayoutInflater inflater = LayoutInflater.from(activity); 
    	mRootView = inflater.inflate(R.layout.statistics_view, null);
    	mBanner = activity.getMiniBanner();
    	
        final int textColor = activity.getUiTheme().getTextColor();
        for (int id : TEXT_IDS)
        	((TextView)mRootView.findViewById(id)).setTextColor(textColor);

    	setTable();
    	
    	final TextView title = (TextView)mRootView.findViewById(R.id.Statistics_Title);
    	
    	if (victoryMessage) {
    		if (title != null)
    			title.setText(R.string.win_message);

    		// getCurrentTime is divided by 1000 to get whole seconds; for example 3725 s gives
    		// 1:02:05 and 125 s gives 2:05.
    		final int time = (int) (game.getCurrentTime()/1000);
    		String currentTime;  
       		if (time >= 3600)
       			currentTime = String.format("%d:%02d:%02d", time/3600, (time%3600)/60, time%60);
       		else
       			currentTime = String.format("%d:%02d", time/60, time%60);
    		setText(R.id.Statistics_CurrentTime, currentTime);
    	} else {
    		if (title != null) 
    			title.setText(game.getGameName());    	
    		
    		final View currentTimeRow = mRootView.findViewById(R.id.Statistics_CurrentTimeRow);
    		if (currentTimeRow != null)
    			currentTimeRow.setVisibility(View.GONE);
    	}    			

    	// The banner is filled only for non-premium users when a banner exists; a missing title or
    	// info hides that text view instead of leaving the layout's default text.
    	if (!game.getActivity().isPremium() && (mBanner != null)) {
        	final ImageView bannerIcon = (ImageView)mRootView.findViewById(R.id.Statistics_BannerIcon);
        	if (bannerIcon != null)
        		bannerIcon.setImageBitmap(mBanner.Icon);
        	
        	final TextView bannerTitle = (TextView)mRootView.findViewById(R.id.Statistics_BannerTitle);
        	if (bannerTitle != null) {
        		if (mBanner.Title != null)
        			bannerTitle.setText(mBanner.Title);
        		else
        			bannerTitle.setVisibility(View.GONE);
        	}

        	final TextView bannerInfo = (TextView)mRootView.findViewById(R.id.Statistics_BannerInfo);
        	if (bannerInfo != null) {
        		if (mBanner.Info != null)
        			bannerInfo.setText(mBanner.Info);
        		else
        			bannerInfo.setVisibility(View.GONE);
        	}	

        	mRootView.findViewById(R.id.Statistics_Banner).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Uri uri = Uri.parse(mBanner.Url);      
					activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));				
				}      		
        	});
        	
        	// On displays under 5.5 inches diagonal whose game screen is wider than tall, the
        	// banner is hidden after being filled.
        	if ((Utils.getDisplayDiagonal(activity) < 5.5f) && (game.mScreen.width() > game.mScreen.height()))
        		setBannerVisibility(View.GONE);
    	} else {
    		setBannerVisibility(View.GONE);    		
    	} 
    }    

    /**
     * Runs on the "Victory sound" thread and returns without playing when the setting is off, the
     * ringer is not in normal mode, or no sound is set.
     */
    private void playVictorySound() {
    	final MainActivity activity = mGame.getActivity();
    	if (!activity.mSettings.getBoolean("VICTORY_SOUND", false))
    		return;
    	
    	final AudioManager audio = (AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);
    	final String victorySound = activity.mSettings.getVictorySound();
    	if ((audio.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) || (victorySound == null))
    		return;
    	
    	try {
    		// Waits 250 ms before creating the player; an interrupt is only logged and playback
    		// continues.
    		Thread.sleep(250);
    	} catch (InterruptedException e) {
    		e.printStackTrace();
    	}
    	
    	MediaPlayer player = null;
    	try {
        	if (victorySound.length() == 0) {
        		// Empty path selects the built-in applause sound
        		player = MediaPlayer.create(activity, R.raw.applause);
        		player.setOnPreparedListener(this);
        		player.setOnCompletionListener(this);
        		player.setOnErrorListener(this);
        	} else {	
    			// A non-empty setting is used as the data source and prepared asynchronously, so
    			// playback starts later in onPrepared.
    			player = new MediaPlayer();

        		player.setOnPreparedListener(this);
        		player.setOnCompletionListener(this);
        		player.setOnErrorListener(this);
        	   
        		player .setDataSource(victorySound);
        		player .prepareAsync();
        	}
        	
        	// If stopPlayer already ran, for example because a button was pressed during the
        	// delay, the new player is released here instead of stored, so it is never started or
        	// left open.
        	synchronized (this) {
        		if (mStopped) {
        			player.release();
        			return;
        		}
        		// The built-in sound comes back already prepared, so onPrepared never fires for it.
        		if (victorySound.length() == 0)
        			player.start();
        		mPlayer = player;
        	}
    	} catch (Exception e) {
    		// Any failure while creating or preparing releases the player that was already built.
    		e.printStackTrace();		
    		if (player != null)
    			player.release();
    	}
    }
        
    /**
     * The banner and its separator are always shown or hidden together.
     */
    private void setBannerVisibility(int visibility) {  
    	mRootView.findViewById(R.id.Statistics_Banner).setVisibility(visibility);
    	mRootView.findViewById(R.id.Statistics_BannerSeparator).setVisibility(visibility);
    }   
    
    /**
     * Also called after the statistics are cleared, so the open dialog shows the reset values.
     */
    private void setTable() {
    	final Statistics stat = mGame.mStatistics;
    	
        setText(R.id.Statistics_Wins, stat.getWins());
        setText(R.id.Statistics_Losses, stat.getLosses());
        setText(R.id.Statistics_Total, stat.getTotal());
        setText(R.id.Statistics_CurrentSeries, stat.getCurrentSeries());
        setText(R.id.Statistics_BestSeries, stat.getBestSeries());
        setText(R.id.Statistics_BestTime, stat.getBestTime());
        setText(R.id.Statistics_AverageTime, stat.getAverageTime());        
    }   
    
    private void setText(int id, String text) {
    	final TextView view = (TextView)mRootView.findViewById(id);
    	if (view != null)
    		view.setText(text);    	
    }
    
    /**
     * Statistics mode offers close and clear buttons and registers no show listener, so no sound
     * plays.
     */
    public static void showStatistics(GamePlay game) {
    	if (g_Dialog == null) {
    		StatisticsDialog statistics =  new StatisticsDialog(game, null, false);
    		
    		g_Dialog = new Dialog(game.getActivity(), true);
    		g_Dialog.setView(statistics.mRootView);
    		g_Dialog.setStatisticsButtons(R.string.close_button, R.string.clear_button, statistics, true);
    		g_Dialog.setOnCloseListener(statistics);    		
    		g_Dialog.show();	
    	}
    }
    
    /**
     * When showAd is true no show listener is registered, so neither the OnShowListener callback
     * nor the victory sound runs.
     */
    public static void showVictoryMessage(GamePlay game, OnShowListener listener, boolean showAd) { 
    	if (g_Dialog == null) {
    		MainActivity activity = game.getActivity();
    		StatisticsDialog statistics =  new StatisticsDialog(game, listener, true);
    		
    		g_Dialog = new Dialog(activity, false);
    		g_Dialog.setView(statistics.mRootView);  
    		g_Dialog.setStatisticsButtons(R.string.start_button, R.string.another_solitaire, statistics, false);
    		g_Dialog.setOnCloseListener(statistics);
    		
    		if (!showAd)
    			g_Dialog.setOnShowListener(statistics);

    		g_Dialog.show();	
    	}
    }
    
    /**
     * mStopped is set first so that a player still being built on the sound thread is released
     * there rather than stored after this runs.
     */
    private synchronized void stopPlayer() {
    	mStopped = true;
    	if (mPlayer != null) {
        	// stop can throw IllegalStateException when the player was never started; it is caught
        	// so reset and release still run.
        	try {
        		mPlayer.stop();
        	} catch (IllegalStateException e) {
        		e.printStackTrace();
        	}
        	mPlayer.reset();
        	mPlayer.release();
        	mPlayer = null;
    	}
    }
    
	@Override
	public void onCompletion(MediaPlayer mp) {
		stopPlayer();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		stopPlayer();
		// Returning false lets MediaPlayer also report completion; repeating stopPlayer is
		// harmless because mPlayer is already null.
		return false;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
	}

	@Override
	public void onDialogButtonClicked(int id) {
		// In victory mode every button stops the sound first; id 0 starts a new game and id 2
		// deletes the current game id and goes back a page.
		if (mVictoryMessage) {
			stopPlayer();
			switch (id) {
			case 0:
				mGame.start();
				break;
			case 2:
				MainActivity activity = mGame.getActivity();	    	        
				
				activity.mSettings.deleteCurrentGameId();
				activity.pageBack();		       
				break;
			default:
				break;
			}
		} else {			
			// In statistics mode id 2 asks for confirmation, and only answer 0 clears the
			// statistics and refreshes the table.
			switch (id) {
			case 2:
				Dialog.showQuestion(mGame.getActivity(), R.string.clear_question, new Dialog.OnButtonClickListener() {
					@Override
					public void onDialogButtonClicked(int id) {
						if (id == 0) {
							mGame.mStatistics.clear();
							setTable();
						}
					}});
				break;
			default:
				break;
			}
		}		
	}

	@Override
	public void onDialogClosed() {		
		// Only statistics mode resumes the game timer; after a victory the timer is left as it is.
		if (!mVictoryMessage)
			mGame.resumeTime();
		
		// Clearing the shared dialog allows the next show call to open a new one.
		g_Dialog = null;
	}

	@Override
	public void onDialogShown() {
		// Reached only for victory dialogs shown without an ad; the sound runs on its own thread
		// so its delay and player setup stay off the caller's thread.
		if (mOnShowListener != null)
			mOnShowListener.onStatisticsShown(this);
		
		(new Thread(this, "Victory sound")).start();
	}

	@Override
	public void run() {
		playVictorySound();
	}
}
