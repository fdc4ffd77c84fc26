/*
 * Checks how the 0-based index given to gotoPage maps to the reader's spread index and to the
 * pages each spread shows. Portrait shows one page per spread; landscape shows a lone cover, then
 * pairs, then a half spread. It also checks that a go-to-page broadcast moves the reader, while
 * one sent with the trailing true flag leaves it where it is. pages and page render a spread as
 * left/right page numbers, with - for a missing view or PDF page.
 */
package com.selsaria.viewerplus.viewer;

import com.selsaria.viewerplus.core.data.receivers.GotoPageReceiver;
import com.selsaria.viewerplus.hearstcommons.VPElnefenReaderActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import host.AppHost;

import static com.selsaria.viewerplus.viewer.ReaderTestSupport.displayedPosition;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** How page positions map to the reader's spreads, and the go-to-page broadcasts that move it. */
@RunWith(RobolectricTestRunner.class)
public class ReaderPagingRulesTest {

    private final AppHost host = new AppHost();

    @Test
    public void portraitShowsOnePagePerSpread() throws Exception {
        VPElnefenReaderActivity reader = ReaderTestSupport.openReader(host);
        assertEquals(DownloadedIssue.PAGES, reader.getReader().getAdapter().getCount());
        for (int position = 0; position < DownloadedIssue.PAGES; position++) {
            reader.gotoPage(position);
            // Gives the reader 50 ms of host time to move before the spread is read.
            host.run(50, null);
            assertEquals(position, reader.getReader().getDisplayedViewIndex());
            ReaderView spread = reader.getReader().getCurrentReaderView();
            assertEquals(position + 1, spread.getPageViewLeft().mPdfPage.getNumPage());
            assertNull(spread.getPageViewRight());
        }
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeShowsCoverThenPairsAndAHalfSpreadAtTheEnd() throws Exception {
        VPElnefenReaderActivity reader = ReaderTestSupport.openReader(host);
        // Four pages: (-, 1), (2, 3), (4, -).
        int[] spreads = {0, 1, 1, 2};
        String[] pages = {"-/1", "2/3", "2/3", "4/-"};
        for (int position = 0; position < DownloadedIssue.PAGES; position++) {
            reader.gotoPage(position);
            host.run(50, null);
            assertEquals(spreads[position], reader.getReader().getDisplayedViewIndex());
            assertEquals(pages[position], pages(reader.getReader().getCurrentReaderView()));
        }
    }

    @Test
    public void goToPageBroadcastMovesReaderUnlessSelfGenerated() throws Exception {
        VPElnefenReaderActivity reader = ReaderTestSupport.openReader(host);
        // The broadcast carries the 1-based position.
        GotoPageReceiver.sendBroadcast(reader, DownloadedIssue.APP_ID, DownloadedIssue.ISSUE_ID, null, 3);
        host.run(50, null);
        assertEquals(3, displayedPosition(reader));

        // The trailing true marks the broadcast as self-generated, so the reader stays on page 3
        // instead of going to page 1.
        GotoPageReceiver.sendBroadcast(reader, DownloadedIssue.APP_ID, DownloadedIssue.ISSUE_ID, null, 1, true);
        host.run(50, null);
        assertEquals(3, displayedPosition(reader));
    }

    private static String pages(ReaderView spread) {
        return page(spread.getPageViewLeft()) + "/" + page(spread.getPageViewRight());
    }

    private static String page(PageView view) {
        return view == null || view.mPdfPage == null ? "-" : String.valueOf(view.mPdfPage.getNumPage());
    }
}
