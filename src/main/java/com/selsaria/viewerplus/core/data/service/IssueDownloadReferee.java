/*
 * Decides which issue downloads run now, which wait in a queue, and which are pushed aside. It
 * keeps two channels: a base channel for first downloads, and a progressive channel for previews
 * and for fetching the pages still missing from issues that are partly on disk. Callers submit an
 * IssueRunnable through runIssueDownloadTask, which files it in the matching running map or
 * priority queue and then fills free slots. RefereeDownloadTask wraps a runnable as an AsyncTask.
 * Its onCanRead callback moves a base download into the progressive slot once the issue is
 * readable, and onPostExecute frees the slot and starts the next queued task. The same singleton
 * also posts download notifications and records a download status for each issue.
 */
package com.selsaria.viewerplus.core.data.service;

import android.app.NotificationManager;
import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;

import com.selsaria.logger.LogcatWrapper;
import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.issue.IssueState;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.configuration.VPConfigurationElement;
import com.selsaria.viewerplus.core.data.files.IFileManager;
import com.selsaria.viewerplus.core.data.service.IssueDownloadService.IssueDownloadResult;
import com.selsaria.viewerplus.core.data.service.IssueDownloadService.IssueDownloadStatus;
import com.selsaria.viewerplus.core.data.service.IssueDownloadService.IssueRunnable;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class IssueDownloadReferee {
	
	/**
	 * Outcome of a run or cancel request. The run handlers return SUCCESS, ALREADY_RUNNING or
	 * FULL_QUEUE; cancelIssueDownloadTask returns CANCELED, REMOVED_FROM_QUEUE or
	 * ALREADY_CANCELED.
	 */
	public enum RefereeResponse{
		SUCCESS,
		ALREADY_RUNNING,
		FULL_QUEUE,
		CANCELED,
		REMOVED_FROM_QUEUE,
		ALREADY_CANCELED
	}
	
	/*** STATIC **/
	
	public static final int MAX_INQUEUE_TASKS = Integer.MAX_VALUE;
	/**
	 * Limit per channel, checked separately for the base map and the progressive map, so one base
	 * and one progressive download can be admitted at the same time.
	 */
	public static final int MAX_RUNNING_TASKS = 1;
	
	private static Logger log = LoggerFactory.getLogger(IssueDownloadReferee.class, LogcatWrapper.LogcatWrapperMode.FORCE_DISABLED);
	/**
	 * Created lazily by getInstance on first use; the constructor reads the application context
	 * and configuration, so the application must be set up before the first call.
	 */
	private static IssueDownloadReferee instance = null;
	
	/** SINGLETON **/
	
	public static IssueDownloadReferee getInstance(){
		if(instance == null){
			instance = new IssueDownloadReferee();
		}
		return instance;
	}
	
	/*** CONSTANTS ***/
	
	private static boolean DISPLAY_DOWNLOAD_NOTIFICATION = true;
	/**
	 * Two threads, which matches one running base task plus one running progressive task; every
	 * RefereeDownloadTask is started on this pool instead of AsyncTask's default serial executor.
	 */
	public static final Executor ISSUE_DOWNLOAD_THREAD_EXECUTOR = Executors.newFixedThreadPool(2);
	
	/*** VARIABLES ***/
	
	boolean isProgressiveDownloadEnabled = false;
	private NotificationManager mNotifyManager;
	/**
	 * Every issue id that ever had a notification requested, recorded even while notifications are
	 * switched off, so onApplicationEnd can cancel them all.
	 */
	private Set<Long> notificationIds = new HashSet<Long>();
	
	//runningTasks
	private Map<Long,RefereeDownloadTask> runningIssueBaseDownloads;
	/**
	 * Keyed by issue id, so the same issue can appear at most once per map; a task may move from
	 * the base map to this one in onCanRead.
	 */
	private Map<Long,RefereeDownloadTask> runningIssueProgressiveDownloads;
	
	//queue
	private IssueDownloadTaskQueue downloadQueue;
	/**
	 * Holds previews, page-completion downloads and tasks preempted by the referee; poll hands out
	 * the entry with the highest priority.
	 */
	private IssueDownloadTaskQueue progressiveDownloadQueue;
	
	//TODO combine all runningIssues and all queues into single structures
	
	private Map<Long,IssueDownloadService.IssueDownloadStatus> downloadStatusMapping;
	
	/*** CONSTRUCTOR ***/

	private IssueDownloadReferee(){
		runningIssueBaseDownloads = new HashMap<Long,RefereeDownloadTask>();
		runningIssueProgressiveDownloads = new HashMap<>();
		
		//queue
		downloadQueue = new IssueDownloadTaskQueue();
		progressiveDownloadQueue = new IssueDownloadTaskQueue();

		//mapping issueId download status
		downloadStatusMapping = new HashMap<Long, IssueDownloadService.IssueDownloadStatus>();
		//notification maanger
		mNotifyManager = (NotificationManager) VPApplication.staticContext.getSystemService(Context.NOTIFICATION_SERVICE);
		// A missing configuration key leaves progressive downloading disabled; the flag later
		// changes how onCanRead and onPostExecute route finished or readable tasks.
		VPConfigurationElement downloadDataFully = VPApplication.getInstance().getVPConfiguration().getValueForKey("downloadManager.enableProgressiveDownload");
		isProgressiveDownloadEnabled = downloadDataFully == null ? false : downloadDataFully.boolValue();
	}
	
	/**
	 * Dumps the keys of both running maps and the contents of both queues; called before and after
	 * each state change so transitions can be followed in the log.
	 */
	private void logRefereeStatus(){
		log.info("==========RUNNING TASKS============");
		log.info("baseDownloads:" + runningIssueBaseDownloads.keySet().toString());
		log.info("progressiveDownloads:" + runningIssueProgressiveDownloads.keySet().toString());
		log.info("=============QUEUES================");
		log.info("downloadQueue:");
		log.info(downloadQueue.toString());
		log.info("progressiveDownloadQueue:");
		log.info(progressiveDownloadQueue.toString());

	}

	/**
	 * main logic of the referee
	 * @param IssueId
	 * @param runnable
	 * @return the referee's response to the request
	 */
	public RefereeResponse runIssueDownloadTask(Long IssueId, IssueRunnable runnable){
		log.info("runIssueDownloadTask(%s)", IssueId);
		logRefereeStatus();
		// The initial value is always overwritten by one of the two handlers below.
		RefereeResponse response = RefereeResponse.FULL_QUEUE;
		if (runnable.preview ){
			response = handleIssuePreviewDownloadTask(IssueId, runnable);
		}else {
			response = handleIssueStandardDownloadTask(IssueId, runnable);
		}

		//handle base download queue
		log.info("running downloads: " + runningIssueBaseDownloads + " MAX_RUNNING_TASKS:" + MAX_RUNNING_TASKS);
		// After the request is filed, start queued base work if the slot is free. Example with
		// MAX_RUNNING_TASKS = 1 and no running task: i=0 passes 0 < 1-0, one task is polled and
		// put, size becomes 1, then i=1 fails 1 < 0, so exactly one task starts.
		if(runningIssueBaseDownloads.size() < MAX_RUNNING_TASKS){
			for(int i = 0; i < MAX_RUNNING_TASKS- runningIssueBaseDownloads.size();i++){
				if(!downloadQueue.isEmpty()){
					IssueRunnable nextRunnable = downloadQueue.poll();
					RefereeDownloadTask newTask = new RefereeDownloadTask(nextRunnable);
					runningIssueBaseDownloads.put(nextRunnable.getIssueId(), newTask);
					newTask.executeOnExecutor(ISSUE_DOWNLOAD_THREAD_EXECUTOR);
				}
			}
		}else{
			log.debug("no download to run");
		}
		//progressive download to run ?
		if(runningIssueProgressiveDownloads.size() < MAX_RUNNING_TASKS){
			for(int i = 0; i < MAX_RUNNING_TASKS- runningIssueProgressiveDownloads.size();i++){
				if(!progressiveDownloadQueue.isEmpty()){
					IssueRunnable nextRunnable = progressiveDownloadQueue.poll();
					RefereeDownloadTask newTask = new RefereeDownloadTask(nextRunnable);
					runningIssueProgressiveDownloads.put(nextRunnable.getIssueId(), newTask);
					newTask.executeOnExecutor(ISSUE_DOWNLOAD_THREAD_EXECUTOR);
				}
			}
		}else{
			log.debug("no progressive download to run");
		}
		logRefereeStatus();
		return response;
	}
	
	
	/**
	 * Previews always go to the progressive channel, whatever the issue state. A request already
	 * running is reported as ALREADY_RUNNING and nothing changes.
	 */
	private RefereeResponse handleIssuePreviewDownloadTask(Long issueId, IssueRunnable runnable){
		log.info("handleIssuePreviewDownloadTask(%s)", issueId);
		RefereeResponse response = RefereeResponse.SUCCESS;
		
		if(runningIssueProgressiveDownloads.containsKey(issueId)){
			response = RefereeResponse.ALREADY_RUNNING;
		}else if(progressiveDownloadQueue.contains(runnable)){
			// The request is already queued: raise its priority one above the lowest-priority
			// running progressive task, stop that task and put it back in the queue. Example:
			// running priority 3 gives the queued entry 4, so poll returns it before the requeued
			// 3.
			RefereeDownloadTask inProgressProgressiveDownload = getMinPrioDownloadTask(runningIssueProgressiveDownloads);
			progressiveDownloadQueue.data.get(issueId).setPriority(inProgressProgressiveDownload.getRunnable().getPriority()+1);
			inProgressProgressiveDownload.getRunnable().cancelByReferee();
			progressiveDownloadQueue.add(inProgressProgressiveDownload.getRunnable());
			response = RefereeResponse.ALREADY_RUNNING;		
			}else if(progressiveDownloadQueue.size()<= MAX_INQUEUE_TASKS){
				// Slot full: the newcomer gets running priority + 1 and is queued, and the running
				// task is cancelled by the referee and requeued. Its onPostExecute then polls the
				// higher-priority newcomer first.
				if(runningIssueProgressiveDownloads.size() >= MAX_RUNNING_TASKS){
					RefereeDownloadTask inProgressProgressiveDownload = getMinPrioDownloadTask(runningIssueProgressiveDownloads);
					runnable.setPriority(inProgressProgressiveDownload.getRunnable().getPriority()+1);
					progressiveDownloadQueue.add(runnable);
					inProgressProgressiveDownload.getRunnable().cancelByReferee();
					progressiveDownloadQueue.add(inProgressProgressiveDownload.getRunnable());
				}else{
					progressiveDownloadQueue.add(runnable);
				}
				response = RefereeResponse.SUCCESS;
			}else{
				response = RefereeResponse.FULL_QUEUE;
			}
		log.info("handleIssuePreviewDownloadTask: %s", response);
		return response;
	}
	
	/**
	 * Routes by issue state. Issues with no usable local copy go to the base channel; partly
	 * present ones go to the progressive channel.
	 */
	private RefereeResponse handleIssueStandardDownloadTask(Long issueId ,IssueRunnable runnable) {
		RefereeResponse response = RefereeResponse.FULL_QUEUE;
		log.info("handleIssueStandardDownloadTask(%s) - issueState(%s)",issueId,runnable.getIssueState());
		switch ( runnable.getIssueState()) {
			case NOT_PURCHASED:
			case MANAGED:
			case PURCHASED:
			case FREE:
			case NEED_UPDATE:
				response = handleIssueBaseDownload(issueId, runnable);
				break;

			case DOWNLOADED:
			case READABLE:
				//are all pages downloaded
				if(VPApplication.getInstance().getFileManager().getIssuePdfDir(issueId).list().length < VPApplication.getInstance().getIssueManager().getIssue().getPages(issueId).size()){
					response = handleProgressiveDownloadTask(issueId, runnable);
				}
				break;
			
				
			// An incomplete issue only needs its missing pages, so it skips the base channel.
			case INCOMPLETE:
				response = handleProgressiveDownloadTask(issueId, runnable);
				break;
			
			default:
				log.info("uncovered case");
		}
		return response;
	}

	/**
	 * handle incoming progressive download
	 * @param issueId
	 * @param runnable
	 */
	private RefereeResponse handleProgressiveDownloadTask(Long issueId, IssueRunnable runnable) {
		// if the task is already queued or a task is running, give the new task
		// a higher priority than the running one, cancel the running one and
		// put it back into the queue
		RefereeResponse response = RefereeResponse.SUCCESS;
		// Same admission and preemption rules as handleIssuePreviewDownloadTask, used for
		// non-preview requests on partly downloaded issues.
		if(runningIssueProgressiveDownloads.containsKey(issueId)){
			response = RefereeResponse.ALREADY_RUNNING;
		}else if(progressiveDownloadQueue.contains(runnable)){
			RefereeDownloadTask inProgressProgressiveDownload = getMinPrioDownloadTask(runningIssueProgressiveDownloads);
			progressiveDownloadQueue.data.get(issueId).setPriority(inProgressProgressiveDownload.getRunnable().getPriority()+1);
			inProgressProgressiveDownload.getRunnable().cancelByReferee();
			progressiveDownloadQueue.add(inProgressProgressiveDownload.getRunnable());
			response = RefereeResponse.ALREADY_RUNNING;
		}else if(progressiveDownloadQueue.size()<=MAX_INQUEUE_TASKS){
			if(runningIssueProgressiveDownloads.size() >= MAX_RUNNING_TASKS){
				RefereeDownloadTask inProgressProgressiveDownload = getMinPrioDownloadTask(runningIssueProgressiveDownloads);
				runnable.setPriority(inProgressProgressiveDownload.getRunnable().getPriority()+1);
				progressiveDownloadQueue.add(runnable);
				inProgressProgressiveDownload.getRunnable().cancelByReferee();
				progressiveDownloadQueue.add(inProgressProgressiveDownload.getRunnable());
			}else{
				progressiveDownloadQueue.add(runnable);
			}
			response = RefereeResponse.SUCCESS;
		}else {
			response = RefereeResponse.FULL_QUEUE;
		}
		return response;
	}

	/**
	 * Base downloads are never preempted: a new request only joins the queue, and its order there
	 * depends on its own priority.
	 */
	private RefereeResponse handleIssueBaseDownload(Long issueId, IssueRunnable runnable){
		log.info("handleIssueBaseDownload(%s)", issueId);
		RefereeResponse response = RefereeResponse.SUCCESS;
		// A duplicate is detected either by issue id among running tasks or by the runnable value
		// already queued; either case gives ALREADY_RUNNING.
		if(!runningIssueBaseDownloads.containsKey(issueId) && !downloadQueue.contains(runnable)){
			//check in queue capacity
			if(downloadQueue.size() <=MAX_INQUEUE_TASKS){
				downloadQueue.add(runnable);
				response = RefereeResponse.SUCCESS;
			}else{
				response = RefereeResponse.FULL_QUEUE;
			}
		}else{
			response = RefereeResponse.ALREADY_RUNNING;
		}
		return response;
	}
	
	/**
	 * Checks base running, base queue, progressive running and progressive queue in that order and
	 * acts on the first match. Running tasks are only flagged through cancelByUser; their slot is
	 * freed later, when onPostExecute runs.
	 */
	public RefereeResponse cancelIssueDownloadTask(Long issueId){
		RefereeResponse response = RefereeResponse.CANCELED;
		//check running  dl
		if(runningIssueBaseDownloads.containsKey(issueId)){
			runningIssueBaseDownloads.get(issueId).getRunnable().cancelByUser();
			response = RefereeResponse.CANCELED;
		}else if(downloadQueue.data.containsKey(issueId)){
			downloadQueue.data.remove(issueId);
			response = RefereeResponse.REMOVED_FROM_QUEUE;
		}else if(runningIssueProgressiveDownloads.containsKey(issueId)){
			runningIssueProgressiveDownloads.get(issueId).getRunnable().cancelByUser();
			response = RefereeResponse.CANCELED;
		}else if(progressiveDownloadQueue.data.containsKey(issueId)){
			progressiveDownloadQueue.data.remove(issueId);
			response = RefereeResponse.REMOVED_FROM_QUEUE;
		}else {
			response = RefereeResponse.ALREADY_CANCELED;
		}

		return response;
	}

	/**
	 * Looks only at the two queues; an issue that is currently running returns false.
	 */
	public boolean isInQueue(Long issueId){
		return downloadQueue.data.containsKey(issueId) || progressiveDownloadQueue.data.containsKey(issueId);
	}

	/**
	 * Returns the running task with the lowest priority, or null for an empty map. Because the
	 * test is <=, equal priorities resolve to the last one met in the map's iteration order.
	 */
	private RefereeDownloadTask getMinPrioDownloadTask(Map<Long,RefereeDownloadTask> runningTasks){
		RefereeDownloadTask task = null;
		int prio = Integer.MAX_VALUE;
		for(Long issueId : runningTasks.keySet()){
			int taskPrio = runningTasks.get(issueId).getRunnable().getPriority();
			if(taskPrio <= prio){
				task = runningTasks.get(issueId);
				prio = taskPrio;
			}
		}
		return task;
	}
	
	/**
	 * display a download progress notification.
	 * 
	 * @param iCatalogItem item to download
	 * @param progress   progress to display
	 */
	public void displayDownloadUpdateNotification( ICatalogItem iCatalogItem,int progress){
		// The id is recorded before the display check so onApplicationEnd can cancel it even if
		// the flag changes.
		notificationIds.add(iCatalogItem.getId());

		if(DISPLAY_DOWNLOAD_NOTIFICATION){

			// Create notification with android support
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(VPApplication.staticContext);
			mBuilder.setContentTitle(iCatalogItem.getMagazineName() + "-" + iCatalogItem.getLabel())
			.setContentText(VPApplication.staticContext.getText(R.string.downloading_button))
			.setSmallIcon(R.drawable.ic_stat_av_download);
			// Determinate bar on a 0 to 100 scale; ongoing keeps the user from dismissing it while
			// the download runs.
			mBuilder.setProgress(100, progress, false);
			mBuilder.setOngoing(true);
			// The notification id is the catalog item id narrowed to int, so later start, progress
			// and result notifications for the same item replace this one.
			mNotifyManager.notify(iCatalogItem.getId().intValue(), mBuilder.build());
		}
	}
	
	/**
	 * display an download starting message
	 * @param iCatalogItem
	 */
	public void displayDownloadStartedNotification(ICatalogItem iCatalogItem) {
		notificationIds.add(iCatalogItem.getId());
		
		if(DISPLAY_DOWNLOAD_NOTIFICATION){
			// Create notification with android support
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(VPApplication.staticContext);
			mBuilder.setContentTitle(iCatalogItem.getMagazineName() + "-" + iCatalogItem.getLabel())
			.setContentText(VPApplication.staticContext.getText(R.string.downloading_button))
			.setSmallIcon(R.drawable.ic_stat_av_download);
			// An indeterminate bar, since no progress value exists yet at start.
			mBuilder.setProgress(100, 0, true);
			mNotifyManager.notify(iCatalogItem.getId().intValue(), mBuilder.build());
		}
	}

	/**
	 * display download result notification
	 * @param catalogItem
	 * @param result
	 */
	public void displayDownloadResultNotification( ICatalogItem catalogItem, IssueDownloadResult result) {
	
		notificationIds.add(catalogItem.getId());

		if(DISPLAY_DOWNLOAD_NOTIFICATION){
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(VPApplication.staticContext);
			String title = catalogItem.getMagazineName() + "-" + catalogItem.getLabel();
			mBuilder.setContentTitle(title).setSmallIcon(R.drawable.ic_stat_av_download);//here it should be an icon for finished message
			// A zero maximum removes the progress bar from the reused notification id.
			mBuilder.setProgress(0, 0, false);
	
			// Only SUCCESS, FAILED and INTERRUPTED post anything; any other result leaves the last
			// progress notification in place.
			switch (result) {
			case SUCCESS:
				mBuilder.setContentText(VPApplication.staticContext.getText(R.string.download_issue_downloaded_msg));
				mBuilder.setAutoCancel(true);
				mNotifyManager.notify(catalogItem.getId().intValue(), mBuilder.build());
				break;
				
			case FAILED:
				mBuilder.setContentText(VPApplication.staticContext.getText(R.string.download_issue_failed_msg));
				mBuilder.setAutoCancel(true);
				mNotifyManager.notify(catalogItem.getId().intValue(), mBuilder.build());
				break;
				
			case INTERRUPTED:
				mBuilder.setContentText(VPApplication.staticContext.getText(R.string.download_issue_interrupted_msg));
				mBuilder.setAutoCancel(true);
				mNotifyManager.notify(catalogItem.getId().intValue(), mBuilder.build());
				break;

			}
		}		
	}
		
	/**
	 * Removes every notification this referee posted, using the same int-narrowed ids as notify.
	 */
	public void onApplicationEnd(){
		for(Long id : notificationIds){
			mNotifyManager.cancel(id.intValue());
		}
	}

	/**
	 * The file check gives the default answer, but a status recorded through
	 * updateIssueDownloadStatus always takes precedence over it.
	 */
	public IssueDownloadStatus getIssueDownloadStatus(Context context, Long issueId) {
		//do we need to use an enhanced data structure ?!
		IFileManager fm = VPApplication.getInstance().getFileManager();
		IssueDownloadStatus status = null;
		if(fm.isIssueDownloaded(issueId)){
			status = IssueDownloadStatus.DOWNLOADED;
		}else{
			status = IssueDownloadStatus.NOT_DOWNLOADED;
		}
		
		if(downloadStatusMapping.get(issueId) != null){
			status = downloadStatusMapping.get(issueId);
		}
		return status;
	}
	
	/**
	 * Overwrites any earlier status for the issue; getIssueDownloadStatus then returns this value
	 * instead of checking files.
	 */
	public void updateIssueDownloadStatus(Long issueId, IssueDownloadStatus downloadStatus){
		log.debug("update download status for issue: " + issueId + " downloadStatus: " +downloadStatus);
		downloadStatusMapping.put(issueId,downloadStatus);
	}
	
	
	/**
	 * This class runs a download and starts the next queued task when it is finished
	 *
	 */
	public class RefereeDownloadTask extends AsyncTask<Void, Void, IssueRunnable>{
		/**
		 * The download this task drives. It is also the value returned from doInBackground, and
		 * onPostExecute routes on its state.
		 */
		IssueRunnable runnable;
	    
	    public RefereeDownloadTask(IssueRunnable runnable){
	    	this.runnable = runnable;
	    	
	    	// Installed before the task starts so that the runnable can signal when the issue has
	    	// become readable.
	    	this.runnable.setCanReadCheckCallback(new IssueDownloadService.CanReadCheckCallback() {
		        
		        @Override
		        public void onCanRead() {
		        	logRefereeStatus();
		    		// Only a task still in the base map is handled. It leaves the base slot so the
		    		// next base download can start while the rest of this issue keeps downloading.
		    		RefereeDownloadTask thisTask = runningIssueBaseDownloads.remove(runnable.getIssueId());
		    		if(thisTask != null){
		    			// A free progressive slot adopts the task as is. When that slot is taken
		    			// and progressive downloading is enabled, the task is stopped and queued
		    			// as progressive work. When it is disabled, the task keeps running without
		    			// sitting in either map.
		    			if(runningIssueProgressiveDownloads.size()<MAX_RUNNING_TASKS){
		    				runningIssueProgressiveDownloads.put(thisTask.getRunnable().getIssueId(),thisTask);
		    			}else{
		    				if(isProgressiveDownloadEnabled){
		    					thisTask.getRunnable().cancelByReferee();
		    					progressiveDownloadQueue.add(thisTask.getRunnable());
		    				}
		    			}
		    			//another lower prio download
		    			if(!downloadQueue.isEmpty()){
		    				// The freed base slot is refilled right away instead of waiting for
		    				// this task's onPostExecute.
		    				IssueRunnable nextRunnable = downloadQueue.poll();
		    				RefereeDownloadTask newTask = new RefereeDownloadTask(nextRunnable);
		    				runningIssueBaseDownloads.put(nextRunnable.getIssueId(), newTask);
		    				newTask.executeOnExecutor(ISSUE_DOWNLOAD_THREAD_EXECUTOR);
		    			}
		    		}
		    		logRefereeStatus();
		        }
		    });
	    }

		/**
		 * Runs the whole download on an executor thread and hands the same runnable to
		 * onPostExecute on the main thread.
		 */
		@Override
		protected IssueRunnable doInBackground(Void... params) {
	    	runnable.run();
			return runnable;
		}
	
		/**
		 * Works out which slot this task held, removes it from that map, and starts the next task
		 * from the matching queue.
		 */
		@Override
		protected void onPostExecute(IssueRunnable result) {
			log.info("RefereeDownloadTask.onPostExecute");
			logRefereeStatus();
			//if we are in preview mode
			IssueState state = result.getIssueState();
			// Preview downloads always run in the progressive slot, and so does a full download
			// that onCanRead moved there, so finishing one frees that slot for the next
			// progressive task.
			if(runnable.preview || (!isProgressiveDownloadEnabled && runningIssueProgressiveDownloads.get(result.getIssueId()) == this)){
				runningIssueProgressiveDownloads.remove(result.getIssueId());
				if (!progressiveDownloadQueue.isEmpty()) {
	        		IssueRunnable nextRunnable = progressiveDownloadQueue.poll();
					RefereeDownloadTask newTask = new RefereeDownloadTask(nextRunnable);
					runningIssueProgressiveDownloads.put(nextRunnable.getIssueId(), newTask);
					newTask.executeOnExecutor(ISSUE_DOWNLOAD_THREAD_EXECUTOR);
				}
			//clean with progressive download enabled
			}else if (isProgressiveDownloadEnabled){
				// With progressive downloading enabled, these states mark work done in the
				// progressive channel; any other state is treated as a finished base download.
				if (state.equals(IssueState.INCOMPLETE) || state.equals(IssueState.READABLE) || state.equals(IssueState.DOWNLOADED) || state.equals(IssueState.NEED_UPDATE)){
					runningIssueProgressiveDownloads.remove(result.getIssueId());
					//another lower prio download
					if (!progressiveDownloadQueue.isEmpty()) {
						IssueRunnable nextRunnable = progressiveDownloadQueue.poll();
						RefereeDownloadTask newTask = new RefereeDownloadTask(nextRunnable);
						runningIssueProgressiveDownloads.put(nextRunnable.getIssueId(), newTask);
						newTask.executeOnExecutor(ISSUE_DOWNLOAD_THREAD_EXECUTOR);
					}
				}else{
					runningIssueBaseDownloads.remove(result.getIssueId());
					if (!downloadQueue.isEmpty()) {
						IssueRunnable nextRunnable = downloadQueue.poll();
						RefereeDownloadTask newTask = new RefereeDownloadTask(nextRunnable);
						runningIssueBaseDownloads.put(nextRunnable.getIssueId(), newTask);
						newTask.executeOnExecutor(ISSUE_DOWNLOAD_THREAD_EXECUTOR);
					}
				}
			} else {
				// Only a task actually found in the base map refills the base slot; a task that
				// onCanRead already moved out does not start a second base download.
				if(runningIssueBaseDownloads.remove(result.getIssueId()) != null && !downloadQueue.isEmpty()){
	        		IssueRunnable nextRunnable = downloadQueue.poll();
					RefereeDownloadTask newTask = new RefereeDownloadTask(nextRunnable);
					runningIssueBaseDownloads.put(nextRunnable.getIssueId(), newTask);
					newTask.executeOnExecutor(ISSUE_DOWNLOAD_THREAD_EXECUTOR);
				}
			}

			logRefereeStatus();
		}
		
		public IssueRunnable getRunnable() {
			return runnable;
		}
	}
	

	/**
	 * A priority queue over a map keyed by issue id, so each issue appears at most once and adding
	 * an issue again replaces its earlier runnable. Iteration order is the HashMap's, so ties
	 * between equal priorities are not ordered.
	 */
	private class IssueDownloadTaskQueue implements Queue<IssueRunnable> {
		private Map<Long,IssueRunnable> data = new HashMap<Long, IssueRunnable>();

		public String toString(){
			StringBuilder builder = new StringBuilder();
			for(Long key : data.keySet()){
				// One line per queued issue with its id, issue code and state, used by
				// logRefereeStatus.
				builder.append(key +"-" + data.get(key).getIssue().getIssueCode() + "-" + data.get(key).getIssueState()+"\n");
			}
			return builder.toString();
		}
		
		@Override
		public boolean addAll(Collection<? extends IssueRunnable> arg0) {
			for(IssueRunnable runnable : arg0){
				data.put(runnable.getIssueId(), runnable);
			}
			return true;
		}

		@Override
		public boolean contains(Object object) {
			// Compares runnables by value, not by issue id; callers that want to match by id read
			// data directly.
			return data.containsValue(object);
		}

		@Override
		public boolean containsAll(Collection<?> arg0) {
			boolean result = true;
			for(Object object : arg0){
				if(!data.containsValue(object)){
					result = false;
					break;
				}
			}
			return result;
		}

		@Override
		public Iterator<IssueRunnable> iterator() {
			return data.values().iterator();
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
		public Object[] toArray() {
			return data.values().toArray();
		}

		@Override
		public <T> T[] toArray(T[] array) {
			return data.values().toArray(array);
		}

		@Override
		public boolean add(IssueRunnable e) {
			log.debug("add() : issue " 	+ e.getIssueId()+ " prio:" + e.getPriority()); 
			// Returns true only when an earlier runnable for the same issue was replaced, so a
			// first insert returns false.
			return data.put(e.getIssueId(), e) != null;
			
		}

		@Override
		public IssueRunnable element() {
			// Unlike poll, this scans for the lowest priority value; it does not remove anything.
			IssueRunnable runnable = null;
			for(Long issueId : data.keySet()){
				if(runnable == null){
					runnable = data.get(issueId);
				}else{
					if(runnable.getPriority() > data.get(issueId).getPriority()){
						runnable = data.get(issueId);
					}
				}
			}
			return runnable;
		}

		@Override
		public boolean offer(IssueRunnable e) {
			return false;
		}

		@Override
		public IssueRunnable peek() {
			IssueRunnable runnable = null;
			for(Long issueId : data.keySet()){
				if(runnable == null){
					runnable = data.get(issueId);
				}else{
					if(runnable.getPriority() > data.get(issueId).getPriority()){
						runnable = data.get(issueId);
					}
				}
			}
			return runnable;
		}

		@Override
		public IssueRunnable poll() {
			// Picks the highest priority; with strict >, the first entry met among equal
			// priorities wins. Example: priorities 3 and 4 yield the 4, leaving the 3 queued.
			IssueRunnable runnable = null;
			int prio = Integer.MIN_VALUE;
			for(Long issueId : data.keySet()){
				IssueRunnable poll = data.get(issueId);
				if(runnable == null){
					runnable = poll;
					prio =  poll.getPriority();
				}else{
					if(poll.getPriority() > prio){
						runnable = poll;
						prio =  poll.getPriority();
					}
				}
			}
			if(runnable != null){
				data.remove(runnable.getIssueId());
				// Clears both cancel flags so a runnable preempted earlier by cancelByReferee runs
				// afresh when started again.
				runnable.canceled = false;
				runnable.canceledByReferee =false;
				log.debug("poll() : issue " 	+ runnable.getIssueId()+ " prio:" + runnable.getPriority()); 
			}
			
			return runnable;
		}

		@Override
		public IssueRunnable remove() {
			// Removes the lowest-priority entry, the opposite end from poll.
			IssueRunnable runnable = null;
			for(Long issueId : data.keySet()){
				if(runnable == null){
					runnable = data.get(issueId);
				}else{
					if(runnable.getPriority() > data.get(issueId).getPriority()){
						runnable = data.get(issueId);
					}
				}
			}
			return data.remove(runnable.getIssueId());
		}

		@Override
		public void clear() {
			data.clear();
		}

		@Override
		public boolean isEmpty() {
			return data.isEmpty();
		}

		@Override
		public boolean remove(Object object) {
			boolean result = false;
			if(object instanceof IssueRunnable){
				IssueRunnable runnable = (IssueRunnable) object;
				// Removal goes by the runnable's issue id, so any queued runnable for that issue
				// is dropped and the result is true even if none was present.
				data.remove(runnable.getIssueId());
				result = true;
			}else{
				result = false;
			}
			
			return result;
		}

		@Override
		public int size() {
			return data.size();
		}
		
	}
}
