/*
 * Device classes, each carrying a suffix string; the three smartphone suffixes end in "s" and the
 * two tablet ones do not.
 */
package com.selsaria.viewerplus.core.data.advertising;

public enum DeviceType {
    TABLET_HD("-HD"),
    TABLET_FULL_HD("-FHD"),
    SMARTPHONE_LOW("-LOWs"),
    SMARTPHONE_HD("-HDs"),
    SMARTPHONE_FULL_HD("-FHDs");
    
    private final String suffix;

    private DeviceType(String suffix)
    {
        this.suffix = suffix;
    }

    public String getSuffix()
    {
        return suffix;
    }
}
