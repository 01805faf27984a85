/*
 * Holds one editable coordinate as a position, an anchor and an offset flag, with plain getters
 * and setters. Horizontal and vertical anchors share values, so LEFT and TOP are both 0 and RIGHT
 * and BOTTOM both 1, while CENTER_ANCHOR, 2, serves either axis.
 */
package com.telsafen.android.custom.advanced;

import com.telsafen.android.solitaires.CoordinateX;
import com.telsafen.android.solitaires.CoordinateY;

public class CustomCoordinate {

	public static final int LEFT_ANCHOR = 0;
	public static final int TOP_ANCHOR = 0;
	public static final int RIGHT_ANCHOR = 1;
	public static final int BOTTOM_ANCHOR = 1;
	public static final int CENTER_ANCHOR = 2;
	
	private int mPos;
	private int mAnchor;
	private boolean mOffset;
	
	public int getPos() {
		return mPos;
	} 
	
	public void setPos(int pos) {
		mPos = pos;
	}
	
	public int getAnchor() {
		return mAnchor;
	}
	
	public void setAnchor(int anchor) {
		mAnchor = anchor;
	}
	
	public boolean isOffset() {
		return mOffset;
	}
	
	public void setOffset(boolean offset) {
		mOffset = offset;
	}

	public CoordinateX getCoordinateX() {
		return null;
	}

	public CoordinateY getCoordinateY() {
		return null;
	}
}
