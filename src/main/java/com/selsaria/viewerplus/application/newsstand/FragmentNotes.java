/*
 * Shows the catalog's annotated issues as a list of note items, one issue at a time, chosen
 * through a horizontal tab bar keyed by the issues map. It follows the same flow as the highlights
 * screen, but uses an empty map when no catalog is loaded. Its onResume reruns initTabs on the
 * stored root view and then reselects the remembered tab. The field position is written by the tab
 * listener and read in onResume, and the retained instance keeps it across recreation.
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
import com.selsaria.viewerplus.application.newsstand.saveditem.NotesItemsAdapter;
import com.selsaria.viewerplus.core.VPAppSection;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.graphic.HorizontalListView;
import com.selsaria.viewerplus.ui.fragments.VPFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FragmentNotes extends VPFragment {

  private static final Logger log = LoggerFactory.getLogger(FragmentNotes.class);

  private ListView pagesView;
  private TextView text;
  private TextView label;
  private ImageView icon;
  private HorizontalListView categoryBar;

  private Map<String, List<ICatalogItem>> issues;

  private ViewGroup container;

  private View view;

  int position = 0;

  /**
   * One tab per key of issues, label and tag both the key, in map iteration order. Tab indexes are
   * turned back into keys through this same list, so the order must not change between calls.
   */
  protected List<VPTab> getTabs() {
    List<VPTab> tabs = new ArrayList<VPTab>();

    for (String issueDate : issues.keySet()) {
      tabs.add(new VPTab(issueDate, issueDate));
    }

    return tabs;
  }

  /**
   * The bar is made visible first because onResume calls this again after it may have been hidden.
   */
  private void initTabs(View inflatedFragmentView) {
    categoryBar = (HorizontalListView) inflatedFragmentView.findViewById(R.id.category_bar);

    if (this.getTabs().size() > 0) {
      categoryBar.setVisibility(View.VISIBLE);

      categoryBar.setAllowItemSelection(true);
      categoryBar.setForceChildreHeightToFillParent(true);
      categoryBar.setAdapter(new SavedPagesTabsAdapter(getTabs()));
      categoryBar.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

          // Turns pos into a key through a fresh tab list; with keys "A", "B", pos 1 loads the
          // notes under "B".
          pagesView.setAdapter(new NotesItemsAdapter(getActivity(), 0, issues.get(FragmentNotes.this.getTabs()
              .get(pos).getTag())));
          categoryBar.setSelection(pos);

          // Stored so onResume can restore this tab.
          FragmentNotes.this.position = pos;
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }

      });

      // Opens on the first tab and fills the list at once; onResume changes this selection
      // afterwards.
      categoryBar.setSelection(0);
      pagesView.setAdapter(new NotesItemsAdapter(getActivity(), 0, issues.get(FragmentNotes.this.getTabs().get(0)
          .getTag())));

    } else {
      categoryBar.setVisibility(View.GONE);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
    setRetainInstance(true);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container_, Bundle savedInstanceState) {
    // The root view is kept in a field so onResume can rebuild the tabs on it.
    container = container_;
    view = inflater.inflate(R.layout.fragment_saved_pages, container, false);
    pagesView = (ListView) view.findViewById(R.id.saved_items);

    icon = (ImageView) view.findViewById(R.id.saved_pages_no_content_title);
    text = (TextView) view.findViewById(R.id.saved_pages_no_content_text);
    label = (TextView) view.findViewById(R.id.saved_pages_no_content_label);

    // Without a catalog an empty map is used, so the empty-state views show and no tabs are built.
    if (VPApplication.getInstance().getCatalogManager().getCatalog() != null) {
      issues = VPApplication.getInstance().getCatalogManager().getCatalog().getAnnotatedIssues();

    } else {
      issues = new HashMap<String, List<ICatalogItem>>();
    }

    icon.setImageResource(R.drawable.icon_nocontent_notes);
    text.setText(R.string.no_content_note_text);
    label.setText(R.string.no_content_note_label);
    updateNoContentLabel();

    initTabs(this.view);

    // A single tab offers no choice, so the bar is hidden as well.
    if (this.getTabs().size() <= 1) {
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
    actionBar.setTitle(R.string.note);

    // As in onCreateView, an empty map is used when no catalog is loaded yet.
    if (VPApplication.getInstance().getCatalogManager().getCatalog() != null) {
      issues = VPApplication.getInstance().getCatalogManager().getCatalog().getAnnotatedIssues();
    } else {
      issues = new HashMap<String, List<ICatalogItem>>();
    }
    // An empty map gives the list an empty adapter.
    if (issues != null && issues.size() == 0) {
      pagesView.setAdapter(new NotesItemsAdapter(getView().getContext(), new TextView(getView().getContext()).getId(),
          new ArrayList<ICatalogItem>()));
    } else if (issues != null) {
      // Clamps the saved tab when issues were removed, e.g. position 2 with two issues left
      // becomes 1.
      if (position >= issues.size()) {
        position = issues.size() - 1;
      }

      pagesView.setAdapter(new NotesItemsAdapter(getView().getContext(), new TextView(getView().getContext()).getId(),
          issues.get((this.getTabs().get(position)).tag)));
    }

    updateNoContentLabel();

    // Rebuilds the tab adapter from the reloaded issues. initTabs selects the first tab, so the
    // saved tab is selected again afterwards.
    int selectedTab = position;
    initTabs(this.view);
    // Skipped when there are no tabs, since initTabs then hid the bar.
    if (this.getTabs().size() > 0) {
      categoryBar.setSelection(selectedTab);
    }

    // Applies the one-tab rule again after initTabs made the bar visible.
    if (this.getTabs().size() <= 1) {
      categoryBar = (HorizontalListView) view.findViewById(R.id.category_bar);
      categoryBar.setVisibility(View.GONE);
    }

    // Reports this section as opened on each resume.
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
    return FragmentNotes.class.getSimpleName();
  }

  @Override
  public VPAppSection getSectionName() {
    return VPAppSection.NOTES;
  }

}
