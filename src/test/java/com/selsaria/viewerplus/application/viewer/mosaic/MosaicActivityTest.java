/*
 * Checks the page mosaic that the reader opens from its toolbar. The reader is opened and moved to
 * its second page, and then the mosaic is opened through the toolbar buttons. The mosaic's adapter
 * is checked for its cell count and for which cell is highlighted. A tap on another cell must
 * bring back the same reader instance, now showing the tapped page.
 */
package com.selsaria.viewerplus.application.viewer.mosaic;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.hearstcommons.VPElnefenReaderActivity;
import com.selsaria.viewerplus.ui.mosaic.MosaicView;
import com.selsaria.viewerplus.viewer.ReaderTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.AppHost;

import static com.selsaria.viewerplus.viewer.ReaderTestSupport.displayedPosition;
import static com.selsaria.viewerplus.viewer.ReaderTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MosaicActivityTest {

    @Test
    public void mosaicShowsPagesAndJumpsToTappedPage() throws Exception {
        AppHost host = new AppHost();
        final VPElnefenReaderActivity reader = ReaderTestSupport.openReader(host);
        // The page index counts from 0, so index 1 is the second page, which later shows as the
        // highlighted cell 1.
        reader.gotoPage(1);
        host.run(100, null);
        // The mosaic button is on the toolbar, so the toolbars are toggled on before it is
        // clicked.
        reader.findViewById(R.id.toggle_toolbars_button).performClick();
        reader.findViewById(R.id.mosaicButton).performClick();
        Activity top = host.run(5000, MosaicActivity.class);
        assertTrue("reached " + top, top instanceof MosaicActivity);

        MosaicView mosaic = ((MosaicActivity) top).mosaicView;
        // There is one cell per page of the issue, four in all.
        assertEquals(4, mosaic.getAdapter().getCount());
        // The page shown in the reader (page 2) is highlighted.
        ViewGroup cell = (ViewGroup) mosaic.getAdapter().getView(1, null, mosaic);
        assertEquals(Color.LTGRAY, ((ColorDrawable) cell.getBackground()).getColor());
        View other = mosaic.getAdapter().getView(3, null, mosaic);
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) other.getBackground()).getColor());

        // The fourth cell is at index 3; displayedPosition counts from 1, so the reader must then
        // show position 4.
        mosaic.performItemClick(other, 3, mosaic.getAdapter().getItemId(3));
        // The mosaic closes back to the reader object opened at the start, not to a new one.
        assertTrue(host.run(5000, VPElnefenReaderActivity.class) == reader);
        waitFor(host, () -> displayedPosition(reader) == 4);
    }
}
