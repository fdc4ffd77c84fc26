package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's own ViewPager subclass, kept under the support package name the cover pagers import;
 * it is not part of the support library and adds nothing to ViewPager.
 */
public class ViewPagerCustom extends ViewPager {

    /**
     * Used when the pager is built in code; the two-argument form is the one layout inflation
     * calls.
     */
    public ViewPagerCustom(Context context) {
        super(context);
    }

    public ViewPagerCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
