/*
 * Shows up to four issue covers side by side as one unit. Each constructor inflates the four-cover
 * layout into this LinearLayout and then looks up its four IssueViewSmall slots. The smartphone
 * pager adapter creates one container per page and calls setItems with four items, their absolute
 * positions and their prices. Slots whose item is null are hidden.
 */
package com.selsaria.viewerplus.application.newsstand.smartphone;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.issue.OnCoverClickListener;
import com.selsaria.viewerplus.application.newsstand.tablet.IssueViewSmall;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogKey;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogSectionItem;

public class FourCoversContainer extends LinearLayout {

    private IssueViewSmall first;
    private IssueViewSmall second;
    private IssueViewSmall third;
    private IssueViewSmall fourth;

    public FourCoversContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.template_newsstand_4cover_container, this);
        init();
    }

    public FourCoversContainer(Context context) {
        super(context);
        inflate(context, R.layout.template_newsstand_4cover_container, this);
        init();
    }

    /**
     * Must run after inflate, because the four slots only exist once the layout has been inflated
     * into this view; called earlier, the lookups would find nothing.
     */
    private void init() {
        first = (IssueViewSmall) findViewById(R.id.cover_1st);
        second = (IssueViewSmall) findViewById(R.id.cover_2nd);
        third = (IssueViewSmall) findViewById(R.id.cover_3rd);
        fourth = (IssueViewSmall) findViewById(R.id.cover_4th);
    }

    /**
     * Binds each slot on its own. A non-null item goes to its slot with its own position, the
     * shared key and listener, and a false last argument, and the slot is shown. A null item sets
     * the slot GONE so it takes no space. For example, the last page of nine items receives one
     * item and three nulls, leaving a single cover.
     */
    public void setItems(ICatalogKey key, int p1, int p2, int p3, int p4, ICatalogSectionItem fst, ICatalogSectionItem snd, ICatalogSectionItem trd, ICatalogSectionItem fth, String fstPrice, String sndPrice, String trdPrice, String fthPrice, OnCoverClickListener listener) {
        if (fst != null) {
            first.setItem(p1, key, fst, fstPrice, listener, false);
            first.setVisibility(View.VISIBLE);
        } else {
            first.setVisibility(View.GONE);
        }
        if (snd != null) {
            second.setItem(p2, key, snd, sndPrice, listener, false);
            second.setVisibility(View.VISIBLE);
        } else {
            second.setVisibility(View.GONE);
        }
        if (trd != null) {
            third.setItem(p3, key, trd, trdPrice, listener, false);
            third.setVisibility(View.VISIBLE);
        } else {
            third.setVisibility(View.GONE);
        }
        if (fth != null) {
            fourth.setItem(p4, key, fth, fthPrice, listener, false);
            fourth.setVisibility(View.VISIBLE);
        } else {
            fourth.setVisibility(View.GONE);
        }
    }

}
