package com.selsaria.viewerplus.application.richtext;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

/**
 * Test support: the text selection mode a long press on the article starts, with its menu, as
 * the system hands it to the activity's onActionModeStarted.
 */
class TextSelection extends ActionMode {

    /**
     * A real menu so that onActionModeStarted can add its entries and tap can find and click them.
     */
    private final RoboMenu menu = new RoboMenu(RuntimeEnvironment.getApplication());

    /** Taps the menu entry with the given title. */
    void tap(String title) {
        // Finds the entry by its exact title. A missing entry becomes an assertion failure instead
        // of a NullPointerException.
        RoboMenuItem item = menu.findMenuItem(title);
        if (item == null) {
            throw new AssertionError("no menu entry " + title);
        }
        item.click();
    }

    @Override
    public Menu getMenu() {
        return menu;
    }

    /**
     * The setters below do nothing and the getters return null. The tests reach the selection mode
     * through its menu alone.
     */
    @Override
    public void setTitle(CharSequence title) {
    }

    @Override
    public void setTitle(int resId) {
    }

    @Override
    public void setSubtitle(CharSequence subtitle) {
    }

    @Override
    public void setSubtitle(int resId) {
    }

    @Override
    public void setCustomView(View view) {
    }

    @Override
    public void invalidate() {
    }

    @Override
    public void finish() {
    }

    @Override
    public CharSequence getTitle() {
        return null;
    }

    @Override
    public CharSequence getSubtitle() {
        return null;
    }

    @Override
    public View getCustomView() {
        return null;
    }

    @Override
    public MenuInflater getMenuInflater() {
        // Anything that inflates through this inflater would get a NullPointerException.
        return null;
    }
}
