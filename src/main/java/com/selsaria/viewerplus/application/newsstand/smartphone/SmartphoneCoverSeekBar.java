package com.selsaria.viewerplus.application.newsstand.smartphone;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

/**
 * The SmartphoneCoverSeekBar is the little ruler under the covers.
 */
public class SmartphoneCoverSeekBar extends SeekBar {
    ShapeDrawable thumb;
    int maxIssue;

    public SmartphoneCoverSeekBar(Context context) {
        super(context);
    }

    public SmartphoneCoverSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SmartphoneCoverSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Called from setMax on every change of the maximum, so a fresh thumb replaces any earlier one
     * each time.
     */
    private void initizializeSeekBar(int maxIssue) {
        this.maxIssue = maxIssue;
        thumb = new ShapeDrawable(new RectShape());
        thumb.getPaint().setColor(Color.rgb(95,87,88));
        thumb.setIntrinsicHeight(5);

        // Thumb width in pixels for three or more issues; for exactly two it is instead the
        // measured width minus this, so it depends on the bar having been measured already.
        int leftSpaceWidth = 200;
        switch(this.maxIssue) {
            // a single issue needs no seek bar
            case 1:
                this.setVisibility(View.INVISIBLE);
                break;
            // the thumb spans the measured width minus the left space
            case 2:
                thumb.setIntrinsicWidth(getMeasuredWidth() - leftSpaceWidth);
                this.setThumb(thumb);
                break;
            // fixed-width thumb, padded by half its width on both sides
            default:
                thumb.setIntrinsicWidth(leftSpaceWidth);
                this.setPadding(thumb.getIntrinsicWidth()/2, 0, thumb.getIntrinsicWidth()/2, 0);
                this.setThumb(thumb);
                break;
        }
    }

    /**
     * The argument is the number of issues, so the bar range is 0 to count - 1; for example 5
     * issues give positions 0 to 4.
     */
    @Override
    public synchronized void setMax(int max_asc) {
        super.setMax(max_asc - 1);
        initizializeSeekBar(max_asc);
    }
}
