package com.selsaria.viewerplus.core.data.tags;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.core.data.issue.interfaces.ISyncSource;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.Synchronizable;
import com.selsaria.viewerplus.core.data.tags.interfaces.ITag;
import com.selsaria.viewerplus.core.data.tags.interfaces.ITagsDataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * manager class for handling with tags
 *
 */
public abstract class TagsManager implements ISyncSource {
	private static final Logger log = LoggerFactory.getLogger(TagsManager.class);

	/**
	 * Bound once when the manager is built; every method below goes through this single data
	 * source.
	 */
	private ITagsDataSource mTagsDataSource = TagsDataSource.getInstance();
	
	/**
	 * Gets all currently existed tags
	 * @return	list of tags
	 */
	public List<ITag> getTags() {
		return mTagsDataSource.getTags();
	}
	
	/**
	 * Gets tag by id
	 * @param id	wanted tag id
	 * @return	tag with desired id
	 */
	public ITag getTagById(String id) {
		return mTagsDataSource.getTagById(id);
	}
	
	/**
	 * Inserts provided tag
	 * @param tag	tag to save
	 * @return	operation result
	 */
	public boolean insertTag(ITag tag) {
		log.info("insert tag %s", tag);
		boolean res = mTagsDataSource.insertTag(tag);
		// Listeners hear only of inserts the data source reported as successful; a failed insert
		// notifies nobody.
		if (res) {
			onSynchronizableCreated(tag);
		}
		return res;
	}

	/**
	 * Delete desired tag
	 * @param tag	tag to delete
	 * @return	operation result
	 */
	public boolean deleteTag(ITag tag) {
		boolean res = mTagsDataSource.deleteTag(tag);
		if (res) {
			onSynchronizableDeleted(tag);
		}
		return res;
	}
	
	/**
	 * Lists all tags bindings
	 * @return	map of key as item sync id, value as map of 
	 * 			key as tag id, value as tag instance
	 */
	public Map<String, Map<String, ITag>> getTagsBindings() {
		return mTagsDataSource.getTagsBindings();
	}

	/**
	 * Lists all item with desired tag bound 
	 * @param tagId	desired tag
	 * @return	list of item sync ids
	 */
	public List<String> getTagBindingSyncIds(String tagId) {
		return mTagsDataSource.getTagsBindingSyncIds(tagId);
	}

	/**
	 * Unbinds tag from items
	 * @param tagId	tag to remove
	 * @param itemsSyncIds	items to remove tag from
	 * @return	operation result
	 */
	public boolean unbindTag(String tagId, String[] itemsSyncIds) {
		boolean res = mTagsDataSource.unbindTag(tagId, itemsSyncIds);
		if (res) {
			// The tag is looked up again by id after the change, so listeners receive whatever
			// getTagById returns for that id at this point.
			onSynchronizableUpdated(getTagById(tagId));
		}
		return res;
	}

	/**
	 * Binds tag to items specified
	 * @param tagId	tag to bind
	 * @param itemsSyncIds	items to bind to
	 * @return	operation result
	 */
	public boolean bindTag(String tagId, String[] itemsSyncIds) {
		boolean res = mTagsDataSource.bindTag(tagId, itemsSyncIds);
		if (res) {
			// Binding counts as an update of the tag itself, not as creation of any item.
			onSynchronizableUpdated(getTagById(tagId));
		}
		return res;
	}

	@Override
	public List<Synchronizable> listSavedSynchronizables() {
		List<Synchronizable> savedList = new ArrayList<Synchronizable>();
		for (ITag tag : getTags()) {
			savedList.add(tag);
		}
		return savedList;
	}

	@Override
	public Map<String, Synchronizable> listSavedSynchronizablesAsMap() {
		Map<String, Synchronizable> savedMap = new HashMap<String, Synchronizable>();
		for (ITag tag : getTags()) {
			// Keys are sync ids, which for tags equal the tag id; two tags with the same id leave
			// only the last one in the map.
			savedMap.put(tag.getSynchId(), tag);
		}
		return savedMap;
	}

	/**
	 * Default hooks do nothing; subclasses override them to react to tag changes.
	 */
	@Override
	public void onSynchronizableUpdated(Synchronizable updated) {}

	@Override
	public void onSynchronizableCreated(Synchronizable created) {}

	@Override
	public void onSynchronizableDeleted(Synchronizable deleted) {}
}
