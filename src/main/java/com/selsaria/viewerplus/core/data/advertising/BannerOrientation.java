/*
 * Banner image orientations, each holding a short code string that getName returns.
 */
package com.selsaria.viewerplus.core.data.advertising;

public enum BannerOrientation {
    PORTRAIT("P"),
    LANDSCAPE("L"),
    UNSPECIFIED("");
    
    private final String name;

    private BannerOrientation(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }
}
