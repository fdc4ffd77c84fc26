/*
 * Read-only view of an extra. ExtraDefinitionParser parses getDefinition() as JSON into an
 * ExtraDefinition, so that string carries the items and the icon.
 */
package com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces;

public interface IExtra {
    public Long getPageId();

    public Long getAreaId();

    public Integer getGroupId();

    public String getExtraType();

    public String getViewMode();

    public String getTitle();

    public String getCaption();

    public String getDefinition();

    public String getIcon();

    public boolean isRestricted();

    public boolean isEmbedded();
}
