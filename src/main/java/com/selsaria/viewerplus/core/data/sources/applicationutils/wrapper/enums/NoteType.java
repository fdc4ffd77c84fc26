/*
 * Maps note kinds, page or article, to their stored strings and parses them back.
 */
package com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums;

public enum NoteType {
	PAGE("page"),
	ARTICLE("article"),
	UNKNOWN("unknown");

	private String value;

	private NoteType(String value){
		this.value = value;
	}

	public String getValue(){
		return this.value;
	}

	/**
	 * Any string other than "page" or "article", including differently cased ones, gives UNKNOWN;
	 * null throws NullPointerException.
	 */
	public static NoteType noteValue(String value){
		return value.equals(PAGE.value) ? PAGE :
				(value.equals(ARTICLE.value) ? ARTICLE : 
				UNKNOWN);
	}
}
