/*
 * Holds one permission name as a string constant.
 */
package com.telsafen.android.solitaires;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.telsafen.android.solitaires.permission.C2D_MESSAGE";
	}
}
