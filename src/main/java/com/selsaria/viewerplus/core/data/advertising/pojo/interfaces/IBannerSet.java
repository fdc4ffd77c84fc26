/*
 * Getter-only contract for a named, weighted group of banners tied to a platform and a start and
 * end time. It carries its own view space and action in addition to the ones each IBanner exposes.
 */
package com.selsaria.viewerplus.core.data.advertising.pojo.interfaces;

import java.util.Date;
import java.util.List;

public interface IBannerSet {

    public abstract String getSetName();

    public abstract Date getStartTime();

    public abstract Date getEndTime();

    public abstract String getPlatform();

    public abstract int getWeight();

    public abstract List<IBanner> getBanners();

    public abstract int getVersion();

    public abstract IViewSpace getViewSpace();

    public abstract IAction getAction();
}
