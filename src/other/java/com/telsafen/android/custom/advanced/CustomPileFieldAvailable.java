/*
 * Callback that reports, for a given CustomPile, whether it is available.
 */
package com.telsafen.android.custom.advanced;

public interface CustomPileFieldAvailable {
	public boolean isAvailable(CustomPile pile); 
}
