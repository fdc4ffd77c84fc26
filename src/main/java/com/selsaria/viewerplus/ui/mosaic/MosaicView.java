/*
 * Shows the current issue's pages as a grid of thumbnails with labels. The page list is read once
 * in the constructor and serves both the adapter and the tap handler, so a grid index names the
 * same page in both. mPagePosition holds the 1-based position to highlight; setPagePosition
 * changes it, redraws the cells and scrolls to the matching index.
 */
package com.selsaria.viewerplus.ui.mosaic;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.receivers.GotoPageReceiver;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;
import com.selsaria.viewerplus.core.utils.VPUtilities;

import java.util.List;

/**
 * A grid of the thumbnails of the current issue's pages. The page at the given 1-based position
 * is highlighted and scrolled into view; a tap on a page broadcasts a goto-page event with its
 * 1-based position.
 */
public class MosaicView extends GridView {

    private static final Logger log = LoggerFactory.getLogger(MosaicView.class);

    private static final String RASTER_SIZE = "30";
    private static final int COLUMN_WIDTH_DP = 120;
    private static final int THUMB_HEIGHT_DP = 150;
    private static final int SPACING_DP = 8;
    private static final int SELECTED_COLOR = Color.LTGRAY;

    private final List<IPage> mPages;
    private int mPagePosition;

    public MosaicView(Context context, int pagePosition) {
        super(context);
        mPagePosition = pagePosition;

        // The issue id comes from the current issue's catalog item and selects that issue's pages.
        long issueId = VPApplication.getInstance().getIssueManager().getIssue().getCatalogItem().getId();
        mPages = VPApplication.getInstance().getIssueManager().getIssue().getPages(issueId);

        int spacing = VPUtilities.dpToPx(context, SPACING_DP);
        // Auto-fit with stretched columns fits as many 120 dp columns with 8 dp gaps as the width
        // allows and shares the spare width among them.
        setNumColumns(AUTO_FIT);
        setColumnWidth(VPUtilities.dpToPx(context, COLUMN_WIDTH_DP));
        setStretchMode(STRETCH_COLUMN_WIDTH);
        setHorizontalSpacing(spacing);
        setVerticalSpacing(spacing);
        setPadding(spacing, spacing, spacing, spacing);
        setAdapter(new MosaicAdapter());

        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The grid index is the list index, so the tapped page is read straight from the
                // list.
                IPage page = mPages.get(position);
                log.debug("page tapped: " + page.getPosition());
                // The broadcast carries the current app id and the page's issue id, id and 1-based
                // position.
                GotoPageReceiver.sendBroadcast(getContext(), VPApplication.getInstance().getIssueManager().getCurrentAppId(),
                        page.getIssueId(), page.getId(), page.getPosition());
            }
        });
    }

    /**
     * Highlights the page at this 1-based position and scrolls to it.
     */
    public void setPagePosition(int pagePosition) {
        mPagePosition = pagePosition;
        ((BaseAdapter) getAdapter()).notifyDataSetChanged();
        // Grid indexes are 0-based but positions are matched by value: with pages at positions 1
        // to 10, setPagePosition(5) selects index 4, and a position with no page only redraws the
        // highlight without scrolling.
        for (int i = 0; i < mPages.size(); i++) {
            if (mPages.get(i).getPosition() == pagePosition) {
                setSelection(i);
                break;
            }
        }
    }

    private class MosaicAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mPages.size();
        }

        @Override
        public Object getItem(int position) {
            return mPages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return mPages.get(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Context context = parent.getContext();
            LinearLayout cell = (LinearLayout) convertView;
            // A new cell is built with the thumbnail as child 0 and the label as child 1, the
            // order the lookups below rely on.
            if (cell == null) {
                cell = new LinearLayout(context);
                cell.setOrientation(LinearLayout.VERTICAL);
                cell.setGravity(Gravity.CENTER_HORIZONTAL);
                ImageView thumb = new ImageView(context);
                thumb.setScaleType(ImageView.ScaleType.FIT_CENTER);
                cell.addView(thumb, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        VPUtilities.dpToPx(context, THUMB_HEIGHT_DP)));
                TextView label = new TextView(context);
                label.setGravity(Gravity.CENTER_HORIZONTAL);
                cell.addView(label, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
            }

            IPage page = mPages.get(position);
            ImageView thumb = (ImageView) cell.getChildAt(0);
            TextView label = (TextView) cell.getChildAt(1);
            // decodeFile gives null for a raster not downloaded yet, which leaves the cell empty.
            thumb.setImageBitmap(BitmapFactory.decodeFile(VPApplication.getInstance().getFileManager()
                    .getIssuePageRaster(page.getIssueId(), RASTER_SIZE, page.getPosition()).getAbsolutePath()));
            // A page without a label shows its 1-based position instead, e.g. 7.
            label.setText(page.getLabel() != null ? page.getLabel() : String.valueOf(page.getPosition()));
            // The background is set in both cases, because a recycled cell may still carry the
            // highlight of another page.
            cell.setBackgroundColor(page.getPosition() == mPagePosition ? SELECTED_COLOR : Color.TRANSPARENT);
            return cell;
        }
    }
}
