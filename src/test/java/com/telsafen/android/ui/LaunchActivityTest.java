/*
 * Checks that a plain launch lands on the select page with its tabs. The first tab's label is the
 * favourites string, and the favourites list is visible.
 */
package com.telsafen.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.telsafen.android.select.SelectTabsPage;
import com.telsafen.android.solitairelib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    @Test
    public void startsOnTheSelectPageWithItsTabs() {
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();

        // The first page shown after setup is the tabbed select page.
        assertTrue(activity.getCurrentPage() instanceof SelectTabsPage);
        TextView firstTab = activity.findViewById(R.id.SelectPage_Tab0_Text);
        assertEquals(activity.getString(R.string.favorites_tab), firstTab.getText().toString());
        ListView favorites = activity.findViewById(R.id.SelectPage_Favorites);
        assertEquals(View.VISIBLE, favorites.getVisibility());
    }
}
