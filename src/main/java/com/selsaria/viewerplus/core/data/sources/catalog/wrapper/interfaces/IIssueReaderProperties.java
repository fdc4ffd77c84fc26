/*
 * Declares per-issue reader settings: vertical and horizontal direction plus landscape and
 * portrait page counts.
 */
package com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces;

public interface IIssueReaderProperties {
    Long getIssueId();
    int getVDirection();
    int getHDirection();
    int getNumPagesLandscape();
    int getNumPagesPortrait();
}
