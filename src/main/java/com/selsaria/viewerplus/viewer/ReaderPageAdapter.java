package com.selsaria.viewerplus.viewer;

import android.content.res.Configuration;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.issue.interfaces.IIssue;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;

import java.util.ArrayList;
import java.util.List;

/**
 * Supplies the reader with one ReaderView per index.
 * <p>
 * With one page per view (portrait) index i shows page i. With two pages per view (landscape)
 * index 0 shows an empty left page and page 0, and index i shows pages 2i-1 and 2i, as
 * ReaderActivity.gotoPage and Reader.onConfigurationChanged expect.
 * <p>
 * The pages are those of the issue being read or, for saved pages, the pages listed by
 * issueIds/pageIds in the configuration.
 */
public class ReaderPageAdapter extends BaseAdapter {

    private static final Logger log = LoggerFactory.getLogger(ReaderPageAdapter.class);

    private final ReaderActivity mActivity;
    private final Reader mReader;
    private final ReaderActivity.ReaderConfiguration mReaderConf;
    private final List<IPage> mPages;

    public ReaderPageAdapter(ReaderActivity activity, Reader reader, ReaderActivity.ReaderConfiguration readerConf) {
        mActivity = activity;
        mReader = reader;
        mReaderConf = readerConf;

        IIssue issue = VPApplication.getInstance().getIssueManager().getIssue();
        // -1 selects the saved-pages mode.
        if (readerConf.issueId != -1) {
            mPages = issue.getPages(readerConf.issueId);
        } else {
            mPages = new ArrayList<IPage>();
            if (readerConf.pageIds != null && readerConf.issueIds != null) {
                // issueIds and pageIds are parallel: entry k of each names one page. Pages not
                // found are skipped, so there may be fewer pages than ids.
                for (int k = 0; k < readerConf.pageIds.size(); k++) {
                    IPage page = issue.getPageForId(readerConf.issueIds.get(k), readerConf.pageIds.get(k));
                    if (page != null) {
                        mPages.add(page);
                    }
                }
            }
        }
        log.debug("pages: " + mPages.size());
    }

    private int getPagesPerView() {
        if (mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // The landscape count is shared by all configurations; the portrait count is per
            // configuration.
            return ReaderActivity.ReaderConfiguration.getNumPagesInLandscape();
        }
        return mReaderConf.numPagesInPortrait;
    }

    @Override
    public int getCount() {
        if (getPagesPerView() == 2) {
            // One extra index for the blank left page: 5 pages give 3 spreads
            // ([blank,0],[1,2],[3,4]), 6 give 4, the last with only page 5.
            return mPages.size() / 2 + 1;
        }
        return mPages.size();
    }

    @Override
    public Object getItem(int position) {
        // The item is the index itself.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The reader's size, or the screen's before the first layout.
        int width = mReader.getWidth();
        int height = mReader.getHeight();
        // Both are 0 before the first layout.
        if (width == 0 || height == 0) {
            DisplayMetrics metrics = mActivity.getResources().getDisplayMetrics();
            width = metrics.widthPixels;
            height = metrics.heightPixels;
        }

        PageView left;
        PageView right = null;
        if (getPagesPerView() == 2) {
            // Each page of a spread gets half the width.
            Point area = new Point(width / 2, height);
            if (position == 0) {
                // A PageView with no page stands for the blank left page.
                left = new PageView(mActivity, null, area, PageView.PagePosition.LEFT);
                right = createPageView(0, area, PageView.PagePosition.RIGHT);
            } else {
                left = createPageView(2 * position - 1, area, PageView.PagePosition.LEFT);
                right = createPageView(2 * position, area, PageView.PagePosition.RIGHT);
            }
        } else {
            left = createPageView(position, new Point(width, height), PageView.PagePosition.LEFT);
        }
        // convertView is not reused; every call builds new page views.
        return new ReaderView(mActivity, mReader, left, right);
    }

    /** Null past the last page. */
    private PageView createPageView(int index, Point area, PageView.PagePosition pagePosition) {
        // Null past either end, so the last spread of an even page count has no right page.
        if (index < 0 || index >= mPages.size()) {
            return null;
        }
        return new PageView(mActivity, new PDFPage(mPages.get(index)), area, pagePosition);
    }
}
