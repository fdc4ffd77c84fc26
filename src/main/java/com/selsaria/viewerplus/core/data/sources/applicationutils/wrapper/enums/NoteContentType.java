/*
 * Maps note content kinds to their stored lowercase strings and back, with UNKNOWN for anything
 * unrecognised.
 */
package com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums;

public enum NoteContentType {

	TEXT("text"),
	TEXTOVERLAY("textoverlay"),
	AUDIO("audio"),
	HYPERLINK("hyperlink"),
	UNKNOWN("unknown");

	private String value;

	private NoteContentType(String value){
		this.value = value;
	}

	public String getValue(){
		return this.value;
	}

	/**
	 * Checks each known string in turn with exact, case-sensitive matching, so "Audio" stays
	 * UNKNOWN; a null value throws NullPointerException.
	 */
	public static NoteContentType noteValue(String value){

		NoteContentType result=UNKNOWN;

		if (value.equals(TEXT.value))
				result = TEXT;
		else if (value.equals(TEXTOVERLAY.value))
			result = TEXTOVERLAY;
		else if (value.equals(AUDIO.value))
			result = AUDIO;
		else if (value.equals(HYPERLINK.value))
			result = HYPERLINK;

		return result;
	}
}
