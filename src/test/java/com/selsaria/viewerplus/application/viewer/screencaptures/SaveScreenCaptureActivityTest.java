package com.selsaria.viewerplus.application.viewer.screencaptures;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.viewer.ReaderToolsTest;
import com.selsaria.viewerplus.core.data.sources.applicationutils.ApplicationUtilsDataSource;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IScreenCapture;
import com.selsaria.viewerplus.hearstcommons.VPElnefenReaderActivity;
import com.selsaria.viewerplus.viewer.DownloadedIssue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import host.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SaveScreenCaptureActivityTest {

    final AppHost host = new AppHost();

    static File capture(VPElnefenReaderActivity reader, String name) throws Exception {
        File file = new File(reader.getCacheDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    static Intent intent(VPElnefenReaderActivity reader, File image) {
        Intent i = new Intent(reader, SaveScreenCaptureActivity.class);
        i.putExtra(SaveScreenCaptureActivity.IMAGE_PATH, image.getAbsolutePath());
        i.putExtra(SaveScreenCaptureActivity.ISSUE_ID, DownloadedIssue.ISSUE_ID);
        return i;
    }

    @Test
    public void captureIsPreviewedTitledAndSavedOrDroppedOnBack() throws Exception {
        VPElnefenReaderActivity reader = ReaderToolsTest.openReader(host);
        File image = capture(reader, "capture.png");
        SaveScreenCaptureActivity screen = host.start(SaveScreenCaptureActivity.class, intent(reader, image));
        ImageView preview = (ImageView) screen.findViewById(R.id.screen_capture_preview);
        assertEquals(40, ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth());
        assertFalse(screen.findViewById(R.id.dialog_save_btn).isEnabled());

        // A leading space is dropped; the title enables save.
        ((EditText) screen.findViewById(R.id.title_edittext)).setText(" Kitchen");
        assertEquals("Kitchen", ((EditText) screen.findViewById(R.id.title_edittext)).getText().toString());
        assertTrue(screen.findViewById(R.id.dialog_save_btn).isEnabled());
        screen.findViewById(R.id.dialog_save_btn).performClick();
        assertTrue(screen.isFinishing());
        List<IScreenCapture> saved = ApplicationUtilsDataSource.getInstance().getAllScreenCaptures();
        assertEquals(1, saved.size());
        assertEquals("Kitchen", saved.get(0).getTitle());
        assertEquals(image.getAbsolutePath(), saved.get(0).getData());
        assertEquals(DownloadedIssue.ISSUE_ID, (long) saved.get(0).getIssueId());
        assertTrue(image.exists());

        // Back without saving deletes the captured file and stores nothing.
        File dropped = capture(reader, "dropped.png");
        screen = host.start(SaveScreenCaptureActivity.class, intent(reader, dropped));
        screen.findViewById(R.id.dialog_back_btn).performClick();
        assertFalse(dropped.exists());
        assertEquals(1, ApplicationUtilsDataSource.getInstance().getAllScreenCaptures().size());
    }
}
