/*
 * Maps the ways a note can be displayed to their stored lowercase strings and back, with UNKNOWN
 * as the fallback.
 */
package com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums;

public enum NoteDisplayMode {

	PUNCTUAL("punctual"),
	TEXTOVERLAY("textoverlay"),
	FLOAT("float"),
	UNKNOWN("unknown");

	private String value;

	private NoteDisplayMode(String value){
		this.value = value;
	}

	public String getValue(){
		return this.value;
	}

	/**
	 * "textoverlay" gives TEXTOVERLAY here as well as in NoteContentType, so one stored string can
	 * fill both fields; a null value throws NullPointerException.
	 */
	public static NoteDisplayMode noteValue(String value){

		NoteDisplayMode result=UNKNOWN;

		if (value.equals(PUNCTUAL.value))
				result = PUNCTUAL;
		else if (value.equals(TEXTOVERLAY.value))
			result = TEXTOVERLAY;
		else if (value.equals(FLOAT.value))
			result = FLOAT;

		return result;
	}
}
