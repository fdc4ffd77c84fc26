/*
 * Downloads a JSON advertising descriptor and its banner images, then rotates among the banner
 * sets whose time windows include now, giving each set a time slice in proportion to its weight.
 * fetch runs an AsyncTask that downloads the descriptor, parses it into banner sets and queues
 * image downloads for any set or banner whose version is above the one saved in shared
 * preferences. It then calls prepare to pick the current set. prepare schedules a delayed message
 * for the end of that set's slice; the handler broadcasts, the prepare receiver calls prepare
 * again, and so the rotation continues. A view-space receiver records which pages are on screen
 * and announces every position whose banner file changed, while the request methods answer from
 * the current set under the instance monitor.
 */
package com.selsaria.viewerplus.core.data.advertising;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.advertising.callback.AdvertisingFetchCallback;
import com.selsaria.viewerplus.core.data.advertising.interfaces.IAdvertisingManager;
import com.selsaria.viewerplus.core.data.advertising.pojo.BannerSet;
import com.selsaria.viewerplus.core.data.advertising.pojo.ViewSpaceElement;
import com.selsaria.viewerplus.core.data.advertising.pojo.interfaces.IAction;
import com.selsaria.viewerplus.core.data.advertising.pojo.interfaces.IBanner;
import com.selsaria.viewerplus.core.data.advertising.pojo.interfaces.IBannerSet;
import com.selsaria.viewerplus.core.data.advertising.pojo.interfaces.IViewSpace;
import com.selsaria.viewerplus.core.data.advertising.pojo.interfaces.IViewSpaceElement;
import com.selsaria.viewerplus.core.data.files.IFileManager;
import com.selsaria.viewerplus.core.data.receivers.AdvertisingPrepareReceiver;
import com.selsaria.viewerplus.core.data.receivers.AdvertisingReceiver;
import com.selsaria.viewerplus.core.data.receivers.AdvertisingViewSpaceChangedReceiver;
import com.selsaria.viewerplus.core.data.service.enums.DownloadResult;
import com.selsaria.viewerplus.core.data.service.runnable.DownloadRunnable;
import com.selsaria.viewerplus.core.data.service.runnable.OnProgressUpdateCallback;
import com.selsaria.viewerplus.core.utils.VPUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class AdvertisingManager implements IAdvertisingManager {

    /**
     * Name of the preferences file holding the descriptor version and the saved version of each
     * set and each banner.
     */
    private static final String ADVERTISING_MANAGER_SHARED_PREFERENCES = "ads";

    /**
     * The descriptor version is stored as a string and read back with Long.valueOf.
     */
    private static final String PREFERENCE_DESCRIPTOR_VERSION_IN_MILLIS = "descriptor_version_in_millis";

    /**
     * Sets how many banners download at once during fetch; each queued task fetches all three
     * orientations of one banner in sequence.
     */
    private static final int DOWNLOAD_BANNER_THREAD_POOL_SIZE = 2;

    private static final Logger log = LoggerFactory.getLogger(AdvertisingManager.class);

    /**
     * Static, so delayed rotation messages reach this handler whatever the manager instance.
     * Delivering any message ends the current weight slice by broadcasting the prepare
     * notification, which leads back to prepare().
     */
    private static Handler prepareHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            log.debug("dispatching notification...");
            AdvertisingPrepareReceiver.sendBroadcast(VPApplication.staticContext);
        }
    };

    /**
     * Used only to register and unregister the two receivers.
     */
    private Context mContext;

    private DeviceType mDeviceType;

    private SharedPreferences mSharedPreferences;

    /**
     * Set in fetch, so requestBanner and deleteBanner expect fetch to have run first.
     */
    IFileManager fileManager;

    /**
     * All sets parsed from the descriptor file; null until fetch parses one, or when the file is
     * missing or unreadable.
     */
    private List<IBannerSet> bannerSetList = null;

    /**
     * Subset of bannerSetList inside its time window, rebuilt by each prepare; the order fixes the
     * order of the weight slices.
     */
    private List<IBannerSet> activeBannerSets = new ArrayList<IBannerSet>();

    /**
     * Sum of the weights of activeBannerSets; one weight unit is one second of the rotation cycle.
     */
    int weightSum = 0;
    /**
     * Index into activeBannerSets of the set now shown, or -1 when none is selected.
     */
    private int mCurrentBannerSet = -1;

    /**
     * Receives the broadcast sent by prepareHandler and re-runs prepare, so each end of a slice
     * picks the next set.
     */
    AdvertisingPrepareReceiver mAdvertisingPrepareReceiver = new AdvertisingPrepareReceiver() {
        @Override
        public void onAdvertisingPrepared() {
            log.debug("Received Alarm! preparing...");
            prepare();
        }
    };
    /**
     * Pages now on screen. An empty list makes bannerMatch accept every banner.
     */
    List<IViewSpaceElement> mCurrentViewSpaceElements = new ArrayList<>();
    /**
     * Banner file per position as last computed for the current set and pages; used to tell which
     * positions changed.
     */
    Map<BannerPosition, String> mCurrentAdvFiles = new HashMap<>();
    /**
     * Runs when the visible pages change. It rebuilds the view-space elements, then compares
     * banner files per position against the previous ones.
     */
    AdvertisingViewSpaceChangedReceiver mViewSpaceChangedReceiver = new AdvertisingViewSpaceChangedReceiver() {
        @Override
        public void onAdvertisingViewSpaceChanged(String magazineId, String issueCode, String pagePositions) {
            log.info("Received viewSpace changed: " + magazineId + " - " + issueCode
                            + " page:" + pagePositions);

            // Shares the instance monitor with the synchronized request methods and prepare, so
            // they never see a half-built page list or file map.
            synchronized (AdvertisingManager.this) {
            mCurrentViewSpaceElements.clear();
            // A null page string still yields one element, with magazine and issue but a null
            // page.
            if (pagePositions == null) {
                mCurrentViewSpaceElements.add(new ViewSpaceElement(magazineId, issueCode, pagePositions));
            } else {
                // Several visible pages come as one string separated by ';', for example "3;4"
                // becomes two elements, page 3 and page 4.
                String[] pages = pagePositions.split(";");
                for (int i = 0; i < pages.length; i++) {
                    mCurrentViewSpaceElements.add(new ViewSpaceElement(magazineId, issueCode, pages[i]));
                }
            }

            Map<BannerPosition, String> newAdvFiles = new HashMap<>();
            // The page list is already updated at this point; only the file comparison and the
            // broadcasts are skipped when no set is selected.
            if (activeBannerSets == null || activeBannerSets.size() <= 0 || mCurrentBannerSet < 0) {
                return;
            }
            // mCurrentBannerSet is -1 when getActiveBannerSet finds no slice, which the check
            // above covers.
            IBannerSet set = activeBannerSets.get(mCurrentBannerSet);
            // The first banner that matches the pages wins a position; later banners at the same
            // position are ignored.
            for (IBanner banner : set.getBanners()) {
                if (!bannerMatch(set, banner)) {
                    continue;
                }
                if (!newAdvFiles.containsKey(banner.getPosition())) {
                    newAdvFiles.put(banner.getPosition(), banner.getFileName());
                }
            }
            log.info("Advs:" + mCurrentAdvFiles);
            log.info("newAdvs: " + newAdvFiles);

            // A position changed when it is new, when its file name differs, or when it is gone.
            // For example, old {TOP: a, BOTTOM: c} and new {TOP: b} mark TOP, because its file
            // differs, and BOTTOM, because it was removed.
            List<BannerPosition> changedBanners = new ArrayList<>();
            for (BannerPosition key : newAdvFiles.keySet()) {
                if (!mCurrentAdvFiles.containsKey(key)) {
                    changedBanners.add(key);
                    continue;
                }
                if (!mCurrentAdvFiles.get(key).equals(newAdvFiles.get(key))) {
                    changedBanners.add(key);
                }
            }

            for (BannerPosition key : mCurrentAdvFiles.keySet()) {
                if (!newAdvFiles.containsKey(key)) {
                    changedBanners.add(key);
                }
            }

            // One broadcast per changed position, so views reload only the slots that differ.
            for (BannerPosition bannerType : changedBanners) {
                log.info("send single banner changed notification :" + bannerType);
                AdvertisingReceiver.sendBroadcastSingleBannerChangedNotification(bannerType);
            }
            log.debug("changedBanners:" + changedBanners);
            // Replaces the reference rather than copying, so the next change compares against this
            // map.
            mCurrentAdvFiles = newAdvFiles;
            }
        }
    };

    /**
     * Registers both receivers at once; onDestroy must be called to unregister them.
     */
    public AdvertisingManager(Context context) {
        this.mContext = context;
        mDeviceType = VPUtilities.getDeviceType();
        mSharedPreferences = VPApplication.getInstance().getSharedPreferences(
                ADVERTISING_MANAGER_SHARED_PREFERENCES, 0);
        mAdvertisingPrepareReceiver.registerReceiver(mContext);
        mViewSpaceChangedReceiver.registerReceiver(mContext);
    }

    /**
     * Rebuilds the position-to-file map for the current set without broadcasting. prepare calls it
     * after a set switch, which it announces with its own set-changed broadcast.
     */
    private void populateCurrentAdvFiles() {
        mCurrentAdvFiles.clear();
        if (activeBannerSets == null || mCurrentBannerSet < 0) {
            return;
        }
        IBannerSet set = activeBannerSets.get(mCurrentBannerSet);
        for (IBanner banner : set.getBanners()) {
            if (!bannerMatch(set, banner)) {
                continue;
            }
            if (!mCurrentAdvFiles.containsKey(banner.getPosition())) {
                mCurrentAdvFiles.put(banner.getPosition(), banner.getFileName());
            }
        }
        log.info("Advs: " + mCurrentAdvFiles);
    }

    /**
     * Returns 0 when no version has been saved yet.
     */
    private long getDescriptorVersionInMillis() {
        long result = 0;
        String millis = mSharedPreferences.getString(PREFERENCE_DESCRIPTOR_VERSION_IN_MILLIS, null);
        if (millis != null) {
            result = Long.valueOf(millis);
        }
        return result;
    }

    /**
     * commit writes synchronously; this runs on the fetch background thread.
     */
    private void saveDescriptorVersionInMillis(long versionInMillis) {
        SharedPreferences.Editor ed = mSharedPreferences.edit();
        ed.putString(PREFERENCE_DESCRIPTOR_VERSION_IN_MILLIS, String.valueOf(versionInMillis));
        ed.commit();
    }

    /**
     * Key is the set name plus "_v". The default of -1 makes any version of 0 or more count as
     * newer on first run.
     */
    private int getSavedBannerSetVersion(String setName) {
        return mSharedPreferences.getInt(setName + "_v", -1);
    }

    private void saveBannerSetVersion(String setName, int newVersion) {
        SharedPreferences.Editor ed = mSharedPreferences.edit();
        ed.putInt(setName + "_v", newVersion);
        ed.commit();
    }

    /**
     * Key joins set name, position name and "_v", so each banner is versioned per set and
     * position.
     */
    private int getSavedBannerVersion(String setName, BannerPosition position) {
        return mSharedPreferences.getInt(setName + position.getName() + "_v", -1);
    }

    private void saveBannerVersion(String setName, BannerPosition position, int newVersion) {
        SharedPreferences.Editor ed = mSharedPreferences.edit();
        ed.putInt(setName + position.getName() + "_v", newVersion);
        ed.commit();
    }

    /**
     * When advertising is disabled, both callbacks get false at once on the calling thread and
     * nothing is downloaded.
     */
    @Override
    public void fetch(final AdvertisingFetchCallback advertisingFetchCallback) {
        log.debug("fetch");
        if (!VPApplication.getInstance().getVPConfiguration()
                .isAdvertisingEnabled()) {
            advertisingFetchCallback.onPrefetchComplete(false);
            advertisingFetchCallback.onFetchComplete(false);
        } else {
            fileManager = VPApplication.getInstance().getFileManager();
            AsyncTask<Void, Void, Boolean> fetchAdvertisingAsynchTask = new AsyncTask<Void, Void, Boolean>() {
                // Holds the response headers captured before the descriptor download starts;
                // onDownloadFinish reads the "v" header from it to store the descriptor version.
                HashMap<String, String> headers2 = null;

                @Override
                protected Boolean doInBackground(Void... params) {
                    HashMap<String, String> headers = new HashMap<String, String>();

                    log.info("old version in millis:" + getDescriptorVersionInMillis());

                    final DownloadRunnable descriptorDownloadRunnable = VPApplication
                            .getInstance()
                            .getWebservice()
                            .downloadAdvertisingDescriptor(headers,
                                    new OnProgressUpdateCallback() {
                                        // Set when the descriptor response code is not 200; the
                                        // DownloadRunnable polls it through isCancelledCallback.
                                        boolean cancelled = false;

                                        @Override
                                        public void onProgressUpdate(
                                                int progressPercentage,
                                                long progressSize) {

                                        }

                                        @Override
                                        public void onDownloadFinish(
                                                DownloadResult result,
                                                boolean isSuccessResultCode,
                                                File out) {
                                            log.debug("Download finish with result:" + result + " File:" + out);
                                            // On success the downloaded file replaces the stored
                                            // descriptor. The version is saved only when the
                                            // response carried a "v" header.
                                            if (result.equals(DownloadResult.SUCCESS)) {

                                                File descriptorJson = fileManager
                                                        .getBannerDescriptorFile(false);
                                                out.renameTo(descriptorJson);
                                                log.debug("from: %s to %s",
                                                        out.toString(),
                                                        descriptorJson.toString());
                                                if (headers2 != null
                                                        && headers2
                                                        .containsKey("v")) {
                                                    log.info("version in millis:"
                                                            + Long.valueOf(headers2
                                                            .get("v")));
                                                    saveDescriptorVersionInMillis(Long.valueOf(headers2
                                                            .get("v")));
                                                }
                                            }
                                        }

                                        @Override
                                        public void onBeforeDownloadStart(
                                                long fileSize,
                                                int responseCode,
                                                HashMap<String, String> headersResponse) {
                                            log.debug("descriptor onBeforeDownloadStart - fileSize:"
                                                    + fileSize + " responseCode:"
                                                    + responseCode);
                                            // Only a 200 response lets the download continue; any
                                            // other code marks the download cancelled.
                                            if (responseCode != 200) {
                                                cancelled = true;
                                            }

                                            headers2 = headersResponse;
                                        }

                                        @Override
                                        public boolean isCancelledCallback() {
                                            return cancelled;
                                        }

                                    });

                    // Runs synchronously on this background thread, so the descriptor file is
                    // settled before it is parsed.
                    descriptorDownloadRunnable.run();

                    // read banner descriptor from file
                    bannerSetList = parseAdvertisingDescriptor(mContext,
                            fileManager.getBannerDescriptorFile(false));

                    ExecutorService mExecutor = Executors
                            .newFixedThreadPool(DOWNLOAD_BANNER_THREAD_POOL_SIZE);

                    List<Runnable> bannerDownloadRunnableList = new ArrayList<Runnable>();

                    if (bannerSetList != null) {

                        // A set whose version rose has every banner deleted and re-queued, and
                        // only the set version is saved. Otherwise each banner is compared with
                        // its own saved version and re-queued one by one. For example, saved set
                        // version 3 with descriptor version 4 re-downloads all banners of that
                        // set.
                        for (IBannerSet bannerSet : bannerSetList) {
                            if (bannerSet.getVersion() > getSavedBannerSetVersion(bannerSet
                                    .getSetName())) {
                                // if the set is changed download everything
                                saveBannerSetVersion(bannerSet.getSetName(),
                                        bannerSet.getVersion());
                                // now download banners
                                for (IBanner banner : bannerSet.getBanners()) {
                                    // remove old images of every orientation if they exist
                                    deleteBanner(bannerSet, banner);
                                    // Each task downloads the portrait, landscape and unspecified
                                    // images of the banner in turn.
                                    bannerDownloadRunnableList
                                            .add(new BannerForAllOrientationsRunnable(bannerSet,
                                                    banner));
                                }
                            }
                            else {
                                for (IBanner banner : bannerSet.getBanners()) {
                                    if (banner.getVersion() > getSavedBannerVersion(
                                            bannerSet.getSetName(),
                                            banner.getPosition())) {
                                        // remove old images of every orientation if they exist
                                        deleteBanner(bannerSet, banner);
                                        bannerDownloadRunnableList
                                                .add(new BannerForAllOrientationsRunnable(bannerSet,
                                                        banner));
                                        // The banner version is saved when the download is queued,
                                        // before it has run.
                                        saveBannerVersion(bannerSet.getSetName(),
                                                banner.getPosition(),
                                                banner.getVersion());
                                    }
                                }
                            }

                        }

                        // activate the sets before waiting on the banner downloads
                        prepare();
                        // The prefetch callback reports only whether the descriptor download
                        // succeeded, not the banner images.
                        advertisingFetchCallback
                                .onPrefetchComplete(descriptorDownloadRunnable
                                        .getResult()
                                        .equals(DownloadResult.SUCCESS));

                        for (Runnable bannerRunnable : bannerDownloadRunnableList) {
                            mExecutor.execute(bannerRunnable);
                        }

                        // shutdown lets the queued tasks finish, and awaitTermination with
                        // Long.MAX_VALUE blocks this thread until they all complete.
                        mExecutor.shutdown();

                        try {
                            log.debug("Thread pool - waiting download banner tasks");
                            mExecutor.awaitTermination(Long.MAX_VALUE,
                                    TimeUnit.NANOSECONDS);

                            log.debug("Thread pool - download of all banner task completed");

                        } catch (InterruptedException e) {
                            log.warn("Thread pool - interrupted exception banner tasks");
                        }

                        // true only means a descriptor was parsed; a failed banner download does
                        // not change it.
                        return true;
                    } else {
                        log.warn("Banner set is null");
                        return false;
                    }

                }

                // Runs on the main thread after all banner downloads end, so listeners can reload
                // with the new images.
                @Override
                protected void onPostExecute(Boolean result) {
                    advertisingFetchCallback.onFetchComplete(result);
                    AdvertisingReceiver.sendBroadcastSetChangedNotification();
                }
            };

            fetchAdvertisingAsynchTask
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Synchronized with the request methods so they never index a half-built activeBannerSets. It
     * runs on the fetch thread and again each time the prepare receiver fires.
     */
    private synchronized void prepare() {
        if(!VPApplication.getInstance().getVPConfiguration().isAdvertisingEnabled()) {
            return;
        }
        // A new list replaces the old one rather than clearing it.
        activeBannerSets = new ArrayList<IBannerSet>();

        weightSum = 0;
        Date now = new Date();
        if (bannerSetList != null) {
            for (IBannerSet set : bannerSetList) {
                // A set is active when each bound it has is met, using strict after and before: no
                // bounds, start only, end only, or both.
                if (set.getStartTime() == null && set.getEndTime() == null) {
                    activeBannerSets.add(set);
                    weightSum += set.getWeight();
                } else if (set.getStartTime() != null && set.getEndTime() == null
                        && now.after(set.getStartTime())) {
                    activeBannerSets.add(set);
                    weightSum += set.getWeight();
                } else if (set.getStartTime() == null && set.getEndTime() != null
                        && now.before(set.getEndTime())) {
                    activeBannerSets.add(set);
                    weightSum += set.getWeight();
                } else if (set.getStartTime() != null && set.getEndTime() != null
                        && now.after(set.getStartTime()) && now.before(set.getEndTime())) {
                    activeBannerSets.add(set);
                    weightSum += set.getWeight();
                }
                // sets outside their time window are left out: their slices would not fit in the
                // weightSum cycle
            }

            // Also schedules the next prepare, at the end of the chosen set's slice.
            int activeBannerSet = getActiveBannerSet(now);

            // Broadcasts and rebuilds the file map only on a real switch; a repeated pick of the
            // same index stays quiet.
            if (activeBannerSet != mCurrentBannerSet) {
                mCurrentBannerSet = activeBannerSet;
                log.debug("currentBannerSet: " + mCurrentBannerSet);
                AdvertisingReceiver.sendBroadcastSetChangedNotification();
                populateCurrentAdvFiles();
            }
        }
    }

    /**
     * Splits a repeating cycle of weightSum seconds into consecutive slices, one per active set in
     * list order, and returns the set whose slice holds now. For example, weights 2 and 3 give a
     * 5000 ms cycle. If now modulo 5000 is 3500, the first slice ends at 2000 and the second at
     * 5000, so index 1 is returned and the next prepare is scheduled 1500 ms later.
     */
    private int getActiveBannerSet(Date now) {
        int count = 0;
        long tot = 0;

        long windowOffset = 0;
        // With a weight sum of zero the offset stays 0, so the first set with a positive weight is
        // chosen.
        if (weightSum > 0) {
            windowOffset = now.getTime() % (weightSum * 1000);
        }

        for (IBannerSet set : activeBannerSets) {
            tot += set.getWeight() * 1000;
            log.debug("tot: " + tot);
            if (windowOffset < tot) {
                // The delay is the time left in the chosen slice; the handler then triggers the
                // next prepare.
                prepareHandler.sendMessageDelayed(new Message(), tot - windowOffset);
                return count;
            }
            count++;
        }
        // No slice was found, which happens with an empty list or when all weights are zero. In
        // that case no message is scheduled, so the rotation stops until something else calls
        // prepare.
        return -1;
    }

    @Override
    public synchronized Bitmap requestBanner(BannerPosition bannerType, BannerOrientation orientation) {
        // Null is returned while there is no active set or no valid current index.
        if (activeBannerSets.size() <= 0 || mCurrentBannerSet < 0) {
            return null;
        }
        // Only the first banner at this position that matches the visible pages is used.
        for (IBanner banner : activeBannerSets.get(mCurrentBannerSet).getBanners()) {
            if (!banner.getPosition().equals(bannerType)) {
                continue;
            }
            if (bannerMatch(activeBannerSets.get(mCurrentBannerSet), banner)) {
                File bannerFile = fileManager.getBannerFile(
                        activeBannerSets.get(mCurrentBannerSet).getSetName(), banner, orientation,
                        mDeviceType);
                log.debug("banner founded: " + bannerFile);
                Bitmap b = null;
                // A missing file does not block the caller. The download runs in the background
                // and null is returned now; the downloaded-banner broadcast tells listeners when
                // to ask again.
                if (bannerFile.exists()) {
                    b = BitmapFactory.decodeFile(bannerFile.getAbsolutePath());
                } else {
                    // banner not exists, launch download
                    log.debug("banner " + bannerFile + " not exists, launch download");
                    new SingleBannerDownloadAsyncTask(new SingleBannerRunnable(VPApplication
                            .getInstance().getVPConfiguration().getAppId(), activeBannerSets
                            .get(mCurrentBannerSet), banner, orientation)).executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR);
                }

                return b;
            }
        }
        return null;
    }

    @Override
    public synchronized IAction requestBannerAction(BannerPosition bannerType) {
        if (activeBannerSets.size() <= 0 || mCurrentBannerSet < 0) {
            return null;
        }
        // Same selection as requestBanner: the first banner at the position that matches the
        // visible pages.
        for (IBanner banner : activeBannerSets.get(mCurrentBannerSet).getBanners()) {
            if (!banner.getPosition().equals(bannerType)) {
                continue;
            }
            if (bannerMatch(activeBannerSets.get(mCurrentBannerSet), banner)) {
                IAction action = banner.getAction();
                // A banner without its own action inherits the action of its set.
                if (action == null) {
                    action = activeBannerSets.get(mCurrentBannerSet).getAction();
                }
                return action;
            }
        }
        return null;
    }

    /**
     * Decides whether a banner may show on the current pages, using the set's view space merged
     * with the banner's. When neither has one, or no pages are known, the banner matches.
     * Otherwise at least one visible page must match an on entry and no off entry. For example,
     * with pages 3 and 4, on {3, 4} and off {3}: page 3 is rejected by off, but page 4 matches, so
     * the banner matches.
     */
    private boolean bannerMatch(IBannerSet set, IBanner banner) {
        boolean result = true;
        IViewSpace merged = null;
        if (mCurrentViewSpaceElements.size() == 0)
            return result;
        // The set's view space is the receiver of merge when present; otherwise the banner's view
        // space is merged with a null set view space.
        if (set.getViewSpace() != null) // banner set has viewspace
            merged = set.getViewSpace().merge(banner.getViewSpace());
        else if (banner.getViewSpace() != null)
            merged = banner.getViewSpace().merge(set.getViewSpace());
        if (merged == null)
            return result;
        // A view space without an on list matches no page, as in merge.
        if (merged.getOn() == null)
            return false;

        boolean matchOn = false;
        boolean matchOff = false;

        for (IViewSpaceElement vs : mCurrentViewSpaceElements) {
            for (IViewSpaceElement vs_on : merged.getOn()) {
                if (vs.match(vs_on)) {
                    matchOn = true;
                    break;
                }
            }
            for (IViewSpaceElement vs_off : merged.getOff()) {
                if (vs.match(vs_off)) {
                    matchOff = true;
                    break;
                }
            }
            // One page passing is enough; the flags are reset so one page's results never mix with
            // the next page's.
            if (matchOn && !matchOff)
                break;
            matchOn = false;
            matchOff = false;
        }
        if (matchOn && !matchOff)
            result = true;
        else
            result = false;
        return result;
    }

    /**
     * Runs one single-orientation banner download on the AsyncTask thread pool, started when
     * requestBanner finds the image missing.
     */
    private class SingleBannerDownloadAsyncTask extends AsyncTask<Void, Void, Void> {
        SingleBannerRunnable mRunnable;

        public SingleBannerDownloadAsyncTask(SingleBannerRunnable bannerRunnable) {
            mRunnable = bannerRunnable;
        }

        @Override
        protected Void doInBackground(Void... params) {
            mRunnable.run();
            return null;
        }
    }

    /**
     * Prepares the download of one banner image for one orientation and this device type; the
     * request is built in the constructor and runs only in run().
     */
    private class SingleBannerRunnable implements Runnable {

        DownloadRunnable mRunnable;

        public SingleBannerRunnable(String appid, final IBannerSet bannerSet, final IBanner banner,
                                    final BannerOrientation orientation) {
            String fileName;
            // The remote file name comes from the banner definition when it gives one, otherwise
            // from the position name.
            if (banner.getDefinition() != null
                    && banner.getDefinition().getFileName() != null) {
                fileName = banner.getDefinition().getFileName();
            } else {
                fileName = banner.getPosition().getName();
            }

            mRunnable = VPApplication
                    .getInstance()
                    .getWebservice()
                    .downloadBanner(
                            appid,
                            bannerSet.getSetName(),
                            fileName,
                            mDeviceType.getSuffix(),
                            orientation.getName(),
                            new OnProgressUpdateCallback() {

                                @Override
                                public void onProgressUpdate(
                                        int progressPercentage, long progressSize) {

                                }

                                @Override
                                public void onDownloadFinish(
                                        DownloadResult result,
                                        boolean isSuccessResultCode, File out) {
                                    // On success the temporary file is moved to where
                                    // getBannerFile looks. On failure any partial file is deleted,
                                    // so requestBanner will retry later.
                                    if (result.equals(DownloadResult.SUCCESS)) {
                                        File dst = fileManager.getBannerFile(bannerSet.getSetName(),
                                                banner, orientation, mDeviceType);
                                        out.renameTo(dst);
                                        log.debug("Downloaded: " + dst);
                                    } else if (out.exists()) {
                                        out.delete();
                                    }
                                    // Broadcast for both success and failure, carrying the result
                                    // so listeners can decide whether to reload.
                                    AdvertisingReceiver.sendBroadcastBannerDownloadedNotification(
                                            bannerSet.getSetName(), banner.getPosition(),
                                            orientation, result);
                                }

                                @Override
                                public boolean isCancelledCallback() {
                                    // Banner downloads are never cancelled from here.
                                    return false;
                                }

                                @Override
                                public void onBeforeDownloadStart(
                                        long contentLength,
                                        int responseCode,
                                        HashMap<String, String> headers) {
                                    log.debug("onBeforeDownloadStart Banner:"
                                            + banner.getPosition()
                                            + " - DeviceType:"
                                            + mDeviceType
                                            + " - portrait responseCode:"
                                            + responseCode);
                                }
                            });
        }

        @Override
        public void run() {
            mRunnable.run();
        }

    }

    /**
     * Bundles the three orientation downloads of one banner so a single pool thread fetches them
     * in order, portrait, landscape, then unspecified.
     */
    private class BannerForAllOrientationsRunnable implements Runnable {

        SingleBannerRunnable portraitRunnable;
        SingleBannerRunnable landscapeRunnable;
        SingleBannerRunnable unspecifiedOrientationRunnable;

        public BannerForAllOrientationsRunnable(IBannerSet bannerSet, IBanner banner) {
            String appId = VPApplication.getInstance().getVPConfiguration()
                    .getAppId();
            this.portraitRunnable = new SingleBannerRunnable(appId, bannerSet, banner, BannerOrientation.PORTRAIT);
            this.landscapeRunnable = new SingleBannerRunnable(appId, bannerSet, banner, BannerOrientation.LANDSCAPE);
            this.unspecifiedOrientationRunnable = new SingleBannerRunnable(appId, bannerSet, banner, BannerOrientation.UNSPECIFIED);
        }

        @Override
        public void run() {
            portraitRunnable.run();
            landscapeRunnable.run();
            unspecifiedOrientationRunnable.run();
        }

    }

    /**
     * Deletes all three orientation images for this device type, so a stale image is never shown
     * while the new one downloads.
     */
    private void deleteBanner(IBannerSet bannerSet, IBanner banner) {

        File portraitOldBannerImage = fileManager.getBannerFile(bannerSet.getSetName(), banner, BannerOrientation.PORTRAIT, mDeviceType);
        File landscapeOldBannerImage = fileManager.getBannerFile(bannerSet.getSetName(), banner, BannerOrientation.LANDSCAPE, mDeviceType);
        File unspecifiedOldBannerImage = fileManager.getBannerFile(bannerSet.getSetName(),
                banner, BannerOrientation.UNSPECIFIED, mDeviceType);
        if (portraitOldBannerImage.exists()) {
            portraitOldBannerImage.delete();
        }
        if (landscapeOldBannerImage.exists()) {
            landscapeOldBannerImage.delete();
        }
        if (unspecifiedOldBannerImage.exists()) {
            unspecifiedOldBannerImage.delete();
        }
    }

    @Override
    public synchronized String getCurrentBannerSetName() {
        // Unlike the other request methods, this also accepts a null list and tests the index for
        // exactly -1.
        if (activeBannerSets == null || activeBannerSets.size() <= 0 || mCurrentBannerSet == -1) {
            return null;
        }
        return activeBannerSets.get(mCurrentBannerSet).getSetName();
    }

    /**
     * Unregisters the receivers registered in the constructor. Messages already posted to the
     * static handler can still broadcast afterwards.
     */
    @Override
    public void onDestroy() {
        log.debug("unregister receiver");
        mAdvertisingPrepareReceiver.unregisterReceiver(mContext);
        mViewSpaceChangedReceiver.unregisterReceiver(mContext);
    }

    /**
     * Reads the descriptor file as a JSON array of BannerSet objects, ignoring unknown properties.
     * It returns null when the file does not exist or when reading or mapping fails; the errors
     * are only logged.
     */
    public static final List<IBannerSet> parseAdvertisingDescriptor(Context context,
                                                                    File descriptorJson) {
        List<IBannerSet> mappedList = null;

        if (!descriptorJson.exists()) {
            return mappedList;
        }
        ObjectMapper mapper = new ObjectMapper();
        String jsonString = null;
        try {

            jsonString = VPUtilities
                    .inputStreamToString(new FileInputStream(descriptorJson));
            log.debug("jsonString: " + jsonString);
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        try {
            mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
            // The raw cast turns the List of BannerSet into the List of IBannerSet the caller
            // stores.
            mappedList = (List) mapper.readValue(jsonString,
                    new TypeReference<List<BannerSet>>() {
                    });

            log.debug("mapped: " + mappedList.toString());

        } catch (JsonParseException e) {
            e.printStackTrace();
            log.debug("e: " + e);
        } catch (JsonMappingException e) {
            e.printStackTrace();
            log.debug("e: " + e);
        } catch (IOException e) {
            e.printStackTrace();
            log.debug("e: " + e);
        }
        return mappedList;
    }

    /**
     * Returns the duration of the first banner at the position in the current set, without the
     * view-space check; -1 means no set is selected or no banner has that position.
     */
    @Override
    public synchronized int requestBannerDuration(BannerPosition bannerType) {
        int durationMillis = -1;

        if (activeBannerSets.size() <= 0 || mCurrentBannerSet < 0) {
            return durationMillis;
        }

        for (IBanner banner : activeBannerSets.get(mCurrentBannerSet).getBanners()) {
            if (!banner.getPosition().equals(bannerType)) {
                continue;
            }

            durationMillis = banner.getDuration();
            break;
        }
        return durationMillis;
    }

    /**
     * Returns the first banner at the position in the current set, even when it does not match the
     * visible pages, unlike requestBanner and requestBannerAction.
     */
    @Override
    public synchronized IBanner requestBannerData(BannerPosition bannerType) {
        if (activeBannerSets.size() <= 0 || mCurrentBannerSet < 0) {
            return null;
        }

        for (IBanner banner : activeBannerSets.get(mCurrentBannerSet).getBanners()) {
            if (!banner.getPosition().equals(bannerType)) {
                continue;
            }
            return banner;
        }
        return null;
    }
}
