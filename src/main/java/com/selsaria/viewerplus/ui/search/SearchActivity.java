/*
 * Lets the user search the text of the current issue and send a chosen page back to the caller. On
 * tablets the search field comes from the layout and is wired in onCreate. On phones that field is
 * hidden, and a field in the action bar is wired in onCreateOptionsMenu with the same watcher
 * logic. Text of three or more characters is split on spaces and looked up with getPageTerms, and
 * a new SearchAdapter fills the list. A result click comes back through mGotoPageReceiver as
 * RESULT_OK with "pagePosition", followed by a forced finish.
 */
package com.selsaria.viewerplus.ui.search;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPAppSection;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.receivers.GotoPageReceiver;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPageTerm;
import com.selsaria.viewerplus.core.utils.VPUtilities;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends Activity {

	private static final Logger log = LoggerFactory.getLogger(SearchActivity.class);
	/**
	 * Intent extra key for the issue id, read as a long with -1 when it is absent.
	 */
	public static final String EXTRA_ISSUE_ID = "issueId";
	private RelativeLayout containerSearchEdit;
	private View separator;
	private boolean isTablet;
	/**
	 * Passed unchanged to getPageTerms on every search, so a missing extra searches with -1.
	 */
	private Long issueId;
	private SearchAdapter searchAdapter;
	private Button clearBtn;
	private ListView searchView;
	private EditText searchText;
	/**
	 * Assigned only on phones, in onCreateOptionsMenu.
	 */
	private MenuItem mSearchItem = null;

	/**
	 * Handles the broadcast that SearchAdapter rows send on click. Only pagePosition is forwarded
	 * to the caller, and finish(true) skips the keyboard check in finish().
	 */
	GotoPageReceiver mGotoPageReceiver = new GotoPageReceiver() {
		@Override
		public void onGotoPage(String appId, Long issueId, Long pageId, int pagePosition, boolean selfGenerated) {
			Intent intent = new Intent();
			intent.putExtra("pagePosition", pagePosition);
			SearchActivity.this.setResult(RESULT_OK, intent);
			SearchActivity.this.finish(true);
		}
	};
	/**
	 * Once set by finish(boolean), finish() closes the activity even while the keyboard is
	 * showing.
	 */
	private boolean mForced = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		issueId = getIntent().getLongExtra(EXTRA_ISSUE_ID, -1);
		isTablet = VPUtilities.isTablet();
		containerSearchEdit = (RelativeLayout) findViewById(R.id.container_edit_search);
		separator = findViewById(R.id.separator);
		searchView = (ListView) findViewById(R.id.results_content);
		// On tablets searchText and clearBtn come from the layout. On phones they stay null until
		// onCreateOptionsMenu runs.
		if (isTablet) {
			searchText = (EditText) findViewById(R.id.search_edittext);
			searchText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_action_search, 0, 0, 0);
			clearBtn = (Button) findViewById(R.id.clear_text);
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
					trackEventWithTimer();
					// INVISIBLE rather than GONE, so the button keeps its space in the layout
					// while hidden.
					clearBtn.setVisibility((searchText.getText().toString().length() > 0) ? View.VISIBLE : View.INVISIBLE);
					// Searches only from three characters: "ab" clears the list, while "abc" runs
					// a query.
					if (searchText.getEditableText().toString().length() >= 3) {

						// Splits on single spaces: "red car" gives [red, car], "red  car" gives
						// [red, "", car], and a trailing space is dropped by String.split.
						String[] termsArr = searchText.getEditableText().toString().split(" ");
						ArrayList<String> terms = new ArrayList<String>();
						for (int i = 0; i < termsArr.length; i++) {
							terms.add(termsArr[i]);
						}
						List<IPageTerm> pages = VPApplication.getInstance().getIssueManager().getIssue().getPageTerms(issueId, terms);
						// A fresh adapter replaces the previous one on each qualifying change, so
						// results never accumulate across keystrokes.
						searchAdapter = new SearchAdapter(SearchActivity.this, new TextView(SearchActivity.this).getId(), pages, searchText);
						searchView.setAdapter(searchAdapter);
					} else {
						clearResults();
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					// Logs the change window only. The phone watcher does the same work without
					// this line.
					log.debug("Start: " + start + " -- Count: " + count + " -- After: " + after);
					// se il testo è vuoto rimetto la lente di ingrandimento, se non è vuoto non la metto
					if (s.toString().length() == 0 && count == 0 && start == 0) {
						searchText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_action_search, 0, 0, 0);
					}

				}

				@Override
				public void afterTextChanged(Editable s) {
					// Hides the leading search icon as soon as the field has any text, and puts it
					// back when the field is emptied.
					if (s.toString().length() > 0) {
						searchText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
					} else {
						searchText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_action_search, 0, 0, 0);
					}
				}
			});

		} else {
			// Phones use the action-bar field instead, so the in-layout field and its separator
			// are hidden.
			containerSearchEdit.setVisibility(View.GONE);
			separator.setVisibility(View.GONE);
		}
		ActionBar actionBar = getActionBar();
		// The up arrow arrives as android.R.id.home in onMenuItemSelected.
		if (actionBar != null)
			actionBar.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Only phones inflate the search menu. Tablets return true with an empty menu.
		if (!isTablet) {
			getMenuInflater().inflate(R.menu.search_actionbar_menu, menu);
			mSearchItem = menu.findItem(R.id.menu_search);
			// The field and clear button live inside the menu item's action view, not in the
			// activity layout.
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

				@SuppressWarnings("unchecked")
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					trackEventWithTimer();
					log.debug("entering onTextChanged method");
					EditText tv = searchText;
					if (tv != null) {
						clearBtn.setVisibility((searchText.getText().toString().length() > 0) ? View.VISIBLE : View.INVISIBLE);
						log.debug("tv is not null");
						// Same three-character threshold and space split as the tablet watcher.
						if (searchText.getEditableText().toString().length() >= 3) {
							String[] termsArr = searchText.getEditableText().toString().split(" ");
							ArrayList<String> terms = new ArrayList<String>();
							for (int i = 0; i < termsArr.length; i++) {
								terms.add(termsArr[i]);
							}
							List<IPageTerm> pages = VPApplication.getInstance().getIssueManager().getIssue().getPageTerms(issueId, terms);
							searchAdapter = new SearchAdapter(SearchActivity.this, new TextView(SearchActivity.this).getId(), pages, searchText);
							searchView.setAdapter(searchAdapter);
						} else {
							clearResults();
						}
					} else
						log.debug("tv is null");

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					if (s.toString().length() == 0 && count == 0 && start == 0) {
						searchText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_action_search, 0, 0, 0);
					}
				}

				@Override
				public void afterTextChanged(Editable s) {
					if (s.toString().length() > 0) {
						searchText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
					} else {
						searchText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_action_search, 0, 0, 0);
					}
				}
			});

		}
		return true;
	}

	/**
	 * Called on every text change in both watchers. It sends the current query and the issue's
	 * catalog item to the tracker, always with 3000 as the last argument.
	 */
	private void trackEventWithTimer() {
		ICatalogItem catalogItem = VPApplication.getInstance().getIssueManager().getIssue().getCatalogItem();
		VPApplication.getInstance().getVPTracker2().trackIssueTextSearch(catalogItem, searchText.getEditableText().toString(), 3000);

	}

	@SuppressWarnings("unchecked")
	private void clearResults() {
		List<IPageTerm> pages = new ArrayList<IPageTerm>();
		searchAdapter = new SearchAdapter(this, new TextView(this).getId(), pages, searchText);
		searchView.setAdapter(searchAdapter);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

		int itemId = item.getItemId();
		switch (itemId) {
			case android.R.id.home: {
				// onBackPressed finishes through the overridden finish(), so a visible keyboard is
				// hidden first instead of closing the screen.
				onBackPressed();
				break;
			}
			default:
				break;
		}
		// Returns true for every item, including ones not handled in the switch.
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		log.debug("onResume");
		// Registered here and unregistered in onPause, so go-to-page broadcasts are handled only
		// while this screen is in the foreground.
		mGotoPageReceiver.registerReceiver(this);

		ICatalogItem item = VPApplication.getInstance().getIssueManager().getIssue().getCatalogItem();
		// Reports the search section as opened on every resume, not only on first creation.
		VPApplication.getInstance().getVPTracker2().trackAppSectionOpen(VPAppSection.VIEWER_SEARCH, item);

	}

	@Override
	protected void onPause() {
		super.onPause();
		log.debug("onPause");
		mGotoPageReceiver.unregisterReceiver(this);

	}

	private void finish(boolean forced) {
		// The flag is never reset, so every later finish() call is forced too.
		mForced = forced;
		finish();
	}

	// Unless forced, a visible soft keyboard is hidden instead of closing the activity
	@Override
	public void finish() {
		if (mForced || !VPUtilities.hideSoftInput(searchText))
			super.finish();
	}

}
