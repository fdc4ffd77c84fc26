/*
 * Text tab for a category bar that keeps its text centred with a fixed horizontal padding of 25 on
 * each side.
 */
package com.selsaria.viewerplus.application.newsstand.tablet;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;

import com.selsaria.viewerplus.graphic.TypefacedTextView;

public class CategoryBarTab extends TypefacedTextView {

    private static final int PADDING = 25;

    public CategoryBarTab(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public CategoryBarTab(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CategoryBarTab(Context context) {
        super(context);
        init();
    }

    private void init() {
        setPadding(PADDING, 0, PADDING, 0);
        setGravity(Gravity.CENTER);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        // The same padding is reapplied in either state, so selecting a tab changes only its
        // selected state and leaves its text in place.
        if (selected) {
            setPadding(PADDING, 0, PADDING, 0);
        } else {
            setPadding(PADDING, 0, PADDING, 0);
        }
    }
}
