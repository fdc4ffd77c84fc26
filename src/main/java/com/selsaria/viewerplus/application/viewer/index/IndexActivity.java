/*
 * Shows the current issue's contents as a list and, when an article is tapped, hands a page
 * position back to the caller as an activity result and closes. The tap does not set the result
 * directly: it sends a go-to-page broadcast, and the receiver registered between onResume and
 * onPause catches it, stores one less than the received position and finishes. Pressing Up closes
 * without a result, so the caller sees RESULT_CANCELED. Each resume reports the section to the
 * tracker.
 */
package com.selsaria.viewerplus.application.viewer.index;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPAppSection;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.receivers.GotoPageReceiver;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticle;
import com.selsaria.viewerplus.ui.summary.SummaryAdapter;

public class IndexActivity extends Activity{

    private static final Logger log = LoggerFactory.getLogger(IndexActivity.class);

    /**
     * Active only while resumed (see onResume and onPause), so a broadcast sent while paused is
     * not received here.
     */
    private GotoPageReceiver mGotoPageReceiver = new GotoPageReceiver() {

        @Override
        public void onGotoPage(String sourceId, Long issueId, Long pageId,
                int pagePosition, boolean selfGenerated) {
            Intent intent = new Intent();
            // Stores one less than the received position; for example a position of 5 is returned
            // as 4 under pagePosition.
            intent.putExtra("pagePosition", pagePosition - 1);
            IndexActivity.this.setResult(Activity.RESULT_OK, intent);
            finish();
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_index);

        // The index lists the issue's sections and articles; tapping an article goes to its first page.
        ListView indexList = new ListView(this);
        // Rows come from SummaryAdapter over the catalog item of the issue currently loaded in the
        // issue manager.
        indexList.setAdapter(new SummaryAdapter(this, VPApplication.getInstance().getIssueManager().getIssue().getCatalogItem()));
        indexList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object entry = parent.getItemAtPosition(position);
                // Only IArticle rows respond; taps on any other kind of row do nothing.
                if (entry instanceof IArticle) {
                    IArticle article = (IArticle) entry;
                    GotoPageReceiver.sendBroadcast(IndexActivity.this, VPApplication.getInstance().getIssueManager().getCurrentAppId(),
                            article.getIssueId(), null, article.getFirstPage());
                }
            }
        });
        // The list is added as extra content on top of the inflated layout and fills its parent.
        addContentView(indexList, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        
        ActionBar actionBar = getActionBar();
        if (null != actionBar) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /*
     * 
     * life cycle methods
     * 
     */

    @Override
    protected void onResume() {
        super.onResume();
        log.debug("onResume");
        // Paired with the unregister in onPause so the receiver runs only while this screen is in
        // the foreground.
        mGotoPageReceiver.registerReceiver(this);
        
        ICatalogItem catalogItem = VPApplication.getInstance().getIssueManager().getIssue().getCatalogItem();
        // Sent on every resume, so coming back to this screen is reported again.
        VPApplication.getInstance().getVPTracker2().trackAppSectionOpen(VPAppSection.VIEWER_INDEX, catalogItem);

    }

    @Override
    protected void onPause() {
        super.onPause();
        log.debug("onPause");
        mGotoPageReceiver.unregisterReceiver(this);
    }
    
    /*
     * 
     * action bar
     * 
     */
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // Finishing without setResult leaves the caller with RESULT_CANCELED.
        case android.R.id.home:
            finish();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }
}
