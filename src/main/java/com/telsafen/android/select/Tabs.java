/*
 * Keeps the order of the four selection tabs and stores it in preferences under TABS_ORDER as page
 * IDs, each followed by ";". reload applies the stored order, setTab moves one page and saves, and
 * both keep each Page exactly once in mOrder.
 */
package com.telsafen.android.select;

import com.telsafen.android.solitairelib.R;
import com.telsafen.android.ui.BaseActivity;

import java.util.Collections;
import java.util.Scanner;
import java.util.Vector;

public class Tabs {

    /**
     * ID is the number written to preferences. PAGE_ID, TITLE_ID and ICON_ID are the layout view,
     * title and icon resources.
     */
    public enum Page {
        FAVORITES(0, R.id.SelectPage_Favorites, R.string.favorites_tab, R.drawable.tab_icon_favorites),
        GAME_TREE(1, R.id.SelectPage_Tree, R.string.game_tree_tab, R.drawable.tab_icon_tree),
        CUSTOM_LIST(2, R.id.SelectPage_CustomTreePage, R.string.custom_list_tab, R.drawable.tab_icon_custom),
        GAME_LIST(3,  R.id.SelectPage_ListPage, R.string.game_list_tab, R.drawable.tab_icon_all_games);

        public final int PAGE_ID, TITLE_ID, ICON_ID, ID;

        Page(int id, int pageID, int titleID, int iconID) {
            ID = id;
            PAGE_ID = pageID;
            TITLE_ID = titleID;
            ICON_ID = iconID;
        }
    }

    private static final String TABS_ORDER_KEY = "TABS_ORDER";

    private final BaseActivity mActivity;

    private final Page[] mOrder = Page.values().clone();

    public Tabs(BaseActivity activity) {
        mActivity = activity;
        reload();
    }

    public Page[] getOrder() {
        return mOrder;
    }

    /**
     * Returns false when nothing is stored; otherwise it returns true only if the order changed.
     * Non-numeric entries are logged and skipped, and unknown or repeated IDs match nothing left
     * in remaining.
     */
    boolean reload() {
        Vector<Page> remaining = new Vector<>();
        Collections.addAll(remaining, mOrder);
        String order = mActivity.getSettings().getPreferences().getString(TABS_ORDER_KEY, null);
        if(order == null)
            return false;

        Page[] old = mOrder.clone();

        Scanner scan = new Scanner(order);
        scan.useDelimiter(";");
        int index = 0;
        while(scan.hasNext() && (index < mOrder.length)) {
            try {
                int id = Integer.parseInt(scan.next());
                for(Page page:remaining)
                    if(page.ID == id) {
                        remaining.remove(page);
                        mOrder[index++] = page;
                        break;
                    }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        // Unnamed pages fill the rest of the slots in their prior order. For example, "3;0"
        // applied to the default order gives GAME_LIST, FAVORITES, GAME_TREE, CUSTOM_LIST.
        for(Page page:remaining)
        if(index < mOrder.length) 
            mOrder[index++] = page;
        
        for(int i = 0; i < mOrder.length; i++)
            if(old[i] != mOrder[i])
                return true;

        return false;
    }

    public void setTab(int index, Page page) {
        // An out-of-range index, or a page already in that slot, returns without saving.
        if((index < 0) || (index >= mOrder.length) || (mOrder[index] == page))
            return;

        int i = 0;
        while(mOrder[i] != page) 
            i++;

        // Entries between slots i and index shift one place. For example, setTab(0, CUSTOM_LIST)
        // on the default order gives CUSTOM_LIST, FAVORITES, GAME_TREE, GAME_LIST.
        if(i < index) 
            System.arraycopy(mOrder, i + 1, mOrder, i, index - i);
        else if(i > index)
            System.arraycopy(mOrder, index, mOrder, index + 1, i - index);
        mOrder[index] = page;

        // The whole order is saved, for example "2;0;1;3;".
        StringBuffer text = new StringBuffer();
        for(Page p:mOrder) {
            text.append(p.ID);
            text.append(";");
        }
        mActivity.getSettings().getPreferences().edit().putString(TABS_ORDER_KEY, text.toString()).apply();
    }
}
