package com.selsaria.viewerplus.core.data.sources.applicationutils.interfaces;

import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IDigitest;

import java.util.List;

/**
 * Digitest storage, looked up by issue and page.
 */
public interface IDigitestDataSource {

	/**
	 * Insert digitest into digitests table
	 */
	int addDigitest(IDigitest digitest);

	/**
	 * Update digitest in digitests table
	 */
	boolean updateDigitest(IDigitest digitest);

	/**
	 * Get all digitests
	 * 
	 * @return List of digitest objects
	 */
	List<IDigitest> getAllDigitests();

	/**
	 * Get digitest
	 */
	IDigitest getDigitest(Object publishId, Object pageId);

	/**
	 * Delete digitests from table
	 */
	boolean deleteDigitests(Object publishID, Object pageId, Object articleId);

	/**
	 * Delete digitest from table
	 */
	boolean deleteDigitest(Object publishID, Object pageID);

	/**
	 * Delete all digitests from digitests table
	 */
	boolean deleteAllDigitests(Object publishID);
}
