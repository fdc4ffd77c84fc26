/*
 * Turns a tapped extra, meaning interactive content tied to an area of an issue page, into an
 * action. Depending on the extra, that action launches an in-app activity, hands a file or URL to
 * another app, plays audio inside the reader, jumps between pages through broadcasts, or shows a
 * popup. Each single-extra open method first calls isExtraDownloaded, which may show a download
 * prompt and stop the call. The extra is then parsed through the issue manager into ExtraData, and
 * its first item supplies the file name, base URI, index file or text. Embedded extras resolve to
 * files through the file manager, while remote ones build URLs from the base URI. The two group
 * popups list member extras and send each tap back to the matching open method by its type string.
 */
package com.selsaria.viewerplus.viewer;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.VPWebViewActivity;
import com.selsaria.viewerplus.core.data.files.IFileManager;
import com.selsaria.viewerplus.core.data.issue.interfaces.IIssueManager;
import com.selsaria.viewerplus.core.data.receivers.ExtraPageLinkReceiver;
import com.selsaria.viewerplus.core.data.receivers.GotoPageReceiver;
import com.selsaria.viewerplus.core.data.receivers.StartLinkPageReceiver;
import com.selsaria.viewerplus.core.data.service.IssueExtrasDownloadService;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.extras.ExtraData;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IExtra;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;
import com.selsaria.viewerplus.core.tracker.VPTrackerInterface2;
import com.selsaria.viewerplus.core.utils.VPAlertsUtils;
import com.selsaria.viewerplus.core.utils.VPStringUtilities;
import com.selsaria.viewerplus.core.utils.VPToastUtils;
import com.selsaria.viewerplus.core.utils.VPUtilities;
import com.selsaria.viewerplus.ui.extras.gallery.VPPhotoGalleryActivity;
import com.selsaria.viewerplus.ui.extras.link.VPExtraLinkActivity;
import com.selsaria.viewerplus.ui.extras.video.VPVideoPlayerActivity;

import java.io.File;
import java.util.ArrayList;

/**
 * Holds no instance state besides the static logger, so one instance can serve any number of
 * calls. Each method reads the issue manager, file manager, configuration and tracker from the
 * VPApplication singleton at call time, so results follow whichever issue is current at that
 * moment. Subclasses can replace the download check and the download action, because those two
 * methods are protected or public and non-final.
 */
public class ExtraActionController {

    /**
     * Fixed width of the in-depth text popup. Like the other dp constants below, it is converted
     * with VPUtilities.dpToPx against the caller's context on every use, so sizes follow the
     * density of the screen showing the popup.
     */
    protected static final int POPUP_FIXED_WIDTH_DP                 = 200;
    /**
     * Label size shared by the in-depth popups and every group row; after conversion it is applied
     * in pixel units so it is not scaled a second time.
     */
    protected static final int POPUP_ITEM_TEXT_SIZE_DP              = 15;
    /**
     * Left and right padding of the in-depth text popup only; the group rows do not use it.
     */
    protected static final int POPUP_ITEM_PADDING_LARGE_DP          = 12;
    /**
     * Top and bottom padding of the in-depth popup, and the padding on all four sides of each
     * group row.
     */
    protected static final int POPUP_ITEM_PADDING_DEFAULT_DP        = 7;
    /**
     * Gap between a group row's type icon and its label text.
     */
    protected static final int POPUP_ITEM_DRAWABLE_PADDING_DP       = 6;

    private final static Logger log = LoggerFactory.getLogger(ExtraActionController.class);


    /**
     * Starts the photo gallery for an extra. The intent carries only the page id and area id, so
     * the gallery activity must identify the extra from that pair.
     */
    public void openExtraGallery(Context context, IExtra extra) {

        // A false result means the download prompt is already on screen, so returning silently
        // leaves the user with that dialog rather than a half-opened extra.
        if (!isExtraDownloaded(context, extra)) {
            return;
        }

        log.debug("openExtraGallery");
        Intent i = new Intent(context, VPPhotoGalleryActivity.class);
        i.putExtra("pageId", extra.getPageId());
        i.putExtra("areaId", extra.getAreaId());
        context.startActivity(i);
    }

    /**
     * Opens a link extra: a mailto base URI goes to an email chooser, and any other URI opens in
     * VPExtraLinkActivity with the issue id, area id, page id, URL and title.
     */
    public void openExtraLink(Context context, IExtra extra) {

        if (!isExtraDownloaded(context, extra)) {
            return;
        }

        log.debug("openExtraLink");
        // Embedded extras skip the connectivity test because their content resolves locally; a
        // remote link with no connection shows a toast and opens nothing.
        if (extra.isEmbedded() || VPUtilities.isConnectionAvailable()) {

            IIssueManager issueManager = VPApplication.getInstance().getIssueManager();

            // Only the first parsed item is used; when it is null, the method ends without any
            // visible effect.
            ExtraData extraData = issueManager.parseExtra(extra).getFirstItem();
            if (extraData != null) {
                // A plain prefix test on the raw base URI selects the email route, so the test is
                // case-sensitive and ignores the file name entirely.
                if (extraData.getBaseUri().startsWith("mailto:")) {
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(extraData.getBaseUri()));
                    // ACTION_SENDTO with the mailto URI limits the choice to email-capable apps;
                    // the chooser title is the literal text "Email", not a string resource.
                    context.startActivity(Intent.createChooser(intent, "Email"));
                } else {

                    ICatalogItem catalogItem = issueManager.getIssue().getCatalogItem();
                    long issueId = catalogItem.getId();

                    // Both the link activity and tracking-style consumers receive ids here: the
                    // issue id comes from the current issue's catalog item, not from the extra.
                    Intent i = new Intent(context, VPExtraLinkActivity.class);
                    i.putExtra("issueId", issueId);
                    i.putExtra("areaId", extra.getAreaId());
                    i.putExtra("pageId", extra.getPageId());
                    i.putExtra("url", extraData.getBaseUri());
                    i.putExtra("label", extra.getTitle());

                    context.startActivity(i);
                }
            }

        } else {
            VPToastUtils.showToast(R.string.connection_not_available);
        }
    }

    /**
     * Opens a video extra. Embedded videos launch at once, and remote ones first pass through
     * checkConnection. Context and extra are final because the confirm listener captures them.
     */
    public void openExtraVideo(final Context context, final IExtra extra) {

        if (!isExtraDownloaded(context, extra)) {
            return;
        }

        log.debug("openExtraVideo");
        if (extra.isEmbedded()) {
            launchExtraVideo(context, extra);
        } else {

            // This listener may run at once when Wi-Fi is up, or later from the mobile-data
            // dialog's confirm button; it is never run when the user picks Settings or Cancel.
            checkConnection(context, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    launchExtraVideo(context, extra);
                }
            });

        }
    }

    /**
     * Resolves the video location and starts VPVideoPlayerActivity with it under the VIDEO_URI
     * key, along with issue, page and area ids.
     */
    private void launchExtraVideo(Context context, IExtra extra){

        IIssueManager issueManager = VPApplication.getInstance().getIssueManager();
        IFileManager fileManager = VPApplication.getInstance().getFileManager();

        ExtraData extraData = issueManager.parseExtra(extra).getFirstItem();

        ICatalogItem catalogItem = issueManager.getIssue().getCatalogItem();
        long issueId = catalogItem.getId();

        String videoURI;
        if (extra.isEmbedded()) {
            videoURI = fileManager.getIssueExtrasFile(issueId, extraData.getFileName()).getAbsolutePath();
        } else {
            videoURI = extraData.getBaseUri() + extraData.getFileName();
        }

        if (videoURI != null) {
            Intent i = new Intent(context, VPVideoPlayerActivity.class);
            i.putExtra("VIDEO_URI", videoURI);
            i.putExtra("issueId", issueId);
            i.putExtra("pageId", extra.getPageId());
            i.putExtra("areaId", extra.getAreaId());
            context.startActivity(i);
        }
    }


    // HTML extra
    public void openExtraHtml(Context context, IExtra extra) {

        // Builds a URI for an HTML extra, opens it in VPWebViewActivity, and then reports the view
        // to the tracker. The download check comes first, as in the other open methods.
        if (!isExtraDownloaded(context, extra)) {
            return;
        }

        log.debug("extraHtmlAction");
        IIssueManager issueManager = VPApplication.getInstance().getIssueManager();
        IFileManager fileManager = VPApplication.getInstance().getFileManager();

        ExtraData extraData = issueManager.parseExtra(extra).getFirstItem();

        // Logs every field that can steer the URI choice below, which helps when an extra opens
        // the wrong page.
        log.debug("isEmbedded: %b | isAsset: %b | baseUri: %s | fileName: %s | filePath: %s | indexFile: %s",
                extra.isEmbedded(), extraData.isAsset(), extraData.getBaseUri()
                , extraData.getFileName(), extraData.getFilePath(), extraData.getIndexFile());

        String uri;
        ICatalogItem catalogItem = issueManager.getIssue().getCatalogItem();
        long issueId = catalogItem.getId();
        if (extraData.isAsset()) {

            uri = "file://" + fileManager.getIssueExtrasFile(issueId, extraData.getFileName()).getAbsolutePath();

            if (!uri.endsWith("index.html")) {
                // The slash check keeps a folder path that already ends in a slash from gaining a
                // double slash.
                if (!uri.endsWith("/")) {
                    uri += "/";
                }

                // Both a null and an empty index file fall back to index.html.
                if (extraData.getIndexFile() != null && extraData.getIndexFile().length() > 0) {
                    uri += extraData.getIndexFile();
                } else {
                    uri += "index.html";
                }
            }
        } else {
            // Non-asset HTML extras point at a single file when embedded. When remote they use the
            // base URI alone, without the file name, unlike the video, audio and attachment cases,
            // which append it.
            if (extra.isEmbedded()) {
                uri = "file://" + fileManager.getIssueExtrasFile(issueId, extraData.getFileName()).getAbsolutePath();
            } else {
                uri = extraData.getBaseUri();
            }
        }

        log.debug("URI: " + uri.toString());
        Intent i = new Intent(context, VPWebViewActivity.class);
        i.putExtra("url", uri);
        i.putExtra("label", extra.getTitle());

        context.startActivity(i);

        // Tracking runs only after the web view activity has been started, and it records the view
        // with the PUNCTUAL event state.
        if (catalogItem != null) {
            VPApplication.getInstance().getVPTracker2().trackExtraContentView(catalogItem, extra, VPTrackerInterface2.EventState.PUNCTUAL);
        }
    }


    /**
     * Opens an audio extra, but only when the context is a ReaderActivity, because playback is
     * handed to that activity. From any other context, the call does nothing after the download
     * check.
     */
    public void openExtraAudio(final Context context, final IExtra extra) {

        if (!isExtraDownloaded(context, extra)) {
            return;
        }

        log.debug("openExtraAudio");
        if (context instanceof ReaderActivity) {
            if (extra.isEmbedded()) {
                launchExtraAudio(context, extra);
            } else {

                // Same connection gate as video: the listener runs at once on Wi-Fi, or from the
                // dialog's confirm button on mobile data.
                checkConnection(context, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        launchExtraAudio(context, extra);
                    }
                });
            }
        }
    }

    /**
     * Resolves the audio location and passes it with the extra to
     * ReaderActivity.playAudioResource. The cast is only reached through openExtraAudio's
     * instanceof test.
     */
    private void launchExtraAudio(Context context, IExtra extra){

        ReaderActivity readerActivity = (ReaderActivity) context;

        IIssueManager issueManager = VPApplication.getInstance().getIssueManager();
        IFileManager fileManager = VPApplication.getInstance().getFileManager();

        ExtraData extraData = issueManager.parseExtra(extra).getFirstItem();

        ICatalogItem catalogItem = issueManager.getIssue().getCatalogItem();
        long issueId = catalogItem.getId();

        String audioURI;
        // Uses the same rule as video: an absolute local path when embedded, otherwise base URI
        // plus file name with no separator inserted.
        if (extra.isEmbedded()) {
            audioURI = fileManager.getIssueExtrasFile(issueId, extraData.getFileName()).getAbsolutePath();
        } else {
            audioURI = extraData.getBaseUri() + extraData.getFileName();
        }

        log.debug("URI: " + audioURI);

        if (audioURI != null) {
            readerActivity.playAudioResource(audioURI,extra);
        }
    }

    /**
     * Jumps to another page of the issue. The extra's file name holds the target page number as
     * decimal text.
     */
    public void openExtraPageLink(Context context, IExtra extra){

        if (!isExtraDownloaded(context, extra)) {
            return;
        }

        log.debug("openExtraPageLink");
        IIssueManager issueManager = VPApplication.getInstance().getIssueManager();
        ExtraData extraData = issueManager.parseExtra(extra).getFirstItem();

        if (extraData != null) {

            // For example, a file name of 12 yields 12, which is passed unchanged to
            // GotoPageReceiver; text that is not a number makes Integer.parseInt throw
            // NumberFormatException.
            Integer pageNumber = Integer.parseInt(extraData.getFileName());

            Long issueId = VPApplication.getInstance().getIssueManager().getIssue().getCatalogItem().getId();
            // Looks up the page that holds the link so its position, not its id, can be broadcast
            // as the origin.
            IPage currentPage = VPApplication.getInstance().getIssueManager().getIssue().getPageForId(issueId, extra.getPageId());

            // Three broadcasts go out in this order: the position of the page holding the link,
            // then the target page number, then a notice with no payload.
            StartLinkPageReceiver.sendBroadcast(context, null, null, null, currentPage.getPosition());
            GotoPageReceiver.sendBroadcast(context, null, null, null, pageNumber);
            ExtraPageLinkReceiver.sendBroadcast(context);
        }
    }

    /**
     * Hands an attachment to another app with ACTION_VIEW. An embedded file is shared through a
     * FileProvider content URI with a MIME type, and a remote one is passed as a plain URL.
     */
    public void openExtraAttachment(Context context, IExtra extra) {

        if (!isExtraDownloaded(context, extra)) {
            return;
        }

        log.debug("openExtraAttachment");
        IIssueManager issueManager = VPApplication.getInstance().getIssueManager();
        ExtraData extraData = issueManager.parseExtra(extra).getFirstItem();
        IFileManager fileManager = VPApplication.getInstance().getFileManager();

        if (extraData != null) {

            log.debug("isEmbedded: %b | isAsset: %b | baseUri: %s | fileName: %s | filePath: %s | indexFile: %s",
                    extra.isEmbedded(), extraData.isAsset(), extraData.getBaseUri(),
                    extraData.getFileName(), extraData.getFilePath(), extraData.getIndexFile());

            String url;
            ICatalogItem catalogItem = issueManager.getIssue().getCatalogItem();
            long issueId = catalogItem.getId();

            Intent intent = new Intent(Intent.ACTION_VIEW);

            if (extra.isEmbedded()) {

                // The embedded attachment path comes from the file manager's extras location for
                // this issue and the item's file name.
                url = fileManager.getIssueExtrasFile(issueId, extraData.getFileName()).getAbsolutePath();
                File file = new File(url);

                // A file URI given to another app throws on Android 7 and later, so the file goes
                // out through the app's FileProvider with a read grant.
                Uri path = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                MimeTypeMap myMime = MimeTypeMap.getSingleton();

                // The type is taken from the file name's extension, so notes.pdf gives pdf and
                // then application/pdf. A name whose extension the map does not know gives null,
                // which falls back to the wildcard below.
                String type = myMime.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName()));
                if(type == null){
                    type = "*/*" ; // wild guess if no file extension type is found
                }
                intent.setDataAndType(path,type);

            } else {
                // Remote attachments get only a data URI and no type, so the receiving app is
                // chosen from the URL alone.
                url = extraData.getBaseUri() + extraData.getFileName();
                intent.setData(Uri.parse(url));
            }

            // When no installed app accepts the intent, ActivityNotFoundException is caught and an
            // alert shows the file name formatted into extra_type_error_msg. The URL is logged in
            // either case.
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                VPAlertsUtils.showAlert(context, String.format(context.getResources().getString(R.string.extra_type_error_msg), extraData.getFileName()));
            }
            log.debug("url: " + url);
        }
    }


    /**
     * Coordinate-free entry used by the drop-down group popup. It forwards Float.MIN_VALUE for
     * both coordinates.
     */
    public void openExtraInteractiveTest(Context context, View anchorView, IExtra extra) {
        openExtraInteractiveTest(context, anchorView, extra, Float.MIN_VALUE, Float.MIN_VALUE);
    }

    /**
     * Opens an interactive test that is stored locally, in VPWebViewActivity, titled with the
     * extra's title.
     */
    public void openExtraInteractiveTest(Context context, View anchorView, IExtra extra, float x, float y) {

        if (!isExtraDownloaded(context, extra)) {
            return;
        }

        log.debug("openExtraInteractiveTest");
        IIssueManager issueManager = VPApplication.getInstance().getIssueManager();
        IFileManager fileManager = VPApplication.getInstance().getFileManager();
        ExtraData extraData = issueManager.parseExtra(extra).getFirstItem();
        if (extraData != null) {
            String url;
            ICatalogItem catalogItem = issueManager.getIssue().getCatalogItem();
            long issueId = catalogItem.getId();

            url = "file://" + fileManager.getIssueExtrasFile(issueId, extraData.getFilePath()).getAbsolutePath() + "/" + extraData.getFileName();

            Intent i = new Intent(context, VPWebViewActivity.class);
            i.putExtra("url", url);
            i.putExtra("label", extra.getTitle());

            context.startActivity(i);
        }
    }

    /**
     * Shows the extra's text in a fixed-width popup whose top-left corner sits at (x, y) in the
     * anchor's window. The float coordinates are truncated, so 120.7 becomes 120.
     */
    public void openExtraIndepth(Context context, View ancorView, IExtra extra, float x, float y) {

        log.debug("openExtraIndepth(Context context, View ancorView, IExtra extra, float x, float y)");

        if (!isExtraDownloaded(context, extra)) {
            return;
        }

        log.debug("openExtraIndepth");
        IIssueManager issueManager = VPApplication.getInstance().getIssueManager();
        ExtraData extraData = issueManager.parseExtra(extra).getFirstItem();
        if (extraData != null) {

            // The popup text comes straight from the first parsed item; an empty text still
            // produces a padded, empty popup.
            String popupText = extraData.getText();
            log.debug("In depth popup text: " + popupText);

            // A new popup is built on each call and not kept, so every tap on an in-depth extra
            // creates a fresh window.
            final PopupWindow popup = new PopupWindow(context.getApplicationContext());

            // The anonymous TextView dismisses its popup on a configuration change such as
            // rotation. The popup was placed with coordinates computed for the old layout, and
            // would otherwise stay there.
            TextView itemView = new TextView(context) {
                protected void onConfigurationChanged(Configuration newConfig) {
                    if (popup.isShowing()) {
                        popup.dismiss();
                    }
                    super.onConfigurationChanged(newConfig);
                }
            };

            itemView.setGravity(Gravity.CENTER_VERTICAL);
            itemView.setBackgroundResource(R.color.white);
            // The dp value is converted to pixels here and passed to setTextSize as pixels.
            itemView.setTextSize(TypedValue.COMPLEX_UNIT_PX, VPUtilities.dpToPx(context, POPUP_ITEM_TEXT_SIZE_DP));
            itemView.setText(popupText);
            int padding = VPUtilities.dpToPx(context, POPUP_ITEM_PADDING_LARGE_DP);
            int verticalPadding = VPUtilities.dpToPx(context, POPUP_ITEM_PADDING_DEFAULT_DP);
            itemView.setPadding(padding, verticalPadding, padding, verticalPadding);

            popup.setContentView(itemView);
            // Width is fixed and height wraps, so long text wraps onto more lines instead of
            // widening the popup.
            popup.setWidth(VPUtilities.dpToPx(context, POPUP_FIXED_WIDTH_DP));
            popup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);

            // Being outside-touchable and focusable lets a tap elsewhere, or the back key, close
            // the popup.
            popup.setOutsideTouchable(true);
            popup.setFocusable(true);
            popup.showAtLocation(ancorView, Gravity.NO_GRAVITY, (int) x, (int) y);

        }
    }


    /**
     * Coordinate-free variant of the in-depth popup. It builds the same view but places the popup
     * at the anchor view's own on-screen top-left corner.
     */
    public void openExtraIndepth(Context context, View anchorView, IExtra extra) {

        log.debug("openExtraIndepth(Context context, View anchorView, IExtra extra)");

        if (!isExtraDownloaded(context, extra)) {
            return;
        }

        log.debug("openExtraIndepth");
        IIssueManager issueManager = VPApplication.getInstance().getIssueManager();
        ExtraData extraData = issueManager.parseExtra(extra).getFirstItem();

        String popupText = extraData.getText();
        log.debug("In depth popup text: " + popupText);

        final PopupWindow popup = new PopupWindow(context.getApplicationContext());

        TextView itemView = new TextView(context) {
            protected void onConfigurationChanged(Configuration newConfig) {
                if (popup.isShowing()) {
                    popup.dismiss();
                }
                super.onConfigurationChanged(newConfig);
            }
        };

        itemView.setGravity(Gravity.CENTER_VERTICAL);
        itemView.setBackgroundResource(R.color.white);
        itemView.setTextSize(TypedValue.COMPLEX_UNIT_PX, VPUtilities.dpToPx(context, POPUP_ITEM_TEXT_SIZE_DP));
        itemView.setText(popupText);
        int padding = VPUtilities.dpToPx(context, POPUP_ITEM_PADDING_LARGE_DP);
        int verticalPadding = VPUtilities.dpToPx(context, POPUP_ITEM_PADDING_DEFAULT_DP);
        itemView.setPadding(padding, verticalPadding, padding, verticalPadding);

        popup.setContentView(itemView);
        popup.setWidth(VPUtilities.dpToPx(context, POPUP_FIXED_WIDTH_DP));
        popup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);

        popup.setOutsideTouchable(true);
        popup.setFocusable(true);

        // getLocationOnScreen fills x then y. An anchor at screen position (40, 300) puts the
        // popup's top-left there, over the anchor.
        int[] location = new int[2];
        anchorView.getLocationOnScreen(location);
        popup.showAtLocation(anchorView, Gravity.TOP | Gravity.START, location[0], location[1]);
    }

    /**
     * Builds a vertical list with one row per item in the group and shows it with its top-left
     * corner at (x, y). There is no download check here, because each row's open method runs its
     * own when tapped.
     */
    public void openExtraGroup(final Context context, final View anchorView, IExtra extra, final float x, final float y) {

        log.debug("openExtraGroup (final Context context, final View anchorView, IExtra extra, final float x, final float y)");

        final IIssueManager issueManager = VPApplication.getInstance().getIssueManager();
        // An empty item list still shows a popup, just one with no rows.
        ArrayList<ExtraData> extrasGroupItems = issueManager.parseExtra(extra).getItems();

        LinearLayout itemContainer = new LinearLayout(context);
        itemContainer.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        itemContainer.setOrientation(LinearLayout.VERTICAL);
        itemContainer.setBackgroundResource(R.color.white);
        itemContainer.setDividerDrawable(context.getResources().getDrawable(R.drawable.divider_vertical_grey_very_light));
        // Dividers go only between rows, so a group with one item shows none.
        itemContainer.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);

        final PopupWindow popup = new PopupWindow(context.getApplicationContext());

        ICatalogItem catalogItem = issueManager.getIssue().getCatalogItem();
        Long issueId = catalogItem.getId();

        for (final ExtraData groupItem : extrasGroupItems) {

            final long extraItemId = groupItem.getId();
            log.debug("add extra item " + extraItemId);
            TextView itemView = new TextView(context) {
                protected void onConfigurationChanged(Configuration newConfig) {
                    if (popup.isShowing()) {
                        popup.dismiss();
                    }
                    super.onConfigurationChanged(newConfig);
                }
            };

            itemView.setGravity(Gravity.CENTER_VERTICAL);
            itemView.setBackgroundResource(R.drawable.popup_item_selector);
            itemView.setTextSize(TypedValue.COMPLEX_UNIT_PX, VPUtilities.dpToPx(context, POPUP_ITEM_TEXT_SIZE_DP));

            // Each item's id is used as the area id on the group's own page to fetch the full
            // member extra, whose type and title drive the row.
            final IExtra itemExtra = issueManager.getIssue().getExtraForPageIdAndAreaId(issueId, extra.getPageId(), extraItemId);
            final String extraType = itemExtra.getExtraType();

            // A title is used as the label when checkString(title, 1) accepts it; otherwise a
            // type-specific resource string is used. An unknown type gets the literal label Extra
            // and drawable id 0, which leaves the row without an icon.
            String title = itemExtra.getTitle();
            int drawableId = 0;
            if (extraType.equals("gallery")) {
                drawableId = R.drawable.icon_extra_small_gallery;
                if (VPStringUtilities.checkString(title, 1)) {
                    itemView.setText(title);
                } else {
                    itemView.setText(context.getResources().getString(R.string.extra_type_gallery));
                }
            } else if (extraType.equals("audio")) {
                drawableId = R.drawable.icon_extra_small_audio;
                if (VPStringUtilities.checkString(title, 1)) {
                    itemView.setText(title);
                } else {
                    itemView.setText(context.getResources().getString(R.string.extra_type_audio));
                }
            } else if (extraType.equals("html")) {
                drawableId = R.drawable.icon_extra_small_link;
                if (VPStringUtilities.checkString(title, 1)) {
                    itemView.setText(title);
                } else {
                    itemView.setText(context.getResources().getString(R.string.extra_type_html));
                }
            } else if (extraType.equals("link")) {
                drawableId = R.drawable.icon_extra_small_link;
                if (VPStringUtilities.checkString(title, 1)) {
                    itemView.setText(title);
                } else {
                    itemView.setText(context.getResources().getString(R.string.extra_type_link));
                }
            } else if (extraType.equals("photo360")) {
                drawableId = R.drawable.icon_extra_small_photo360;
                if (VPStringUtilities.checkString(title, 1)) {
                    itemView.setText(title);
                } else {
                    itemView.setText(context.getResources().getString(R.string.extra_type_photo360));
                }
            } else if (extraType.equalsIgnoreCase("video")) {
                drawableId = R.drawable.icon_extra_small_video;
                if (VPStringUtilities.checkString(title, 1)) {
                    itemView.setText(title);
                } else {
                    itemView.setText(context.getResources().getString(R.string.extra_type_video));
                }
            } else if (extraType.equalsIgnoreCase("pageLink")) {
                drawableId = R.drawable.icon_extra_small_linkinterno;
                if (VPStringUtilities.checkString(title, 1)) {
                    itemView.setText(title);
                } else {
                    itemView.setText(context.getResources().getString(R.string.extra_type_page_link));
                }
            } else if (extraType.equalsIgnoreCase("fileAttachment")) {
                drawableId = R.drawable.icon_extra_small_download;
                if (VPStringUtilities.checkString(title, 1)) {
                    itemView.setText(title);
                } else {
                    itemView.setText(context.getResources().getString(R.string.extra_type_attachment));
                }
            } else if (extraType.equalsIgnoreCase("digitest")) {
                drawableId = R.drawable.icon_extra_small_esercizio;
                if (VPStringUtilities.checkString(title, 1)) {
                    itemView.setText(title);
                } else {
                    itemView.setText(context.getResources().getString(R.string.extra_type_interactive_test));
                }
            } else if (extraType.equalsIgnoreCase("indepthPopup")) {
                drawableId = R.drawable.icon_extra_small_testoaggiuntivo;
                if (VPStringUtilities.checkString(title, 1)) {
                    itemView.setText(title);
                } else {
                    itemView.setText(context.getResources().getString(R.string.extra_type_indepth_popup));
                }
            } else {
                itemView.setText("Extra");
                log.warn("Unhandled extra type!");
            }
            itemView.setCompoundDrawablesWithIntrinsicBounds(drawableId, 0, 0, 0);
            itemView.setCompoundDrawablePadding(VPUtilities.dpToPx(context, POPUP_ITEM_DRAWABLE_PADDING_DP));

            // A tap first dismisses the group popup and then opens the member extra. The test and
            // in-depth types receive the same anchor and coordinates, so their window appears
            // where the group popup was.
            itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    log.debug("extra item " + extraItemId);

                    if (popup.isShowing()) {
                        popup.dismiss();
                    }

                    if (extraType.equals("link")) {
                        openExtraLink(context, itemExtra);
                    } else if (extraType.equals("gallery")) {
                        openExtraGallery(context, itemExtra);
                    } else if (extraType.equals("audio")) {
                        openExtraAudio(context, itemExtra);
                    } else if (extraType.equals("video")) {
                        openExtraVideo(context, itemExtra);
                    } else if (extraType.equals("html")) {
                        openExtraHtml(context, itemExtra);
                    } else if (extraType.equals("pageLink")) {
                        openExtraPageLink(context, itemExtra);
                    } else if (extraType.equals("fileAttachment")) {
                        openExtraAttachment(context, itemExtra);
                    } else if (extraType.equals("digitest")) {
                        openExtraInteractiveTest(context, anchorView, itemExtra, x, y);
                    } else if (extraType.equals("indepthPopup")) {
                        openExtraIndepth(context, anchorView, itemExtra, x, y);
                    } else {
                        log.debug("Unsupported extra type into EXTRA GROUP");
                    }

                }
            });

            // LinearLayout parameters match the row's parent container: full width and wrapped
            // height, so each row spans the popup's width.
            LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            itemView.setLayoutParams(itemParams);

            int defaultPadding = VPUtilities.dpToPx(context, POPUP_ITEM_PADDING_DEFAULT_DP);
            itemView.setPadding(defaultPadding, defaultPadding, defaultPadding, defaultPadding);

            itemContainer.addView(itemView);
        }

        // Wrapped width lets the widest label set the width of the whole popup.
        popup.setContentView(itemContainer);
        popup.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        popup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        popup.setOutsideTouchable(true);
        popup.setFocusable(true);
        popup.showAtLocation(anchorView, Gravity.NO_GRAVITY, (int) x, (int) y);
    }

    /**
     * Drop-down variant of the group list. It builds the same rows but shows the popup below the
     * anchor, and forwards test and in-depth taps to their coordinate-free overloads.
     */
    public void openExtraGroup(final Context context, final View anchorView, IExtra extra) {

        log.debug("openExtraGroup (final Context context, final View anchorView, IExtra extra)");

        final IIssueManager issueManager = VPApplication.getInstance().getIssueManager();
        ArrayList<ExtraData> extrasGroupItems = issueManager.parseExtra(extra).getItems();

        LinearLayout itemContainer = new LinearLayout(context);
        itemContainer.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        itemContainer.setOrientation(LinearLayout.VERTICAL);
        itemContainer.setBackgroundResource(R.color.white);
        itemContainer.setDividerDrawable(context.getResources().getDrawable(R.drawable.divider_vertical_grey_very_light));
        itemContainer.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);

        final PopupWindow popup = new PopupWindow(context.getApplicationContext());

        ICatalogItem catalogItem = issueManager.getIssue().getCatalogItem();
        Long issueId = catalogItem.getId();

        for (final ExtraData groupItem : extrasGroupItems) {

            final long extraItemId = groupItem.getId();
            log.debug("add extra item " + extraItemId);
            TextView itemView = new TextView(context) {
                protected void onConfigurationChanged(Configuration newConfig) {
                    if (popup.isShowing()) {
                        popup.dismiss();
                    }
                    super.onConfigurationChanged(newConfig);
                }
            };

            itemView.setGravity(Gravity.CENTER_VERTICAL);
            itemView.setBackgroundResource(R.drawable.popup_item_selector);

            itemView.setTextSize(TypedValue.COMPLEX_UNIT_PX, VPUtilities.dpToPx(context, POPUP_ITEM_TEXT_SIZE_DP));

            final IExtra itemExtra = issueManager.getIssue().getExtraForPageIdAndAreaId(issueId, extra.getPageId(), extraItemId);
            // The type string here feeds the same label and click comparisons as in the
            // coordinate-based overload.
            final String extraType = itemExtra.getExtraType().toString();

            String title = itemExtra.getTitle();
            int drawableId = 0;
            if (extraType.equals("gallery")) {
                drawableId = R.drawable.icon_extra_small_gallery;
                if (VPStringUtilities.checkString(title, 1)) {
                    itemView.setText(title);
                } else {
                    itemView.setText(context.getResources().getString(R.string.extra_type_gallery));
                }
            } else if (extraType.equals("audio")) {
                drawableId = R.drawable.icon_extra_small_audio;
                if (VPStringUtilities.checkString(title, 1)) {
                    itemView.setText(title);
                } else {
                    itemView.setText(context.getResources().getString(R.string.extra_type_audio));
                }
            } else if (extraType.equals("html")) {
                drawableId = R.drawable.icon_extra_small_link;
                if (VPStringUtilities.checkString(title, 1)) {
                    itemView.setText(title);
                } else {
                    itemView.setText(context.getResources().getString(R.string.extra_type_html));
                }
            } else if (extraType.equals("link")) {
                drawableId = R.drawable.icon_extra_small_link;
                if (VPStringUtilities.checkString(title, 1)) {
                    itemView.setText(title);
                } else {
                    itemView.setText(context.getResources().getString(R.string.extra_type_link));
                }
            } else if (extraType.equals("photo360")) {
                drawableId = R.drawable.icon_extra_small_photo360;
                if (VPStringUtilities.checkString(title, 1)) {
                    itemView.setText(title);
                } else {
                    itemView.setText(context.getResources().getString(R.string.extra_type_photo360));
                }
            } else if (extraType.equalsIgnoreCase("video")) {
                drawableId = R.drawable.icon_extra_small_video;
                if (VPStringUtilities.checkString(title, 1)) {
                    itemView.setText(title);
                } else {
                    itemView.setText(context.getResources().getString(R.string.extra_type_video));
                }
            } else if (extraType.equalsIgnoreCase("pageLink")) {
                drawableId = R.drawable.icon_extra_small_linkinterno;
                if (VPStringUtilities.checkString(title, 1)) {
                    itemView.setText(title);
                } else {
                    itemView.setText(context.getResources().getString(R.string.extra_type_page_link));
                }
            } else if (extraType.equalsIgnoreCase("fileAttachment")) {
                drawableId = R.drawable.icon_extra_small_download;
                if (VPStringUtilities.checkString(title, 1)) {
                    itemView.setText(title);
                } else {
                    itemView.setText(context.getResources().getString(R.string.extra_type_attachment));
                }
            } else if (extraType.equalsIgnoreCase("digitest")) {
                drawableId = R.drawable.icon_extra_small_esercizio;
                if (VPStringUtilities.checkString(title, 1)) {
                    itemView.setText(title);
                } else {
                    itemView.setText(context.getResources().getString(R.string.extra_type_interactive_test));
                }
            } else if (extraType.equalsIgnoreCase("indepthPopup")) {
                drawableId = R.drawable.icon_extra_small_testoaggiuntivo;
                if (VPStringUtilities.checkString(title, 1)) {
                    itemView.setText(title);
                } else {
                    itemView.setText(context.getResources().getString(R.string.extra_type_indepth_popup));
                }
            } else {
                itemView.setText("Extra");
                log.warn("Unhandled extra type!");
            }
            itemView.setCompoundDrawablesWithIntrinsicBounds(drawableId, 0, 0, 0);
            itemView.setCompoundDrawablePadding(VPUtilities.dpToPx(context, POPUP_ITEM_DRAWABLE_PADDING_DP));

            itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    log.debug("extra item " + extraItemId);

                    if (popup.isShowing()) {
                        popup.dismiss();
                    }

                    if (extraType.equals("link")) {
                        openExtraLink(context, itemExtra);
                    } else if (extraType.equals("gallery")) {
                        openExtraGallery(context, itemExtra);
                    } else if (extraType.equals("audio")) {
                        openExtraAudio(context, itemExtra);
                    } else if (extraType.equals("video")) {
                        openExtraVideo(context, itemExtra);
                    } else if (extraType.equals("html")) {
                        openExtraHtml(context, itemExtra);
                    } else if (extraType.equals("pageLink")) {
                        openExtraPageLink(context, itemExtra);
                    } else if (extraType.equals("fileAttachment")) {
                        openExtraAttachment(context, itemExtra);
                    } else if (extraType.equals("digitest")) {
                        // Reaches the three-argument overload, which supplies Float.MIN_VALUE
                        // coordinates to the five-argument one.
                        openExtraInteractiveTest(context, anchorView, itemExtra);
                    } else if (extraType.equals("indepthPopup")) {
                        openExtraIndepth(context, anchorView, itemExtra);
                    } else {
                        log.debug("Unsupported extra type into EXTRA GROUP");
                    }

                }
            });

            RelativeLayout.LayoutParams itemParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            itemView.setLayoutParams(itemParams);

            int defaultPadding = VPUtilities.dpToPx(context, POPUP_ITEM_PADDING_DEFAULT_DP);
            itemView.setPadding(defaultPadding, defaultPadding, defaultPadding, defaultPadding);

            itemContainer.addView(itemView);
        }

        popup.setContentView(itemContainer);
        popup.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        popup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        popup.setOutsideTouchable(true);
        popup.setFocusable(true);
        // showAsDropDown places the popup under the anchor's bottom-left corner instead of at
        // explicit coordinates.
        popup.showAsDropDown(anchorView);
    }



    /**
     * Gates remote media on the network state. If mobile data is connected or connecting without
     * Wi-Fi, a dialog offers Settings, Yes or Cancel. If there is neither,
     * VPUtilities.showMobileConnectionDialog is shown. On Wi-Fi, the listener runs at once.
     */
    private void checkConnection(final Context context, DialogInterface.OnClickListener onConfirmListener){

        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Mobile info is null-checked before use because getNetworkInfo returns null for a network
        // type the device does not support.
        boolean isWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting();
        if (connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null && connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnectedOrConnecting() && !isWifi) {

            AlertDialog.Builder alert = new AlertDialog.Builder(context);
            alert.setPositiveButton(context.getResources().getString(R.string.settings_label), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                    context.startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
                }
            });
            // The neutral Yes button carries the caller's listener, so confirming starts playback;
            // AlertDialog closes itself after any button click.
            alert.setNeutralButton(context.getResources().getString(android.R.string.yes), onConfirmListener);
            alert.setNegativeButton(context.getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });
            alert.setCancelable(true);


            alert.setMessage(context.getResources().getString(R.string.dialog_no_wifi_connection));
            alert.show();

        } else if(!isWifi) {
            // Reached when Wi-Fi is off and mobile data is either absent or not connected, so no
            // playback listener runs on this path.
            VPUtilities.showMobileConnectionDialog(context);
        } else {
            // The listener is called with a null dialog and a which value of 0, so any listener
            // passed here must not use the dialog argument.
            onConfirmListener.onClick(null,0);
        }
    }

    /**
     * Check whether extra downloadables are currently downloaded (if download extras page option is activated).
     * @param context
     * @param extra
     * @return true if page is currently downloaded or extra page dowload option not activated, false otherwise
     */
    protected boolean isExtraDownloaded(Context context, IExtra extra) {

        // The result stays true when page download is disabled in the configuration, or when the
        // page has no downloadable extras. It also stays true when extras for the page's position
        // are already recorded. The prompt does not block: this returns false at once, and after a
        // download the user must tap the extra again.
        boolean result = true;

        if(VPApplication.getInstance().getVPConfiguration().isExtraPageDownloadEnabled()){
            long issueId = VPApplication.getInstance().getIssueManager().getIssue().getCatalogItem().getId();
            IPage page = VPApplication.getInstance().getIssueManager().getIssue().getPageForId(issueId, extra.getPageId());
            // Downloaded extras are keyed by page position, not page id, so the id is first turned
            // into an IPage to read its position.
            if(VPApplication.getInstance().getIssueManager().getIssue().containsDownloadableExtras(issueId, page) &&
                    !VPApplication.getInstance().getIssueManager().getIssue().getDownloadedExtrasFiles(issueId).containsKey(page.getPosition())){
                // display dialog for extras download of this page
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setPositiveButton(context.getResources().getString(R.string.dialog_extras_page_download_btn_positive), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        // The download starts only from the positive button; the negative button
                        // and a cancel just close the prompt.
                        actionExtraDownload(context, page);
                    }
                });
                alert.setNegativeButton(context.getResources().getString(R.string.dialog_extras_page_download_btn_negative), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
                alert.setCancelable(true);
                alert.setMessage(context.getResources().getString(R.string.dialog_extras_page_download_requested));
                alert.show();
                result = false;
            }
        }

        return result;

    }
    
    /**
     * Starts the download of the extras of the given page; may be overridden.
     * @param context
     */
    public void actionExtraDownload(Context context, IPage page){
        // Requests the download through IssueExtrasDownloadService with the current app id, the
        // issue's catalog item, and the page's position in both of the last two arguments.
        IIssueManager issueManager = VPApplication.getInstance().getIssueManager();
        IssueExtrasDownloadService.downloadExtrasForPages(context, issueManager.getCurrentAppId(), issueManager.getIssue().getCatalogItem(), page.getPosition(), page.getPosition());
    }
}
