/*
 * Declares a factory that builds a CustomGame from an Android Context.
 */
package com.telsafen.android.custom;

import android.content.Context;

public interface CustomGameFactory {
    CustomGame create(Context context);
}
