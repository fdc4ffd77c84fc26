/*
 * Shows one advertising banner as an image, configured from XML attributes. init maps the position
 * and orientation attributes to BannerPosition and BannerOrientation and reads the current banner
 * set name. When advertising is enabled, it also registers for activity pause and resume and
 * requests the banner unless showExplicit is set. requestBanner pulls the bitmap, click action and
 * duration for that slot from the advertising manager, shows and tracks the banner, installs a
 * click handler that opens a web page, video or app section, and schedules delayed hides. Between
 * resume and pause, a receiver re-requests the banner when the set or this slot changes, and
 * rotation re-requests it while the orientation follows the device.
 */
package com.selsaria.viewerplus.ui.ads;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPAppSection;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.VPLifeCycleCallback;
import com.selsaria.viewerplus.core.VPLifeCycleInterface;
import com.selsaria.viewerplus.core.VPWebViewActivity;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.core.data.advertising.BannerOrientation;
import com.selsaria.viewerplus.core.data.advertising.BannerPosition;
import com.selsaria.viewerplus.core.data.advertising.pojo.interfaces.IAction;
import com.selsaria.viewerplus.core.data.advertising.pojo.interfaces.IBanner;
import com.selsaria.viewerplus.core.data.receivers.AdvertisingReceiver;
import com.selsaria.viewerplus.core.data.service.enums.DownloadResult;
import com.selsaria.viewerplus.core.tracker.VPTrackerEvent2;
import com.selsaria.viewerplus.core.tracker.VPTrackerEvent2.VPTrackerBannerAction;
import com.selsaria.viewerplus.core.tracker.VPTrackerEvent2.VPTrackerBannerType;
import com.selsaria.viewerplus.core.tracker.VPTrackerSectionInterface;
import com.selsaria.viewerplus.core.utils.VPActivityUtils;
import com.selsaria.viewerplus.ui.extras.video.VPVideoPlayerActivity;

public class BannerView extends ImageView implements VPLifeCycleCallback {

	private static final Logger log = LoggerFactory.getLogger(BannerView.class);

	private BannerOrientation mBannerOrientation;
	private BannerPosition mBannerPosition;
	/**
	 * True while the orientation follows the device configuration; init clears it when the XML
	 * gives orientation 0, 1 or 2, and onConfigurationChanged acts only while it is true.
	 */
	private boolean systemOrientation = true;

	private Context context;
	/**
	 * Name of the active banner set; while it is null requestBanner does nothing, and the receiver
	 * refreshes it when the set changes.
	 */
	private String mCurrentBannerSet = null;
	/**
	 * Delay in milliseconds before a shown banner hides itself; -1 keeps it visible.
	 */
	private int hideAfterMillis = -1;
	/**
	 * When true, init, the receiver and rotation skip the request, and the banner appears only
	 * once a caller invokes requestBanner.
	 */
	private boolean showExplicit = false;
	protected VPConfiguration vpConf;
	/**
	 * When false, clicks are logged but no action runs.
	 */
	private boolean enableClick = true;
	private IAction mBannerAction = null;
	/**
	 * Display time in seconds from the banner set, or -1 when there is none; requestBanner turns
	 * it into a delayed hide.
	 */
	private int mBannerDuration = -1;
	/**
	 * Set to true when a bitmap is first shown and not cleared afterwards, even after the banner
	 * hides.
	 */
	private boolean hasBanner = false;
	private VPTrackerEvent2.VPTrackerBannerType mBannerTypeTracker = VPTrackerEvent2.VPTrackerBannerType.UNKNOW;

	/**
	 * Notified by requestBanner each time a bitmap is found, before the banner is made visible.
	 */
	OnBannerSetListener listener = null;

	public void setListener(OnBannerSetListener listener) {
		this.listener = listener;
	}

	public OnBannerSetListener getListener() {
		return listener;
	}

	/**
	 * Both constructors keep the context, which also serves as the activity for lifecycle
	 * registration, click intents and tracking, and then read the XML attributes.
	 */
	public BannerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init(attrs);
	}

	public BannerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		init(attrs);
	}

	/**
	 * Runs once per instance during construction; when advertising is enabled the context must
	 * implement VPLifeCycleInterface, since getActivity casts it.
	 */
	private void init(AttributeSet attrs) {
		vpConf = VPApplication.getInstance().getVPConfiguration();
		// read the banner attributes from the XML file
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.VPAdvertising);

		// Defaults for missing attributes: position -1 matches no case below and leaves
		// mBannerPosition null, and orientation 3 means follow the device.
		int position = -1;
		int orientation = 3;

		if (attributes != null) {

			int count = attributes.getIndexCount();
			// getIndexCount covers only attributes actually set in the XML, so fields whose
			// attribute is absent keep their initial values.
			for (int i = 0; i < count; ++i) {
				int attr = attributes.getIndex(i);

				if (attr == R.styleable.VPAdvertising_position) {
					// get position of the banner
					position = attributes.getInt(R.styleable.VPAdvertising_position, -1);
				} else if (attr == R.styleable.VPAdvertising_orientation) {
					// get orientation of the banner
					orientation = attributes.getInt(R.styleable.VPAdvertising_orientation, 2);
				} else if (attr == R.styleable.VPAdvertising_autoHideMillis) {
					hideAfterMillis = attributes.getInt(R.styleable.VPAdvertising_autoHideMillis, -1);
				} else if (attr == R.styleable.VPAdvertising_showExplicit) {
					showExplicit = attributes.getBoolean(R.styleable.VPAdvertising_showExplicit, false);
				} else if (attr == R.styleable.VPAdvertising_enableClick) {
					enableClick = attributes.getBoolean(R.styleable.VPAdvertising_enableClick, true);
				}
			}
			// Returns the TypedArray to its pool, so it must not be read after this line.
			attributes.recycle();
		}
              // Example: with no orientation attribute the value is 3, so on a landscape device
              // mBannerOrientation becomes LANDSCAPE and systemOrientation stays true; values
              // outside 0 to 3 leave the orientation null.
              switch (orientation) {
              case 0:
                  mBannerOrientation = BannerOrientation.PORTRAIT;
                  systemOrientation = false;
                  break;
              case 1:
                  mBannerOrientation = BannerOrientation.LANDSCAPE;
                  systemOrientation = false;
                  break;
              case 2:
                  mBannerOrientation = BannerOrientation.UNSPECIFIED;
                  systemOrientation = false;
                  break;
              case 3:
            	  if(systemOrientation){
                      if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                          mBannerOrientation = BannerOrientation.PORTRAIT;
                      } else {
                          mBannerOrientation = BannerOrientation.LANDSCAPE;
                      }
            	  }
                  systemOrientation = true;
              default:
            	  break;
              }

		// Each position value from 0 to 10 selects both the banner slot and its tracker type; any
		// other value keeps the slot null and the tracker type UNKNOW.
		switch (position) {
		case 0:
			mBannerPosition = BannerPosition.PROMOBOX;
			mBannerTypeTracker = VPTrackerBannerType.PROMOBOX;
			break;
		case 1:
			mBannerPosition = BannerPosition.INTERSTITIAL;
			mBannerTypeTracker = VPTrackerBannerType.VIEWER_INTERSTITIAL;
			break;
		case 2:
			mBannerPosition = BannerPosition.CATALOG_BOTTOM_T;
			mBannerTypeTracker = VPTrackerBannerType.CATALOG_BOTTOM_TALL;
			break;
		case 3:
			mBannerPosition = BannerPosition.CATALOG_BOTTOM_S;
			mBannerTypeTracker = VPTrackerBannerType.CATALOG_BOTTOM_SHORT;
			break;
		case 4:
			mBannerPosition = BannerPosition.SPLASH_PAGE;
			mBannerTypeTracker = VPTrackerBannerType.SPLASH_PAGE;
			break;
		case 5:
			mBannerPosition = BannerPosition.SPONSOR_LOGO;
			mBannerTypeTracker = VPTrackerBannerType.SPONSOR_LOGO;
			break;
		case 6:
			mBannerPosition = BannerPosition.VIEWER_FOOTER_FIXED;
			mBannerTypeTracker = VPTrackerBannerType.VIEWER_FOOTER_FIXED;
			break;
		case 7:
			mBannerPosition = BannerPosition.VIEWER_FOOTER_EXPANDABLE;
			mBannerTypeTracker = VPTrackerBannerType.VIEWER_FOOTER_EXPANDABLE;
			break;
		case 8:
			mBannerPosition = BannerPosition.VIEWER_PRE_COVER;
			mBannerTypeTracker = VPTrackerBannerType.VIEWER_PRE_COVER;
			break;
		case 9:
			mBannerPosition = BannerPosition.VIEWER_SPLASH;
			mBannerTypeTracker = VPTrackerBannerType.VIEWER_SPLASH;
			break;
		case 10:
			mBannerPosition = BannerPosition.SECONDEXPERIENCE_PROMOBOX;
			mBannerTypeTracker = VPTrackerBannerType.SECOND_EXPERIENCE_PROMOBOX;
			break;
		}

		// Read once here; later changes arrive through mAdvertisingReceiver.
		mCurrentBannerSet =
		        VPApplication.getInstance().getAdvertisingManager().getCurrentBannerSetName();
		
		log.debug("create banner: " + mBannerPosition + " - orientation: " + mBannerOrientation);
                
		if (vpConf.isAdvertisingEnabled()) {
			// Register for Pause and Resume callbacks
			getActivity().registerForLifeCycle(this);

			// Pre-load the ad properties from the current banner set
			requestBannerIfNotExplicit();
		} else {
			// With advertising off, the view is gone and never registers for the lifecycle, so the
			// receiver is never registered either.
			hideBanner();
		}
	}

	/**
	 * Gate shared by init, the receiver and rotation; requestBanner itself is public and bypasses
	 * showExplicit.
	 */
	private void requestBannerIfNotExplicit() {
		if (!showExplicit) {
			requestBanner();
		}
	}

	/**
	 * Makes three separate lookups for the same slot, then either shows the bitmap or hides the
	 * view; each call with a bitmap installs a new click listener that replaces the previous one.
	 */
	public void requestBanner() {
		log.info("requestBanner - %s", mCurrentBannerSet);
		if (mCurrentBannerSet != null) {

			Bitmap bmp =
			        VPApplication.getInstance().getAdvertisingManager()
			                .requestBanner(mBannerPosition, mBannerOrientation);
			// Perform also a request to the Advertising Manager for the action
			// data for our banner
			mBannerAction =
			        VPApplication.getInstance().getAdvertisingManager()
			                .requestBannerAction(mBannerPosition);

			// Set the banner duration from the same banner set.
			mBannerDuration =
			        VPApplication.getInstance().getAdvertisingManager()
			                .requestBannerDuration(mBannerPosition);

			log.info("Bitmap %s, action: %s, duration: %s", bmp, mBannerAction, mBannerDuration);
			// The duration is in seconds, so a value of 5 posts a hide after 5000 ms; the
			// expandable footer is left out of this timed hide.
			if (mBannerDuration != -1) {
				log.debug("mBannerDuration: " + mBannerDuration);
				if (mBannerPosition != BannerPosition.VIEWER_FOOTER_EXPANDABLE) {
					hideBanner(mBannerDuration * 1000);
				}
			}

			// A null bitmap means there is nothing to show for this slot and orientation, so the
			// view is hidden.
			if (bmp != null) {
				if (listener != null) {
					listener.onBannerSettedListener();
				}
				setOnClickListener(new View.OnClickListener() {
					// When a click to the ImageView was fired we will check
					// what is the banner action
					@Override
					public void onClick(View v) {
						log.debug("onClick() - clickEnabled " + enableClick + " Banner type:" + mBannerPosition);

						// The action type is matched ignoring case; types other than WEBPAGE,
						// VIDEO and APP_SECTION do nothing.
						if (mBannerAction != null && enableClick) {
							if (mBannerAction.getType().equalsIgnoreCase("WEBPAGE")) {
								String url = (String) mBannerAction.getDefinition().get("URL");
								log.debug("showing advertise page: " + url);
								Intent intent = new Intent(context, VPWebViewActivity.class);
								intent.putExtra("url", url);
								context.startActivity(intent);

								// Tracking needs the banner data: when the manager has none, the
								// page still opens but no click is tracked. The filename falls
								// back to the position name when the banner has no file name.
								IBanner banner =
								        VPApplication.getInstance().getAdvertisingManager()
								                .requestBannerData(mBannerPosition);
								if (banner != null) {
									String filename =
									        (banner.getFileName() != null) ? banner.getFileName()
									                : banner.getPosition().getName();

									VPAppSection appSection = VPAppSection.UNKNOW;
									// The section comes from the hosting activity when it reports
									// one, and is UNKNOW otherwise.
									if (context instanceof VPTrackerSectionInterface) {
										appSection = ((VPTrackerSectionInterface) context).getSectionName();
									}

									// Track the banner click action
									VPApplication
									        .getInstance()
									        .getVPTracker2()
									        .trackBannerAction(appSection, mCurrentBannerSet,
									                filename, mBannerTypeTracker,
									                VPTrackerBannerAction.URL, url);
								}
							} else if (mBannerAction.getType().equalsIgnoreCase("VIDEO")) {
								// Same flow as the web page case, but the URL goes to the video
								// player under VIDEO_URI and the click is tracked as VIDEO.
								String url = (String) mBannerAction.getDefinition().get("URL");
								log.debug("showing video:" + url);
								Intent intent = new Intent(context, VPVideoPlayerActivity.class);
								intent.putExtra("VIDEO_URI", url);
								context.startActivity(intent);

								IBanner banner =
								        VPApplication.getInstance().getAdvertisingManager()
								                .requestBannerData(mBannerPosition);
								if (banner != null) {
									String filename =
									        (banner.getFileName() != null) ? banner.getFileName()
									                : banner.getPosition().getName();

									VPAppSection appSection = VPAppSection.UNKNOW;
									if (context instanceof VPTrackerSectionInterface) {
										appSection = ((VPTrackerSectionInterface) context).getSectionName();
									}

									VPApplication
									        .getInstance()
									        .getVPTracker2()
									        .trackBannerAction(appSection, mCurrentBannerSet,
									                filename, mBannerTypeTracker,
									                VPTrackerBannerAction.VIDEO, url);
								}
							} else if (mBannerAction.getType().equalsIgnoreCase("APP_SECTION")) {
								String appSection =
								        (String) mBannerAction.getDefinition().get("section");
								if (appSection != null) {
									Class<?> activityClass = null;
									Intent intent = new Intent();
									// LOGIN and REGISTRATION both open the login activity; an
									// unrecognized section leaves activityClass null and ends in
									// the warning below.
									if (appSection.equalsIgnoreCase("SUBSCRIPTIONS")) {
                                        activityClass = VPApplication.getInstance().getVPClassLoader().getSubscriptionActivityClass();
									} else if (appSection.equalsIgnoreCase("LOGIN")) {
                                        activityClass = VPApplication.getInstance().getVPClassLoader().getLoginActivityClass();
									} else if (appSection.equalsIgnoreCase("REGISTRATION")) {
                                        activityClass = VPApplication.getInstance().getVPClassLoader().getLoginActivityClass();
									} else if (appSection.equalsIgnoreCase("SETTINGS")) {
                                        activityClass = VPApplication.getInstance().getVPClassLoader().getSettingsActivityClass();
									} else if (appSection.equalsIgnoreCase("WEBSITE")) {
                                        activityClass = VPWebViewActivity.class;
										// Only WEBSITE adds an extra to the intent, using the
										// configured marketing site as the URL.
										String url = vpConf.getMarketingWebSite();
										intent.putExtra("url", url);
									}
									// Check is the activity is available before
									// starting it
									if (activityClass != null
									        && VPActivityUtils.isActivityAvailable(getContext(),
									                activityClass)) {
										log.debug("APP_SECTION %s starting activity %s ", appSection,
										        activityClass.getName());
										intent.setClass(context, activityClass);
										context.startActivity(intent);
									} else {
										log.warn("cannot start activity for app section "
										        + appSection);
									}

								}
							}
						}
					}
				});
				// showBanner makes the view visible and tracks the impression before the bitmap is
				// set, then the configured auto hide is posted, which does nothing at -1. With a 5
				// second duration and hideAfterMillis of 3000, two hides are pending and the view
				// disappears at 3000 ms.
				hasBanner = true;
				showBanner();
				setImageBitmap(bmp);
				hideBanner(hideAfterMillis);
			} else {
				hideBanner();
			}

		}
	}

	public boolean getEnabledClickable() {
		return enableClick;
	}

	public int getmBannerDuration() {
		return mBannerDuration;
	}

	/**
	 * Posts the hide to the view's message queue so it runs on the UI thread after the delay; a
	 * delay of 0 hides the view on the queue's next pass.
	 */
	private void hideBanner(int hideAfterMillis) {
		// -1 disables the delayed hiding
		if (hideAfterMillis != -1) {
			postDelayed(new Runnable() {

				@Override
				public void run() {
					hideBanner();

				}
			}, hideAfterMillis);
		}
	}

	/**
	 * Each call tracks a banner view, so every successful requestBanner counts one impression
	 * whenever banner data exists.
	 */
	private void showBanner() {
		log.debug("showBanner: " + mBannerPosition + ", campaign: " + mCurrentBannerSet);
		setVisibility(View.VISIBLE);

		// Get current banner from Advertising Manager. We use this object to
		// provide the filename when the banner is displayed
		IBanner banner =
		        VPApplication.getInstance().getAdvertisingManager().requestBannerData(mBannerPosition);
		if (banner != null) {
			String filename =
			        (banner.getFileName() != null) ? banner.getFileName() : banner.getPosition()
			                .getName();

			VPAppSection appSection = VPAppSection.UNKNOW;
			if (context instanceof VPTrackerSectionInterface) {
				appSection = ((VPTrackerSectionInterface) context).getSectionName();
			}

			// Track the banner view
			VPApplication
			        .getInstance()
			        .getVPTracker2()
			        .trackBannerView(appSection, mCurrentBannerSet, filename, mBannerTypeTracker);
		}
	}

	/**
	 * GONE rather than INVISIBLE, so the hidden banner takes no layout space.
	 */
	private void hideBanner() {
		log.debug("hideBanner: " + mBannerPosition + ", campaign: " + mCurrentBannerSet);
		setVisibility(View.GONE);
	}

	public boolean hasBanner() {
		return hasBanner;
	}

	public IAction getmBannerAction() {
		return mBannerAction;
	}

	public BannerOrientation getmBannerOrientation() {
		return mBannerOrientation;
	}

	/**
	 * These setters only change state: nothing reloads until the next requestBanner, and while
	 * systemOrientation is true the next rotation overwrites the orientation.
	 */
	public void setmBannerOrientation(BannerOrientation mBannerOrientation) {
		this.mBannerOrientation = mBannerOrientation;
	}

	public BannerPosition getmBannerPosition() {
		return mBannerPosition;
	}

	public void setmBannerPosition(BannerPosition mBannerPosition) {
		this.mBannerPosition = mBannerPosition;
	}

	public boolean isSystemOrientation() {
		return systemOrientation;
	}

	public void setSystemOrientation(boolean systemOrientation) {
		this.systemOrientation = systemOrientation;
	}

	public int getHideAfterMillis() {
		return hideAfterMillis;
	}

	/**
	 * Applies only to the next banner shown, not to hides already posted.
	 */
	public void setHideAfterMillis(int hideAfterMillis) {
		this.hideAfterMillis = hideAfterMillis;
	}

	public boolean isShowExplicit() {
		return showExplicit;
	}

	/**
	 * Affects only the gated requests from init, the receiver and rotation.
	 */
	public void setShowExplicit(boolean showExplicit) {
		this.showExplicit = showExplicit;
	}

	// AdvertisingReceiver is used to receive the notifications about the banner
	// compaign changes
	AdvertisingReceiver mAdvertisingReceiver =
	        new AdvertisingReceiver() {

		        // The receiver field is built before the constructor body runs init, so it exists
		        // by the time lifecycle registration happens; here the set name is refreshed
		        // before requesting, so the new set's bitmap is fetched.
		        @Override
		        public void onReceiveBannerSetChanged() {
			        mCurrentBannerSet =
			                VPApplication.getInstance().getAdvertisingManager()
			                        .getCurrentBannerSetName();
			        log.debug("received bannerSetChanged");
			        requestBannerIfNotExplicit();
		        }

		        @Override
		        public void onReceiveBannerDownloadedNotification(String bannerSetName,
		                BannerPosition bannerType, BannerOrientation orientation,
		                DownloadResult result) {
			        // Notifications for other banner sets, or any that arrive while no set is
			        // known, are ignored; only a successful download for this exact slot and
			        // orientation triggers a reload.
			        if (mCurrentBannerSet == null || !mCurrentBannerSet.equals(bannerSetName))
				        return;
			        if (bannerType.equals(mBannerPosition)
			                && orientation.equals(mBannerOrientation)
			                && result.equals(DownloadResult.SUCCESS)) {
				        log.debug("received bannerDownloaded notification");
				        requestBannerIfNotExplicit();
			        }
		        }

		        @Override
		        public void onReceiveSingleBannerChangedNotification(BannerPosition bannerType) {
			        // Reloads whenever the manager reports a change for this slot, regardless of
			        // orientation.
			        if (mBannerPosition.equals(bannerType)) {
				        log.info("received singleBannerChanged: " + bannerType);
				        requestBannerIfNotExplicit();
			        }
		        }
	        };

	/**
	 * The receiver listens only between resume and pause, so banner changes broadcast while the
	 * activity is paused are missed.
	 */
	@Override
	public void onPause() {
		mAdvertisingReceiver.unregisterReceiver(context);
	}

	@Override
	public void onResume() {
		mAdvertisingReceiver.registerReceiver(context);
	}

	/**
	 * Throws ClassCastException if the context does not implement VPLifeCycleInterface.
	 */
	private VPLifeCycleInterface getActivity() {
		return (VPLifeCycleInterface) getContext();
	}

       /**
        * Example: rotating to landscape sets LANDSCAPE and requests the landscape bitmap for the
        * same slot; with a fixed orientation from the XML, nothing happens.
        */
       @Override
       protected void onConfigurationChanged(Configuration newConfig) {
           super.onConfigurationChanged(newConfig);
           if (systemOrientation) {
        	   if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                   mBannerOrientation = BannerOrientation.PORTRAIT;
               } else {
                   mBannerOrientation = BannerOrientation.LANDSCAPE;
               }
               // Reloads on rotation only while advertising is on and showExplicit is false.
               if (vpConf.isAdvertisingEnabled()) {
                   requestBannerIfNotExplicit();
               }
           }
       }

	/**
	 * Callback fired by requestBanner whenever it finds a bitmap, before the banner is shown.
	 */
	public interface OnBannerSetListener {
		public void onBannerSettedListener();
	}

}
