/*
 * Base for receipt managers that talk to a server about purchases: subclasses do the network work
 * for sending receipts, restoring transactions and fetching authorizations, active subscriptions
 * and the external catalog, and this class runs each of those in an AsyncTask. It also keeps
 * pending send-receipt payloads in a private SharedPreferences file keyed by SKU, so they can be
 * stored, checked for and removed across runs, and it holds the cached catalog and active
 * subscriptions for the getters.
 */
package com.selsaria.viewerplus.core.purchase.receipts;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.ws.ActiveSubscription;
import com.selsaria.viewerplus.core.purchase.receipts.pojo.ExternalCatalog;
import com.selsaria.viewerplus.core.purchase.receipts.pojo.SendReceipt;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;

public abstract class BaseReceiptManager {
	private static final Logger log = LoggerFactory.getLogger(BaseReceiptManager.class);

	/**
	 * Timeout values offered to subclasses; this class does not use them itself.
	 */
	protected static final int DEFAULT_CONNECTION_TIMEOUT = 20000;
	protected static final int DEFAULT_SOCKET_TIMEOUT = 60_000;

	// Preferences
	private static final String PERSISTED_PM_DATA = "send_receipts_data";

	/**
	 * Returned as is by getExternalCatalog(); null until something assigns it.
	 */
	protected ExternalCatalog mExternalCatalog;

	protected Context mContext;

	/**
	 * Starts empty and is handed out directly by getCachedActiveSubs, so callers share this very
	 * list object.
	 */
	protected List<ActiveSubscription> mActiveSubs = new ArrayList<>();

	public BaseReceiptManager(Context context) {
		mContext = context;
	}

	/**
	 * Stores the receipt as JSON under its SKU only if that SKU has no entry yet; a duplicate is
	 * logged and the first stored payload is kept. commit writes synchronously before returning.
	 */
	public void storeSendReceiptData(String sku, SendReceipt sendReceipt) {
		log.debug("storeSendReceiptData(%s)", sku);

		SharedPreferences prefs = VPApplication.getInstance().getSharedPreferences(PERSISTED_PM_DATA, Context.MODE_PRIVATE);
		if (prefs.getAll().containsKey(sku)) {
			log.warn("Sku " + sku + " SendReceiptData already persisted");
		} else {
			SharedPreferences.Editor ed = prefs.edit();
			ed.putString(sku, sendReceipt.toJson());
			ed.commit();
		}
	}

	/**
	 * True when the preferences file holds at least one entry under any key.
	 */
	public boolean haveStoredSendReceiptData() {
		SharedPreferences prefs = VPApplication.getInstance().getSharedPreferences(PERSISTED_PM_DATA, Context.MODE_PRIVATE);
		log.debug("haveStoredSendReceiptData(%s)", prefs.getAll().keySet().size() > 0);
		return prefs.getAll().keySet().size() > 0;
	}

	/**
	 * Removing a SKU that has no entry leaves the file unchanged.
	 */
	public void removeSendReceiptData(String sku) {
		log.debug("removeSendReceiptData(%s)", sku);

		SharedPreferences prefs = VPApplication.getInstance().getSharedPreferences(PERSISTED_PM_DATA, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = prefs.edit();
		ed.remove(sku);
		ed.commit();
	}

	/**
	 * Same preferences file the methods above read and write, so callers can inspect pending
	 * receipts directly.
	 */
	public SharedPreferences getPreferences() {
		return VPApplication.getInstance().getSharedPreferences(PERSISTED_PM_DATA, Context.MODE_PRIVATE);
	}

	// ASYNC TASKS
	public void executeSendReceiptsAsync(final String purchasedSku, final String store, final List<SendReceipt> receiptList) {
		// Uses the thread-pool executor so this task can run alongside the other receipt tasks
		// instead of waiting in the default serial queue.
		getSendReceiptsAsyncTask(purchasedSku, store, receiptList).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Returns an unstarted task whose background step calls the subclass's sendReceipts; the
	 * caller must execute it, and onPostExecute does nothing.
	 */
	public AsyncTask<Void, Void, Void> getSendReceiptsAsyncTask(final String purchasedSku, final String store, final List<SendReceipt> receiptList) {
		return new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				sendReceipts(purchasedSku, store, receiptList);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
			}
		};
	}

	public void executeRestoreTransactionsAsync(final String store, final List<SendReceipt> receiptList) {
		getRestoreTransactionsAsyncTask(store, receiptList).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Each remaining factory has the same shape, wrapping one abstract call in a background task
	 * with an empty completion step.
	 */
	public AsyncTask<Void, Void, Void> getRestoreTransactionsAsyncTask(final String store, final List<SendReceipt> receiptList) {
		return new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				restoreTransactions(store, receiptList);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
			}
		};
	}

	public void executeGetAuthorizationsAsync(final String store) {
		getGetAuthorizationsAsyncTask(store).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public AsyncTask<Void, Void, Void> getGetAuthorizationsAsyncTask(final String store) {
		return new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				getAuthorizations(store);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
			}
		};
	}

	public void executeGetActiveSubscriptionsAsync(final String store) {
		getGetActiveSubscriptionsAsyncTask(store).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public AsyncTask<Void, Void, Void> getGetActiveSubscriptionsAsyncTask(final String store) {
		return new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				getActiveSubscriptions(store);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
			}
		};
	}

	public void executeGetExternalCatalogAsync(final String store) {
		getGetExternalCatalogAsyncTask(store).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public AsyncTask<Void, Void, Void> getGetExternalCatalogAsyncTask(final String store) {
		return new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				getExternalCatalog(store);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
			}
		};
	}

	/**
	 * Hooks for subclasses to handle each request's server reply; this class never calls them
	 * itself.
	 */
	protected abstract void onSendReceiptServerResponse(String sku, HttpResponse response, String rawResponse);

	protected abstract void onRestoreTransactionServerResponse(HttpResponse response, String rawResponse);

	protected abstract void onGetAuthorizationServerResponse(HttpResponse response, String rawResponse);

	protected abstract void onGetActiveSubscriptionsServerResponse(HttpResponse response, String rawResponse);

	protected abstract void onGetExternalCatalogServerResponse(HttpResponse response, String rawResponse);

	/**
	 * When run through the tasks above these execute on a background thread, so implementations
	 * may block on network I/O.
	 */
	public abstract void sendReceipts(String purchasedSku, String store, List<SendReceipt> receiptList);

	public abstract void restoreTransactions(final String store, List<SendReceipt> receiptList);

	public abstract void getAuthorizations(String store);

	public abstract void getActiveSubscriptions(String store);

	public abstract void getExternalCatalog(String store);

	public abstract void tryToSendPendingSendReceipts(final String purchasedSku);

	// GETTERS N SETTERS
	public List<ActiveSubscription> getCachedActiveSubs() {
		return mActiveSubs;
	}

	/**
	 * This no-argument overload only reads the cached catalog; the abstract one taking a store is
	 * what the async task runs.
	 */
	public ExternalCatalog getExternalCatalog() {
		return mExternalCatalog;
	}
}
