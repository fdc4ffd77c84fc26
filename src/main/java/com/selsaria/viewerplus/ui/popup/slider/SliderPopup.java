/*
 * Builds the page-slider popup from the current issue held by the application's issue manager:
 * consecutive articles sharing a section id are grouped into SectionWrapper page ranges, and each
 * range gets a SliderSectionView in a horizontal strip tied to the HorizontalSlidePage pager. A
 * range ends one page before the next section's first article, or at that first page when that
 * would fall at or before the range start; the last range ends at the last page's position. The
 * strip is hidden when there is at most one range or when a later section has no section data. The
 * Observer callback does nothing.
 */
package com.selsaria.viewerplus.ui.popup.slider;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.issue.interfaces.IIssue;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.SectionWrapper;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticle;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.ISection;
import com.selsaria.viewerplus.ui.popup.Popup;
import com.selsaria.viewerplus.ui.popup.slider.views.HorizontalSlidePage;
import com.selsaria.viewerplus.ui.popup.slider.views.SliderSectionView;
import com.selsaria.viewerplus.ui.toolbar.ToolbarImageButtonSelectable;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class SliderPopup extends Popup implements Observer {

    private static final Logger log = LoggerFactory.getLogger(SliderPopup.class);

    private HorizontalSlidePage slidePages;
    private HorizontalScrollView sectionsContainer;

    private List<IArticle> articles;

    public SliderPopup(Context context, ToolbarImageButtonSelectable anchor) {
        super(context, anchor);
        init(context);
    }

    List<SectionWrapper> sectionsList;
    int lastSection = 0;

    private void init(Context ctx) {
        inflate(ctx, R.layout.popup_slider, this);

        slidePages = (HorizontalSlidePage) findViewById(R.id.horizontal_slide_page);

        sectionsContainer = (HorizontalScrollView) findViewById(R.id.sections_scrollview);
        sectionsContainer.setVerticalFadingEdgeEnabled(false);
        sectionsContainer.setHorizontalFadingEdgeEnabled(false);
        sectionsContainer.setVerticalScrollBarEnabled(false);
        sectionsContainer.setHorizontalScrollBarEnabled(false);
        // HorizontalScrollView accepts a single direct child, so section views go into this
        // LinearLayout instead.
        LinearLayout theOnlyOneDirectChild = new LinearLayout(ctx);
        theOnlyOneDirectChild.setLayoutParams(sectionsContainer.getLayoutParams());
        sectionsContainer.addView(theOnlyOneDirectChild);

        // Requires the issue manager to hold an issue with a catalog item; its id keys the article
        // and page lookups.
        long issueId = VPApplication.getInstance().getIssueManager().getIssue().getCatalogItem().getId();
        articles = VPApplication.getInstance().getIssueManager().getIssue().getArticles(issueId);
        IIssue issue = VPApplication.getInstance().getIssueManager().getIssue();
        List<IPage> pages = VPApplication.getInstance().getIssueManager().getIssue().getPages(issueId);
        // The page list must be non-empty, since index size - 1 is read; this position closes the
        // final range.
        int lastPdfPage = pages.get(pages.size() - 1).getPosition();

        log.debug("articles.size(): " + articles.size());

        sectionsList = new ArrayList<>();
        SectionWrapper currentSection = null;
        // Grouping works on runs: a section id seen again after a different one starts a new range
        // rather than extending the earlier one.
        for (IArticle article : articles) {

            // The first article opens the first range, which gets a title only if the section
            // lookup finds a match.
            if (currentSection == null) {

                /** get the name of the section start to create the section element **/
                ISection sectionResult = issue.getSectionsForId(article.getSectionId());
                currentSection = new SectionWrapper();
                currentSection.setSectionId(article.getSectionId());
                log.error("getSectionForId=" + article.getSectionId());
                if (sectionResult != null) {
                    String temp;
                    temp = sectionResult.getTitle();
                    currentSection.setTitle(temp);
                }
                currentSection.setFirstPage(article.getFirstPage());
            } else {

                /** check if a new section has began **/
                if (currentSection.getSectionId().compareTo(article.getSectionId()) != 0) {
                    /** close the current section **/
                    if ((article.getFirstPage() - 1) <= currentSection.getFirstPage()) {
                        // Example: a range starting at 4 followed by a section starting at 5 gives
                        // 5 - 1 = 4, not after 4, so this range ends at 5, sharing that page with
                        // the next.
                        currentSection.setLastPage(article.getFirstPage());
                    } else {
                        // Example: a range starting at 4 followed by a section starting at 10 ends
                        // at 9.
                        currentSection.setLastPage(article.getFirstPage() - 1);
                    }
                    sectionsList.add(currentSection);

                    /** create a new section **/

                    currentSection = new SectionWrapper();
                    currentSection.setSectionId(article.getSectionId());

                    // A missing section here leaves the range untitled and also hides the whole
                    // strip, unlike the first range, which is only left untitled.
                    if (issue.getSectionsForId(article.getSectionId()) != null)
                        currentSection.setTitle(issue.getSectionsForId(article.getSectionId()).getTitle());
                    else
                        sectionsContainer.setVisibility(View.GONE);

                    currentSection.setFirstPage(article.getFirstPage());
                }
            }

        }

        // Null only when there were no articles; then no ranges exist and the strip is hidden
        // below.
        if (currentSection != null) {
            currentSection.setLastPage(lastPdfPage);
            sectionsList.add(currentSection);
        }


        /** spawn graphically sections **/
        for (SectionWrapper section : sectionsList) {
            SliderSectionView sview = new SliderSectionView(ctx, slidePages);
            sview.setSection(section);
            theOnlyOneDirectChild.addView(sview);

            log.debug("SECTION:\t \n         id= " + section.getSectionId() + "\n         firstPage= " + section.getFirstPage() + "\n         lastPage= " + section.getLastPage());

        }

        // With zero or one range there is nothing to choose between, so the strip is hidden.
        if (sectionsList.size() <= 1)
            sectionsContainer.setVisibility(View.GONE);
    }

    @Override
    public void update(Observable observable, Object o) {
    }

    public ViewPager getViewPager() {
        return slidePages;
    }
}
