/*
 * Opens the reader, shows its toolbars and taps the slider button, then checks the SliderPopup
 * placed first in popup_container. The test checks the popup's two section labels, the pager item
 * that a section tap selects, and the reader page that a thumbnail tap shows. collect gathers
 * every view of a type depth first, root before children, so sections come out in layout order.
 * waitFor keeps the host running until the reader's displayed position reaches the tapped page.
 */
package com.selsaria.viewerplus.ui.popup.slider;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.hearstcommons.VPElnefenReaderActivity;
import com.selsaria.viewerplus.ui.popup.slider.views.SliderDoublePageView;
import com.selsaria.viewerplus.ui.popup.slider.views.SliderSectionView;
import com.selsaria.viewerplus.viewer.ReaderTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import host.AppHost;

import static com.selsaria.viewerplus.viewer.ReaderTestSupport.displayedPosition;
import static com.selsaria.viewerplus.viewer.ReaderTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SliderPopupTest {

    @Test
    public void sliderShowsSectionsAndThumbnailsAndJumpsToTappedPage() throws Exception {
        AppHost host = new AppHost();
        final VPElnefenReaderActivity reader = ReaderTestSupport.openReader(host);
        reader.findViewById(R.id.toggle_toolbars_button).performClick();
        View sliderButton = reader.findViewById(R.id.sliderButton);
        sliderButton.performClick();
        // 100 ms of running lets the popup attach to the container before it is read.
        host.run(100, null);
        ViewGroup container = (ViewGroup) reader.findViewById(R.id.popup_container);
        assertTrue(container.getChildAt(0) instanceof SliderPopup);
        SliderPopup slider = (SliderPopup) container.getChildAt(0);
        // The button stays selected while its popup is open.
        assertTrue(sliderButton.isSelected());

        List<SliderSectionView> sections = new ArrayList<>();
        collect(slider, SliderSectionView.class, sections);
        assertEquals(2, sections.size());
        assertEquals("Living", ((TextView) sections.get(0).findViewById(R.id.slider_section_text)).getText().toString());
        assertEquals("Garden", ((TextView) sections.get(1).findViewById(R.id.slider_section_text)).getText().toString());
        // The Garden section starts at page 3, in the pager's second pair.
        sections.get(1).findViewById(R.id.slider_section_text).performClick();
        assertEquals(1, slider.getViewPager().getCurrentItem());

        List<SliderDoublePageView> pairs = new ArrayList<>();
        collect(slider.getViewPager(), SliderDoublePageView.class, pairs);
        SliderDoublePageView second = null;
        // The pager can hold several pairs, so the one at position 1 is picked by its position. If
        // none matches, second stays null and the next line throws.
        for (SliderDoublePageView pair : pairs) {
            if (pair.getPosition() == 1) {
                second = pair;
            }
        }
        assertEquals(3, second.getRightPage().getPosition());
        second.findViewById(R.id.mosaic_right_page).performClick();
        // The tap on the right thumbnail must bring the reader to page 3 before waitFor returns.
        waitFor(host, () -> displayedPosition(reader) == 3);
    }

    /**
     * Adds v if it has the type, then recurses into each child, so nested matches are collected as
     * well.
     */
    static <T extends View> void collect(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) {
            out.add(type.cast(v));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), type, out);
            }
        }
    }
}
