/*
 * Hosts a MosaicView built for a page position passed in the launch intent, and hands a chosen
 * page back to the caller as an activity result. The selection arrives as a go-to-page broadcast
 * caught by a receiver registered only between onResume and onPause. The receiver puts one less
 * than the received position into the result and finishes. The MosaicView is created only when the
 * intent carries extras; without them the container stays empty. Each resume reports the section
 * to the tracker.
 */
package com.selsaria.viewerplus.application.viewer.mosaic;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.RelativeLayout;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPAppSection;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.receivers.GotoPageReceiver;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.ui.mosaic.MosaicView;

public class MosaicActivity extends Activity{

    private static final Logger log = LoggerFactory.getLogger(MosaicActivity.class);

    MosaicView mosaicView;
    private GotoPageReceiver mGotoPageReceiver = new GotoPageReceiver() {

        @Override
        public void onGotoPage(String sourceId, Long issueId, Long pageId,
                int pagePosition, boolean selfGenerated) {
            Intent intent = new Intent();
            // Returns one less than the received position; for example 12 is returned as 11 under
            // pagePosition.
            intent.putExtra("pagePosition", pagePosition - 1);
            MosaicActivity.this.setResult(Activity.RESULT_OK, intent);
            finish();
        }
    };
    /**
     * Stays -1 when the intent has no extras; if extras exist but lack the key, getInt yields 0
     * instead.
     */
    int pagePosition = -1;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_mosaic);
        
        Intent i = getIntent();
        Bundle b = i.getExtras();
        if (b != null) {
            pagePosition = b.getInt("pagePosition");
            mosaicView = new MosaicView(this, pagePosition);
            mosaicView.setPagePosition(pagePosition);

            RelativeLayout mainLayout = (RelativeLayout)findViewById(R.id.mosaic_container); 
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
            // The mosaic is added inside the layout's container and fills it.
            mainLayout.addView(mosaicView, params);
        }
        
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
        // Paired with the unregister in onPause so page choices are caught only while this screen
        // is in the foreground.
        mGotoPageReceiver.registerReceiver(this);
        
        ICatalogItem catalogItem = VPApplication.getInstance().getIssueManager().getIssue().getCatalogItem();
        VPApplication.getInstance().getVPTracker2().trackAppSectionOpen(VPAppSection.VIEWER_MOSAIC, catalogItem);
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
        // Finishing without setResult leaves the caller with RESULT_CANCELED and no page position.
        case android.R.id.home:
            finish();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }
}
