/*
 * Fills a wrapping grid of tiles with the saved items of one magazine (binder pages, bookmarks,
 * notes and highlights) and opens the reader or the rich-text screen when a tile is tapped. Each
 * public setter clears the grid, walks its list and adds one SavedItemView for each item of a type
 * it handles; items of any other type are skipped. Page tiles all follow the same steps: a page
 * raster, plus a marker raster if that file exists, read through the shared file manager. A tap
 * builds an Intent whose feature extras mostly AND a global configuration switch with a key for
 * the current mode. Bookmark and highlight page taps first fetch the issue behind a wait dialog.
 */
package com.selsaria.viewerplus.application.newsstand.saveditem;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.core.data.files.IFileManager;
import com.selsaria.viewerplus.core.data.issue.interfaces.IIssue;
import com.selsaria.viewerplus.core.data.issue.interfaces.IssueFetchCompleteListener;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.BookmarkType;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.HighlightType;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.NoteType;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IBookmark;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IHighlightedItem;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.INote;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticle;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.ISavedItem;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.SavedItemType;
import com.selsaria.viewerplus.core.utils.VPUtilities;
import com.selsaria.viewerplus.graphic.FlowLayout;
import com.selsaria.viewerplus.graphic.dialog.VPWaitDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A LinearLayout that inflates its own children. The setters below can be called again to rebuild
 * the content for another list.
 */
public class SavedItemsViewGroup extends LinearLayout {

    /**
     * Both statics are read once, when the class is loaded, from the application singleton.
     * VPApplication must therefore be initialised before any instance of this view is created.
     */
    private static final VPApplication mApplication = VPApplication.getInstance();
    /**
     * Shared by every page tile to find raster files and by addArticleItem to find article HTML
     * files.
     */
    private static final IFileManager mFileManager = VPApplication.getInstance().getFileManager();

    /**
     * Container for the tiles. Every setter empties it first, so tiles never pile up across calls.
     */
    private FlowLayout views;
    /**
     * Hidden in init. The bookmark, note and highlight setters write its text, but none of them
     * changes its visibility.
     */
    private TextView magazineName;
    /**
     * Heading text that all four setters overwrite on each call.
     */
    private TextView magazineLabel;

    /**
     * All three constructors call init, so the children exist whether the view is built in code or
     * inflated from XML.
     */
    public SavedItemsViewGroup(Context context) {
        super(context);
        init(context);
    }

    public SavedItemsViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SavedItemsViewGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Must run before any setter, because the setters dereference the three fields assigned here.
     */
    private void init(Context context) {
        // Passing this as the root attaches the layout's children directly to this LinearLayout.
        // That is why findViewById below can find them.
        inflate(context, R.layout.view_saved_item_viewgroup, this);
        views = (FlowLayout) findViewById(R.id.saved_item_viewgroup_flow_layout);
        magazineName = (TextView) findViewById(R.id.saved_item_view_group_magazine_name);
        // The name view starts out GONE and stays hidden unless other code changes its visibility.
        magazineName.setVisibility(View.GONE);
        magazineLabel = (TextView) findViewById(R.id.saved_item_view_group_magazine_label);
    }

    /**
     * The magazineName argument is not shown here; only the label is written. Only PAGE items
     * become tiles, and their taps open the reader with the binderMode configuration keys.
     */
    public void setBindedItems(String magazineName, String magazineLabel, List<ISavedItem> items) {
        this.magazineLabel.setText(magazineLabel);
        // Clearing first makes the call idempotent: passing the same list twice shows each page
        // once, not twice.
        views.removeAllViews();

        // The switch runs once for each item, and each case that adds a tile gives it its own
        // click listener capturing that item.
        for (ISavedItem item : items)
            switch (item.getSavedItemType()) {
                case PAGE:
                    final IPage page = (IPage) item;
                    SavedItemView testLayout = new SavedItemView(getContext());
                    // The thumbnail path comes from the file manager using the issue id, the
                    // raster key "30" and the page position. BitmapFactory.decodeFile yields null
                    // when the file is missing or not decodable, and that null is handed to the
                    // tile as is.
                    Bitmap bmp = BitmapFactory.decodeFile(mFileManager.getIssuePageRaster(page.getIssueId(), "30", page.getPosition()).toString());
                    // A second raster for the same page, looked up under the "marker" key. Unlike
                    // the thumbnail, it is only decoded when the file exists.
                    File markerFile = mFileManager.getIssuePageRaster(page.getIssueId(), "marker", page.getPosition());
                    Bitmap marker = null;
                    // Guarding with exists() keeps marker null for pages that have no marker file,
                    // so the tile gets no overlay.
                    if (markerFile.exists()) marker = BitmapFactory.decodeFile(markerFile.toString());
                    // The label joins the localized "page" string and the stored position, e.g.
                    // position 5 becomes "<page> 5". The two null arguments leave the tile without
                    // a title or text.
                    testLayout.setItem(getResources().getString(R.string.page) + " " + page.getPosition(), R.drawable.icon_archive_binder, bmp, null, null, marker);
                    // The tile gets FlowLayout's own LayoutParams type before it is added, so the
                    // flow container lays it out with its params class.
                    testLayout.setLayoutParams(new FlowLayout.LayoutParams(0, 0));
                    views.addView(testLayout);
                    testLayout.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The reader receives id lists even for a single page: both arrays
                            // hold exactly one element here, the tapped page's id and its issue
                            // id.
                            ArrayList<Long> pageIds = new ArrayList<Long>();
                            pageIds.add(page.getId());

                            ArrayList<Long> issueIds = new ArrayList<Long>();
                            issueIds.add(page.getIssueId());

                            // The target activity class is resolved at runtime through the
                            // application's class loader, not named directly.
                            Intent intent = new Intent(getContext(), mApplication.getVPClassLoader().getReaderActivityClass());
                            VPConfiguration vpConf = mApplication.getVPConfiguration();
                            // Each flag is true only when the global feature switch is on AND the
                            // binderMode key is true. For example, search disabled globally hides
                            // search even if viewer.binderMode.enableSearch is true.
                            intent.putExtra("binderEnabled", vpConf.isBinderEnabled() && vpConf.getValueForKey("viewer.binderMode.enableBinder").boolValue());
                            intent.putExtra("indexEnabled", vpConf.isIndexEnabled() && vpConf.getValueForKey("viewer.binderMode.enableIndex").boolValue());
                            intent.putExtra("searchEnabled", vpConf.isSearchEnabled() && vpConf.getValueForKey("viewer.binderMode.enableSearch").boolValue());
                            intent.putExtra("mosaicEnabled", vpConf.isMosaicEnabled() && vpConf.getValueForKey("viewer.binderMode.enableMosaic").boolValue());
                            intent.putExtra("richTextEnabled", vpConf.isRichTextEnabled() && vpConf.getValueForKey("viewer.binderMode.enableRichText").boolValue());
                            intent.putExtra("shareEnabled", vpConf.isSharingEnabled() && vpConf.getValueForKey("viewer.binderMode.enableSharing").boolValue());
                            intent.putExtra("helpEnabled", vpConf.isHelpEnabled() && vpConf.getValueForKey("viewer.binderMode.enableHelp").boolValue());
                            intent.putExtra("sliderEnabled", vpConf.isSliderEnabled() && vpConf.getValueForKey("viewer.binderMode.enableSlider").boolValue());
                            intent.putExtra("notesEnabled", vpConf.isNotesEnabled() && vpConf.getValueForKey("viewer.binderMode.enableNotes").boolValue());
                            intent.putExtra("markerEnabled", vpConf.isMarkerEnabled() && vpConf.getValueForKey("viewer.binderMode.enableMarker").boolValue());
                            intent.putExtra("penEnabled", vpConf.isPenEnabled() && vpConf.getValueForKey("viewer.binderMode.enablePen").boolValue());
                            // Extras fall back to false when the binderMode key is absent. The
                            // other three modes pass true as the default, so the same missing key
                            // enables extras there.
                            intent.putExtra("enableExtras", vpConf.areExtrasEnabled() && vpConf.getBooleanForKey("viewer.binderMode.enableExtras", false));
                            // The back button depends only on the mode key; no global switch is
                            // consulted.
                            intent.putExtra("backButtonEnabled", vpConf.getValueForKey("viewer.binderMode.enableBackButton").boolValue());
                            // toArray(new Long[0]) produces a Long[], which is Serializable, so it
                            // travels through the Intent as a serializable extra.
                            intent.putExtra("pageIds", pageIds.toArray(new Long[0]));
                            intent.putExtra("issueIds", issueIds.toArray(new Long[0]));
                            // The app id comes from the catalog manager's current app, whereas the
                            // note and highlight taps take it from the saved item itself.
                            intent.putExtra("appId", mApplication.getCatalogManager().getCurrentAppId());
                            getContext().startActivity(intent);
                        }
                    });
                    break;
                default:
                    break;
            }
    }

    /**
     * ARTICLE bookmarks reuse addArticleItem with the bookmark icon. PAGE bookmarks open the
     * standardMode reader at the page's position once the issue has been fetched.
     */
    public void setBookmarksItems(String magazineName, String magazineLabel, List<IBookmark> items) {
        this.magazineName.setText(magazineName);
        this.magazineLabel.setText(magazineLabel);
        views.removeAllViews();

        // The loop variable is final because the click listener reads the bookmark's app and issue
        // ids later, when the tile is tapped.
        for (final IBookmark bookmark : items)
            switch (bookmark.getType()) {
                case ARTICLE:
                    // getObject resolves the bookmark to its target using the view's Context. The
                    // cast relies on the ARTICLE type matching an IArticle object.
                    addArticleItem((IArticle) bookmark.getObject(getContext()), R.drawable.icon_archive_bookmark);
                    break;
                case PAGE:
                    // Resolved now, not at tap time, so its issue id and position are fixed when
                    // the tile is built.
                    final IPage page = (IPage) bookmark.getObject(getContext());

                    SavedItemView pageLayout = new SavedItemView(getContext());
                    Bitmap bmp = BitmapFactory.decodeFile(mFileManager.getIssuePageRaster(page.getIssueId(), "30", page.getPosition()).toString());
                    File markerFile = mFileManager.getIssuePageRaster(page.getIssueId(), "marker", page.getPosition());
                    Bitmap marker = null;
                    if (markerFile.exists()) marker = BitmapFactory.decodeFile(markerFile.toString());
                    pageLayout.setItem(getResources().getString(R.string.page) + " " + page.getPosition(), R.drawable.icon_archive_bookmark, bmp, null, null, marker);
                    pageLayout.setLayoutParams(new FlowLayout.LayoutParams(0, 0));
                    views.addView(pageLayout);
                    pageLayout.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // The dialog is shown before the fetch starts and is dismissed only
                            // inside onFetchComplete. If that callback never runs, the dialog
                            // stays on screen.
                            final VPWaitDialog waitDialog = new VPWaitDialog(getContext());
                            waitDialog.show();

                            // The catalog entry is looked up with the bookmark's own app and issue
                            // ids, so bookmarks from another app id still resolve.
                            ICatalogItem item = mApplication.getCatalogManager().getCatalog().getIssue(bookmark.getAppId(), bookmark.getIssueId(), true);
                            // Launching waits for this asynchronous fetch; the intent is only
                            // built in the callback. The fetched issue argument is not read there.
                            mApplication.getIssueManager().fetchIssue(bookmark.getAppId(), item, new IssueFetchCompleteListener() {

                                @Override
                                public void onFetchComplete(IIssue issue) {
                                    // Unlike the binder tap, this intent also carries
                                    // bookmarkEnabled, and all its flags use the standardMode
                                    // keys.
                                    Intent intent = new Intent(getContext(), mApplication.getVPClassLoader().getReaderActivityClass());
                                    VPConfiguration vpConf = mApplication.getVPConfiguration();
                                    intent.putExtra("bookmarkEnabled", vpConf.isBookmarkEnabled() && vpConf.getValueForKey("viewer.standardMode.enableBookmark").boolValue());
                                    intent.putExtra("binderEnabled", vpConf.isBinderEnabled() && vpConf.getValueForKey("viewer.standardMode.enableBinder").boolValue());
                                    intent.putExtra("indexEnabled", vpConf.isIndexEnabled() && vpConf.getValueForKey("viewer.standardMode.enableIndex").boolValue());
                                    intent.putExtra("searchEnabled", vpConf.isSearchEnabled() && vpConf.getValueForKey("viewer.standardMode.enableSearch").boolValue());
                                    intent.putExtra("mosaicEnabled", vpConf.isMosaicEnabled() && vpConf.getValueForKey("viewer.standardMode.enableMosaic").boolValue());
                                    intent.putExtra("richTextEnabled", vpConf.isRichTextEnabled() && vpConf.getValueForKey("viewer.standardMode.enableRichText").boolValue());
                                    intent.putExtra("shareEnabled", vpConf.isSharingEnabled() && vpConf.getValueForKey("viewer.standardMode.enableSharing").boolValue());
                                    intent.putExtra("helpEnabled", vpConf.isHelpEnabled() && vpConf.getValueForKey("viewer.standardMode.enableHelp").boolValue());
                                    intent.putExtra("sliderEnabled", vpConf.isSliderEnabled() && vpConf.getValueForKey("viewer.standardMode.enableSlider").boolValue());
                                    intent.putExtra("markerEnabled", vpConf.isMarkerEnabled() && vpConf.getValueForKey("viewer.standardMode.enableMarker").boolValue());
                                    intent.putExtra("penEnabled", vpConf.isPenEnabled() && vpConf.getValueForKey("viewer.standardMode.enablePen").boolValue());
                                    intent.putExtra("notesEnabled", vpConf.isNotesEnabled() && vpConf.getValueForKey("viewer.standardMode.enableNotes").boolValue());
                                    // With the default true, extras stay on here when the
                                    // standardMode key is missing, provided areExtrasEnabled() is
                                    // true.
                                    intent.putExtra("enableExtras", vpConf.areExtrasEnabled() && vpConf.getBooleanForKey("viewer.standardMode.enableExtras", true));
                                    intent.putExtra("backButtonEnabled", vpConf.getValueForKey("viewer.standardMode.enableBackButton").boolValue());
                                    // This mode opens the reader on a whole issue by single id and
                                    // position, instead of the pageIds and issueIds arrays the
                                    // other page taps send.
                                    intent.putExtra("issueId", page.getIssueId());
                                    intent.putExtra("appId", bookmark.getAppId());
                                    // The stored position is one-based, matching the tile label,
                                    // while the reader receives it zero-based. A bookmark on page
                                    // 5 arrives as pagePosition 4.
                                    intent.putExtra("pagePosition", page.getPosition() - 1);

                                    getContext().startActivity(intent);
                                    // The activity is started before the dialog is dismissed, so
                                    // the dialog covers the gap until the reader appears.
                                    waitDialog.dismiss();
                                }
                            });
                        }
                    });
                    break;
                default:
                    break;
            }
    }

    /**
     * Note tiles carry the note's data as their preview text. Article notes open rich text, and
     * page notes open the notesMode reader directly, without fetching the issue first.
     */
    public void setNotesItems(String magazineName, String magazineLabel, List<INote> items) {
        this.magazineName.setText(magazineName);
        this.magazineLabel.setText(magazineLabel);
        views.removeAllViews();

        for (final INote item : items)
            switch (item.getNoteType()) {
                case ARTICLE:
                    // The article is captured final so the click listener can read its issue and
                    // article ids when tapped.
                    final IArticle article = (IArticle) item.getObject(getContext());

                    SavedItemView testLayout = new SavedItemView(getContext());
                    // An empty label with the article title and the note data as text. No bitmap
                    // or marker is read for article notes, unlike addArticleItem, which loads the
                    // article body.
                    testLayout.setItem("", R.drawable.icon_archive_notes, null, article.getTitle(), item.getData(), null);
                    testLayout.setLayoutParams(new FlowLayout.LayoutParams(0, 0));
                    views.addView(testLayout);

                    testLayout.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Started with plain startActivity, so, unlike the tap in
                            // addArticleItem, this needs no Activity context and no result comes
                            // back.
                            Intent intent = new Intent(getContext(), mApplication.getVPClassLoader().getRichTextActivityClass());
                            intent.putExtra("RICHTEXT_ISSUE_ID", article.getIssueId());
                            intent.putExtra("RICHTEXT_ARTICLE_ID", article.getId());
                            getContext().startActivity(intent);

                        }
                    });
                    break;
                case PAGE:
                    // Page notes reuse the same thumbnail and marker lookup as the other page
                    // tiles.
                    final IPage page = (IPage) item.getObject(getContext());

                    SavedItemView pageLayout = new SavedItemView(getContext());
                    Bitmap bmp = BitmapFactory.decodeFile(mFileManager.getIssuePageRaster(page.getIssueId(), "30", page.getPosition()).toString());
                    File markerFile = mFileManager.getIssuePageRaster(page.getIssueId(), "marker", page.getPosition());
                    Bitmap marker = null;
                    if (markerFile.exists()) marker = BitmapFactory.decodeFile(markerFile.toString());
                    // Same label as other page tiles, but the note's data fills the text slot, so
                    // the tile shows both the page image and the note.
                    pageLayout.setItem(getResources().getString(R.string.page) + " " + page.getPosition(), R.drawable.icon_archive_notes, bmp, null, item.getData(), marker);
                    pageLayout.setLayoutParams(new FlowLayout.LayoutParams(0, 0));
                    views.addView(pageLayout);
                    // No wait dialog or fetch here: the reader is opened straight away with
                    // single-element id arrays, like a binder page tap.
                    pageLayout.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ArrayList<Long> pageIds = new ArrayList<Long>();
                            pageIds.add(page.getId());

                            ArrayList<Long> issueIds = new ArrayList<Long>();
                            issueIds.add(page.getIssueId());

                            // Flags use the notesMode keys and include bookmarkEnabled.
                            Intent intent = new Intent(getContext(), mApplication.getVPClassLoader().getReaderActivityClass());
                            VPConfiguration vpConf = mApplication.getVPConfiguration();
                            intent.putExtra("bookmarkEnabled", vpConf.isBookmarkEnabled() && vpConf.getValueForKey("viewer.notesMode.enableBookmark").boolValue());
                            intent.putExtra("binderEnabled", vpConf.isBinderEnabled() && vpConf.getValueForKey("viewer.notesMode.enableBinder").boolValue());
                            intent.putExtra("indexEnabled", vpConf.isIndexEnabled() && vpConf.getValueForKey("viewer.notesMode.enableIndex").boolValue());
                            intent.putExtra("searchEnabled", vpConf.isSearchEnabled() && vpConf.getValueForKey("viewer.notesMode.enableSearch").boolValue());
                            intent.putExtra("mosaicEnabled", vpConf.isMosaicEnabled() && vpConf.getValueForKey("viewer.notesMode.enableMosaic").boolValue());
                            intent.putExtra("richTextEnabled", vpConf.isRichTextEnabled() && vpConf.getValueForKey("viewer.notesMode.enableRichText").boolValue());
                            intent.putExtra("shareEnabled", vpConf.isSharingEnabled() && vpConf.getValueForKey("viewer.notesMode.enableSharing").boolValue());
                            intent.putExtra("helpEnabled", vpConf.isHelpEnabled() && vpConf.getValueForKey("viewer.notesMode.enableHelp").boolValue());
                            intent.putExtra("sliderEnabled", vpConf.isSliderEnabled() && vpConf.getValueForKey("viewer.notesMode.enableSlider").boolValue());
                            intent.putExtra("notesEnabled", vpConf.isNotesEnabled() && vpConf.getValueForKey("viewer.notesMode.enableNotes").boolValue());
                            intent.putExtra("markerEnabled", vpConf.isMarkerEnabled() && vpConf.getValueForKey("viewer.notesMode.enableMarker").boolValue());
                            intent.putExtra("penEnabled", vpConf.isPenEnabled() && vpConf.getValueForKey("viewer.notesMode.enablePen").boolValue());
                            // The default true applies when the notesMode extras key is absent.
                            intent.putExtra("enableExtras", vpConf.areExtrasEnabled() && vpConf.getBooleanForKey("viewer.notesMode.enableExtras", true));
                            intent.putExtra("backButtonEnabled", vpConf.getValueForKey("viewer.notesMode.enableBackButton").boolValue());
                            intent.putExtra("pageIds", pageIds.toArray(new Long[0]));
                            intent.putExtra("issueIds", issueIds.toArray(new Long[0]));
                            // The app id is taken from the note, so notes saved under another app
                            // id open under that one.
                            intent.putExtra("appId", item.getAppId());
                            getContext().startActivity(intent);
                        }
                    });
                    break;
                default:
                    break;
            }
    }

    /**
     * Adds the tile of a saved article, bookmarked or highlighted: its title and its text as preview. A
     * tap opens the article's rich text.
     */
    private void addArticleItem(final IArticle article, int iconId) {
        // The tile is created before the file read, so it is always added, even when reading the
        // article fails.
        SavedItemView testLayout = new SavedItemView(getContext());
        String res = null;

        // The file manager maps the article's issue id and article id to its stored HTML file.
        File f = mFileManager.getIssueArticleFile(article.getIssueId(), article.getId());
        Spanned htmlText = null;
        try {
            // res holds the raw HTML. Html.fromHtml then turns it into a Spanned whose toString()
            // keeps only the visible text for the preview.
            res = VPUtilities.inputStreamToString(new FileInputStream(f));
            htmlText = Html.fromHtml(res);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // The plain text from the parsed HTML is preferred; res is used only when no Spanned was
        // produced.
        testLayout.setItem("", iconId, null, article.getTitle(), htmlText != null ? htmlText.toString() : res, null);
        testLayout.setLayoutParams(new FlowLayout.LayoutParams(0, 0));
        views.addView(testLayout);
        // The listener captures the final article parameter, so each tile opens its own article.
        testLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The issue and article ids are what the rich-text activity receives under these
                // two keys.
                Intent intent = new Intent(getContext(), mApplication.getVPClassLoader().getRichTextActivityClass());
                intent.putExtra("RICHTEXT_ISSUE_ID", article.getIssueId());
                intent.putExtra("RICHTEXT_ARTICLE_ID", article.getId());
                ((Activity) getContext()).startActivityForResult(intent, 170);
            }
        });
    }

    /**
     * Article highlights open their rich text, as article bookmarks do. Page highlights open the
     * reader after fetching their issue.
     */
    public void setHighlightsItems(String magazineName, String magazineLabel, List<IHighlightedItem> highlightedItems) {
        // The name and label are written before the grid is cleared and refilled, as in the
        // bookmark and note setters.
        this.magazineName.setText(magazineName);
        this.magazineLabel.setText(magazineLabel);
        views.removeAllViews();

        // The highlight is final because the page tap reads its app and issue ids inside the
        // nested fetch callback.
        for (final IHighlightedItem highlight : highlightedItems)
            switch (highlight.getType()) {
                case ARTICLE:
                    // Highlighted articles share addArticleItem with bookmarks and differ only in
                    // the marker icon.
                    addArticleItem((IArticle) highlight.getObject(getContext()), R.drawable.icon_archive_marker);
                    break;
                case PAGE:
                    // Page highlights are resolved when the tile is built, and their thumbnail and
                    // marker raster follow the shared page-tile steps.
                    final IPage page = (IPage) highlight.getObject(getContext());

                    SavedItemView pageLayout = new SavedItemView(getContext());
                    Bitmap bmp = BitmapFactory.decodeFile(mFileManager.getIssuePageRaster(page.getIssueId(), "30", page.getPosition()).toString());
                    File markerFile = mFileManager.getIssuePageRaster(page.getIssueId(), "marker", page.getPosition());
                    Bitmap marker = null;
                    if (markerFile.exists()) marker = BitmapFactory.decodeFile(markerFile.toString());
                    pageLayout.setItem(getResources().getString(R.string.page) + " " + page.getPosition(), R.drawable.icon_archive_marker, bmp, null, null, marker);
                    pageLayout.setLayoutParams(new FlowLayout.LayoutParams(0, 0));
                    views.addView(pageLayout);
                    pageLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // As with page bookmarks, the dialog stays up from the tap until
                            // onFetchComplete dismisses it.
                            final VPWaitDialog waitDialog = new VPWaitDialog(getContext());
                            waitDialog.show();

                            // The catalog item is found by the highlight's own app and issue ids,
                            // with the same third argument as the bookmark path.
                            ICatalogItem item = mApplication.getCatalogManager().getCatalog().getIssue(highlight.getAppId(), highlight.getIssueId(), true);
                            // Everything that opens the reader runs inside this callback, after
                            // the issue fetch completes.
                            mApplication.getIssueManager().fetchIssue(highlight.getAppId(), item, new IssueFetchCompleteListener() {

                                @Override
                                public void onFetchComplete(IIssue issue) {
                                    // Unlike the bookmark path, the reader gets single-element
                                    // pageIds and issueIds arrays here rather than an issue id and
                                    // a position.
                                    ArrayList<Long> pageIds = new ArrayList<Long>();
                                    pageIds.add(page.getId());

                                    ArrayList<Long> issueIds = new ArrayList<Long>();
                                    issueIds.add(page.getIssueId());

                                    // Flags use the highlightsMode keys, each ANDed with its
                                    // global switch except the back button.
                                    Intent intent = new Intent(getContext(), mApplication.getVPClassLoader().getReaderActivityClass());
                                    VPConfiguration vpConf = mApplication.getVPConfiguration();
                                    intent.putExtra("bookmarkEnabled", vpConf.isBookmarkEnabled() && vpConf.getValueForKey("viewer.highlightsMode.enableBookmark").boolValue());
                                    intent.putExtra("binderEnabled", vpConf.isBinderEnabled() && vpConf.getValueForKey("viewer.highlightsMode.enableBinder").boolValue());
                                    intent.putExtra("indexEnabled", vpConf.isIndexEnabled() && vpConf.getValueForKey("viewer.highlightsMode.enableIndex").boolValue());
                                    intent.putExtra("searchEnabled", vpConf.isSearchEnabled() && vpConf.getValueForKey("viewer.highlightsMode.enableSearch").boolValue());
                                    intent.putExtra("mosaicEnabled", vpConf.isMosaicEnabled() && vpConf.getValueForKey("viewer.highlightsMode.enableMosaic").boolValue());
                                    intent.putExtra("richTextEnabled", vpConf.isRichTextEnabled() && vpConf.getValueForKey("viewer.highlightsMode.enableRichText").boolValue());
                                    intent.putExtra("shareEnabled", vpConf.isSharingEnabled() && vpConf.getValueForKey("viewer.highlightsMode.enableSharing").boolValue());
                                    intent.putExtra("helpEnabled", vpConf.isHelpEnabled() && vpConf.getValueForKey("viewer.highlightsMode.enableHelp").boolValue());
                                    intent.putExtra("sliderEnabled", vpConf.isSliderEnabled() && vpConf.getValueForKey("viewer.highlightsMode.enableSlider").boolValue());
                                    intent.putExtra("markerEnabled", vpConf.isMarkerEnabled() && vpConf.getValueForKey("viewer.highlightsMode.enableMarker").boolValue());
                                    intent.putExtra("penEnabled", vpConf.isPenEnabled() && vpConf.getValueForKey("viewer.highlightsMode.enablePen").boolValue());
                                    intent.putExtra("notesEnabled", vpConf.isNotesEnabled() && vpConf.getValueForKey("viewer.highlightsMode.enableNotes").boolValue());
                                    intent.putExtra("enableExtras", vpConf.areExtrasEnabled() && vpConf.getBooleanForKey("viewer.highlightsMode.enableExtras", true));
                                    intent.putExtra("backButtonEnabled", vpConf.getValueForKey("viewer.highlightsMode.enableBackButton").boolValue());
                                    // The highlight's app id is sent, so the reader opens under
                                    // the app the highlight was saved in.
                                    intent.putExtra("appId", highlight.getAppId());
                                    intent.putExtra("pageIds", pageIds.toArray(new Long[0]));
                                    intent.putExtra("issueIds", issueIds.toArray(new Long[0]));
                                    // Started before dismissing the wait dialog, matching the
                                    // bookmark flow.
                                    getContext().startActivity(intent);
                                    waitDialog.dismiss();
                                }
                            });
                        }
                    });
                    break;
                default:
                    break;
            }
    }
}
