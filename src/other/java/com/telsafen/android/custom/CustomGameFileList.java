/*
 * Keeps an in-memory, sorted list of custom game files alongside a small SQLite table that maps
 * each saved game's file name to a numeric game id, plus one counter row holding the next id to
 * hand out. init must run first: it reads the counter, walks the app's private .250sol files,
 * reuses stored ids or assigns fresh ones, imports files from the backup folders, then sorts the
 * list. The add methods grow the list, and only the database-backed ones advance the counter.
 * Lookups scan the list under mSync, and createBackup and restoreBackup move the table to and from
 * a text form.
 */
package com.telsafen.android.custom;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.telsafen.android.storage.Backup;
import com.telsafen.android.ui.BaseGameActivity;
import com.telsafen.android.ui.GameActivity;
import com.telsafen.android.ui.XmlFile;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.Scanner;
import java.util.Vector;

public class CustomGameFileList {
    /**
     * Every game known to the app, from private files, backup folders, catalog nodes and bulk
     * adds; methods other than getGames touch it only while holding mSync.
     */
    private final Vector<CustomGameFile> mGames = new Vector<>();

    private static final String CURRENT_TABLE_NAME = "custom_ids_v2";
    private static final int DATABASE_VERSION = 2;

    private static final String DATABASE_NAME = "custom_ids.db";
    /**
     * Version 1 table, which stored full paths in PATH_V1 instead of bare file names; onUpgrade
     * reads it to fill the version 2 table.
     */
    private static final String TABLE_NAME_V1 = "custom_ids";
    private static final String TABLE_NAME_V2 = "custom_ids_v2";

    private static final String _ID = "id";
    private static final String GAME_ID = "game_id";
    private static final String TYPE = "type";
    private static final String FILENAME = "filename";
    private static final String PATH_V1 = "path";
    /**
     * Exactly one row of this type is created, and its game_id is the next id to assign; every
     * saved game file gets a TYPE_MY_GAME row keyed by its file name.
     */
    private static final int TYPE_NEXT_ID = 0;
    private static final int TYPE_MY_GAME = 1;

    private Context mContext;
    /**
     * Next id to assign: BASE_ID until init reads the counter row, then incremented once per
     * database-backed add.
     */
    private int mNewId;
    /**
     * FILENAME value of the counter row, and the PATH_V1 value that marked the counter row in the
     * version 1 table.
     */
    private static final String NEXT_ID_PATH = "/";

    public static final String CUSTOM_IDS_KEY = "CUSTOM_IDS";
    /**
     * Lock guarding mGames; it is public so code outside this class can hold it while iterating
     * the list returned by getGames.
     */
    public final Object mSync = new Object();

    private static class DatabaseHelper extends SQLiteOpenHelper {
        private final Context mContext;

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            mContext = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // A fresh database gets the version 2 table and a counter row seeded with BASE_ID, so
            // the first custom game receives BASE_ID.
            db.execSQL("CREATE TABLE " + TABLE_NAME_V2 + " (" +
                    _ID + " INTEGER PRIMARY KEY, " +
                    GAME_ID + " INTEGER, " +
                    FILENAME + " TEXT, " +
                    TYPE + " INTEGER);");

            ContentValues values = new ContentValues();
            // custom game ids start at 2^30
            values.put(GAME_ID, CustomGameInfo.BASE_ID);
            values.put(TYPE, TYPE_NEXT_ID);
            values.put(FILENAME, NEXT_ID_PATH);
            db.insert(TABLE_NAME_V2, null, values);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Creating the version 2 table first gives the migration a counter row to update and a
            // table to insert into.
            onCreate(db);

            if (newVersion == DATABASE_VERSION) {
                Cursor cursor = db.query(TABLE_NAME_V1,
                        null, null, null, null, null, null);

                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            int gameId_idx = cursor.getColumnIndexOrThrow(GAME_ID);
                            int path_idx = cursor.getColumnIndexOrThrow(PATH_V1);
                            // One ContentValues object is reused across rows; each branch puts all
                            // three keys, so nothing carries over from the previous row.
                            ContentValues values = new ContentValues();
                            do {
                                int gameId = cursor.getInt(gameId_idx);
                                String path = cursor.getString(path_idx);
                                if (path != null) {
                                    // The old counter row overwrites the freshly seeded counter,
                                    // so ids already handed out are not reused.
                                    if (path.equals(NEXT_ID_PATH)) {
                                        values.put(GAME_ID, gameId);
                                        values.put(TYPE, TYPE_NEXT_ID);
                                        values.put(FILENAME, NEXT_ID_PATH);
                                        db.update(TABLE_NAME_V2, values, TYPE + "=" + TYPE_NEXT_ID, null);
                                    } else {
                                        // Other version 1 rows point at files anywhere on disk;
                                        // each one is copied into private storage and recorded by
                                        // base name only. Rows whose file is missing, is a
                                        // directory or fails to copy are dropped.
                                        File file = new File(path);
                                        if (file.exists() && !file.isDirectory()) {
                                            if (copyFile(file)) {
                                                values.put(TYPE, TYPE_MY_GAME);
                                                values.put(GAME_ID, gameId);
                                                values.put(FILENAME, file.getName());
                                                db.insert(TABLE_NAME_V2, null, values);
                                            }
                                        }
                                    }
                                }
                            } while (cursor.moveToNext());
                        }
                    } catch (Exception e) {
                        // Any exception ends the migration for the remaining rows, but rows
                        // already written stay in the new table.
                        e.printStackTrace();
                    } finally {
                        cursor.close();
                    }
                }
            }
        }

        /**
         * Copies the whole file in a single read sized by available(), writing it to a private
         * file of the same name, which replaces any existing one. It returns false if the read
         * comes back short or anything throws; an empty file reads 0 of 0 bytes and counts as
         * copied.
         */
        private boolean copyFile(File src) {
            try (FileInputStream in = new FileInputStream(src)) {
                try (FileOutputStream out = mContext.openFileOutput(src.getName(), Context.MODE_PRIVATE)) {
                    int size = in.available();
                    byte[] buffer = new byte[size];
                    if (in.read(buffer) != size)
                        return false;
                    out.write(buffer);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }
    }

    public boolean init(BaseGameActivity context) {
        mContext = context;

        // Default in case the counter row is missing or unreadable.
        mNewId = CustomGameInfo.BASE_ID;

        try (DatabaseHelper helper = new DatabaseHelper(context)) {
            SQLiteDatabase db = helper.getWritableDatabase();

            Cursor cursor = db.query(TABLE_NAME_V2, new String[]{GAME_ID},
                    TYPE + "=" + TYPE_NEXT_ID,
                    null, null, null, null);

            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        int idx = cursor.getColumnIndexOrThrow(GAME_ID);
                        mNewId = cursor.getInt(idx);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    cursor.close();
                }
            }

            // Only private files with the exact lower-case .250sol suffix are checked here, while
            // SolitaireFilter matches the suffix in any case.
            String[] files = context.fileList();
            if (files != null) {
                for (String fileName : files) {
                    if (fileName.endsWith(".250sol")) {
                        int id = getGameId(db, fileName);
                        // getGameId returns 0 when no row has this name, so id 0 means the file
                        // has no stored id; it is loaded and passed to add, which assigns the next
                        // id and writes its row.
                        if (id > 0) {
                            try {
                                mGames.add(new CustomGameFile(context, fileName, id));
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                CustomGame game = CustomGameLoader.load(mContext, fileName);
                                add(game, db);
                            } catch (CustomGameException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }

            // Only a GameActivity has backup folders; games found there that are not already
            // listed are imported with new ids.
            if (context instanceof GameActivity) {
                GameActivity activity = (GameActivity) context;
                Backup backup = activity.getBackup();
                scanFolder(backup.getGamesFolder(), db, activity.mCustomGames);
                scanFolder(backup.getFolder(), db, activity.mCustomGames);
            }
        } catch (Exception e) {
            // On any failure init returns false before the catalog steps and the sort run.
            e.printStackTrace();
            return false;
        }

        context.loadOnlineCatalogCache();
        synchronized (mSync) {
            // The sort follows the catalog cache load, so entries added by that call are sorted
            // too.
            Collections.sort(mGames);
        }
        context.reloadOnlineCatalog();
        return true;
    }

    /**
     * Each .250sol file whose name is not already listed is loaded, saved through the manager and
     * then added with a new id. The name check runs under mSync, but the add runs after the lock
     * is released.
     */
    private void scanFolder(File root, SQLiteDatabase db, CustomGameManager manager) {
        if (root == null)
            return;

        File[] files = root.listFiles(new SolitaireFilter());
        if (files != null) {
            for (File file : files) {
                String fileName = file.getName();
                synchronized (mSync) {
                    boolean found = false;
                    for (CustomGameFile g : mGames) {
                        if (g.getFileName().equals(fileName)) {
                            found = true;
                            break;
                        }
                    }

                    if (found)
                        continue;
                }

                try {
                    CustomGame game = CustomGameLoader.load(mContext, file);
                    game.save(manager);
                    add(game, db);
                } catch (CustomGameException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private int getGameId(SQLiteDatabase db, String fileName) {
        // Single quotes are doubled so the name fits inside a quoted SQL literal; for example
        // it's.250sol becomes 'it''s.250sol'.
        if (fileName.contains("'"))
            fileName = fileName.replace("'", "''");

        // The counter row's FILENAME is "/", which cannot match a name from fileList, so only game
        // rows are found; the first match's game_id is returned.
        Cursor cursor = db.query(TABLE_NAME_V2, null,
                FILENAME + "='" + fileName + "'",
                null, null, null, null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    int idx = cursor.getColumnIndexOrThrow(GAME_ID);
                    return cursor.getInt(idx);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        }
        return 0;
    }

    public void add(CustomGame game) {
        // Public entry point: opens its own database helper, adds the game and re-sorts the list.
        // Errors are only logged.
        try (DatabaseHelper helper = new DatabaseHelper(mContext)) {
            SQLiteDatabase db = helper.getWritableDatabase();

            add(game, db);
            synchronized (mSync) {
                Collections.sort(mGames);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The new file takes the current mNewId. The counter row is moved to mNewId + 1 before the
     * game row is inserted; for example, with mNewId 5 the file gets id 5, a row (5, TYPE_MY_GAME,
     * its name) is inserted and the counter becomes 6. mNewId advances even when the writes throw.
     */
    private void add(CustomGame game, SQLiteDatabase db) {
        CustomGameFile file = new CustomGameFile(game, mNewId);
        synchronized (mSync) {
            mGames.add(file);
        }

        try {
            ContentValues values = new ContentValues();

            values.put(GAME_ID, mNewId + 1);
            values.put(TYPE, TYPE_NEXT_ID);
            values.put(FILENAME, NEXT_ID_PATH);
            db.update(TABLE_NAME_V2, values, TYPE + "=" + TYPE_NEXT_ID, null);

            // These puts overwrite all three keys left from the counter update, so the reused
            // object describes the new game row.
            values.put(GAME_ID, mNewId);
            values.put(TYPE, TYPE_MY_GAME);
            values.put(FILENAME, file.getFileName());
            db.insert(TABLE_NAME_V2, null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }

        mNewId++;
    }

    /**
     * Bulk additions are neither given ids nor stored in the database. The list is re-sorted, and
     * a GameActivity is asked through post to refresh its game lists.
     */
    public void add(Vector<CustomGameFile> lst) {
        synchronized (mSync) {
            mGames.addAll(lst);
            Collections.sort(mGames);
        }

        if (mContext instanceof GameActivity) {
            GameActivity activity = (GameActivity) mContext;
            activity.post(activity::updateGamesLists);
        }
    }

    /**
     * Linear scan that returns the first game with this ID, or null if none has it.
     */
    public CustomGameFile getCustomGameById(int id) {
        synchronized (mSync) {
            for (CustomGameFile game : mGames) {
                if (game.ID == id)
                    return game;
            }
            return null;
        }
    }

    public CustomGameFile getCustomGameByFileName(String fileName) {
        synchronized (mSync) {
            for (CustomGameFile game : mGames) {
                if (game.getFileName().equals(fileName))
                    return game;
            }
            return null;
        }
    }

    /**
     * Reads the whole file in one read sized by available(). It returns null for an empty file, a
     * short read or any IOException, and otherwise compares the bytes against each listed game.
     */
    public CustomGameFile getCustomGameByContent(File file) {
        try (FileInputStream in = new FileInputStream(file)){
            int size = in.available();
            if (size <= 0)
                return null;

            byte[] content = new byte[size];
            if (in.read(content) != size)
                return null;

            return getCustomGameByContent(content);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Byte-by-byte comparison with each game's content, run while holding mSync. A game whose
     * content cannot be read is skipped, and null means no game matched.
     */
    public CustomGameFile getCustomGameByContent(byte[] content) {
        synchronized (mSync) {
            for (CustomGameFile game : mGames) {
                try {
                    if (Arrays.equals(content, game.getContent(mContext)))
                        return game;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
    }

    CustomGameFile getByFileName(String fileName) {
        synchronized (mSync) {
            for (CustomGameFile game : mGames) {
                if (game.getFileName().equals(fileName))
                    return game;
            }
            return null;
        }
    }

    void fileWasDeleted(CustomGameFile file) {
        synchronized (mSync) {
            mGames.remove(file);
        }

        // Besides leaving the list, the file loses its database row; quotes are doubled as in
        // getGameId so the name can sit in the quoted WHERE literal.
        String fileName = file.getFileName();
        if (fileName.contains("'"))
            fileName = fileName.replace("'", "''");

        try (DatabaseHelper helper = new DatabaseHelper(mContext)) {
            SQLiteDatabase db = helper.getWritableDatabase();
            db.delete(TABLE_NAME_V2, FILENAME + "='" + fileName + "'", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only Game nodes that have a name, a filename, an existing cached file and numeric id and
     * type are added. Ids listed in blacklist are skipped. Nothing is written to the database and
     * the list is not re-sorted here.
     */
    public void add(XmlFile.Node node, int[] blacklist) {
        final String gameTag = "Game";
        String attr;
        if (node.Tag.equals(gameTag)) {
            final String nameAttr = "name";
            String name = node.getAttribute(nameAttr);
            final String fileNameAttr = "filename";
            String fileName = node.getAttribute(fileNameAttr);
            if (name != null && fileName != null) {
                // The game file must already exist in the catalog cache directory.
                File file = new File(CustomGameLoader.getCatalogCache(mContext), fileName);
                if (!file.exists())
                    return;

                final String idAttr = "id";
                attr = node.getAttribute(idAttr);
                if (attr == null)
                    return;

                int id;
                int type;
                try {
                    id = Integer.parseInt(attr);
                    // The id is parsed before the blacklist check, so a non-numeric id reaches the
                    // catch and the node is dropped.
                    for (int i : blacklist)
                        if (i == id)
                            return;

                    final String typeAttr = "type";
                    attr = node.getAttribute(typeAttr);
                    if (attr == null)
                        return;

                    type = Integer.parseInt(attr);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    return;
                }

                synchronized (mSync) {
                    // author and comment are passed as returned by getAttribute, with no null
                    // check.
                    mGames.add(new CustomGameFile(id, name, fileName, type,
                            node.getAttribute("author"),
                            node.getAttribute("comment")));
                }
            }
        }
    }

    /**
     * Writes one gameId,type,fileName; record per row, including the counter row with its "/"
     * name. For example, a game row with id 7 and file a.250sol gives 7,1,a.250sol; and rows with
     * a null file name are left out. If anything fails, the records built so far are returned.
     */
    public static String createBackup(Context context) {
        StringBuilder result = new StringBuilder();
        try (DatabaseHelper helper = new DatabaseHelper(context)) {
            SQLiteDatabase db = helper.getReadableDatabase();
            Cursor cursor = db.query(TABLE_NAME_V2,
                    new String[]{GAME_ID, TYPE, FILENAME},
                    null, null, null, null, null);

            if (cursor != null) {
                int gameId_idx = cursor.getColumnIndexOrThrow(GAME_ID);
                int type_idx = cursor.getColumnIndexOrThrow(TYPE);
                int fileName_idx = cursor.getColumnIndexOrThrow(FILENAME);

                try {
                    if (cursor.moveToFirst()) {
                        do {
                            String fileName = cursor.getString(fileName_idx);
                            if (fileName != null) {
                                int gameId = cursor.getInt(gameId_idx);
                                int type = cursor.getInt(type_idx);
                                result.append(gameId);
                                result.append(',');
                                result.append(type);
                                result.append(',');
                                result.append(fileName);
								result.append(';');
                            }
                        } while (cursor.moveToNext());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result.toString();
    }

    /**
     * This parses the id,type,filename; format written by createBackup. The counter row, or a
     * row with the same game_id and type, is updated, and otherwise a new row is inserted.
     */
    public static void restoreBackup(Context context, String str) {
        // An empty string leaves the database untouched.
        if (str.length() == 0)
            return;

        ContentValues values = new ContentValues();
        Scanner scanner = new Scanner(str);
        // Records are split on ';', and within a record only the first two commas are used, so
        // commas inside a file name survive the round trip.
        scanner.useDelimiter(";");

        try (DatabaseHelper helper = new DatabaseHelper(context)) {
            SQLiteDatabase db = helper.getWritableDatabase();
            while (scanner.hasNext()) {
                String item = scanner.next();
                try {
                    int idx1 = item.indexOf(",");
                    // A record needs a non-empty id before its first comma; tokens without one,
                    // including empty tokens, are ignored. Tracing 7,1,a.250sol gives gameId 7,
                    // rest 1,a.250sol, type 1 and file name a.250sol.
                    if (idx1 > 0) {
                        int gameId = Integer.parseInt(item.substring(0, idx1));
                        String rest = item.substring(idx1 + 1);
                        int idx2 = rest.indexOf(",");
                        if (idx2 > 0) {
                            // The reused ContentValues is cleared so each record writes only its
                            // own three columns.
                            values.clear();
                            values.put(GAME_ID, gameId);
                            int type = Integer.parseInt(rest.substring(0, idx2));
                            values.put(TYPE, type);
                            rest = rest.substring(idx2 + 1);
                            values.put(FILENAME, rest);

                            boolean exist = false;
                            // The counter row is matched by type alone. Game rows are matched
                            // by game_id and type.
                            String selection = type == TYPE_NEXT_ID
                                    ? TYPE + "=?"
                                    : GAME_ID + "=? AND " + TYPE + "=?";
                            String[] selectionArgs = type == TYPE_NEXT_ID
                                    ? new String[]{String.valueOf(type)}
                                    : new String[]{String.valueOf(gameId), String.valueOf(type)};
                            Cursor cursor = db.query(TABLE_NAME_V2, new String[]{_ID},
                                    selection,
                                    selectionArgs, null, null, null);
                            if (cursor != null) {
                                try {
                                    if (cursor.moveToFirst()) {
                                        int id_idx = cursor.getColumnIndexOrThrow(_ID);
                                        int id = cursor.getInt(id_idx);
                                        // Only the first matching row is updated, by its _ID.
                                        db.update(TABLE_NAME_V2, values,
                                                _ID + "=" + id,
                                                null);
                                        exist = true;
                                    }
                                } finally {
                                    cursor.close();
                                }
                            }

                            if (!exist) {
                                // With no matching row, the record is added as a new row.
                                db.insert(TABLE_NAME_V2, null, values);
                            }
                        }
                    }
                } catch (NumberFormatException e) {
                    // A non-numeric id or type skips only that record; the loop goes on with the
                    // next one.
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static class SolitaireFilter implements FileFilter {

        /**
         * The default locale is captured once, when the filter is created, and used to lower-case
         * names before the suffix check.
         */
        private final Locale mLocale = Locale.getDefault();

        @Override
        public boolean accept(File file) {
            // Directories are rejected even if their name ends with .250sol.
            if (file.isDirectory()) {
                return false;
            }
            String name = file.getName().toLowerCase(mLocale);
            return name.endsWith(".250sol");
        }
    }

    /**
     * Returns the live vector, not a copy, so callers see later changes; other methods in this
     * class guard it with mSync.
     */
    public Vector<CustomGameFile> getGames() {
        return mGames;
    }
}
