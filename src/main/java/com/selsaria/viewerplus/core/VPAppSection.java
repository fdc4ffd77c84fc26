/*
 * Enumerates the app's sections, each paired with a fixed name string that getName returns.
 */
package com.selsaria.viewerplus.core;

public enum VPAppSection {
	UNKNOW(""),
	SPLASH("splash"),
	ADV_SPLASH("adv_splash"),
	
	ISSUE_CATALOG("issuecatalog"),
	MAGAZINE_CATALOG("magazinecatalog"),
	SUMMARY("summary"),
	WEBSITE("website"),
	ARCHIVE("archive"),
	NEWS("news"),
	BINDER("binder"), 
	BOOKMARKS("bookmarks"),
	HIGHLIGHTS("highlights"),
	NOTES("notes"),
	LOCATOR("locator"),
	
	SETTINGS("settings"),
	SUBSCRIPTIONS("subscriptions"),
	LOGIN("login"),
	CONTACTS("contacts"),
	CREDITS("credits"),
	FAQ("faq"), 
	PRIVACY("privacy"),
	TERMS("terms"),
	
	VIEWER("viewer"),
	VIEWER_PREVIEW("viewerpreview"),
	/**
	 * Viewer sub-sections from here on use a "v_" prefix in their names, unlike VIEWER and
	 * VIEWER_PREVIEW.
	 */
	VIEWER_MOSAIC("v_mosaic"), 
	VIEWER_INDEX("v_index"),
	VIEWER_SLIDER("v_slider"),
	VIEWER_SEARCH("v_search"), 
	VIEWER_RICH_TEXT("v_richtext"), 
	VIEWER_HELP("v_help");
	
	private final String mSectionName;

	/**
	 * Names differ between constants, so each name maps back to exactly one section.
	 */
	VPAppSection(String sectionName) {
		mSectionName = sectionName;
	}

	public String getName() {
		return mSectionName;
	}
}
