/*
 * Holds the string values that name kinds of extra, with "group" for GROUPED. As compile-time
 * constants they are copied into each class that reads them, so changing a value requires
 * recompiling those classes.
 */
package com.selsaria.viewerplus.core.data.sources.issue.wrapper.extras;

public final class ExtraTypes {
    public final static String AUDIO = "audio";
    public final static String VIDEO = "video";
    public final static String LINK = "link";
    public final static String PAGE_LINK = "pageLink";
    public final static String PHOTO360 = "photo360";
    public final static String HTML = "html";
    public final static String RICHTEXT = "richText";
    public final static String ATTACHMENT = "fileAttachment";
    public final static String GALLERY = "gallery";
    public final static String INDEPTH_POPUP = "indepthPopup";
    public final static String INTERACTIVE_TEST = "digitest";

    public final static String GROUPED = "group";
}
