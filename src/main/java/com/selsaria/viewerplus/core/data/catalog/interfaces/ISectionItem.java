/*
 * Section row: label, identifier, an action string with argument values and Class types, icon and
 * selectability.
 */
package com.selsaria.viewerplus.core.data.catalog.interfaces;

public interface ISectionItem {
    String getLabel();

    String getIdentifier();

    String getAction();

    Object[] getActionArgs();

    Class<?>[] getActionArgsTypes();

    Class<?> getItemClass();

    public int getIcon();

    public boolean allowSelection();

}
