/*
 * Callbacks a field uses after edit: a changed value needs a redraw, and changed availability
 * needs a rebuilt row list.
 */
package com.telsafen.android.custom.advanced;

public interface CustomPileFieldListener {
    public void onItemValueChanged();
    public void onItemAvailabilityChanged();
}
