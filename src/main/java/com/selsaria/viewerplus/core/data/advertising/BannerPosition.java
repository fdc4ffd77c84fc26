/*
 * Named banner slots, each tied to the string used for it in banner data, with getFromString
 * mapping such a string back to its constant.
 */
package com.selsaria.viewerplus.core.data.advertising;

public enum BannerPosition {
    SPONSOR_LOGO("sponsorLogo"),
    SPLASH_PAGE("splashPage"),
    CATALOG_BOTTOM_T("catalogBottom-T"),
    CATALOG_BOTTOM_S("catalogBottom-S"),
    INTERSTITIAL("interstitial"),
    PROMOBOX("promoBox"),
    VIEWER_FOOTER_FIXED("viewerFooterFixed"),
    VIEWER_FOOTER_EXPANDABLE("viewerFooterExpandable"),
    VIEWER_PRE_COVER("viewerPreCover"),
    VIEWER_SPLASH("viewerSplash"),
    SECONDEXPERIENCE_PROMOBOX("secondexperience_promobox"),
    UNKNOWN("unknown");
    
    private final String name;

    private BannerPosition(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }
    
    /**
     * Compares name against the string of each constant except UNKNOWN; the strings are distinct,
     * so at most one comparison replaces the UNKNOWN default. Matching is exact and
     * case-sensitive: "promoBox" gives PROMOBOX, but "promobox" gives UNKNOWN, as does "unknown"
     * itself. A null name throws NullPointerException at the first equals call.
     */
    public static BannerPosition getFromString(String name) {
        BannerPosition btype = UNKNOWN;
        
        btype = name.equals(SPONSOR_LOGO.getName()) ? SPONSOR_LOGO : btype;
        btype = name.equals(SPLASH_PAGE.getName()) ? SPLASH_PAGE : btype;
        btype = name.equals(CATALOG_BOTTOM_T.getName()) ? CATALOG_BOTTOM_T : btype;
        btype = name.equals(CATALOG_BOTTOM_S.getName()) ? CATALOG_BOTTOM_S : btype;
        btype = name.equals(INTERSTITIAL.getName()) ? INTERSTITIAL : btype;
        btype = name.equals(PROMOBOX.getName()) ? PROMOBOX : btype;
        btype = name.equals(VIEWER_FOOTER_FIXED.getName()) ? VIEWER_FOOTER_FIXED : btype;
        btype = name.equals(VIEWER_FOOTER_EXPANDABLE.getName()) ? VIEWER_FOOTER_EXPANDABLE : btype;
        btype = name.equals(VIEWER_PRE_COVER.getName()) ? VIEWER_PRE_COVER : btype;
        btype = name.equals(VIEWER_SPLASH.getName()) ? VIEWER_SPLASH : btype;
        btype = name.equals(SECONDEXPERIENCE_PROMOBOX.getName()) ? SECONDEXPERIENCE_PROMOBOX : btype;
        
        return btype;
    } 
}
