/*
 * Kinds of saved item that ISavedItem.getSavedItemType() returns.
 */
package com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces;

public enum SavedItemType {
    PAGE, ARTICLE, NOTE, SCREEN_CAPTURE
}
