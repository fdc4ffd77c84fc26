package com.selsaria.viewerplus.core.data.tags.interfaces;

import java.util.List;
import java.util.Map;

/**
 * Interface of data source representing tags and tags bindings storage
 * 
 */
public interface ITagsDataSource {
	/**
	 * @return map of all tag bindings data
	 */
	public Map<String, Map<String, ITag>> getTagsBindings();

	/**
	 * @param targetTagid target tag id
	 * @return list of synch ids bound with target tag
	 */
	public List<String> getTagsBindingSyncIds(String targetTagid);
	
	/**
	 * @return list of existed tags
	 */
	public List<ITag> getTags();
	
	/**
	 * @param tagId tag id
	 * @return instance of tag with provided id
	 */
	public ITag getTagById(String tagId);

	/**
	 * Deletes all tags and bindings
	 * 
	 * @return delete operations result
	 */
	public boolean deleteAllTags();
	
	/**
	 * Deletes tag
	 * 
	 * @param tag tag instance to delete
	 * @return delete operations result
	 */
	public boolean deleteTag(ITag tag);

	/**
	 * Saves provided tag
	 * 
	 * @param tag tag instance
	 * @return save operation result
	 */
	public boolean insertTag(ITag tag);

	/**
	 * Binds wanted tag to provided list of synch ids
	 * 
	 * @param tagId
	 *            target tag id
	 * @param synchIds
	 *            wanted synch ids
	 * @return bind operation result
	 */
	public boolean bindTag(String tagId, String[] synchIds);

	/**
	 * Unbinds wanted tag to provided list of synch ids
	 * 
	 * @param tagId
	 *            target tag id
	 * @param synchIds
	 *            wanted synch ids
	 * @return unbind operation result
	 */
	public boolean unbindTag(String tagId, String[] synchIds);

}
