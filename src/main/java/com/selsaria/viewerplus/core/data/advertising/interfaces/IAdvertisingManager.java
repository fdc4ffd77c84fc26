/*
 * Contract for an advertising source. For each banner position it yields banner data, a bitmap for
 * a given orientation, the banner's action and a display duration. fetch reports completion
 * through AdvertisingFetchCallback, and onDestroy ends the manager's use.
 */
package com.selsaria.viewerplus.core.data.advertising.interfaces;

import android.graphics.Bitmap;

import com.selsaria.viewerplus.core.data.advertising.BannerOrientation;
import com.selsaria.viewerplus.core.data.advertising.BannerPosition;
import com.selsaria.viewerplus.core.data.advertising.callback.AdvertisingFetchCallback;
import com.selsaria.viewerplus.core.data.advertising.pojo.interfaces.IAction;
import com.selsaria.viewerplus.core.data.advertising.pojo.interfaces.IBanner;

public interface IAdvertisingManager {

    public IBanner requestBannerData(BannerPosition name);

    public Bitmap requestBanner(BannerPosition name, BannerOrientation OR);

    public IAction requestBannerAction(BannerPosition name);

    public int requestBannerDuration(BannerPosition name);

    public void fetch(AdvertisingFetchCallback listener);
    
    public String getCurrentBannerSetName();
    
    public void onDestroy();

}
