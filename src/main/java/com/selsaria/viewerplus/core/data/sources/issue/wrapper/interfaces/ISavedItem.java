package com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces;

import com.selsaria.viewerplus.core.data.wrapper.Wrapper;

/**
 * Base for anything that can be stored as a saved item.
 */
public interface ISavedItem extends Wrapper {
    /**
     * Gets the type of saved item
     * @return a SavedItemType value indicating the type of saved item
     */
    public SavedItemType getSavedItemType();
}
