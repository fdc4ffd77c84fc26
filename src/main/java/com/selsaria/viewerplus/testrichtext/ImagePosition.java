/*
 * Fixed set of image placements, each carrying a lowercase string key that getValue returns.
 */
package com.selsaria.viewerplus.testrichtext;

public enum ImagePosition {
	
	TOP_LEFT("topleft"),
	TOP_RIGHT("topright"),
	BOTTOM_LEFT("bottomleft"),
	BOTTOM_RIGHT("bottomright"),
	TOP_CENTER("topcenter"),
	BOTTOM_CENTER("bottomcenter");

	String value;
	
	ImagePosition(String value) {
		this.value = value;
	}
	
	public String getValue() {
		return value;
	}

}
