// Stand-in for the maker's device library (com.selsaria.commons.device): screen density bucket and language of this device.
package com.selsaria.commons.device;

import android.content.res.Resources;
import android.util.DisplayMetrics;

import java.util.Locale;

public class DeviceUtils {

    private static final DeviceUtils instance = new DeviceUtils();

    public static DeviceUtils getInstance() {
        return instance;
    }

    public String getDeviceDensity() {
        int dpi = Resources.getSystem().getDisplayMetrics().densityDpi;
        if (dpi <= DisplayMetrics.DENSITY_MEDIUM) {
            return "mdpi";
        } else if (dpi <= DisplayMetrics.DENSITY_HIGH) {
            return "hdpi";
        } else if (dpi <= DisplayMetrics.DENSITY_XHIGH) {
            return "xhdpi";
        } else if (dpi <= DisplayMetrics.DENSITY_XXHIGH) {
            return "xxhdpi";
        }
        return "xxxhdpi";
    }

    public static String getDeviceLanguage() {
        return Locale.getDefault().getLanguage();
    }
}
