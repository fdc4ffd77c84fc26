/*
 * Handles the actions a user can take on a newsstand issue: reading, previewing, deleting,
 * subscribing, showing the summary, downloading, stopping or resuming a download, purchasing, and
 * opening the magazine's issue list. Most actions first record a tracker event. Each then hands
 * off to an activity, the download service or the purchase manager, all reached through the
 * VPApplication singleton. When the passed view is an AbstractIssueView, its buttons are locked
 * before the work and unlocked after it. For asynchronous issue fetches, the unlock happens inside
 * the fetch callback, which also dismisses a non-cancelable wait dialog.
 */
package com.selsaria.viewerplus.application.newsstand.issue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.KioskMonoheadActivity;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.core.data.catalog.CatalogKey;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogKey;
import com.selsaria.viewerplus.core.data.issue.interfaces.IIssue;
import com.selsaria.viewerplus.core.data.issue.interfaces.IssueFetchCompleteListener;
import com.selsaria.viewerplus.core.data.service.IssueDownloadService;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.tracker.VPTrackerInterface2;
import com.selsaria.viewerplus.core.utils.VPAlertsUtils;
import com.selsaria.viewerplus.core.utils.VPToastUtils;
import com.selsaria.viewerplus.core.utils.VPUtilities;
import com.selsaria.viewerplus.graphic.dialog.VPWaitDialog;
import com.selsaria.viewerplus.ui.summary.SummaryActivity;

import java.util.List;
import java.util.Map;

/**
 * Holds no per-call state beyond the static logger, so one instance can serve any number of issue
 * views. Every method re-reads configuration, catalog and managers from VPApplication at call
 * time.
 */
public class IssueActionsController implements IIssueActionsController {
	private static final Logger log = LoggerFactory.getLogger(IssueActionsController.class);

	/**
	 * Opens the full reader for an issue. The buttons are locked and a wait dialog is shown before
	 * the fetch starts. The fetch result arrives in a callback, so the intent is built, the
	 * activity started, the buttons unlocked and the dialog dismissed only there.
	 */
	@Override
	public void readIssue(final Context context, final View v, final String appId, final ICatalogItem item) {
		VPApplication.getInstance().getVPTracker2()
		      .trackIssueAction(item, VPTrackerInterface2.IssueAction.READ);

		AbstractIssueView issueView = null;
		if (v instanceof AbstractIssueView) {
			issueView = (AbstractIssueView) v;
		}

		if (issueView != null) {
			issueView.lockButtons();
		}

		final VPWaitDialog dialog = new VPWaitDialog(context);
		// Non-cancelable, so back presses cannot hide the dialog while the fetch is still running;
		// only the callback dismisses it.
		dialog.setCancelable(false);
		dialog.show();

		VPApplication.getInstance().getIssueManager().fetchIssue(appId, item, new IssueFetchCompleteListener() {
			public void onFetchComplete(IIssue issue) {
				VPConfiguration vpConf = VPApplication.getInstance().getVPConfiguration();
				// The intent is created from the view's context but started through the passed
				// context.
				Intent i = new Intent(v.getContext(), VPApplication.getInstance().getVPClassLoader().getReaderActivityClass());
				// Each feature flag is true only when both the global switch and its standardMode
				// key are true. For example, bookmarks enabled globally but
				// "viewer.standardMode.enableBookmark" false gives bookmarkEnabled false.
				i.putExtra("bookmarkEnabled", vpConf.isBookmarkEnabled() && vpConf.getValueForKey("viewer.standardMode.enableBookmark").boolValue());
				i.putExtra("binderEnabled", vpConf.isBinderEnabled() && vpConf.getValueForKey("viewer.standardMode.enableBinder").boolValue());
				i.putExtra("indexEnabled", vpConf.isIndexEnabled() && vpConf.getValueForKey("viewer.standardMode.enableIndex").boolValue());
				i.putExtra("searchEnabled", vpConf.isSearchEnabled() && vpConf.getValueForKey("viewer.standardMode.enableSearch").boolValue());
				i.putExtra("mosaicEnabled", vpConf.isMosaicEnabled() && vpConf.getValueForKey("viewer.standardMode.enableMosaic").boolValue());
				i.putExtra("richTextEnabled", vpConf.isRichTextEnabled() && vpConf.getValueForKey("viewer.standardMode.enableRichText").boolValue());
				i.putExtra("shareEnabled", vpConf.isSharingEnabled() && vpConf.getValueForKey("viewer.standardMode.enableSharing").boolValue());
				i.putExtra("helpEnabled", vpConf.isHelpEnabled() && vpConf.getValueForKey("viewer.standardMode.enableHelp").boolValue());
				i.putExtra("sliderEnabled", vpConf.isSliderEnabled() && vpConf.getValueForKey("viewer.standardMode.enableSlider").boolValue());
				i.putExtra("markerEnabled", vpConf.isMarkerEnabled() && vpConf.getValueForKey("viewer.standardMode.enableMarker").boolValue());
				i.putExtra("penEnabled", vpConf.isPenEnabled() && vpConf.getValueForKey("viewer.standardMode.enablePen").boolValue());
				i.putExtra("notesEnabled", vpConf.isNotesEnabled() && vpConf.getValueForKey("viewer.standardMode.enableNotes").boolValue());
                // Mark areas have no global switch here: only the key is read, and it falls back
                // to false when absent.
                i.putExtra("markAreasEnabled", vpConf.getBooleanForKey("viewer.standardMode.enableMarkAreas", false));
				// The back button is driven by its standardMode key alone, with no global switch
				// ANDed in.
				i.putExtra("backButtonEnabled", vpConf.getValueForKey("viewer.standardMode.enableBackButton").boolValue());
				// The issue id comes from the fetched issue's catalog item, not from the item
				// argument.
				i.putExtra("issueId", issue.getCatalogItem().getId());
				i.putExtra("appId", appId);

				context.startActivity(i);

				// The callback repeats the view check because it runs later in its own scope; v is
				// captured as a final parameter.
				AbstractIssueView issueView = null;
				if (v instanceof AbstractIssueView) {
					issueView = (AbstractIssueView) v;
				}

				if (issueView != null) {
					issueView.unlockButtons();
				}

				dialog.dismiss();
			}

		});
	}

	/**
	 * Asks for confirmation before deleting. IssueDownloadService.deleteIssue runs only from the
	 * OK button. Cancel, or dismissing the cancelable dialog, leaves the issue untouched.
	 */
	@Override
	public void deleteIssue(final Context context, final View v, final String appId, final ICatalogItem item) {
		VPApplication.getInstance().getVPTracker2()
		      .trackIssueAction(item, VPTrackerInterface2.IssueAction.DELETE);

		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				IssueDownloadService.deleteIssue(context, appId, item);
			}
		});
		alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alert.setCancelable(true);
		// The label is wrapped in literal double quotes before it is put into the format string. A
		// label Spring therefore appears as "Spring" in the message.
		String issueLabel = "\"" + item.getLabel() + "\"";
		String alertMessage = String.format(context.getString(R.string.delete_issue_confirm_msg), issueLabel);
		alert.setMessage(alertMessage);

		alert.show();

	}

	/**
	 * Opens the subscription screen. startActivity only queues the launch and returns, so the
	 * buttons are locked just around that call rather than until the screen appears.
	 */
	@Override
	public void subscribe(Context context, View v, final String appId, final ICatalogItem item) {

		VPApplication.getInstance().getVPTracker2()
		      .trackIssueAction(item, VPTrackerInterface2.IssueAction.SUBSCRIBE);

		AbstractIssueView issueView = null;
		if (v instanceof AbstractIssueView) {
			issueView = (AbstractIssueView) v;
		}

		if (issueView != null) {
			issueView.lockButtons();
		}

		Intent i = new Intent(context, VPApplication.getInstance().getVPClassLoader().getSubscriptionActivityClass());
		context.startActivity(i);

		if (issueView != null) {
			issueView.unlockButtons();
		}

	}

	/**
	 * Chooses between three paths. If a separate preview issue exists in the same release, it is
	 * downloaded or opened depending on its state. Otherwise the item itself is fetched and opened
	 * in preview mode, which needs a connection.
	 */
	@Override
	public void previewIssue(final Context context, View v, final String appId, final ICatalogItem item) {
		VPApplication.getInstance().getVPTracker2()
		      .trackIssueAction(item, VPTrackerInterface2.IssueAction.READ_PREVIEW);

		ICatalogItem previewIssue = null;
		String previewMagazineId = VPApplication.getInstance().getVPConfiguration().getPreviewMagazineId();
		// These are all issues sharing the item's release id within this app; the preview
		// candidate is searched among them.
		List<ICatalogItem> releaseIssues = VPApplication.getInstance().getCatalogManager().getCatalog().getIssuesWhereReleaseId(appId, item.getReleaseId());
		// A search happens only when a preview magazine id is configured and the release has at
		// least two issues. With a single issue, the flow goes straight to the item-based preview
		// below.
		if (previewMagazineId != null && releaseIssues.size() > 1) {

			for (ICatalogItem previewItem : releaseIssues) {
				// The first issue in list order that belongs to the preview magazine and has
				// release rank above 1 is taken. Example: ranks 1 and 2, with rank 2 in the
				// preview magazine, selects rank 2. A rank-1 issue is never picked.
				if (previewItem.getMagazineId().equals(previewMagazineId) && previewItem.getReleaseRank() > 1) {
					previewIssue = previewItem;
					log.info("previewIssue: " + previewIssue.getId() + " magazineId:" + previewIssue.getMagazineId());
					break;
				} else {
					previewIssue = null;
				}

			}
		}

		if (previewIssue != null) {
			// The preview issue's state decides whether it must be downloaded first or can be
			// opened directly.
			IssueState previewIssueState = VPApplication.getInstance().getCatalogManager().getCatalog().getIssueState(appId, previewIssue);

			switch (previewIssueState) {
				// These three states fall through to the same branch. It only starts the download
				// service with the preview action and opens nothing; without a connection it shows
				// a toast instead.
				case NOT_PURCHASED:
				case FREE:
				case DELETING:
					if (VPUtilities.isConnectionAvailable()) {
						Intent previewDownloadIntent = new Intent(context, VPApplication.getInstance().getVPClassLoader().getIssueDownloadServiceClass());
						previewDownloadIntent.putExtra("action", IssueDownloadService.Action.ISSUE_DOWNLOAD_PREVIEW);
						previewDownloadIntent.putExtra("appId", appId);
						previewDownloadIntent.putExtra("issueId", previewIssue.getId());
						context.startService(previewDownloadIntent);
					} else {
						VPToastUtils.showToast(R.string.connection_not_available);
					}
				break;
				// Any other state opens the preview issue. It uses the same locking, dialog and
				// callback pattern as readIssue, with standardMode keys plus the readerPreview
				// extra.
				default:
					AbstractIssueView issueView = null;
					if (v instanceof AbstractIssueView) {
						issueView = (AbstractIssueView) v;
					}

					if (issueView != null) {
						issueView.lockButtons();
					}

					final VPWaitDialog dialog = new VPWaitDialog(context);
					dialog.setCancelable(false);
					dialog.show();
					// A final copy is needed because the anonymous listener can only capture
					// effectively final locals, and issueView is reassigned above.
					final AbstractIssueView finalIssueView = issueView;
					VPApplication.getInstance().getIssueManager().fetchIssue(appId, previewIssue, new IssueFetchCompleteListener() {

						@Override
						public void onFetchComplete(IIssue issue) {
							VPConfiguration vpConf = VPApplication.getInstance().getVPConfiguration();
							final Intent i = new Intent(context, VPApplication.getInstance().getVPClassLoader().getReaderActivityClass());
							i.putExtra("bookmarkEnabled", vpConf.isBookmarkEnabled() && vpConf.getValueForKey("viewer.standardMode.enableBookmark").boolValue());
							i.putExtra("binderEnabled", vpConf.isBinderEnabled() && vpConf.getValueForKey("viewer.standardMode.enableBinder").boolValue());
							i.putExtra("indexEnabled", vpConf.isIndexEnabled() && vpConf.getValueForKey("viewer.standardMode.enableIndex").boolValue());
							i.putExtra("searchEnabled", vpConf.isSearchEnabled() && vpConf.getValueForKey("viewer.standardMode.enableSearch").boolValue());
							i.putExtra("mosaicEnabled", vpConf.isMosaicEnabled() && vpConf.getValueForKey("viewer.standardMode.enableMosaic").boolValue());
							i.putExtra("richTextEnabled", vpConf.isRichTextEnabled() && vpConf.getValueForKey("viewer.standardMode.enableRichText").boolValue());
							i.putExtra("shareEnabled", vpConf.isSharingEnabled() && vpConf.getValueForKey("viewer.standardMode.enableSharing").boolValue());
							i.putExtra("helpEnabled", vpConf.isHelpEnabled() && vpConf.getValueForKey("viewer.standardMode.enableHelp").boolValue());
							i.putExtra("sliderEnabled", vpConf.isSliderEnabled() && vpConf.getValueForKey("viewer.standardMode.enableSlider").boolValue());
							i.putExtra("markerEnabled", vpConf.isMarkerEnabled() && vpConf.getValueForKey("viewer.standardMode.enableMarker").boolValue());
							i.putExtra("penEnabled", vpConf.isPenEnabled() && vpConf.getValueForKey("viewer.standardMode.enablePen").boolValue());
							i.putExtra("notesEnabled", vpConf.isNotesEnabled() && vpConf.getValueForKey("viewer.standardMode.enableNotes").boolValue());
							// In this path extras default to enabled when the key is missing. The
							// item-based preview below defaults the same setting to false.
							i.putExtra("enableExtras", vpConf.areExtrasEnabled() && vpConf.getBooleanForKey("viewer.standardMode.enableExtras", true));
                            i.putExtra("markAreasEnabled", vpConf.getBooleanForKey("viewer.standardMode.enableMarkAreas", false));
							i.putExtra("backButtonEnabled", vpConf.getValueForKey("viewer.standardMode.enableBackButton").boolValue());
							i.putExtra("issueId", issue.getCatalogItem().getId());
							i.putExtra("appId", appId);
							i.putExtra("readerPreview", true);

							// Here the buttons are unlocked before the activity is started, the
							// reverse of the order in readIssue.
							if (finalIssueView != null) {
								finalIssueView.unlockButtons();
							}

							context.startActivity(i);
							dialog.dismiss();
						}
					});
				break;
			}
		} else {

			// The connection is checked before the wait dialog appears, so an offline user only
			// gets a toast and the buttons are never locked.
			if (VPUtilities.isConnectionAvailable()) {
				final VPWaitDialog dialog = new VPWaitDialog(context);
				dialog.setCancelable(false);
				dialog.show();
				VPApplication.getInstance().getIssueManager().fetchIssue(appId, item, new IssueFetchCompleteListener() {

					@Override
					public void onFetchComplete(IIssue issue) {
						VPConfiguration vpConf = VPApplication.getInstance().getVPConfiguration();
						Intent i = new Intent(context, VPApplication.getInstance().getVPClassLoader().getReaderActivityClass());
						// This path reads previewMode keys instead of standardMode keys for every
						// flag.
						i.putExtra("readerPreview", true);
						i.putExtra("bookmarkEnabled", vpConf.isBookmarkEnabled() && vpConf.getValueForKey("viewer.previewMode.enableBookmark").boolValue());
						i.putExtra("binderEnabled", vpConf.isBinderEnabled() && vpConf.getValueForKey("viewer.previewMode.enableBinder").boolValue());
						i.putExtra("indexEnabled", vpConf.isIndexEnabled() && vpConf.getValueForKey("viewer.previewMode.enableIndex").boolValue());
						i.putExtra("searchEnabled", vpConf.isSearchEnabled() && vpConf.getValueForKey("viewer.previewMode.enableSearch").boolValue());
						i.putExtra("mosaicEnabled", vpConf.isMosaicEnabled() && vpConf.getValueForKey("viewer.previewMode.enableMosaic").boolValue());
						i.putExtra("richTextEnabled", vpConf.isRichTextEnabled() && vpConf.getValueForKey("viewer.previewMode.enableRichText").boolValue());
						i.putExtra("shareEnabled", vpConf.isSharingEnabled() && vpConf.getValueForKey("viewer.previewMode.enableSharing").boolValue());
						i.putExtra("helpEnabled", vpConf.isHelpEnabled() && vpConf.getValueForKey("viewer.previewMode.enableHelp").boolValue());
						i.putExtra("sliderEnabled", vpConf.isSliderEnabled() && vpConf.getValueForKey("viewer.previewMode.enableSlider").boolValue());
						i.putExtra("notesEnabled", vpConf.isNotesEnabled() && vpConf.getValueForKey("viewer.previewMode.enableNotes").boolValue());
						i.putExtra("backButtonEnabled", vpConf.getValueForKey("viewer.previewMode.enableBackButton").boolValue());
						// Marker and pen take only their previewMode keys, without the global
						// switches that the standard-mode paths AND in.
						i.putExtra("markerEnabled", vpConf.getValueForKey("viewer.previewMode.enableMarker").boolValue());
						i.putExtra("penEnabled", vpConf.getValueForKey("viewer.previewMode.enablePen").boolValue());
						i.putExtra("enableExtras", vpConf.areExtrasEnabled() && vpConf.getBooleanForKey("viewer.previewMode.enableExtras", false));
                        i.putExtra("markAreasEnabled", vpConf.getBooleanForKey("viewer.previewMode.enableMarkAreas", false));
						// The id is taken from the item argument, since this path fetches the item
						// itself rather than a separate preview issue.
						i.putExtra("issueId", item.getId());
						i.putExtra("appId", appId);

						context.startActivity(i);

						AbstractIssueView issueView = null;
						if (v instanceof AbstractIssueView) {
							issueView = (AbstractIssueView) v;
						}

						if (issueView != null) {
							issueView.unlockButtons();
						}

						dialog.dismiss();
					}

				});
			} else {
				VPToastUtils.showToast(R.string.connection_not_available);
			}
		}
	}

	/**
	 * Opens the summary screen for the item, identified by its id under the "item" extra. The lock
	 * spans only the synchronous startActivity call.
	 */
	@Override
	public void showSummary(Context context, View v, final String appId, final ICatalogItem item) {

		VPApplication.getInstance().getVPTracker2()
		      .trackIssueAction(item, VPTrackerInterface2.IssueAction.SUMMARY);

		AbstractIssueView issueView = null;
		if (v instanceof AbstractIssueView) {
			issueView = (AbstractIssueView) v;
		}

		if (issueView != null) {
			issueView.lockButtons();
		}

		Intent i = new Intent(context, SummaryActivity.class);
		i.putExtra("item", item.getId());
		i.putExtra("appId", appId);
		context.startActivity(i);

		if (issueView != null) {
			issueView.unlockButtons();
		}

	}

	/**
	 * Chooses how to download based on Wi-Fi and mobile network state. When mobile info exists,
	 * Wi-Fi down with mobile up asks the user first. Both down shows the connection dialog.
	 * Otherwise the download starts at once. Without mobile info, Wi-Fi state alone decides.
	 */
	@Override
	public void downloadIssue(final Context context, final View v, final String appId, final ICatalogItem item) {

		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		VPApplication.getInstance().getVPTracker2()
		      .trackIssueAction(item, VPTrackerInterface2.IssueAction.DOWNLOAD);

		final NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo m3g = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

		if (m3g != null) {
			log.debug("m3g!=null");
			m3g = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

			// The mobile-only case asks before downloading. Settings opens the system settings,
			// Yes downloads over mobile, and Cancel does nothing.
			if (!mWifi.isConnectedOrConnecting() && m3g.isConnectedOrConnecting()) {
				AlertDialog.Builder alert = new AlertDialog.Builder(context);

				alert.setPositiveButton(context.getResources().getString(R.string.settings_label), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						context.startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
					}
				});

				// Yes downloads over the mobile connection, locking the view's buttons only around
				// the call that hands the request to the service.
				alert.setNeutralButton(context.getResources().getString(android.R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						AbstractIssueView issueView = null;
						if (v instanceof AbstractIssueView) {
							issueView = (AbstractIssueView) v;
						}

						if (issueView != null) {
							issueView.lockButtons();
						}

						actionDownloadIssue(context, appId, item);

						if (issueView != null) {
							issueView.unlockButtons();
						}
					}
				});

				alert.setNegativeButton(context.getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
				alert.setCancelable(true);
				String msg = context.getResources().getString(R.string.dialog_no_wifi_connection);

				alert.setMessage(msg);
				alert.show();
			} else {

				// Reaching this else means Wi-Fi or mobile is up, but not the mobile-only case
				// above. So only both being down blocks the download here.
				if (!mWifi.isConnectedOrConnecting() && !m3g.isConnectedOrConnecting()) {
					VPUtilities.showMobileConnectionDialog(context);
				} else {
					AbstractIssueView issueView = null;
					if (v instanceof AbstractIssueView) {
						issueView = (AbstractIssueView) v;
					}

					if (issueView != null) {
						issueView.lockButtons();
					}

					actionDownloadIssue(context, appId, item);

					if (issueView != null) {
						issueView.unlockButtons();
					}
				}

			}
		} else {
			// No mobile network info is available on this path, so a Wi-Fi link is required to
			// download.
			if (!mWifi.isConnectedOrConnecting()) {
				VPUtilities.showMobileConnectionDialog(context);
			} else {
				AbstractIssueView issueView = null;
				if (v instanceof AbstractIssueView) {
					issueView = (AbstractIssueView) v;
				}

				if (issueView != null) {
					issueView.lockButtons();
				}

				actionDownloadIssue(context, appId, item);

				if (issueView != null) {
					issueView.unlockButtons();
				}
			}

		}

	}

	/**
	 * Starts the download with no connectivity check and no tracking. downloadIssue and its
	 * confirmation dialog call this after doing their own checks.
	 */
	@Override
	public void actionDownloadIssue(Context context, String appId, ICatalogItem item) {
		IssueDownloadService.downloadIssue(context, appId, item);
	}

	/**
	 * Cancels a running download through the service. Unlike most actions it records no tracker
	 * event, and the lock spans only the synchronous cancel call.
	 */
	@Override
	public void interruptDownload(Context context, View v, String appId, ICatalogItem item) {
		AbstractIssueView issueView = null;
		if (v instanceof AbstractIssueView) {
			issueView = (AbstractIssueView) v;
		}

		if (issueView != null) {
			issueView.lockButtons();
		}

		IssueDownloadService.cancelDownloadIssue(context, appId, item);

		if (issueView != null) {
			issueView.unlockButtons();
		}
	}

	/**
	 * Resuming is handled as a fresh download request. It goes through the same connectivity
	 * checks and records another DOWNLOAD event.
	 */
	@Override
	public void resumeDownload(Context context, View v, final String appId, final ICatalogItem item) {
		downloadIssue(context, v, appId, item);
	}

	/**
	 * In the DEV environment, or when the test catalog is active, a chooser offers a test purchase
	 * or a plain download. Otherwise the purchase starts directly.
	 */
	@Override
	public void purchaseIssue(final Context context, final View v, final String appId, final ICatalogItem item) {
		VPApplication.getInstance().getVPTracker2()
		      .trackIssueAction(item, VPTrackerInterface2.IssueAction.PURCHASE);

		boolean isInDevMode = false;
		if (VPApplication.getInstance().getVPConfiguration().getEnviroment().equals(VPConfiguration.Enviroment.DEV) || VPApplication.getInstance().getWebservice().isTestCatalogActive()) {
			isInDevMode = true;
		}

		if (isInDevMode) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.purchase_button);

			CharSequence[] testChoiceList = { "Purchase Test", "Download" };
			int selected = -1; // does not select anything

			builder.setSingleChoiceItems(testChoiceList, selected, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Index 0 is "Purchase Test". Any other index, here only "Download", goes
					// through downloadIssue with its connectivity checks.
					if (which == 0) {
						AbstractIssueView issueView = null;
						if (v instanceof AbstractIssueView) {
							issueView = (AbstractIssueView) v;
						}

						if (issueView != null) {
							issueView.lockButtons();
						}

						// The purchase manager and alert both need an Activity. With any other
						// context only the button lock and unlock happen.
						if (context instanceof Activity) {
							Activity activity = (Activity) context;

							// If the catalog returns a main issue for this item, the user sees an
							// alert naming that issue and its magazine, and no purchase is
							// started.
							final ICatalogItem mainIssue = VPApplication.getInstance().getCatalogManager().getCatalog().getMainIssue(item);
							if (mainIssue != null) {
								VPAlertsUtils.showAlert(activity, activity.getResources().getString(R.string.alert_collateral, mainIssue.getLabel(), mainIssue.getMagazineName()));
							} else {
								VPApplication.getInstance().getPurchaseManager().purchaseItem(activity, item, 1000);
							}

						}

						if (issueView != null) {
							issueView.unlockButtons();
						}
					} else {
						downloadIssue(context, v, appId, item);
					}
					// The chooser closes after either choice, once the purchase or download has
					// been handed off.
					dialog.dismiss();
				}
			});

			AlertDialog alert = builder.create();
			alert.show();
		} else {

			log.error("start purchase");
			if (context instanceof Activity) {
				Activity activity = (Activity) context;
				// Same main-issue rule as the test path: a non-null main issue blocks the purchase
				// and shows the alert instead.
				final ICatalogItem mainIssue = VPApplication.getInstance().getCatalogManager().getCatalog().getMainIssue(item);
				if (mainIssue != null) {
					VPAlertsUtils.showAlert(activity, activity.getResources().getString(R.string.alert_collateral, mainIssue.getLabel(), mainIssue.getMagazineName()));
				} else {
					VPApplication.getInstance().getPurchaseManager().purchaseItem(activity, item, 1000);
				}

			}
		}

	}

	/**
	 * Opens the issue list for the item's magazine. A catalog key is built with the all-issues
	 * label, the app id, the magazine id as both key and single-entry array, and the caller's
	 * properties. The magazine name is passed as the screen label.
	 */
	@Override
	public void showMonohead(Context context, View v, String appId, ICatalogItem item, Map<String, String> properties) {
		log.debug("showMonohead");
		Intent i = new Intent(context, KioskMonoheadActivity.class);
		final ICatalogKey key = new CatalogKey(context.getString(R.string.all_issues), appId, item.getMagazineId(), new String[] { item.getMagazineId() }, true, false, true, properties);
		i.putExtra("key", key);
		i.putExtra("label", item.getMagazineName());
		
		context.startActivity(i);

	}

}
