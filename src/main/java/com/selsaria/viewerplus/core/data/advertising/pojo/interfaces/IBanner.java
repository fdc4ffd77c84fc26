/*
 * Getter-only contract for a single banner, giving its display data along with the view space,
 * action and definition objects declared in this package. Implementations supply every value,
 * since no behaviour is declared.
 */
package com.selsaria.viewerplus.core.data.advertising.pojo.interfaces;

import com.selsaria.viewerplus.core.data.advertising.BannerPosition;

public interface IBanner {

    public abstract String getType();

    public abstract String getFileName();

    public abstract int getDuration();

    public abstract IViewSpace getViewSpace();

    public abstract BannerPosition getPosition();

    public abstract int getVersion();

    public abstract IAction getAction();

    public abstract IDefinition getDefinition();
}
