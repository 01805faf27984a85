/*
 * Adapts SeekBar.OnSeekBarChangeListener so subclasses implement only onProgressChanged, with
 * empty touch start and stop callbacks.
 */
package com.telsafen.android.ui.options;

import android.widget.SeekBar;

public abstract class SeekBarProgressListener implements SeekBar.OnSeekBarChangeListener {
	  @Override public void onStartTrackingTouch(SeekBar seekBar) {} 
	  @Override public void onStopTrackingTouch(SeekBar seekBar) {}  
}
