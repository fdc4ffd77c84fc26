package com.selsaria.viewerplus.application.newsstand.issue;

/**
 * Lifecycle states of an issue; AbstractIssueView starts in NOT_PURCHASED until the catalog
 * reports otherwise.
 */
public enum IssueState {
    /**
     * initial state
     */
    NOT_PURCHASED,
    /**
     * issue purchased and managed by service
     */
    MANAGED,
    /**
     * issue purchased but not managed and not downloaded
     */
    PURCHASED,
    /**
     * issue is free
     */
    FREE,
    /**
     * issue is being deleted
     */
    DELETING,
    /**
     * issue downloaded but no updates are available
     */
    DOWNLOADED,
    /**
     * issue downloaded but updates are available
     */
    NEED_UPDATE,
    /**
     * issue downloaded and can be read
     */
    READABLE,
    /**
     * issue is being downloaded
     */
    DOWNLOADING,
    /**
     * issue data is incomplete
     */
    INCOMPLETE;
}
