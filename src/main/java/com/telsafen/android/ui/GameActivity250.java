/*
 * Supplies the fixed settings for an abstract game activity: backup folder name, default favorites
 * that the user may change, contact and privacy details, and switches for random games and
 * publishing. It also loads the online catalog. reloadOnlineCatalog hands the custom games to an
 * asynchronous loader. loadOnlineCatalogCache reads the cached blacklist first and then the cached
 * catalog, because every catalog entry is added together with that blacklist. The selection screen
 * is the tabbed select page, and its options page is SelectPageOptions.
 */
package com.telsafen.android.ui;

import androidx.annotation.NonNull;

import com.telsafen.android.custom.OnlineCatalogLoader;
import com.telsafen.android.select.SelectPage;
import com.telsafen.android.select.SelectTabsPage;
import com.telsafen.android.solitairelib.R;
import com.telsafen.android.ui.options.SelectPageOptions;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public abstract class GameActivity250 extends GameActivity {

    /**
     * getDefaultFavoritesIds returns this same array instance, not a copy, so every caller shares
     * it.
     */
    public final static int [] DefaultFavoritesIds = new int [] {
                    256,
                    3330,
                    513,
                    1294,
                    3337,
                    1810,
                    2320,
                    3082,
                    1032
    };

    @NonNull
    @Override
    public final String getBackupFolderName() {
        return "250Solitaires";
    }

    @Override
    public boolean isFixedFavorites() {
        return false;
    }

    @Override
    public int[] getDefaultFavoritesIds() {
        return DefaultFavoritesIds;
    }

    @Override
    public final boolean allowRandomSolitaire() {
        return true;
    }

    @Override
    public String getSupportEMail() {
        return "support@solitaire.example";
    }

    @NonNull
    @Override
    public String getDeveloper() {
        return getString(R.string.author);
    }

    @Override
    public String getHomePage() {
        return "https://solitaire.example";
    }

    @NonNull
    @Override
    public final URL getPrivatePolicy() throws MalformedURLException {
        return new URL("https://solitaire.example/privacy.html");
    }

    @Override
    public boolean is250Plus() {
        return true;
    }

    @Override
    public final boolean allowPublishGame() {
        return true;
    }

    @Override
    public final void reloadOnlineCatalog() {
        // Only starts the loader and returns at once; the catalog is filled in later, not by the
        // time this call returns.
        OnlineCatalogLoader.Companion.startAsync(getCustomGames());
    }

    @Override
    public final void loadOnlineCatalogCache() {
        // Starts as an empty array, so the catalog is still loaded when there is no blacklist file
        // or the file cannot be parsed.
        int [] blacklist = new int[0];
        File file = new File(getCustomGames().getCatalogCache(), "blacklist.xml");
        if (file.exists()) {
            try {
                // Any parse error is caught below and leaves the blacklist empty.
                blacklist = getCustomGames().parseBlacklist(XmlFile.Companion.load(file));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The same variable is reused for the catalog file, which sits in the same cache folder as
        // the blacklist.
        file = new File(getCustomGames().getCatalogCache(), "catalog.xml");
        if (file.exists()) {
            try {
                XmlFile.Node catalogNode = XmlFile.Companion.load(file);
                // Nothing is added if the file has no root or its root tag is not exactly
                // "Catalog".
                if ((catalogNode != null) && catalogNode.getTag().equals("Catalog")) {
                    for (XmlFile.Node node : catalogNode.getNodes2())
                        getCustomGames().add(node, blacklist);
                }
            } catch (Exception e) {
                // An exception part way through the loop keeps the games already added; later
                // entries are skipped.
                e.printStackTrace();
            }
        }
    }

    @NonNull
    @Override
    public final SelectPage createSelectPage() {
        return new SelectTabsPage(this);
    }

    @NonNull
    @Override
    public final GameActivityPage createSelectOptionsPage() {
        return new SelectPageOptions(this);
    }
}
