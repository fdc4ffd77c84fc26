/*
 * Shows every issue of the configured app in a grid and narrows it as the user types into a search
 * field in the action bar. onCreate loads the issues from the catalog and builds the
 * IssueSearchResultAdapter. onCreateOptionsMenu later wires the field's text watcher and the clear
 * button, which call the adapter's performSearch and clearResults. The adapter must exist before
 * the menu is built, which the order of the activity callbacks provides.
 */
package com.selsaria.viewerplus.application.newsstand.search;

import android.app.ActionBar;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogSectionItem;
import com.selsaria.viewerplus.core.utils.VPUtilities;

import java.util.List;

/**
 * Activity who displays a search result of the available issue
 */
public class IssueSearchActivity extends Activity {

    private static final Logger log = LoggerFactory.getLogger(IssueSearchActivity.class);

    private GridView resultsGridView;
    private IssueSearchResultAdapter adapter;

    private MenuItem mSearchItem = null;
    private EditText searchText;
    private Button clearBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_issue);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Search activity is not rotatable on Smartphone.
        if (VPUtilities.isSmartphone()) {
            // When VPUtilities reports a smartphone the activity is locked to portrait; otherwise
            // orientation follows the device.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        resultsGridView = (GridView) findViewById(R.id.results_grid);

        String appId = VPApplication.getInstance().getVPConfiguration().getAppId();
        // Requests the issues for this app id with the "_ALL_" argument as given; the adapter
        // keeps this list as the unfiltered base it filters from.
        List<ICatalogSectionItem> issues = VPApplication.getInstance().getCatalogManager().getCatalog().
                getIssues(appId, "_ALL_");
        // The resource id 0 is never used for inflation, since the adapter builds its own
        // KioskIssueView rows in getView.
        adapter = new IssueSearchResultAdapter(this, 0, issues);
        resultsGridView.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        log.debug("onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        log.debug("onPause");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // When the activity handles a configuration change itself, the grid is not rebuilt, so the
        // column count is read again from resources to pick up the value for the new
        // configuration.
        resultsGridView.setNumColumns(getResources().getInteger(R.integer.issue_search_grid_rows));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        log.debug("onCreateOptionsMenu");
        getMenuInflater().inflate(R.menu.search_actionbar_menu, menu);

        mSearchItem = menu.findItem(R.id.menu_search);

        // The text field and clear button live in the menu item's action view, so they exist only
        // once the menu has been inflated.
        searchText = (EditText) mSearchItem.getActionView().findViewById(R.id.search_edittext);
        searchText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_action_search, 0, 0, 0);

        clearBtn = (Button) mSearchItem.getActionView().findViewById(R.id.clear_text);
        clearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchText.setText("");
                clearResults();
            }
        });

        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                log.debug("onTextChanged: %s count %d", s, count);
                // Three or more characters run a search and shorter text shows the full list
                // again, so "ab" lists every issue while "abc" keeps only issues whose label
                // contains it, ignoring case.
                if (s.length() > 2) {
                    performSearch(s);
                } else {
                    clearResults();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                log.debug(String.format("beforeTextChanged - Start: %d Count %d After %d", start, count, after));
                // Puts the search icon back when the field is still empty as the change begins.
                if (s.toString().length() == 0 && count == 0 && start == 0) {
                    searchText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_action_search, 0, 0, 0);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                log.debug("afterTextChanged");
                // The leading search icon shows only while the field is empty and is removed as
                // soon as it holds any text.
                if (s.toString().length() > 0) {
                    searchText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                } else {
                    searchText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_action_search, 0, 0, 0);
                }
            }

        });

        return true;
    }


    private void performSearch(CharSequence s) {
        adapter.performSearch(s.toString());
    }

    private void clearResults() {
        adapter.clearResults();
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            case android.R.id.home: {
                onBackPressed();
                break;
            }
        }
        // Every menu item, handled or not, is reported as consumed.
        return true;
    }
}
