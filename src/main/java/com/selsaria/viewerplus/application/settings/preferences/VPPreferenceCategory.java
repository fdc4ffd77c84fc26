/*
 * Styles preference category headers: the title text is drawn grey at 12dip in the font manager's
 * "medium" typeface, and each header row gets a fixed height.
 */
package com.selsaria.viewerplus.application.settings.preferences;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.selsaria.viewerplus.graphic.VPFontManager;

public class VPPreferenceCategory extends PreferenceCategory {
    public VPPreferenceCategory(Context context) {
        super(context);
    }

    public VPPreferenceCategory(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public VPPreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        Typeface myTypeface = VPFontManager.getInstance(getContext()).getTypeFace("medium");

        // The cast holds only when the category layout's root view is a TextView; any other root
        // makes it throw ClassCastException.
        TextView categoryTitle = (TextView) super.onCreateView(parent);
        categoryTitle.setTextColor(Color.parseColor("#999999"));
        categoryTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        categoryTitle.setTypeface(myTypeface);
        return categoryTitle;

    }

    @Override
    public View getView(View convertView, ViewGroup parent) {
        View v = super.getView(convertView, parent);
        // LayoutParams takes pixels, so 48 is raw pixels and the header's physical height varies
        // with screen density.
        final AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,48);
        v.setLayoutParams(params);
        return v;
    }
}
