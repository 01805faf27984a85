package com.telsafen.android.custom;

import android.content.Context;
import android.text.Spanned;

import androidx.annotation.NonNull;

import com.telsafen.android.select.GameListElement;
import com.telsafen.android.solitaires.Demo;
import com.telsafen.android.solitaires.DemoPage;
import com.telsafen.android.solitaires.GamePlay;
import com.telsafen.android.solitaires.GamePlay_Type0;
import com.telsafen.android.solitaires.GamePlay_Type1;
import com.telsafen.android.solitaires.GamePlay_Type2;
import com.telsafen.android.solitaires.PlayPage;
import com.telsafen.android.solitaires.Utils;
import com.telsafen.android.ui.BaseGameActivity;
import com.telsafen.android.ui.GameActivity;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@SuppressWarnings("WeakerAccess")
public class CustomGameFile extends GameListElement {
    /**
     * Flag bits ORed into ID. A catalog entry with id 5 gets ID 0x60000005; isMyGame tests only
     * CATALOG_GAME.
     */
    public static final int BASE_ID = 0x40000000;
    public static final int CATALOG_GAME = 0x20000000;

    private final String mFileName;

    public final int ID;

    private CustomGameType mType;
    private String mName;
    private String mAuthor;
    private String mComment;
    private CustomGame mGame;

    public CustomGameFile(int id, String name, String fileName, int gameType, String author, String purpose) {
        ID = id | (CATALOG_GAME | BASE_ID);
        mName = name;
        mFileName = fileName;
        mAuthor = author;
        mComment = purpose;
        mType = CustomGameType.getById(gameType);
    }

    /**
     * Reads the file once to get a display name without fully loading the game. Falls back to the
     * file name without its extension, so "game.xml" becomes "game"; a name starting with '.' is
     * kept whole.
     */
    public CustomGameFile(Context context, String fileName, int id) throws IOException {
        mFileName = fileName;
        ID = id;

        final String content = Utils.utf8ToString(getContent(context));
        if ((mName = getNameAttr(content)) == null) {
            final int index = fileName.lastIndexOf('.');
            mName = index > 0 ? fileName.substring(0, index) : fileName;
        }
    }

    public CustomGameFile(@NonNull CustomGame game, int baseID) {
        mFileName = game.getFileName();
        ID = baseID;
        mGame = game;
    }

    /**
     * Sizes the buffer by available() and expects one read to fill it. A short read throws
     * IOException.
     */
    byte[] getContent(@NonNull Context context) throws IOException {
        try (FileInputStream stream = context.openFileInput(mFileName)) {
            final byte[] data = new byte[stream.available()];
            if (stream.read(data) == data.length)
                return data;

            throw new IOException("stream.read(data) != data.length");
        }
    }

    private static String getNameAttr(@NonNull String content) {
        final String prefix = "Name=\"";
        int start = content.indexOf(prefix);
        // Returns null when there is no match or the match is at index 0.
        if (start <= 0) return null;

        start += prefix.length();

        int end = content.indexOf('"', start);
        // An empty value such as Name="" also yields null.
        return (end > start) ? content.substring(start, end) : null;
    }

    boolean deleteFile(GameActivity activity) { return activity.deleteFile(mFileName); }

    @Override
    public String getName() { return mGame == null ? mName : mGame.getName(); }

    public boolean isMyGame() {
        return (ID & CATALOG_GAME) == 0;
    }

    public CustomGameType getType() {
        // Only catalog entries set mType. Others take the loaded game's rules type, or null if it
        // is not loaded.
        if (mType == null) {
            if (mGame != null) {
                return mGame.getRulesType();
            }
        }
        return mType;
    }

    public CustomGame getGame(@NonNull Context context) throws CustomGameException {
        // Loads once and caches. The CATALOG_GAME bit chooses between the catalog and the app's
        // private files.
        if (mGame == null) {
            if ((ID & CATALOG_GAME) != 0)
                mGame = CustomGameLoader.loadFromCatalog(context, mFileName);
            else
                mGame = CustomGameLoader.load(context, mFileName);
        }
        return mGame;
    }

    @Override
    public GamePlay createGamePlay(PlayPage page) {
        try {
            CustomGame game = getGame(page.activity);
            // Returns null for game types other than 0 to 2, or after showing a load error.
            switch (game.getGameType()) {
                case 0: return new GamePlay_Type0(page, this);
                case 1: return new GamePlay_Type1(page, this);
                case 2: return new GamePlay_Type2(page, this);
            }
        } catch (CustomGameException e) {
            e.printStackTrace();
            e.showErrorMessage(page.activity);
        }
        return null;
    }

    @Override
    public Demo createDemo(DemoPage page) {
        try {
            return new Demo(page, this);
        } catch (CustomGameException e) {
            e.printStackTrace();
            e.showErrorMessage(page.activity);
            return null;
        }
    }

    @Override
    public String getAuthor(BaseGameActivity activity) {
        // Catalog entries answer from constructor data without loading the game.
        if ((ID & CATALOG_GAME) != 0)
            return mAuthor;

        try {
            CustomGame game = getGame(activity);
            return game.getAuthor();
        } catch (CustomGameException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public String getComment(BaseGameActivity activity) {
        if ((ID & CATALOG_GAME) != 0)
            return mComment;

        try {
            final CustomGame game = getGame(activity);
            return game.getComment();
        } catch (CustomGameException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public String getPurpose(BaseGameActivity activity) {
        try {
            final CustomGame game = getGame(activity);
            return game.getGamePurpose();
        } catch (CustomGameException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public Spanned getRulesText(BaseGameActivity activity) {
        try {
            CustomGame game = getGame(activity);
            return game.getRulesText();
        } catch (CustomGameException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public boolean hasDemo(BaseGameActivity activity) {
        try {
            return getGame(activity).hasDemo();
        } catch (CustomGameException ignore) {}
        return false;
    }

    public void setName(String newName) { mName = newName; }

    @Override
    public int getID() { return ID; }

    @Override
    public boolean isCarpetType() {
        return false;
    }

    @Override
    public boolean isPyramidType() {
        return getType() == CustomGameType.PYRAMID_TYPE;
    }

    @Override
    public boolean isCustomizable() {
        return false;
    }

    @Override
    public int getCustomization() { return 0; }

    @Override
    public void setCustomization(int type) {}

    public void createBackupFile(BaseGameActivity activity, ZipOutputStream stream) {
        try (FileInputStream input = activity.openFileInput(mFileName)) {
            final byte[] data = new byte[input.available()];
            // A file that cannot be read in one call is left out of the backup without an error.
            // IOExceptions are logged, so the caller can go on with other files.
            if (input.read(data) == data.length) {
                ZipEntry zipEntry = new ZipEntry(mFileName);
                stream.putNextEntry(zipEntry);
                stream.write(data);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    String getFileName() { return mFileName; }
}
