/*
 * Runs the newsstand screen. It reads the configuration, the purchase manager and the issue
 * controllers from the application singleton, picks a layout with or without a navigation drawer,
 * and shows a home fragment. All in-screen navigation goes through showFragment, which swaps the
 * one fragment container and records the current fragment's name and section. Back presses compare
 * that name with the home fragment's name to decide whether to finish or go back home. Issue
 * actions and download results are forwarded to the controllers with this activity as the host.
 * Results for the catalog-reload request code are only logged, and every other result goes to the
 * purchase manager.
 */
package com.selsaria.viewerplus.application.newsstand;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.issue.DownloadResultHandler;
import com.selsaria.viewerplus.application.newsstand.issue.IIssueActions;
import com.selsaria.viewerplus.application.newsstand.issue.IIssueActionsController;
import com.selsaria.viewerplus.application.newsstand.issue.IIssueDownloadResultController;
import com.selsaria.viewerplus.application.settings.VPPreferenceActivity;
import com.selsaria.viewerplus.application.settings.language.VPLanguageSelectionActivity;
import com.selsaria.viewerplus.application.settings.user.VPLoginActivity;
import com.selsaria.viewerplus.core.FragmentNewsstandConfigurator;
import com.selsaria.viewerplus.core.VPAppSection;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.VPLifeCycleFragmentActivity;
import com.selsaria.viewerplus.core.VPWebViewActivity;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogKey;
import com.selsaria.viewerplus.core.data.service.IssueDownloadService;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.purchase.IPurchaseManager;
import com.selsaria.viewerplus.core.purchase.callback.OnRestoreTransactionComplete;
import com.selsaria.viewerplus.core.tracker.VPTrackerInterface2;
import com.selsaria.viewerplus.core.tracker.VPTrackerSectionInterface;
import com.selsaria.viewerplus.core.utils.VPAlertsUtils;
import com.selsaria.viewerplus.core.utils.VPToastUtils;
import com.selsaria.viewerplus.core.utils.VPUtilities;
import com.selsaria.viewerplus.graphic.dialog.VPWaitDialog;
import com.selsaria.viewerplus.ui.fragments.VPFragment;
import com.selsaria.viewerplus.ui.rss.VPRssFragment;
import com.selsaria.viewerplus.ui.summary.SummaryActivity;
import com.selsaria.viewerplus.ui.tray.Tray;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Subclasses can change the layout and drawer behaviour through isTrayEnabled, and the starting
 * screen through instantiateHomeFragment, because both are protected.
 */
public class VPBaseNewsstandActivity extends VPLifeCycleFragmentActivity
		implements
			IIssueActions,
			DownloadResultHandler,
			VPTrackerSectionInterface,
			FragmentNewsstandConfigurator {

	/**
	 * A single static logger shared by every instance of this activity and its subclasses.
	 */
	private static Logger log = LoggerFactory
			.getLogger(VPBaseNewsstandActivity.class);

	/**
	 * Resolved once when the class is initialized, so every instance uses the same application
	 * object; the per-screen collaborators are read from it in onCreate.
	 */
	protected static final VPApplication vpApplication = VPApplication
			.getInstance();

	// Request
	protected final static int REQUEST_CODE_RELOAD_CATALOG = 100;

	/**
	 * Created in onCreate even when no drawer layout exists; the later calls on it in
	 * onPostCreate, onConfigurationChanged and onOptionsItemSelected run only when isTrayEnabled
	 * returns true.
	 */
	protected ActionBarDrawerToggle drawerToggle;

	protected IPurchaseManager purchaseManager;

	protected VPConfiguration vpConf;
	// Tray
	protected DrawerLayout tray;

	/**
	 * Stays null when the inflated layout has no tray view, which is why every use checks for
	 * null.
	 */
	protected Tray trayView = null;

	/**
	 * Set only when the class-loader instantiation in instantiateHomeFragment succeeds. If the
	 * FragmentNewsstand fallback is used, it keeps its previous value, which is null on first
	 * launch, and onBackPressed then finishes at once.
	 */
	String homeFragmentName;

	/**
	 * Name of the fragment most recently committed by showFragment. It starts as null, so the
	 * first showFragment call never matches and always commits.
	 */
	private String currentFragmentName = null;

	/**
	 * Updated with every committed fragment and read by getSectionName and by tray-open tracking;
	 * ISSUE_CATALOG applies until the first commit.
	 */
	private VPAppSection mCurrentAppSection = VPAppSection.ISSUE_CATALOG;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		log.debug("onCreate");
		super.onCreate(savedInstanceState);

		// These lookups must come before showFragment and the receipt alert, because the alert's
		// OK handler calls purchaseManager and the issue callbacks need the controllers.
		vpConf = vpApplication.getVPConfiguration();

		purchaseManager = vpApplication.getPurchaseManager();

		mIssueActionsController = vpApplication.getIssueActionsController();
		mIssueDownloadResultController = vpApplication
				.getIssueDownloadResultController();

		// Phones are locked to portrait, while tablets keep the system orientation.
		if (!VPUtilities.isTablet()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		if (isTrayEnabled()) {
			setContentView(R.layout.fragments_container);
		} else {
			setContentView(R.layout.fragments_container_no_tray);
		}

		// The toggle below is built even if this lookup returns null; the null check only guards
		// the listener registration.
		tray = (DrawerLayout) findViewById(R.id.drawer_layout);

		drawerToggle = new CustomDrawerToggle(this, tray);
		if (tray != null) {
			tray.setDrawerListener(drawerToggle);
		}

		trayView = (Tray) findViewById(R.id.tray);

		if (trayView != null) {
			// Each tray selection closes the drawer. It is tracked only when an identifier is
			// present, and the section reported is the one in effect at that moment.
			trayView.setOnTrayItemSelectedCallback(new Tray.OnTrayItemSelected() {

				@Override
				public void onSelectedItem(int position, String identifier) {
					tray.closeDrawer(Gravity.LEFT);
					log.debug("onTrayItemSelected: " + identifier);
					if (identifier != null) {
						vpApplication.getVPTracker2().trackTrayItemInteraction(
								getSectionName(), identifier);
					}
				}
			});
		}

		// show home fragment
		VPFragment fragmentHome = instantiateHomeFragment();
		// Commits the home fragment and records its name as current, which onBackPressed later
		// compares against.
		showFragment(fragmentHome, false);

		// verify data for giving purchase flow
		this.showPendingSendReceiptAlert();
		log.debug("Newsstand created");
	}

	/**
	 * Creates the home fragment by reflection from the class that the application's class loader
	 * names, which needs an accessible no-argument constructor. If instantiation or access fails,
	 * the trace is printed and a plain FragmentNewsstand is returned.
	 */
	protected VPFragment instantiateHomeFragment() {
		VPFragment fragment;
		try {
			fragment = (VPFragment) vpApplication.getVPClassLoader()
					.getNewsstandFragmentClass().newInstance();
			homeFragmentName = fragment.getName();
			return fragment;
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}

		// The fallback does not set homeFragmentName, so back navigation treats this case as
		// having no home name.
		fragment = new FragmentNewsstand();
		return fragment;
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		if (isTrayEnabled()) {
			// Syncing after restoration makes the drawer indicator match whether the drawer was
			// left open or closed.
			drawerToggle.syncState();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		log.debug("onConfigurationChanged");
		if (isTrayEnabled()) {
			drawerToggle.onConfigurationChanged(newConfig);
		}
	}

	@Override
	protected void onDestroy() {
		// Releases the purchase manager before the activity's own teardown runs.
		purchaseManager.onDestroy();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		log.debug("onResume");
	}

	@Override
	protected void onPause() {
		log.debug("onPause");
		super.onPause();
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		log.debug("onActivityResult with requestCode %d, resultCode %d",
				requestCode, resultCode);
		// Login and language selection use this code, and their results are only logged. Any other
		// code is passed to the purchase manager, so its request codes must not equal 100.
		if (requestCode == REQUEST_CODE_RELOAD_CATALOG) {
			if (resultCode == RESULT_OK) {
				log.debug("REQUEST_CODE_RELOAD_CATALOG");
			}
		} else {
			purchaseManager.handleActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean b = super.onPrepareOptionsMenu(menu);
		return b;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The drawer toggle gets the first chance at the item. When it consumes the home/up press,
		// the method returns before the switch, so the home case below finishes the activity only
		// when the toggle does not consume the press.
		if (isTrayEnabled()) {
			// The action bar home/up action should open or close the drawer.
			// ActionBarDrawerToggle will take care of this.
			if (drawerToggle.onOptionsItemSelected(item)) {
				return true;
			}
		}
		// Handle action buttons
		switch (item.getItemId()) {
			case android.R.id.home :
				// App icon in action bar clicked; go home
				finish();
				return true;
			case R.id.menu_settings :
				actionSettings();
				return true;
			case R.id.action_website :
				// Passes null because actionCustomerWebSite does not read its view argument.
				actionCustomerWebSite(null);
				return true;
			default :
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Custom ActionBarDrawerToggle with states callbacks.
	 */
	public class CustomDrawerToggle extends ActionBarDrawerToggle {

		/**
		 * Constructs a new ActionBarDrawerToggle.
		 * 
		 * @param activity
		 *            The Activity hosting the drawer. Should have an action
		 *            bar.
		 * @param drawerLayout
		 *            The DrawerLayout to link to the given Activity's ActionBar
		 *            and to which to anchor the drawer e.g. R.id.drawer_layout.
		 */
		public CustomDrawerToggle(Activity activity, DrawerLayout drawerLayout) {
			// Supplies the drawer icon and the two string resources used as the open and close
			// accessibility descriptions.
			super(activity, drawerLayout, R.drawable.ic_navigation_drawer, // drawer
																			// image
																			// replaces
																			// this
																			// Up
																			// caret
					R.string.lorem_ipsum, // "open drawer" description
					R.string.lorem_ipsum // "close drawer" description
			);
		}

		/** Called when a drawer has settled in a completely open state. */
		@Override
		public void onDrawerOpened(View drawerView) {
			// Besides refreshing the menu, each fully opened drawer records a tray-open event for
			// the current section as a single, punctual event.
			invalidateOptionsMenu(); // recreates menu via
										// onPrepareOptionsMenu
			vpApplication.getVPTracker2().trackTrayOpen(mCurrentAppSection,
					VPTrackerInterface2.EventState.PUNCTUAL);
		}

		/** Called when a drawer has settled in a completely closed state. */
		@Override
		public void onDrawerClosed(View view) {
			invalidateOptionsMenu(); // recreates menu via
										// onPrepareOptionsMenu
		}
	}

	@Override
	public void onBackPressed() {

		// Finishes when there is no home name or when home is already showing. Otherwise it
		// returns home; for example, with home "A" and current "B", fragment A is shown and the
		// tray selection is reset.
		if (homeFragmentName == null) {
			finish();
		} else if (homeFragmentName.equals(currentFragmentName)) {
			finish();
		} else {
			actionHome();
			if (trayView != null) {
				// Resets the tray's selected position to 0 after returning home.
				trayView.setSelectedItem(0);
			}
		}

	}

	/**
	 * Replaces the contents of main_fragment, using custom enter, exit, pop-enter and pop-exit
	 * animations. The transaction is not added to the back stack, so the back key is handled
	 * entirely by onBackPressed.
	 */
	public void showFragment(VPFragment fragment, boolean animated) {
		log.debug("entering in showFragment method. Fragment:"
				+ fragment.getName() + " currentFragment:" + currentFragmentName);
		// Duplicates are detected by name, so a new instance whose name equals the current one is
		// discarded and only the drawer is closed.
		if (fragment.getName().equals(currentFragmentName)) {
			if (isTrayEnabled()) {
				tray.closeDrawer(Gravity.LEFT);
			}
			return;
		}
		android.app.FragmentTransaction ft = getFragmentManager()
				.beginTransaction();
		ft.setCustomAnimations(R.anim.slide_in_right_new,
				R.anim.slide_out_right_new, R.anim.slide_in_left_new,
				R.anim.slide_out_left_new);
		ft.replace(R.id.main_fragment, fragment);
		// The commit is scheduled rather than run at once, but the name and section fields below
		// are updated right away.
		ft.commit();
		currentFragmentName = fragment.getName();
		// Keeping the section current lets getSectionName and the tray tracker report the screen
		// that is now in front.
		mCurrentAppSection = fragment.getSectionName();
		log.debug("fragment " + currentFragmentName + " now is the currentFragment");
	}

	/**
	 * Convenience overload that always passes true for the animated flag.
	 */
	protected void showFragment(VPFragment fragment) {
		showFragment(fragment, true);
	}

	/**
	 * Runs on every onCreate, so the alert reappears on each launch while the receipt manager
	 * still holds stored data. OK shows a wait dialog, restores transactions and closes the dialog
	 * from the completion callback; Cancel only dismisses the alert.
	 */
	private void showPendingSendReceiptAlert() {
		if (VPApplication.getInstance().getReceiptManager()
				.haveStoredSendReceiptData()) {
			VPAlertsUtils.showAlert(this,
					getResources().getString(R.string.alert_not_active_purchases),
					android.R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							final VPWaitDialog waitdialog = new VPWaitDialog(
									VPBaseNewsstandActivity.this);
							waitdialog.show();
							purchaseManager
									.restoreTransactions(new OnRestoreTransactionComplete() {

										@Override
										public void onRestoreTransactionComplete() {
											waitdialog.dismiss();
										}
									});
						}
					}, android.R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
		}
	}

	// ************************************************************************
	// * Views callbacks
	// ************************************************************************

	protected boolean isTrayEnabled() {
		// Returning false selects the no-tray layout and skips the drawer-toggle calls and drawer
		// closing that check this flag.
		return true;
	}

	public DrawerLayout getTray() {
		return tray;
	}

	/**
	 * The View parameter matches a layout click-handler signature and is ignored.
	 */
	public void actionLogin(View view) {
		actionLogin();
	}

	public void actionLogin() {
		log.debug("actionLogin");
		// A logged-in user opens the account activity named by the class loader. Otherwise the
		// login screen starts with the reload code, so its result is logged here instead of going
		// to the purchase manager.
		if (vpApplication.getUserManager().isUserLoggedIn()) {
			// user already logged in show account information's
			Intent i = new Intent(this, vpApplication.getVPClassLoader()
					.getUserAccountActivityClass());
			startActivity(i);
		} else {
			Intent i = new Intent(this, VPLoginActivity.class);
			startActivityForResult(i, REQUEST_CODE_RELOAD_CATALOG);
		}
	}

	// FRAGMENTS CALLBACKS

	public void actionHome() {
		log.debug("actionHome");
		// Builds a new home instance each time; showFragment drops it if the home fragment is
		// already current.
		showFragment(instantiateHomeFragment());
	}

	/**
	 * Each of these section actions builds a new fragment and shows it with animation; showing the
	 * section that is already current only closes the drawer.
	 */
	public void actionBinder() {
		log.debug("actionBinder");
		FragmentBinder binderFragment = new FragmentBinder();
		showFragment(binderFragment);
	}

	public void actionBookmark() {
		log.debug("actionBookmark");
		FragmentBookmark bookmarkFragment = new FragmentBookmark();
		showFragment(bookmarkFragment);
	}

	public void actionArchive() {
		log.debug("actionArchive");
		FragmentArchive archiveFragment = new FragmentArchive();
		showFragment(archiveFragment);
	}

	public void actionNotes() {
		log.debug("actionNotes");
		FragmentNotes notesFragment = new FragmentNotes();
		showFragment(notesFragment);
	}

	public void actionHighlights() {
		log.debug("actionHighlights");
		FragmentHighlights highlightsFragment = new FragmentHighlights();
		showFragment(highlightsFragment);
	}

	// FRAGMENTS CALLBACKS

	public void actionWebView(String url, String label) {
		log.debug("actionWebView");
		// Offline users get a toast instead. Online, the web view receives the url and label
		// extras with fitContent set to true.
		if (VPUtilities.isConnectionAvailable()) {
			Intent i = new Intent(this, VPWebViewActivity.class);
			i.putExtra("url", url);
			i.putExtra("label", label);
			i.putExtra("fitContent", true);
			startActivity(i);
		} else {
			VPToastUtils.showToast(R.string.connection_not_available);
		}
	}

	public void actionStoreLink(String packageName) {
		log.debug("actionStoreLink");
		VPConfiguration.Store store = vpConf.getStore();
		switch (store) {
			case PLAYSTORE :
			case KOBO :
			case NONE :
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("market://details?id=" + packageName));
				startActivity(i);
				break;
			case AMAZON :
				Intent goToAppstore = new Intent(Intent.ACTION_VIEW, Uri
						.parse("amzn://apps/android?p=" + packageName));
				goToAppstore.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(goToAppstore);
				break;
			case SAMSUNG :
				Intent samsungAppsIntent = new Intent();
				samsungAppsIntent.setData(Uri
						.parse("samsungapps://ProductDetail/" + packageName));
				startActivity(samsungAppsIntent);
				break;
			default :
				break;
		}

	}

	public void actionSettings() {
		log.debug("actionSettings");
		Intent i = new Intent(this, VPPreferenceActivity.class);
		startActivity(i);
	}

	// headersString has the form "key1:value1;key2:value2"
	public void actionNews(String rssPath, String headersString, String label) {
		log.debug("actionNews");
		VPRssFragment rssFragment = new VPRssFragment();
		Map<String, String> headers = new HashMap<String, String>();
		// An empty string gives no headers. Otherwise, entries are split on ";" and each on its
		// first ":" only. For example, "Accept:text/xml;X-Key:a:b" yields Accept=text/xml and
		// X-Key=a:b, an entry without a colon is skipped, and a repeated key keeps its last value.
		if (headersString.length() > 0) {
			String[] values = headersString.split(";");
			for (int i = 0; i < values.length; i++) {
				String[] keyValue = values[i].split(":", 2);
				if (keyValue.length == 2) {
					headers.put(keyValue[0], keyValue[1]);
				}
			}
		}
		rssFragment.setRssPath(rssPath);
		rssFragment.setHeaders(headers);
		rssFragment.setLabel(label);
		// Without an explicit encoding, the feed is read as UTF-8.
		rssFragment.setEncoding("UTF-8");
		showFragment(rssFragment);
	}

	/**
	 * Same header parsing as the three-argument form, but the feed encoding comes from the caller.
	 */
	public void actionNews(String rssPath, String headersString, String label,
			String encoding) {
		log.debug("actionNews");
		VPRssFragment rssFragment = new VPRssFragment();
		Map<String, String> headers = new HashMap<String, String>();
		if (headersString.length() > 0) {
			String[] values = headersString.split(";");
			for (int i = 0; i < values.length; i++) {
				String[] keyValue = values[i].split(":", 2);
				if (keyValue.length == 2) {
					headers.put(keyValue[0], keyValue[1]);
				}
			}
		}
		rssFragment.setRssPath(rssPath);
		rssFragment.setHeaders(headers);
		rssFragment.setLabel(label);
		rssFragment.setEncoding(encoding);
		showFragment(rssFragment);
	}

	public void actionSubscriptions() {
		log.debug("actionSubscriptions");
		// The subscription screen is resolved through the class loader, so each build can supply
		// its own activity.
		Intent i = new Intent(this, vpApplication.getVPClassLoader()
				.getSubscriptionActivityClass());
		startActivity(i);
	}

	public void actionPoweredBy(View view) {
		log.debug("actionPoweredBy");
		// Closes the drawer before leaving for the web view.
		if (isTrayEnabled()) {
			tray.closeDrawer(Gravity.LEFT);
		}
		actionWebView("http://poweredby.example/it/home", "Viewer+");
	}

	public void actionSelectLanguage() {
		log.debug("actionSelectLanguage");
		Intent i = new Intent(this, VPLanguageSelectionActivity.class);
		// Also uses the reload code, so this result is logged by onActivityResult instead of going
		// to the purchase manager.
		startActivityForResult(i, REQUEST_CODE_RELOAD_CATALOG);
	}

	public void showSummary(int issueId, String appId) {
		log.debug("actionSubscriptions");
		Intent i = new Intent(this, SummaryActivity.class);
		// The issue id is widened to long, so the "item" extra is stored as a long rather than an
		// int.
		i.putExtra("item", (long) issueId);
		i.putExtra("appId", appId);
		startActivity(i);
	}

	public void actionCustomerWebSite(View v) {
		log.debug("showMarketingWebSite");
		// The WEBSITE section is tracked even when no connection is available and only the toast
		// is shown.
		actionWebView(vpConf.getMarketingWebSite(), null);
		vpApplication.getVPTracker2().trackAppSectionOpen(
				VPAppSection.WEBSITE);
	}

	/*
	 * Implementation of IIssueActions
	 */

	protected IIssueActionsController mIssueActionsController;

	/**
	 * Both controllers come from the application in onCreate and are null before it runs.
	 */
	protected IIssueDownloadResultController mIssueDownloadResultController;

	@Override
	public void readIssue(View v, String appId, ICatalogItem item) {
		// Each issue action hands this activity to the shared controller as the context and host.
		mIssueActionsController.readIssue(this, v, appId, item);
	}

	@Override
	public void deleteIssue(View v, String appId, ICatalogItem item) {
		mIssueActionsController.deleteIssue(this, v, appId, item);
	}

	@Override
	public void subscribe(View v, String appId, ICatalogItem item) {
		mIssueActionsController.subscribe(this, v, appId, item);
	}

	@Override
	public void previewIssue(View v, String appId, ICatalogItem item) {
		mIssueActionsController.previewIssue(this, v, appId, item);
	}

	@Override
	public void showSummary(View v, String appId, ICatalogItem item) {
		mIssueActionsController.showSummary(this, v, appId, item);
	}

	@Override
	public void downloadIssue(View v, String appId, ICatalogItem item) {
		mIssueActionsController.downloadIssue(this, v, appId, item);
	}

	@Override
	public void interruptDownload(View v, String appId, ICatalogItem item) {
		mIssueActionsController.interruptDownload(this, v, appId, item);
	}

	@Override
	public void resumeDownload(View v, String appId, ICatalogItem item) {
		// resuming restarts the download of the issue
		this.downloadIssue(v, appId, item);

	}

	@Override
	public void purchaseIssue(View v, String appId, ICatalogItem item) {
		mIssueActionsController.purchaseIssue(this, v, appId, item);
	}

	@Override
	public void showMonohead(View v, String appId, ICatalogItem item,
			Map<String, String> properties) {
		mIssueActionsController.showMonohead(this, v, appId, item, properties);
	}

	/*
	 * Implementation of DownloadResultHandler
	 */

	@Override
	public void handleDownloadResult(IssueDownloadService.IssueDownloadResult result) {
		// The controller gets this activity so it can react to the finished download in this
		// screen.
		mIssueDownloadResultController.onIssueDownloadResult(this,
				result);
	}

	@Override
	public List<ICatalogKey> injectCatalogKeys() {
		// Returns the section keys of the catalog currently held by the application's catalog
		// manager.
		return VPApplication.getInstance().getCatalogManager().getCatalog()
				.getCatalogSections();

	}

	@Override
	public String getActionBarLabel() {
		// Returning null leaves the action bar label to the fragment or configuration.
		return null;
	}

	@Override
	public VPAppSection getSectionName() {
		// Reports the section of the most recently committed fragment, which is ISSUE_CATALOG
		// before any commit.
		return mCurrentAppSection;
	}

}
