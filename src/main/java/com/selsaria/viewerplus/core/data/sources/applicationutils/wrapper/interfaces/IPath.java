/*
 * Declares a drawn stroke on a page: an ordered list of points with colour, alpha and thickness, a
 * sequence number and a hash of its points.
 */
package com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces;

import android.graphics.PointF;

import java.util.ArrayList;

public interface IPath extends IHighlightedItem, Synchronizable{
	public Integer getId();

	public int getSequenceNumber();
	
	public int getAlpha();

	public Long getPageId();
	public String getAppId();

	public int getColor();

	public float getThickness();

	public String getPointsHash();

	/**
	 * Points are added one at a time through addPoint, in drawing order.
	 */
	public ArrayList<PointF> getPoints();

	public void addPoint(PointF point);
}
