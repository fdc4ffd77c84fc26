/*
 * Maps bookmark kinds to the lowercase strings they are stored as, and parses those strings back.
 */
package com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums;

public enum BookmarkType {
	PAGE("page"),
	ARTICLE("article"),
	UNKNOWN("unknown");

	private String value;

	private BookmarkType(String value){
		this.value = value;
	}

	public String getValue(){
		return this.value;
	}

	/**
	 * Matching is exact and case-sensitive, so "Page" gives UNKNOWN; a null value throws
	 * NullPointerException.
	 */
	public static BookmarkType bookmarkValue(String value){
		return value.equals(PAGE.value) ? PAGE :
				(value.equals(ARTICLE.value) ? ARTICLE : 
				UNKNOWN);
	}
}
