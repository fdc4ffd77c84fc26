/*
 * Opens the help screen from the reader and checks it against the help resources. The pager has
 * one page, and the bullet row one bullet, per entry in the step-image array. Paging to the last
 * step shows that step's title.
 */
package com.selsaria.viewerplus.application.viewer.help;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.widget.TextView;
import android.widget.LinearLayout;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.hearstcommons.VPElnefenReaderActivity;
import com.selsaria.viewerplus.viewer.ReaderTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    @Test
    public void helpShowsItsStepsAndPagesThroughThem() throws Exception {
        AppHost host = new AppHost();
        VPElnefenReaderActivity reader = ReaderTestSupport.openReader(host);
        reader.findViewById(R.id.toggle_toolbars_button).performClick();
        reader.findViewById(R.id.helpButton).performClick();
        Activity help = host.run(5000, HelpActivity.class);
        assertTrue("reached " + help, help instanceof HelpActivity);

        int steps = help.getResources().obtainTypedArray(R.array.help_step_images).length();
        ViewPager pager = (ViewPager) help.findViewById(R.id.help_view_pager);
        assertEquals(steps, pager.getAdapter().getCount());
        assertEquals(steps, ((LinearLayout) help.findViewById(R.id.bullet_container)).getChildCount());
        pager.setCurrentItem(steps - 1);
        // A short host run lets the pager settle on the new page before its current item is read.
        host.run(100, null);
        assertEquals(steps - 1, pager.getCurrentItem());
        // The last step's title is among the steps the pager shows.
        String lastTitle = help.getResources().getStringArray(R.array.help_step_titles)[steps - 1];
        boolean shown = false;
        // The pager's children are the pages it currently holds, so all of them are searched for a
        // label with the title, rather than one picked by index.
        for (int i = 0; i < pager.getChildCount(); i++) {
            TextView label = (TextView) pager.getChildAt(i).findViewById(R.id.help_text_label1);
            // A title may hold HTML markup, so it is rendered with Html.fromHtml and compared with
            // the label as plain text.
            shown |= label != null && Html.fromHtml(lastTitle).toString().equals(label.getText().toString());
        }
        assertTrue(shown);
    }
}
