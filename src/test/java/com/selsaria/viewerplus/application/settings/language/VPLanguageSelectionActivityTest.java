/*
 * Drives the language picker from the newsstand's tray and checks what it offers and what the
 * choice does to the catalog. The picker lists one row per language found among the catalog's
 * issues. Picking a row finishes it and stores that language as the contents language, which then
 * filters the issues that the catalog's default query returns.
 */
package com.selsaria.viewerplus.application.settings.language;

import android.app.Activity;
import android.widget.ListView;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.settings.VPUserPreference;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.catalog.Catalog;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalog;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogSectionItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import host.AppHost;

import static com.selsaria.viewerplus.application.settings.SettingsTestSupport.clickTrayItem;
import static com.selsaria.viewerplus.application.settings.SettingsTestSupport.startNewsstand;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VPLanguageSelectionActivityTest {

    @Test
    public void chosenLanguageIsSavedAndFiltersTheCatalog() {
        AppHost host = new AppHost();
        Activity newsstand = startNewsstand(host);
        ICatalog catalog = VPApplication.getInstance().getCatalogManager().getCatalog();
        String appId = VPApplication.getInstance().getVPConfiguration().getAppId();

        clickTrayItem(newsstand, newsstand.getString(R.string.menu_select_language));
        // The activity that host.run returns is checked by type, so landing on any other screen
        // fails here and names that screen in the message.
        Activity selection = host.run(5000, VPLanguageSelectionActivity.class);
        assertTrue("reached " + selection, selection instanceof VPLanguageSelectionActivity);
        ListView list = (ListView) selection.findViewById(R.id.languages_list);
        // The languages of the catalog's issues: English only.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(VPUserPreference.VPLanguage.ENGLISH, list.getAdapter().getItem(0));
        list.performItemClick(null, 0, 0);
        assertTrue(selection.isFinishing());
        // The picker is only finishing at this point; running the host for 200 ms lets the finish
        // go through before the stored preference is read.
        host.run(200, null);
        assertEquals(VPUserPreference.VPLanguage.ENGLISH, VPUserPreference.getContentsLanguage(newsstand));

        // The two-argument query is the filtered one: with English saved, every issue it returns
        // must carry the language code "en".
        List<ICatalogSectionItem> english = catalog.getIssues(appId, Catalog.ALL_MAGAZINE_ID);
        assertFalse(english.isEmpty());
        for (ICatalogSectionItem issue : english) {
            assertEquals("en", issue.getLanguage());
        }
        // A language no issue is in leaves the catalog empty.
        VPUserPreference.saveContentsLanguage(newsstand, VPUserPreference.VPLanguage.ITALIAN);
        assertTrue(catalog.getIssues(appId, Catalog.ALL_MAGAZINE_ID).isEmpty());
        // Passing false gives the unfiltered list, whose size matches the English list, so every
        // issue in the catalog is English and the empty result above comes from the filter alone.
        assertEquals(english.size(), catalog.getIssues(appId, Catalog.ALL_MAGAZINE_ID, false).size());
    }
}
