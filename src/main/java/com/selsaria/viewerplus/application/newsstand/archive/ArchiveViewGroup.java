/*
 * Renders one year section: a label showing the year and a flow layout filled with one
 * ArchiveIssueView per catalog item. Each issue view is given the current app id from the catalog
 * manager.
 */
package com.selsaria.viewerplus.application.newsstand.archive;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.graphic.FlowLayout;

import java.util.List;

public class ArchiveViewGroup extends LinearLayout {

    private FlowLayout views;
    private TextView label;

    public ArchiveViewGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public ArchiveViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ArchiveViewGroup(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        inflate(context, R.layout.view_archive_viewgroup, this);
        this.views = (FlowLayout) findViewById(R.id.archive_viewgroup_flow_layout);
        this.label = (TextView) findViewById(R.id.archive_view_group_label);
    }

    /**
     * Clears the previous children first, so a recycled group shows only the new year's issues.
     * Each issue view is set up before it is added, so its state handling runs while the view has
     * no parent.
     */
    public void setItems(String year, List<ICatalogItem> items) {
        label.setText(year);
        views.removeAllViews();
        for (ICatalogItem item : items) {
            ArchiveIssueView v = new ArchiveIssueView(this.getContext());
            v.setItem(item, VPApplication.getInstance().getCatalogManager().getCurrentAppId());
            views.addView(v);
        }
    }

    /**
     * Gives access to the container that holds the issue views.
     */
    public FlowLayout getFlowLayout() {
        return views;
    }

}
