/*
 * Contract that VPPopupMenu and VPPopupMenuItem read to build each row.
 */
package com.selsaria.viewerplus.ui.popup.menu;

public interface VPMenuItem {

    String getTitle();

    int getIcon();

    int getIconSelected();

    int getId();

    boolean defaultSelected();
}
