/*
 * Holds a menu entry's id, title and two icon resource ids, with no setters; the five-argument
 * constructor delegates to the four-argument one and then sets the initial selection flag, which
 * otherwise stays false.
 */
package com.selsaria.viewerplus.ui.popup.menu;

public class VPMenuEntry implements VPMenuItem {

    private String title;
    /**
     * A value of -1 makes VPPopupMenuItem hide the icon at creation and leave it unchanged on
     * selection changes.
     */
    private int icon;
    private int iconSelected;
    private int id;

    /**
     * Read by VPPopupMenu to decide which rows start selected.
     */
    private boolean defaultSelected = false;

    public VPMenuEntry(int id, String title, int icon, int iconSelected) {
        this.id = id;
        this.title = title;
        this.icon = icon;
        this.iconSelected = iconSelected;
    }

    public VPMenuEntry(int id, String title, int icon, int iconSelected, boolean defaultSelected) {
        this(id, title, icon, iconSelected);
        this.defaultSelected = defaultSelected;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public int getIcon() {
        return icon;
    }

    @Override
    public int getIconSelected() {
        return iconSelected;
    }

    @Override
    public int getId() {
        return id;
    }

    public boolean defaultSelected() {
        return defaultSelected;
    }
}
