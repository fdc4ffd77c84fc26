/*
 * Orders page downloads around a current reading position. init sorts every page whose PDF file is
 * missing into low, medium or high queues by its distance from window, and getNext hands out
 * indexes from the highest non-empty queue. updateScheduler moves the window and rebuilds the
 * queues, and insertWithMaxPrio pushes a single index ahead of all others. One lock object guards
 * the queues and the window across these calls.
 */
package com.selsaria.viewerplus.core.downloader;

import android.content.Context;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

public class PriorityDownloadQueue {

	public static final Logger log = LoggerFactory.getLogger(PriorityDownloadQueue.class);
	
	VPApplication app;

	Context context;
	
	/**
	 * getNewPriority returns only LOW, MEDIUM or HIGH, so init never fills veryHighPrio and
	 * COMPLETE is not assigned here; veryHighPrio gets entries only through insertWithMaxPrio.
	 */
	enum Prio {COMPLETE, LOW_PRIO, MEDIUM_PRIO, HIGH_PRIO, VERY_HIGH_PRIO};
	
	private int window;
	Map<Integer, Prio> priorityMap;
	private List<IPage> pages;

	/**
	 * Records each index getNext returns; updateScheduler clears it.
	 */
	PriorityQueue<Integer> scheduled;
	PriorityQueue<Integer> lowPrio;
	PriorityQueue<Integer> mediumPrio;
	PriorityQueue<Integer> highPrio;
	PriorityQueue<Integer> veryHighPrio;
	private Object mux = new Object();

	/**
	 * Download queue that uses a sliding window to prioritize pages.
	 * 
	 * The page at the window position and its direct neighbour get high priority,
	 * the next few pages around them medium priority and all other pages low priority.
	 * Which neighbours count depends on whether the window position is even or odd.
	 * 
	 * @param context 
	 * @param pages
	 * @param windowStart
	 */
	public PriorityDownloadQueue(Context context, List<IPage> pages, int windowStart) {
		log.debug("creating new instance of priority download queue");
		this.app = VPApplication.getInstance();
		this.window = windowStart;
		this.context = context;
		
		this.pages = pages;
		this.scheduled = new PriorityQueue<Integer>();
		this.lowPrio = new PriorityQueue<Integer>();
		this.mediumPrio = new PriorityQueue<Integer>();
		this.highPrio = new PriorityQueue<Integer>();
		this.veryHighPrio = new PriorityQueue<Integer>();
		
		init();
	}

	private void init() {
		synchronized (mux) {
			log.debug("Page count: " + pages);
			// Queue every page that isn't downloaded yet by its priority
			for (IPage p : pages) {
				int i = p.getPosition();
				// A page counts as downloaded when its PDF page file exists, and such pages stay
				// out of every queue.
				if (!isDownloaded(p.getIssueId(), i)) {
				switch (getNewPriority(i)) {
					case LOW_PRIO:
						lowPrio.add(i);
						break;
					case MEDIUM_PRIO:
						mediumPrio.add(i);
						break;
					case HIGH_PRIO:
						highPrio.add(i);
						break;
					case VERY_HIGH_PRIO:
						veryHighPrio.add(i);
						break;
					default:
						log.error("invalid priority for page " + i);
						break;
				}
				}
			}
			printPrioQueues();
		}
	}

	/**
	 * For an even window, e.g. 4, pages 4 and 3 are HIGH and 1, 2, 5 and 6 are MEDIUM. For an odd
	 * window, e.g. 5, pages 5 and 6 are HIGH and 3, 4, 7 and 8 are MEDIUM. Everything else is LOW.
	 * A negative odd window gives window % 2 == -1, so only the window page itself is HIGH.
	 */
	private Prio getNewPriority(int index) {
		synchronized(mux) {
		if (index == window) {
			return Prio.HIGH_PRIO;
		}
		switch (window % 2) {
		case 0:
			if (index == window - 3) {
				return Prio.MEDIUM_PRIO;
			} else if (index == window - 2) {
				return Prio.MEDIUM_PRIO;
			} else if (index == window - 1) {
				return Prio.HIGH_PRIO;
			} else if (index == window + 1) {
				return Prio.MEDIUM_PRIO;
			} else if (index == window + 2) {
				return Prio.MEDIUM_PRIO;
			}
			return Prio.LOW_PRIO;
		case 1:
			if (index == window - 2) {
				return Prio.MEDIUM_PRIO;
			} else if (index == window - 1) {
				return Prio.MEDIUM_PRIO;
			} else if (index == window + 1) {
				return Prio.HIGH_PRIO;
			} else if (index == window + 2) {
				return Prio.MEDIUM_PRIO;
			} else if (index == window + 3) {
				return Prio.MEDIUM_PRIO;
			}
			return Prio.LOW_PRIO;
		default:
			return Prio.LOW_PRIO;
		}
		}
	}
	
	private boolean isDownloaded(Object issueId, Integer pagePosition) {
		File pdfPageFile = VPApplication.getInstance().getFileManager().getIssuePdfPage(issueId, pagePosition);
		log.info(pdfPageFile + " EXIST:"  + pdfPageFile.exists());
		return pdfPageFile.exists();
	}

	/**
	 * Schedules pages in sliding window fashion
	 * @param workingPosition
	 */
	public void updateScheduler(int workingPosition) {
		synchronized(mux) {
			this.scheduled.clear();
			this.lowPrio.clear();
			this.mediumPrio.clear();
			this.highPrio.clear();
			this.veryHighPrio.clear();
			this.window = workingPosition;
		}
		// Clearing and refilling take the lock in two separate steps, so a getNext that runs
		// between them finds empty queues and returns null.
		this.init();
	}
	
	/**
	 * Adds to the top queue.
	 */
	public void insertWithMaxPrio(int index) {
		synchronized(mux) {
			// The index is not removed from the lower queues, so getNext can return the same page
			// twice.
			this.veryHighPrio.add(index);
		}
	}
	
	public Integer getNext() {
		synchronized(mux) {
		printPrioQueues();
		Integer res;

		// Within one queue the PriorityQueue yields the smallest index first, e.g. high {3,4}
		// gives 3 then 4; null comes back only when all four queues are empty.
		res = veryHighPrio.poll();
		if (res != null) {
			log.debug("get page " + res + " very high prio");
			this.scheduled.add(res);
			return res;
		}
		
		res = highPrio.poll();
		if (res != null) {
			log.debug("get page " + res + " high prio");
			this.scheduled.add(res);
			return res;
		}
		
		res = mediumPrio.poll();
		if (res != null) {
			log.debug("get page " + res + " medium prio");
			this.scheduled.add(res);
			return res;
		}
		
		res = lowPrio.poll();
		if (res != null) {
			log.debug("get page " + res + " low prio");
			this.scheduled.add(res);
			return res;
		}
		
		return null;
		}
	}
	
	public void printPrioQueues() {
		log.debug("LOW:    " + lowPrio);
		log.debug("MEDIUM: " + mediumPrio);
		log.debug("HIGH:   " + highPrio);
		log.debug("VHIGH:  " + veryHighPrio);
	}
}
