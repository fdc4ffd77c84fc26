/*
 * Builds and holds the local catalog together with purchase and subscription state, and downloads
 * issue descriptor files on demand. fetchCatalog runs one background task that downloads the
 * catalog, asks the receipt manager for the external catalog, recreates mCatalog, and refreshes
 * active subscriptions and authorizations. For a logged-in user it then saves an authorization for
 * that user's SKUs, and reports back to the listener on the main thread. Descriptor requests go
 * into a queue keyed by issue id. A task is dispatched directly only when the running list is
 * empty. After that, each finishing task polls and starts the next highest-priority one on a
 * single-thread executor. mCatalog is shared by both paths, so fetchCatalog or getCatalog must
 * have set it before requestDescriptor or isPurchased are used.
 */
package com.selsaria.viewerplus.core.data.catalog;

import android.content.Context;
import android.os.AsyncTask;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.core.data.catalog.interfaces.CatalogFetchCompleteListener;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalog;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogManager;
import com.selsaria.viewerplus.core.data.files.FileManager;
import com.selsaria.viewerplus.core.data.files.IFileManager;
import com.selsaria.viewerplus.core.data.receivers.IssueDescriptorDownloadedReceiver;
import com.selsaria.viewerplus.core.data.service.enums.DownloadResult;
import com.selsaria.viewerplus.core.data.service.runnable.DownloadRunnable;
import com.selsaria.viewerplus.core.data.service.runnable.OnProgressUpdateCallback;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.ws.ActiveSubscription;
import com.selsaria.viewerplus.core.purchase.IPurchaseManager;
import com.selsaria.viewerplus.core.purchase.receipts.BaseReceiptManager;
import com.selsaria.viewerplus.core.purchase.receipts.pojo.ReceiptResponse;
import com.selsaria.viewerplus.core.user.AbstractVPUserManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Base class used to fetch the catalog and manage the activeSubs
 */
public class CatalogManager implements ICatalogManager {

	private static final Logger log = LoggerFactory.getLogger(CatalogManager.class);
	/**
	 * A pool of one thread, so queued descriptor downloads run one after another and never
	 * overlap.
	 */
	private static final Executor DESCRIPTORS_DOWNLOAD_EXECUTOR = Executors.newFixedThreadPool(1);


	/**
	 * THe local catalog describing the ICatalogItems
	 */
	protected ICatalog mCatalog;
	/**
	 * Publisher purchase data, keyed by sku
	 */
	protected Map<String,Object> publisherPurchases = new HashMap<>();
	/**
	 * List of active subs received from the web service
	 */
	protected List<ActiveSubscription> activeSubs = new ArrayList<>();

	protected Context mContext;
    protected VPConfiguration mConf;
    /**
     * Current app id for which the catalog is fetched
     */
    protected String currentAppId;
	protected String currentPlatform;
	protected IFileManager mFileManager;

    /**
	 * ISSUES DESCRIPTORS DOWNLOAD QUEUE
	 */
	private IssueDescriptorDownloadQueue descriptorsQueue = new IssueDescriptorDownloadQueue();
	/**
	 * Ids of descriptor tasks that have been dispatched and not yet finished. New requests start a
	 * task directly only while this list is empty. Otherwise they wait in descriptorsQueue until a
	 * finishing task pulls the next one.
	 */
	private List<Long> runningDownloadDescriptorTasks = new ArrayList<Long>();

	/**
	 * Main constructor
	 * @param context
	 */
	public CatalogManager(Context context) {
		super();
		mContext = context;
		mConf = VPApplication.getInstance().getVPConfiguration();
		mFileManager = VPApplication.getInstance().getFileManager();
		currentAppId = mConf.getAppId();
		currentPlatform = mConf.getCatalogPlatform();

	}

	@Override
	public void fetchCatalog(final CatalogFetchCompleteListener listener) {
		// The whole fetch runs in doInBackground, with several blocking calls in sequence. The
		// listener is only called from onPostExecute, on the main thread, after all of them
		// return.
		AsyncTask<Void, Integer, ICatalog> task = new AsyncTask<Void, Integer, ICatalog>() {

			// Set from the catalog download in the background, then read in onPostExecute. It
			// stays null until the download has run.
			DownloadResult result = null;

			@Override
			protected ICatalog doInBackground(Void... arg0) {
				log.info("STARTING catalog fetch");
				// The progress hooks are empty. The only thing this callback passes to the
				// download is whether this AsyncTask has been cancelled.
				OnProgressUpdateCallback callback = new OnProgressUpdateCallback() {

					@Override
					public void onProgressUpdate(int progressPercentage, long progressSize) {
					}

					@Override
					public void onDownloadFinish(DownloadResult result, boolean isSuccessResultCode, File out) {
					}

					@Override
					public void onBeforeDownloadStart(long fileSize, int responseCode, HashMap<String, String> headers) {
					}

					@Override
					public boolean isCancelledCallback() {
						return isCancelled();
					}
				};
				DownloadRunnable runnable = VPApplication.getInstance().getWebservice().downloadCatalog(currentAppId,
						callback);
				// This is blocking
				runnable.run();
				result = runnable.getResult();
				log.info("Catalog download result: "+result);

				log.info("STARTING getExternalCatalog");
				IPurchaseManager pm = VPApplication.getInstance().getPurchaseManager();
				BaseReceiptManager mReceiptManager = VPApplication.getInstance().getReceiptManager();
				// Here we get the external catalog
				mReceiptManager.getExternalCatalog(pm.getStore().getWSStoreString());

				// The catalog is recreated whatever the download result was. Only the file
				// migration below is limited to a SUCCESS result.
				mCatalog = onCreateCatalog();

				if (result.equals(DownloadResult.SUCCESS)){
					migrateFiles();
				}

				log.info("STARTING getActiveSubscriptions");
				//Get the active subs
				mReceiptManager.getActiveSubscriptions(pm.getStore().getWSStoreString());
				// Replaces the list wholesale with the receipt manager's cached subscriptions,
				// read right after the request above.
				activeSubs = mReceiptManager.getCachedActiveSubs();

				//Get authorizations
				mReceiptManager.getAuthorizations(pm.getStore().getWSStoreString());


				AbstractVPUserManager userManager = VPApplication.getInstance().getUserManager();
				// Builds the SKU list for the logged-in user from purchased issue codes. A code
				// with no matching issue in the current app's catalog is dropped. When unlock-all
				// is set, every issue's SKU is added too, with contains skipping duplicates.
				// Example: purchased codes A and B, where B is not in the catalog, and unlock-all
				// over issues A and C give the SKUs of A and C only.
				if (userManager.isUserLoggedIn()) {

					//Retrieve what the customer has already bought
					List<String> issueCodes = VPApplication.getInstance().getUserManager().getCustomerPurchasedItems();
					List<String> skus = new ArrayList<>();
					String authId = VPApplication.getInstance().getUserManager().getUser().getId();
					for (String code : issueCodes) {
						ICatalogItem item = mCatalog.getIssueWithIssueCode(currentAppId, code);
						if (item != null) {
                            skus.add(item.getSku());
                        }
					}
					if (VPApplication.getInstance().getUserManager().getUser().getUnlockAllIssues()) {
                        log.debug("Authorized all issues :"+ currentAppId+", issues:"+ mCatalog.getAllIssues(currentAppId));
						for (ICatalogItem i : mCatalog.getAllIssues(currentAppId)) {
							log.debug("Authorized Sku:"+i.getSku());
							if (!skus.contains(i.getSku()))
							{
								log.debug("add Authorized Sku:"+i.getSku());
								skus.add(i.getSku());
							}
                        }
                    }

                    log.debug("Authorized Skus: "+skus);

					// The whole SKU list is saved as one ReceiptResponse under the user's id.
					// getCatalog returns the mCatalog set above, so the authorizations go into the
					// freshly created catalog.
					ReceiptResponse externalAuths = new ReceiptResponse(false, null, skus);
					Map<String, ReceiptResponse> externalAuthsMap = new HashMap<>();
					externalAuthsMap.put(authId, externalAuths);
					getCatalog().savePurchaseAuthorizations(externalAuthsMap);
				}

				return mCatalog;
			}

			@Override
			protected void onPostExecute(ICatalog catalog) {
				log.info("catalog fetch complete " + mCatalog);
				if (listener != null) {
					listener.onFetchComplete(mCatalog, result);
				}
			}
		};
		// THREAD_POOL_EXECUTOR lets this fetch run alongside other AsyncTasks instead of waiting
		// behind them.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
    public ICatalog getCatalog() {
        // Creates the catalog lazily when no fetch has set it yet. A later fetchCatalog still
        // replaces it with a new instance from onCreateCatalog.
        if (mCatalog == null) {
            mCatalog = onCreateCatalog();
        }
        return mCatalog;
    }


	@Override
    /**
     * @return the current app id
     */
    public String getCurrentAppId() {
        return currentAppId;
    }

    @Override
    public boolean isPurchased(String sku) {
		// An SKU counts as purchased if publisher data is stored for it or the catalog holds an
		// authorization id for it. Either source is enough.
		return publisherPurchases.containsKey(sku) || mCatalog.getAuthorizationId(sku) != null;
    }

    @Override
    public Object getPublisherPurchaseData(String sku) {
        return publisherPurchases.get(sku);
    }

    @Override
    public void populatePublisherPurchases(Map<String, Object> publisherPurchases) {
        // A null argument becomes an empty map, so later containsKey and get calls have a map to
        // query. A non-null map is kept by reference, not copied.
        if (publisherPurchases == null) {
			publisherPurchases = new HashMap<>();
		}
		this.publisherPurchases = publisherPurchases;
    }

	@Override
	public List<ActiveSubscription> getActiveSubscriptions() {
		return activeSubs;
	}

	/**
	 * Creates the local catalog, to customize the loading in subclasses
	 */
	protected ICatalog onCreateCatalog() {
		log.debug("onCreateCatalog for appId: " + currentAppId);
		return new Catalog(mContext, currentAppId);
	}

	/**
	 * Runs after a successful catalog download. It needs three things: the migration config key is
	 * enabled (default true), the file manager is the concrete FileManager, and checkForUpdates
	 * reports work to do. The finish listener is empty, so the fetch does not wait on the update's
	 * completion.
	 */
	private void migrateFiles() {
		if (mConf.getBooleanForKey("filemanager.enableMigrationTask", true)){
			if (mFileManager instanceof FileManager) {
                FileManager fmi = (FileManager) mFileManager;
                if (fmi.checkForUpdates()) {
                    fmi.update(mContext, new FileManager.OnFinishUpdateListener() {
                        @Override
                        public void onFinish() {

                        }
                    });
                }
            }
		}
	}


	/**
	 * Asynchs task. Will download the descriptor (.db) file for the given
	 * {@link ICatalogItem} An item is saved and updated if - file does not
	 * exist - file exist, but its date found in the local catalog doesn't
	 * match the one fetched from the web service
	 */
	@Override
	public void requestDescriptor(ICatalogItem item) {
		// The check for whether a download is needed happens in downloadIssueDescriptorAsynch,
		// against the dates saved in mCatalog.
		downloadIssueDescriptorAsynch(item, mCatalog);
	}


	/**
	 * Asynch task, used to download issue descriptors in background. Each
	 * instance of this class will download AND unzip the descriptor for the
	 * given issue
	 */
	private class IssueDescriptorDownloadTask extends AsyncTask<Void, Void, DownloadResult> {
		/**
		 * Starts at 0 and goes up only when the queue receives another request for the same issue
		 * id. The queue dispatches the highest value first.
		 */
		private int prio = 0;
		private ICatalogItem item;
		private ICatalog catalog;

		public IssueDescriptorDownloadTask(ICatalogItem item, ICatalog catalog) {
			this.item = item;
			this.catalog = catalog;
		}

		@Override
		protected DownloadResult doInBackground(Void... arg0) {
			return downloadIssueDescriptorSynch(item, catalog);
		}

		@Override
		protected void onPostExecute(DownloadResult result) {

			// Runs on the main thread. The broadcast goes out only on SUCCESS, but the id is
			// removed and the next queued task is started either way. A failed download therefore
			// does not stall the queue.
			if (result.equals(DownloadResult.SUCCESS)) {
				IssueDescriptorDownloadedReceiver.sendBroadcast(mContext, item.getId());
			}
			runningDownloadDescriptorTasks.remove(item.getId());

			if (descriptorsQueue.peek() != null) {
				// poll takes the highest-priority task. Its id is recorded as running so that new
				// requests keep queueing behind it.
				IssueDescriptorDownloadTask task = descriptorsQueue.poll();
				task.executeOnExecutor(DESCRIPTORS_DOWNLOAD_EXECUTOR);
				runningDownloadDescriptorTasks.add(task.item.getId());
			}

		}

		/**
		 * Raised each time the same issue is requested again, so the most
		 * requested task is dispatched first
		 */
		public void incrementPrio() {
			prio++;
		}

		public int getPrio() {
			return prio;
		}
	}

	/**
	 * Queues a download of the issue descriptor if it is missing or outdated
	 * in the local catalog.
	 */
	private void downloadIssueDescriptorAsynch(ICatalogItem issue, ICatalog catalog) {
		// Queues a download when the issue is non-null and either its latest export is after the
		// saved date or its descriptor database file does not exist. A queued request for the same
		// issue id only raises that task's priority. Otherwise the issue is only logged as up to
		// date.
		log.info("Issue " + issue);
		if (issue != null
				&& (issue.getLatestExport().after(catalog.getSavedIssueDate(currentAppId, issue.getId())) || !mFileManager
						.getIssueDescriptorDatabase(issue.getId()).exists())) {
			log.info("downloadIssueDescriptorAsynch " + issue.getIssueCode());

			IssueDescriptorDownloadTask task = new IssueDescriptorDownloadTask(issue, catalog);
			descriptorsQueue.add(task);

            // Starts a download directly only when no task is running. Otherwise the task waits
            // for the running task's onPostExecute to poll it.
            if (runningDownloadDescriptorTasks.size() == 0 && descriptorsQueue.peek() != null) {
                runningDownloadDescriptorTasks.add(issue.getId());
                descriptorsQueue.poll().executeOnExecutor(DESCRIPTORS_DOWNLOAD_EXECUTOR);
			}
		} else {
			log.debug("descriptor " + (issue != null ? issue.getIssueCode() : null) + " already downloaded and updated");
		}
	}


	/**
	 * Runs the descriptor download on the calling thread and blocks until it ends. The download
	 * cannot be cancelled, because isCancelledCallback always returns false.
	 */
	private DownloadResult downloadIssueDescriptorSynch(final ICatalogItem issue, final ICatalog catalog) {
		log.debug("downloading issueDescriptor for issue " + issue.getIssueCode());
		DownloadRunnable descriptorRunnable = VPApplication
				.getInstance()
				.getWebservice()
				.downloadIssueDescriptor(issue, new OnProgressUpdateCallback() {
					@Override
					public void onProgressUpdate(int progressPercentage, long progressSize) {
					}

					@Override
					public void onDownloadFinish(DownloadResult result, boolean isSuccessResultCode, File out) {
						// On SUCCESS the downloaded archive is unzipped into the issue's database
						// directory. On any other result, the partial output file is deleted if it
						// exists.
						if (result.equals(DownloadResult.SUCCESS)) {
							// Now we need to unzip the archive
							mFileManager.unzip(out, mFileManager.getIssueDatabasesDir(issue.getId()),true);
						}else{
							if (out.exists()){
								out.delete();
							}
						}
					}

					@Override
					public void onBeforeDownloadStart(long fileSize, int responseCode, HashMap<String, String> headers) {
					}

					@Override
					public boolean isCancelledCallback() {
						return false;
					}
				});
		descriptorRunnable.run();

		DownloadResult result = descriptorRunnable.getResult();

		// Only a successful download evicts both cover URLs from the image cache, so the new
		// covers get fetched. It also stores the latest export date, which makes the next outdated
		// check in downloadIssueDescriptorAsynch skip this issue.
		if (result.equals(DownloadResult.SUCCESS)) {

			VPApplication.getInstance().getImageCache().invalidateImageCached(issue.getCoverSmallUrl());//Flush this url if it is cached so the new version will be fetched
			VPApplication.getInstance().getImageCache().invalidateImageCached(issue.getCoverUrl());//Flush this url if it is cached so the new version will be fetched

			catalog.saveNewIssueDate(currentAppId, issue.getId(), issue.getLatestExport());
		}

		return result;

	}

	/**
	 * Queue of descriptor download tasks keyed by issue id; the task with the
	 * highest prio is dispatched first
	 */
	private class IssueDescriptorDownloadQueue implements Queue<IssueDescriptorDownloadTask> {

		/**
		 * Keyed by issue id, so the queue holds at most one task per issue. Reads and writes of
		 * the map in the methods below synchronize on this queue.
		 */
		Map<Long, IssueDescriptorDownloadTask> queue = new HashMap<Long, IssueDescriptorDownloadTask>();

		@Override
		public boolean addAll(Collection<? extends IssueDescriptorDownloadTask> arg0) {
			return false;
		}

		@Override
		public void clear() {
			synchronized (this) {
				queue.clear();
			}
		}

		@Override
		public boolean contains(Object arg0) {
			// Checks map keys, so it expects an issue id rather than a task object.
			synchronized (this) {
				return queue.containsKey(arg0);
			}
		}

		@Override
		public boolean containsAll(Collection<?> arg0) {
			return false;
		}

		@Override
		public boolean isEmpty() {
			synchronized (this) {
				return queue.isEmpty();
			}
		}

		@Override
		public Iterator<IssueDescriptorDownloadTask> iterator() {
			return queue.values().iterator();
		}

		@Override
		public boolean remove(Object arg0) {
			return false;
		}

		@Override
		public boolean removeAll(Collection<?> arg0) {
			return false;
		}

		@Override
		public boolean retainAll(Collection<?> arg0) {
			return false;
		}

		@Override
		public int size() {
			synchronized (this) {
				return queue.size();
			}
		}

		@Override
		public Object[] toArray() {
			return null;
		}

		@Override
		public <T> T[] toArray(T[] arg0) {
			return null;
		}

		@Override
		public boolean add(IssueDescriptorDownloadTask e) {
			// Always returns true. For an id already queued, the existing task's priority goes up
			// and the new task is dropped without ever running.
			synchronized (this) {
				if (queue.containsKey(e.item.getId())) {
					queue.get(e.item.getId()).incrementPrio();
				} else {
					queue.put(e.item.getId(), e);
				}
				return true;
			}
		}

		@Override
		public IssueDescriptorDownloadTask element() {
			return null;
		}

		@Override
		public boolean offer(IssueDescriptorDownloadTask e) {
			return false;
		}

		@Override
		public IssueDescriptorDownloadTask peek() {
			synchronized (this) {
				return getTaskWithMaxPrio();
			}
		}

		@Override
		public IssueDescriptorDownloadTask poll() {
			synchronized (this) {
				return removeTaskWithMaxPrio();
			}
		}

		@Override
		public IssueDescriptorDownloadTask remove() {
			synchronized (this) {
				return removeTaskWithMaxPrio();
			}
		}

		/**
		 * Finds the highest prio by a linear scan of the map, starting below zero so any task
		 * qualifies, and returns null when the map is empty. With strict greater-than, a tie goes
		 * to whichever task HashMap iteration reaches first, which is unspecified. Example: prios
		 * A=0, B=2, C=2 give B or C.
		 */
		private IssueDescriptorDownloadTask getTaskWithMaxPrio() {
			int max = -1;
			Long key = null;
			IssueDescriptorDownloadTask task = null;
			for (IssueDescriptorDownloadTask t : queue.values()) {
				if (t.getPrio() > max) {
					key = t.item.getId();
					max = t.getPrio();
				}
			}
			if (key != null) {
				log.info("Peeking issueDownloadTask " + key);
				task = queue.get(key);
			}
			return task;
		}

		/**
		 * Uses the same scan as getTaskWithMaxPrio, but takes the chosen task out of the map. A
		 * null return means the queue was empty.
		 */
		private IssueDescriptorDownloadTask removeTaskWithMaxPrio() {
			int max = -1;
			Long key = null;
			IssueDescriptorDownloadTask task = null;
			for (IssueDescriptorDownloadTask t : queue.values()) {
				if (t.getPrio() > max) {
					key = t.item.getId();
					max = t.getPrio();
				}
			}
			if (key != null) {
				log.info("Polling issueDownloadTask " + key);
				task = queue.remove(key);
			}
			return task;
		}
	}

}
