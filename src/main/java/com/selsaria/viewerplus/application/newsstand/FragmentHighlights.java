/*
 * Shows the catalog's highlighted issues as a list of saved items, one issue at a time, chosen
 * through a horizontal tab bar whose tabs are the keys of the issues map. onCreateView loads the
 * map, sets the empty-state icon and texts, and builds the tabs. onResume reloads the map, clamps
 * the remembered tab and rebuilds both the list and tab adapters. The field position carries the
 * selected tab from the selection listener to onResume, and the retained instance keeps it across
 * activity recreation.
 */
package com.selsaria.viewerplus.application.newsstand;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.saveditem.HighlightsItemsAdapter;
import com.selsaria.viewerplus.core.VPAppSection;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.graphic.HorizontalListView;
import com.selsaria.viewerplus.ui.fragments.VPFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FragmentHighlights extends VPFragment {

  private static final Logger log = LoggerFactory.getLogger(FragmentHighlights.class);

  private ListView pagesView;
  private TextView text;
  private TextView label;
  private ImageView icon;
  private HorizontalListView categoryBar;

  private Map<String, List<ICatalogItem>> issues;

  int position = 0;

  /**
   * Builds one tab per key of issues, using the key as both label and tag, in the map's iteration
   * order. Selection code turns a tab index back into a key through this same list, so it relies
   * on that order staying the same between calls. issues must be set first.
   */
  protected List<VPTab> getTabs() {
    List<VPTab> tabs = new ArrayList<VPTab>();

    for (String issueDate : issues.keySet()) {
      tabs.add(new VPTab(issueDate, issueDate));
    }

    return tabs;
  }

  /**
   * Needs pagesView and issues set beforehand, because the first tab's items are shown at once.
   * With no tabs the bar is hidden and pagesView gets no adapter here.
   */
  private void initTabs(View inflatedFragmentView) {
    categoryBar = (HorizontalListView) inflatedFragmentView.findViewById(R.id.category_bar);
    if (getTabs().size() > 0) {
      categoryBar.setAllowItemSelection(true);
      categoryBar.setForceChildreHeightToFillParent(true);
      categoryBar.setAdapter(new SavedPagesTabsAdapter(getTabs()));
      categoryBar.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

          // Rebuilds the tab list to turn pos into a key; with keys in order "A", "B", pos 1 shows
          // the items stored under "B".
          pagesView.setAdapter(new HighlightsItemsAdapter(getActivity(), 0, issues.get(FragmentHighlights.this.getTabs()
              .get(pos).getTag())));
          categoryBar.setSelection(pos);
          // Remembered so onResume can bring back the same tab.
          FragmentHighlights.this.position = pos;
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }

      });

      // Starts on the first tab and fills the list right away, without waiting for a selection
      // callback.
      categoryBar.setSelection(0);
      pagesView.setAdapter(new HighlightsItemsAdapter(getActivity(), 0,
          issues.get(FragmentHighlights.this.getTabs().get(0).getTag())));
    } else {
      categoryBar.setVisibility(View.GONE);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
    // A retained instance keeps issues and position when the activity is recreated.
    setRetainInstance(true);

  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_saved_pages, container, false);

    pagesView = (ListView) view.findViewById(R.id.saved_items);

    icon = (ImageView) view.findViewById(R.id.saved_pages_no_content_title);
    text = (TextView) view.findViewById(R.id.saved_pages_no_content_text);
    label = (TextView) view.findViewById(R.id.saved_pages_no_content_label);

    // Must be loaded before updateNoContentLabel and initTabs, which both read it.
    issues = VPApplication.getInstance().getCatalogManager().getCatalog().getHighlightedIssues();

    icon.setImageResource(R.drawable.icon_nocontent_marker);
    text.setText(R.string.no_content_highlight_text);
    label.setText(R.string.no_content_highlight_label);
    updateNoContentLabel();

    this.initTabs(view);

    // A single tab gives no choice, so the bar is hidden too; initTabs hides it only when there
    // are no tabs.
    if (getTabs().size() <= 1) {
      categoryBar = (HorizontalListView) view.findViewById(R.id.category_bar);
      categoryBar.setVisibility(View.GONE);
    }

    return view;
  }

  @Override
  public void onAttach(Activity activity) {

    super.onAttach(activity);
  }

  @Override
  public void onResume() {
    super.onResume();
    log.info("onResume");

    ActionBar actionBar = getActivity().getActionBar();
    actionBar.setLogo(R.drawable.transparent_bg_resource);
    actionBar.setTitle(R.string.highlighted_pages_title);

    // Reloaded on each resume so highlights changed elsewhere show up.
    issues = VPApplication.getInstance().getCatalogManager().getCatalog().getHighlightedIssues();
    // An empty map clears the list and hides the bar; a null map leaves the views as they were.
    if (issues != null && issues.size() == 0) {
      pagesView.setAdapter(new HighlightsItemsAdapter(getView().getContext(), new TextView(getView().getContext())
          .getId(), new ArrayList<ICatalogItem>()));
      categoryBar.setVisibility(View.GONE);
    } else if (issues != null) {
      // Clamps the saved tab when issues have gone, e.g. position 3 with two issues left becomes
      // 1.
      if (position >= issues.size()) {
        position = issues.size() - 1;
      }
      pagesView.setAdapter(new HighlightsItemsAdapter(getView().getContext(), new TextView(getView().getContext())
          .getId(), issues.get((this.getTabs().get(position)).tag)));
      // Rebuilds the tab bar from the reloaded issues so tab positions match getTabs().
      categoryBar.setAdapter(new SavedPagesTabsAdapter(getTabs()));
      categoryBar.setSelection(position);
      // Same rule as in onCreateView: one tab or fewer hides the bar.
      if (issues.size() <= 1) {
        categoryBar.setVisibility(View.GONE);
      }
    }

    // Runs after the reload so the empty-state views match the current map.
    updateNoContentLabel();

    VPApplication.getInstance().getVPTracker2().trackAppSectionOpen(getSectionName());

  }

  @Override
  public void onPause() {
    super.onPause();
    log.info("onPause");

  }

  private void updateNoContentLabel() {
    if (issues.size() > 0) {
      text.setVisibility(View.GONE);
      icon.setVisibility(View.GONE);
      label.setVisibility(View.GONE);

    } else {
      text.setVisibility(View.VISIBLE);
      icon.setVisibility(View.VISIBLE);
      label.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public String getName() {
    return FragmentHighlights.class.getSimpleName();
  }

  @Override
  public VPAppSection getSectionName() {
    return VPAppSection.HIGHLIGHTS;
  }

}
