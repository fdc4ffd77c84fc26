package com.selsaria.viewerplus.core.data.tags.interfaces;

import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.Synchronizable;
import com.selsaria.viewerplus.core.data.wrapper.Wrapper;

/**
 * Interface of object representing tag
 *
 */
public interface ITag extends Synchronizable, Wrapper, Comparable<ITag> {
	/**
	 * @return tag id
	 */
	public String getId();
	/**
	 * @return tag title
	 */
	public String getTitle();
	/**
	 * @return tag color
	 */
	public String getColor();
	/**
	 * @return tag static property
	 */
	public Boolean isStatic();

	/**
	 * @param id tag id
	 */
	public void setId(String id);
	/**
	 * @param title tag title
	 */
	public void setTitle(String title);
	/**
	 * @param color tag color
	 */
	public void setColor(String color);
	/**
	 * @param isStatic tag static property
	 */
	public void setStatic(Boolean isStatic);
}
