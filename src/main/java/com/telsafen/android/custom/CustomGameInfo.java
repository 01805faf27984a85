package com.telsafen.android.custom;

import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

import com.telsafen.android.select.GameInfo;
import com.telsafen.android.solitairelib.R;
import com.telsafen.android.solitaires.Utils;
import com.telsafen.android.ui.BaseActivity;
import com.telsafen.android.ui.GameActivity;
import com.telsafen.android.ui.XmlFile;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A custom game: a player's .250sol file in the app files, or a game of the online catalog. The
 * file's attributes and rule values are read when it is loaded; the CustomGame itself is built from
 * them on first use.
 */
@SuppressWarnings("WeakerAccess")
public class CustomGameInfo extends GameInfo {
    /**
     * Flag bits ORed into ID. A catalog entry with id 5 gets ID 0x60000005; isMyGame tests only
     * CATALOG_GAME.
     */
    public static final int BASE_ID = 0x40000000;
    public static final int CATALOG_GAME = 0x20000000;

    private final BaseActivity mActivity;

    private String mFileName;

    private int ID;

    private CustomGameType mType;
    private String mName = "";
    private String mAuthor = "";
    private String mComment = "";
    private final Map<String, Integer> mRules = new HashMap<>();
    private int mVersion = CustomGame.CURRENT_VERSION;
    private int mRevision;
    private int mPublishId = -1;
    private long mPublishCode;
    private int mPublishRevision;
    private String mDemoV1 = "";
    private String mDemoV2 = "";
    private CustomGame mGame;

    /**
     * A new game of the player: no file name yet and id 0 until it is saved and registered.
     */
    public CustomGameInfo(@NonNull BaseActivity activity, @NonNull CustomGameType type) {
        mActivity = activity;
        mFileName = "";
        ID = 0;
        mType = type;
    }

    /**
     * Parses the XML of a game file. The root tag must be "Solitaire" and its Version no newer
     * than this version writes; the type must be known and the Rules element present. Any other
     * content is refused with its message.
     */
    private CustomGameInfo(@NonNull BaseActivity activity, InputStream source, String fileName, int id) throws IOException {
        mActivity = activity;
        mFileName = fileName;
        ID = id;

        final XmlFile.Node root = XmlFile.Companion.load(source);

        // The root tag must be "Solitaire". Anything else, or an empty document, is rejected
        // as invalid content.
        if ((root == null) || !root.getTag().equals(CustomGame.SOLITAIRE_TAG))
            throw new IOException(activity.getString(R.string.invalid_file_content));

        // A missing or unparsable Version counts as 6. Higher versions than this one writes are
        // refused.
        int version = root.getIntAttr(CustomGame.VERSION_ATTR, CustomGame.VERSION_6);
        if (version > CustomGame.CURRENT_VERSION)
            throw new IOException(activity.getString(R.string.unsupported_game_version));
        mVersion = version;

        mType = CustomGameType.Companion.getById(root.getIntAttr(CustomGame.TYPE_ATTR, -1));

        if (mType == null)
            throw new IOException(activity.getString(R.string.unsupported_game_type));

        // Without a Name attribute the name is the file name without its extension, so
        // "game.250sol" becomes "game"; a name starting with '.' is kept whole.
        String value = root.getAttribute(CustomGame.NAME_ATTR);
        if (value != null)
            mName = value;
        else {
            final int index = fileName.lastIndexOf('.');
            mName = index > 0 ? fileName.substring(0, index) : fileName;
        }

        mAuthor = root.getAttribute(CustomGame.AUTHOR_ATTR, "");

        mRevision = root.getIntAttr(CustomGame.REVISION_ATTR, 0);

        // Only positive ids are applied. A missing, unparsable or non-positive PublishId
        // leaves the game unpublished.
        int publishId = root.getIntAttr(CustomGame.PUBLISH_ID_ATTR, -1);
        if (publishId > 0)
            mPublishId = publishId;

        value = root.getAttribute(CustomGame.PUBLISH_CODE_ATTR);
        if (value != null) {
            try {
                mPublishCode = Long.parseLong(value);
            } catch (NumberFormatException error) {
                error.printStackTrace();
            }
        }

        mPublishRevision = root.getIntAttr(CustomGame.PUBLISH_REVISION_ATTR, 0);

        XmlFile.Node fieldsNode = root.getNode(CustomGame.RULES_TAG);
        // Rules is the only child element that is required.
        if (fieldsNode == null)
            throw new IOException(activity.getString(R.string.invalid_file_content));

        // Each attribute of Rules is one field value; a value that is not a number is skipped.
        for (Map.Entry<String, String> field : fieldsNode.getAttributes().entrySet()) {
            try {
                mRules.put(field.getKey(), Integer.parseInt(field.getValue()));
            } catch (NumberFormatException error) {
                error.printStackTrace();
            }
        }

        XmlFile.Node comment = root.getNode(CustomGame.COMMENT_TAG);
        if (comment != null)
            mComment = comment.getContent().trim();

        XmlFile.Node demoNode = root.getNode(CustomGame.DEMO_V1_TAG);
        if (demoNode != null) {
            value = demoNode.getContent().trim();
            // An empty Demo element is treated as no demo.
            if (value.length() > 0)
                mDemoV1 = value;
        }

        demoNode = root.getNode(CustomGame.DEMO_V2_TAG);
        if (demoNode != null)
            mDemoV2 = demoNode.getContent().trim();
    }

    /**
     * Loads a game file of the player from the app files. A file that cannot be read or parsed
     * gives null.
     */
    public static CustomGameInfo loadMyGame(@NonNull BaseActivity activity, @NonNull String fileName, int id) {
        try (InputStream source = activity.openFileInput(fileName)) {
            return new CustomGameInfo(activity, source, fileName, id);
        } catch (IOException error) {
            error.printStackTrace();
        }
        return null;
    }

    /**
     * Loads a game file from the catalog cache; id is the catalog id, which gets the catalog bits.
     */
    public static CustomGameInfo loadFromCatalog(@NonNull BaseActivity activity, @NonNull String fileName, int id) {
        File file = new File(activity.getCustomGames().getCatalogCache(), fileName);
        try (InputStream source = new FileInputStream(file)) {
            return new CustomGameInfo(activity, source, file.getName(), id | (CATALOG_GAME | BASE_ID));
        } catch (IOException error) {
            error.printStackTrace();
        }
        return null;
    }

    /**
     * Parses game file content given to the app. The result is a new game of the player, without
     * a file name or id until it is saved. The IOException carries the message for the user.
     */
    public static CustomGameInfo load(@NonNull BaseActivity activity, @NonNull byte[] content) throws IOException {
        return new CustomGameInfo(activity, new ByteArrayInputStream(content), "", 0);
    }

    /**
     * Sizes the buffer by available() and expects one read to fill it. A short read throws
     * IOException.
     */
    public byte[] getContent() throws IOException {
        try (InputStream stream = openFile()) {
            final byte[] data = new byte[stream.available()];
            if (stream.read(data) == data.length)
                return data;

            throw new IOException("stream.read(data) != data.length");
        }
    }

    /**
     * A player's game is read from the app files, a catalog game from the catalog cache.
     */
    private InputStream openFile() throws IOException {
        if (getMyGame())
            return mActivity.openFileInput(mFileName);
        return new FileInputStream(new File(mActivity.getCustomGames().getCatalogCache(), mFileName));
    }

    public boolean deleteFile() { return mActivity.deleteFile(mFileName); }

    /**
     * Writes the game file with the current attributes, rules and demos.
     */
    public boolean save() { return getGame().save(); }

    /**
     * Gives the game a new id of the player's games.
     */
    public void register(@NonNull CustomGameManager manager) {
        ID = manager.registerMyGame(mFileName);
    }

    @NonNull
    @Override
    public String getName() { return mName; }

    public boolean getMyGame() {
        return (ID & CATALOG_GAME) == 0;
    }

    /**
     * The list icon of the game, tinted with the icon color of the UI theme; null when the icon
     * cannot be built.
     */
    public Drawable getIcon(@NonNull BaseActivity activity) {
        return Utils.INSTANCE.loadIcon(activity, R.drawable.icon_game, activity.getUiTheme().getIconColor());
    }

    @NonNull
    public CustomGameType getType() {
        return mType;
    }

    /**
     * Builds the game once and caches it. Rule values of files older than version 6 are
     * converted by onLoaded.
     */
    @NonNull
    public CustomGame getGame() {
        if (mGame == null) {
            mGame = mType.getCreate().invoke(mActivity, this);
            // This runs last, after the fields are set.
            mGame.onLoaded(mVersion);
        }
        return mGame;
    }

    /**
     * Drops the cached game, so the next getGame builds it again from the values read or saved last.
     */
    public void resetGame() { mGame = null; }

    @NonNull
    @Override
    public String getAuthor() {
        return mAuthor;
    }

    @NonNull
    @Override
    public String getComment() {
        return mComment;
    }

    @Override
    public String getPurpose(GameActivity activity) {
        return getGame().getGamePurpose();
    }

    @Override
    public CharSequence getRulesText(GameActivity activity) {
        return getGame().getRulesText();
    }

    @Override
    public boolean hasDemo(GameActivity activity) {
        return getGame().getHasDemo();
    }

    public void setName(@NonNull String newName) { mName = newName; }

    public void setAuthor(@NonNull String author) { mAuthor = author; }

    public void setComment(@NonNull String comment) { mComment = comment; }

    @Override
    public int getId() { return ID; }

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

    public void createBackupFile(@NonNull ZipOutputStream stream) {
        try (FileInputStream input = mActivity.openFileInput(mFileName)) {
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

    /**
     * Rule values by field name, as read from the Rules element or saved last.
     */
    @NonNull
    public Map<String, Integer> getRules() { return mRules; }

    @NonNull
    public String getFileName() { return mFileName; }

    public void setFileName(@NonNull String fileName) { mFileName = fileName; }

    public int getRevision() { return mRevision; }

    public void setRevision(int revision) { mRevision = revision; }

    /**
     * -1 while the game is not published.
     */
    public int getPublishId() { return mPublishId; }

    public void setPublishId(int publishId) { mPublishId = publishId; }

    public long getPublishCode() { return mPublishCode; }

    public void setPublishCode(long publishCode) { mPublishCode = publishCode; }

    public int getPublishRevision() { return mPublishRevision; }

    public void setPublishRevision(int publishRevision) { mPublishRevision = publishRevision; }

    @NonNull
    public String getDemoV1() { return mDemoV1; }

    public void setDemoV1(@NonNull String demo) { mDemoV1 = demo; }

    @NonNull
    public String getDemoV2() { return mDemoV2; }

    public void setDemoV2(@NonNull String demo) { mDemoV2 = demo; }
}
