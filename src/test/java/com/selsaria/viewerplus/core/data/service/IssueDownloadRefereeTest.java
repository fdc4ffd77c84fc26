/*
 * Checks how IssueDownloadReferee schedules issue downloads: a second full download waits in the
 * queue while one runs, cancels answer according to whether a task is queued or running, and a
 * newer preview pushes a running preview back into the queue. Each test starts the newsstand
 * through DownloadTestSupport and slows StandInServer so that tasks are still running while the
 * referee is queried. Each test then lets the server run unthrottled and drives the host with
 * runUntil until files or result events appear. Results are read from the strings that
 * DownloadTestSupport.Events records per issue.
 */
package com.selsaria.viewerplus.core.data.service;

import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalog;
import com.selsaria.viewerplus.core.data.files.IFileManager;
import com.selsaria.viewerplus.core.data.service.IssueDownloadReferee.RefereeResponse;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import host.AppHost;
import host.server.StandInServer;

import static com.selsaria.viewerplus.core.data.service.DownloadTestSupport.APP_ID;
import static com.selsaria.viewerplus.core.data.service.DownloadTestSupport.FREE;
import static com.selsaria.viewerplus.core.data.service.DownloadTestSupport.PAID;
import static com.selsaria.viewerplus.core.data.service.DownloadTestSupport.PAID_PLAIN;
import static com.selsaria.viewerplus.core.data.service.DownloadTestSupport.item;
import static com.selsaria.viewerplus.core.data.service.DownloadTestSupport.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The referee's queue: one base download and one progressive download run at a time. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IssueDownloadRefereeTest {

    /**
     * One host per test instance; DownloadTestSupport.startNewsstand uses it to bring up the app,
     * and runUntil pumps it while waiting.
     */
    private final AppHost host = new AppHost();

    /**
     * Resets the throttle to 0 after every test, including failed ones, so a later test does not
     * start with slowed responses.
     */
    @After
    public void fullSpeed() {
        StandInServer.throttle(0);
    }

    /**
     * Builds a new IssueDownloadService through Robolectric on each call, because IssueRunnable is
     * an inner class and needs a service instance. The preview flag chooses between a preview and
     * a full download of the issue.
     */
    private IssueDownloadService.IssueRunnable runnable(long issueId, boolean preview) {
        IssueDownloadService service = Robolectric.buildIntentService(IssueDownloadService.class).create().get();
        ICatalog catalog = VPApplication.getInstance().getCatalogManager().getCatalog();
        return service.new IssueRunnable(APP_ID, catalog, item(issueId), preview);
    }

    @Test
    public void secondBaseDownloadWaitsInTheQueueAndCancelsFollowTheTaskState() {
        DownloadTestSupport.startNewsstand(host);
        DownloadTestSupport.Events events = new DownloadTestSupport.Events();
        IssueDownloadReferee referee = IssueDownloadReferee.getInstance();
        // The delay keeps FREE's download running while the later submissions and cancels are
        // checked against it.
        StandInServer.throttle(4000);

        IssueDownloadService.IssueRunnable free = runnable(FREE, false);
        // The first base download is accepted and started at once, so FREE is not in the queue.
        // Submitting FREE again, even with a new runnable, is refused as ALREADY_RUNNING.
        assertEquals(RefereeResponse.SUCCESS, referee.runIssueDownloadTask(FREE, free));
        assertFalse(referee.isInQueue(FREE));
        assertEquals(RefereeResponse.ALREADY_RUNNING, referee.runIssueDownloadTask(FREE, runnable(FREE, false)));

        IssueDownloadService.IssueRunnable paid = runnable(PAID, false);
        // PAID is a second base download, so it is accepted but queued behind FREE. Submitting the
        // same runnable again is refused.
        assertEquals(RefereeResponse.SUCCESS, referee.runIssueDownloadTask(PAID, paid));
        assertTrue(referee.isInQueue(PAID));
        assertEquals(RefereeResponse.ALREADY_RUNNING, referee.runIssueDownloadTask(PAID, paid));
        // Cancelling a queued task removes it (REMOVED_FROM_QUEUE), and a second cancel finds
        // nothing left (ALREADY_CANCELED).
        assertEquals(RefereeResponse.REMOVED_FROM_QUEUE, referee.cancelIssueDownloadTask(PAID));
        assertFalse(referee.isInQueue(PAID));
        assertEquals(RefereeResponse.ALREADY_CANCELED, referee.cancelIssueDownloadTask(PAID));

        // Cancelling the running task answers CANCELED, flags the runnable, and the task then
        // reports INTERRUPTED through the result event.
        assertEquals(RefereeResponse.CANCELED, referee.cancelIssueDownloadTask(FREE));
        assertTrue(free.canceled);
        assertTrue(runUntil(host, () -> events.result(FREE) != null, 20000));
        assertEquals("result 1001 INTERRUPTED FREE", events.result(FREE));

        // the slot is free again once the task has ended
        StandInServer.throttle(0);
        // Clears the recorded events so that result(FREE) can only match the new run and not the
        // interrupted one.
        events.list.clear();
        host.run(0, null);
        assertEquals(RefereeResponse.SUCCESS, referee.runIssueDownloadTask(FREE, runnable(FREE, false)));
        assertTrue(runUntil(host, () -> events.result(FREE) != null, 20000));
        assertEquals("result 1001 SUCCESS DOWNLOADED", events.result(FREE));

        // the finished full download holds no slot either: a preview runs next
        IFileManager files = VPApplication.getInstance().getFileManager();
        // Waits until PAID's descriptor database is on disk before asking for its preview.
        assertTrue(runUntil(host, () -> files.getIssueDescriptorDatabase(PAID).isFile(), 10000));
        // SUCCESS while FREE's completed download is gone shows that it no longer holds a slot;
        // page 1 arriving shows that the preview actually runs.
        assertEquals(RefereeResponse.SUCCESS, referee.runIssueDownloadTask(PAID, runnable(PAID, true)));
        assertTrue(runUntil(host, () -> files.getIssuePdfPage(PAID, 1).isFile(), 20000));
    }

    @Test
    public void newerPreviewPreemptsTheRunningOneWhichIsQueuedAgain() {
        DownloadTestSupport.startNewsstand(host);
        IssueDownloadReferee referee = IssueDownloadReferee.getInstance();
        IFileManager files = VPApplication.getInstance().getFileManager();
        // PAID_PLAIN's descriptor is requested here, and the test waits until both issues'
        // descriptors are files before starting either preview.
        VPApplication.getInstance().getCatalogManager().requestDescriptor(item(PAID_PLAIN));
        assertTrue(runUntil(host, () -> files.getIssueDescriptorDatabase(PAID).isFile()
                && files.getIssueDescriptorDatabase(PAID_PLAIN).isFile(), 10000));
        StandInServer.throttle(2000);

        IssueDownloadService.IssueRunnable first = runnable(PAID, true);
        // The second preview preempts the first: the first is marked canceledByReferee, the second
        // gets a priority one higher than the first, and PAID goes back into the queue.
        assertEquals(RefereeResponse.SUCCESS, referee.runIssueDownloadTask(PAID, first));
        IssueDownloadService.IssueRunnable second = runnable(PAID_PLAIN, true);
        assertEquals(RefereeResponse.SUCCESS, referee.runIssueDownloadTask(PAID_PLAIN, second));
        assertTrue(first.canceledByReferee);
        assertEquals(first.getPriority() + 1, second.getPriority());
        assertTrue(referee.isInQueue(PAID));

        // both previews end up on disk: the preempted one runs again after the newer one
        StandInServer.throttle(0);
        // With the server unthrottled, both previews finish: PAID_PLAIN gets page 1 and PAID gets
        // pages 1 and 2, which shows that the preempted preview was run again.
        assertTrue(runUntil(host, () -> files.getIssuePdfPage(PAID_PLAIN, 1).isFile()
                && files.getIssuePdfPage(PAID, 1).isFile() && files.getIssuePdfPage(PAID, 2).isFile(), 20000));
        // No page 2 is written for PAID_PLAIN, and the queue is empty once everything has run.
        assertFalse(files.getIssuePdfPage(PAID_PLAIN, 2).exists());
        assertFalse(referee.isInQueue(PAID));
    }
}
