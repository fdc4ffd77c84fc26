/*
 * Lists the two kinds of highlighted item, page and article, with no stored string form.
 */
package com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums;

public enum HighlightType {
	PAGE,
	ARTICLE
}
