/*
 * Declares a category node with its own id, an optional parent id and a settable list of same-type
 * children, forming a tree.
 */
package com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces;

import com.selsaria.viewerplus.core.data.wrapper.Wrapper;

import java.util.List;

public interface ICategoryItem extends Wrapper {
    long getId();
    /**
     * Boxed Long allows a null parent, unlike the primitive getId.
     */
    Long getParentId();
    String getMagazineId();
    String getCategoryName();
    String getType();
    List<ICategoryItem> getChilds();
    void setChilds(List<ICategoryItem> childs);
    Integer getCategoryPosition();
    Integer getMagazinePosition();
}
