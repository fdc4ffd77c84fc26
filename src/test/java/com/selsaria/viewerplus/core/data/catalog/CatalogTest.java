/*
 * Tests the catalog downloaded from the server that StandInServer starts. The fetch helper starts
 * a catalog download and turns the main looper until its callback gives a result, or 20 seconds
 * pass. The tests check each issue's purchase state, including a row inserted straight into the
 * catalog database; section order and filtering by contents language; and that a failed download
 * leaves the last catalog in place. After each test, any authorization the test granted is removed
 * and the server is stopped.
 */
package com.selsaria.viewerplus.core.data.catalog;

import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.selsaria.viewerplus.application.newsstand.issue.IssueState;
import com.selsaria.viewerplus.application.settings.VPUserPreference;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalog;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogSectionItem;
import com.selsaria.viewerplus.core.data.service.enums.DownloadResult;
import com.selsaria.viewerplus.core.data.sources.catalog.helper.CatalogDBHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import host.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The catalog's rules, on the catalog that the app downloads from the stand-in content service. */
@RunWith(RobolectricTestRunner.class)
public class CatalogTest {

    /**
     * The app id under which the catalog and its database are stored.
     */
    private static final String APP_ID = "elnefen";

    /**
     * Holds the callback's result; an array so the lambda can write to it.
     */
    private final DownloadResult[] result = {null};

    /** Fetches the catalog as the splash and the refresh do, and returns the download result. */
    private DownloadResult fetch() {
        // Cleared first, so the wait below ends only on this fetch's result.
        result[0] = null;
        VPApplication.getInstance().getCatalogManager().fetchCatalog((catalog, downloadResult) -> result[0] = downloadResult);
        // Polls for up to 20 seconds, idling the main looper so the callback can run; on timeout
        // null is returned and the caller's assertEquals fails.
        long end = System.currentTimeMillis() + 20000;
        while (result[0] == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        return result[0];
    }

    private static ICatalog catalog() {
        return VPApplication.getInstance().getCatalogManager().getCatalog();
    }

    private static List<String> codes(List<ICatalogSectionItem> items) {
        List<String> codes = new ArrayList<>();
        for (ICatalogSectionItem item : items) {
            codes.add(item.getIssueCode());
        }
        return codes;
    }

    /**
     * The id of an authorization granted by the current test; it stays null in tests that grant
     * none.
     */
    private String grantedAuth;

    /** Drops the authorization that a test granted, from the app's store and, stopping it, from the server. */
    @After
    public void dropGrant() {
        // Only a test that granted an authorization has one to delete from the app's store.
        if (grantedAuth != null) {
            catalog().deleteAuthorizationsWhereAuthId(grantedAuth);
        }
        StandInServer.start().stop();
    }

    @Test
    public void issueStateIsFreePurchasedManagedOrNotPurchased() {
        StandInServer.start();
        // The authorization is granted before the fetch so that the downloaded catalog includes
        // it.
        grantedAuth = StandInServer.grantAuthorization("garden_2024_01");
        assertEquals(DownloadResult.SUCCESS, fetch());
        ICatalog catalog = catalog();
        // HOME-2024-01 is free, HOME-2024-02 has no authorization, and GARDEN-2024-01 has the
        // authorization granted above.
        assertEquals(IssueState.FREE, catalog.getIssueState(APP_ID, catalog.getIssueWithIssueCode(APP_ID, "HOME-2024-01")));
        assertEquals(IssueState.NOT_PURCHASED, catalog.getIssueState(APP_ID, catalog.getIssueWithIssueCode(APP_ID, "HOME-2024-02")));
        assertEquals(IssueState.PURCHASED, catalog.getIssueState(APP_ID, catalog.getIssueWithIssueCode(APP_ID, "GARDEN-2024-01")));
        assertEquals(grantedAuth, catalog.getAuthorizationId("garden_2024_01"));

        // A second issue of HOME-2024-02's release (rank 2) is managed through that main issue.
        SQLiteDatabase db = CatalogDBHelper.getInstance(APP_ID).getWritableDatabase();
        // The row shares release_id 2 with HOME-2024-02 but has release_rank 2, so it is not that
        // release's main issue.
        db.execSQL("INSERT INTO issue (id, issue_code, magazine_id, year, number, label, sku, language, test, free, published,"
                        + " summary, preview, release_date, latest_export, release_id, release_rank)"
                        + " VALUES (?, ?, 'home', 2024, 2, ?, ?, 'en', 'false', 'false', 'true', 'false', 'false', ?, ?, ?, 2)",
                new Object[]{1003, "HOME-2024-02-B", "April 2024 (B)", "home_2024_02_b", "2024-04-01 08:00:00.0",
                        "2024-04-01 08:00:00.0", 2});
        // The database is closed before a new Catalog is built over it, so the inserted row is
        // read.
        db.close();
        Catalog rebuilt = new Catalog(RuntimeEnvironment.getApplication(), APP_ID);
        // The inserted issue is managed through its release's main issue, which is itself still
        // not purchased.
        assertEquals(IssueState.MANAGED, rebuilt.getIssueState(APP_ID, rebuilt.getIssue(APP_ID, 1003L, true)));
        assertEquals(IssueState.NOT_PURCHASED, rebuilt.getIssueState(APP_ID, rebuilt.getIssueWithIssueCode(APP_ID, "HOME-2024-02")));
    }

    @Test
    public void sectionsKeepTheirMagazinesIssuesInTheContentsLanguage() {
        StandInServer.start();
        assertEquals(DownloadResult.SUCCESS, fetch());
        ICatalog catalog = catalog();
        // Newest first; the magazine's section has only its own issues.
        assertEquals(List.of("HOME-2024-02", "GARDEN-2024-01", "HOME-2024-01"), codes(catalog.getIssues(APP_ID, Catalog.ALL_MAGAZINE_ID)));
        assertEquals(List.of("HOME-2024-02", "HOME-2024-01"), codes(catalog.getIssues(APP_ID, "home")));
        // The issues are in English: a reader of Italian contents is shown none of them, unless unfiltered.
        VPUserPreference.saveContentsLanguage(RuntimeEnvironment.getApplication(), VPUserPreference.VPLanguage.ITALIAN);
        assertTrue(catalog.getIssues(APP_ID, "home").isEmpty());
        assertEquals(2, catalog.getIssues(APP_ID, "home", false).size());
    }

    @Test
    public void aFailedDownloadKeepsTheCatalogLastDownloaded() {
        StandInServer.start();
        assertEquals(DownloadResult.SUCCESS, fetch());
        // With the server stopped, the next fetch fails.
        StandInServer.start().stop();
        assertEquals(DownloadResult.FAILED, fetch());
        // The three issues of the first download are still there.
        assertEquals(3, catalog().getAllIssues(APP_ID).size());
    }
}
