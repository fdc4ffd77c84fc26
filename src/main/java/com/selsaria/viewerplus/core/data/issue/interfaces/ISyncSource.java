/*
 * Supplies saved Synchronizable items, either as a list or as a map keyed by String, and is told
 * each time one is created, deleted or updated.
 */
package com.selsaria.viewerplus.core.data.issue.interfaces;

import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.Synchronizable;

import java.util.List;
import java.util.Map;

public interface ISyncSource {
	public List<Synchronizable> listSavedSynchronizables();

	public Map<String, Synchronizable> listSavedSynchronizablesAsMap();

	public void onSynchronizableCreated(Synchronizable synchronizable);

	public void onSynchronizableDeleted(Synchronizable synchronizable);

	public void onSynchronizableUpdated(Synchronizable synchronizable);
}
