/*
 * Binds each RssItem to a VPRssSingleView cell of the RSS grid.
 */
package com.selsaria.viewerplus.ui.rss.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.selsaria.viewerplus.ui.rss.VPRssSingleView;

import java.util.List;

import nl.matshofman.saxrssreader.RssItem;

/**
 * Feeds the RSS grid: each cell is a {@link VPRssSingleView}, reused when the grid recycles it.
 */
public class VPRssAdapter extends ArrayAdapter<RssItem> {

    public VPRssAdapter(Context context, int resource, List<RssItem> objects) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        VPRssSingleView view;
        // A null convertView, or one of another type, fails the instanceof check and gets a new
        // cell; a reused cell is simply given the new item.
        if (convertView instanceof VPRssSingleView) {
            view = (VPRssSingleView) convertView;
        } else {
            view = new VPRssSingleView(getContext());
        }
        view.setItem(getItem(position));
        return view;
    }
}
