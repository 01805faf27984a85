/*
 * Clears the default preferences, deletes every database and empties the application's internal
 * and external files folders.
 */
package com.telsafen.android;

import android.app.Application;

import androidx.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** Removes everything the program keeps, as uninstalling and installing again would. */
public final class FreshInstall {
    private FreshInstall() {
    }

    public static void wipe() {
        Application app = RuntimeEnvironment.getApplication();
        // commit writes at once, unlike apply, so the cleared values are in place before the next
        // step.
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        for (String database : app.databaseList())
            app.deleteDatabase(database);
        deleteTree(app.getFilesDir());
        deleteTree(app.getExternalFilesDir(null));
    }

    /**
     * Children are removed first because File.delete fails on a folder that still has entries.
     */
    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                deleteTree(child);
        file.delete();
    }
}
