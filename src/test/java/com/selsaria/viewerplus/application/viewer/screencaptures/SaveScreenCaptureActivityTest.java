/*
 * Checks the screen-capture screen that the reader's toolbar opens. The helper presses the toolbar
 * button and returns the capture screen once it is on top. The test checks three things: that the
 * preview is the reader's page at the reader's width, that the title field trims its input and
 * gates the save button, and that saving stores one capture record with its image in the issue's
 * capture folder. Opening a second capture and going back must leave that single record and its
 * file as the only ones.
 */
package com.selsaria.viewerplus.application.viewer.screencaptures;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.viewer.ReaderToolsTest;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.applicationutils.ApplicationUtilsDataSource;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IScreenCapture;
import com.selsaria.viewerplus.hearstcommons.VPElnefenReaderActivity;
import com.selsaria.viewerplus.viewer.DownloadedIssue;
import com.selsaria.viewerplus.viewer.ReaderTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.List;

import host.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Native graphics mode draws real pixels, so the preview bitmap holds the page's colours and can
 * be sampled.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveScreenCaptureActivityTest {

    /**
     * One host for the whole test, shared with the capture helper, so both captures run in the
     * same app.
     */
    final AppHost host = new AppHost();

    /**
     * Opens a capture screen from the reader's toolbar button labelled "Screen capture" and fails
     * unless the capture screen is on top within 5000 ms.
     */
    SaveScreenCaptureActivity capture(VPElnefenReaderActivity reader) {
        ReaderToolsTest.toolbarButton(reader, "Screen capture").performClick();
        Activity top = host.run(5000, SaveScreenCaptureActivity.class);
        assertTrue("reached " + top, top instanceof SaveScreenCaptureActivity);
        return (SaveScreenCaptureActivity) top;
    }

    @Test
    public void readerCaptureIsPreviewedTitledAndSavedOrDroppedOnBack() throws Exception {
        VPElnefenReaderActivity reader = ReaderTestSupport.openReader(host);
        SaveScreenCaptureActivity screen = capture(reader);
        // The preview is the page as the reader shows it: the cover's red band, drawn from the PDF.
        Bitmap preview = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.screen_capture_preview)).getDrawable()).getBitmap();
        // The preview keeps the reader view's width, so the capture is not scaled down
        // horizontally.
        assertEquals(reader.getReader().getWidth(), preview.getWidth());
        // Samples the horizontal centre, three quarters of the way down; on a 1080 by 1920 preview
        // that is pixel (540, 1440), inside the cover's band.
        int band = preview.getPixel(preview.getWidth() / 2, (int) (preview.getHeight() * 0.75f));
        // The pixel is shown in hex as the failure message; the band counts as red when red is
        // above 150 and blue below 100.
        assertTrue(Integer.toHexString(band), Color.red(band) > 150 && Color.blue(band) < 100);
        // With no title yet, saving is disabled.
        assertFalse(screen.findViewById(R.id.dialog_save_btn).isEnabled());

        // A leading space is dropped; the title enables save.
        ((EditText) screen.findViewById(R.id.title_edittext)).setText(" Kitchen");
        // The text read back has lost its leading space, so the field trims what is put into it.
        assertEquals("Kitchen", ((EditText) screen.findViewById(R.id.title_edittext)).getText().toString());
        assertTrue(screen.findViewById(R.id.dialog_save_btn).isEnabled());
        screen.findViewById(R.id.dialog_save_btn).performClick();
        // Saving finishes the capture screen.
        assertTrue(screen.isFinishing());
        // Exactly one capture is stored, with the typed title and the reader's issue id.
        List<IScreenCapture> saved = ApplicationUtilsDataSource.getInstance().getAllScreenCaptures();
        assertEquals(1, saved.size());
        assertEquals("Kitchen", saved.get(0).getTitle());
        assertEquals(DownloadedIssue.ISSUE_ID, (long) saved.get(0).getIssueId());
        // The stored data is the image's path, which must exist inside the capture folder of that
        // issue.
        File image = new File(saved.get(0).getData());
        assertTrue(image.exists());
        assertEquals(VPApplication.getInstance().getFileManager().getScreencapturesDir(DownloadedIssue.ISSUE_ID), image.getParentFile());

        // Back without saving deletes the captured file and stores nothing.
        host.run(300, null);
        screen = capture(reader);
        screen.findViewById(R.id.dialog_back_btn).performClick();
        // Only the first capture's file remains in the folder, so going back removed the second
        // capture's image.
        assertEquals(1, VPApplication.getInstance().getFileManager().getScreencapturesDir(DownloadedIssue.ISSUE_ID).list().length);
        // Going back added no record.
        assertEquals(1, ApplicationUtilsDataSource.getInstance().getAllScreenCaptures().size());
    }
}
