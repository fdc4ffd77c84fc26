/*
 * Declares a note placed on an issue object: its position, kind, content kind, display mode and
 * data. Notes are saved items, can be sorted and can be synchronized.
 */
package com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces;

import android.content.Context;

import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.NoteContentType;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.NoteDisplayMode;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.NoteType;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.ISavedItem;
import com.selsaria.viewerplus.core.data.wrapper.Wrapper;

import java.util.Date;

public interface INote extends ISavedItem, Comparable<INote>, Synchronizable{
	public int getId();

	/**
	 * Unlike the other record types here, a note's id can be set after creation.
	 */
	public void setId(int id);
	
	public Long getIssueId();

	public Long getObjectId();

	public Date getTimestamp();

	public Wrapper getObject(Context context);

	public String getAppId();

	/**
	 * Raw and normalised positions are read separately; setX, setY and setXY change the raw
	 * values.
	 */
	public Float getX();
	public void setX(float x);
	public void setY(float y);
	public void setXY(float x, float y);
	public Float getY();
	public Float getNormX();

	public Float getNormY();
	
	public NoteType getNoteType();
	
	/**
	 * The display mode can change after creation, while the note kind and content kind are
	 * read-only here.
	 */
	public NoteDisplayMode getDisplayMode();
	public void setDisplayMode(NoteDisplayMode noteDisplayMode);
	
	public NoteContentType getNoteContentType();
	public String getData();
	public void setData(String data);
}
