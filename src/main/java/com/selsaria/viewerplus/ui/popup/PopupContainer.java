/*
 * Shows at most one Popup at a time, placed by a PopupPosition, and reports each show and hide to
 * optional listeners. mPopup holds the popup on screen. addPopup hides it first, so the hide
 * listener hears of the old popup before the show listener hears of the new one.
 */
package com.selsaria.viewerplus.ui.popup;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Holds at most one Popup over the reader. Showing a popup hides the one shown before; the
 * listeners hear of every popup shown and hidden.
 */
public class PopupContainer extends RelativeLayout {

    private Popup mPopup;
    private OnHidingPopupListener mOnHidingPopupListener;
    private OnShowingPopupListener mOnShowingPopupListener;

    public interface OnHidingPopupListener {
        void onHidingPopup(Popup popup);
    }

    public interface OnShowingPopupListener {
        void onShowingPopup(Popup popup);
    }

    public enum PopupPosition {
        CENTER_HORIZONTAL_ALIGN_BOTTOM
    }

    public PopupContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnHidePopupListener(OnHidingPopupListener listener) {
        mOnHidingPopupListener = listener;
    }

    public void setOnShowPopupListener(OnShowingPopupListener listener) {
        mOnShowingPopupListener = listener;
    }

    public void addPopup(Popup popup, PopupPosition position) {
        hide();

        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Each position adds its rules on top of full width and content height;
        // CENTER_HORIZONTAL_ALIGN_BOTTOM puts the popup at the bottom, centred.
        switch (position) {
            case CENTER_HORIZONTAL_ALIGN_BOTTOM:
                params.addRule(CENTER_HORIZONTAL);
                params.addRule(ALIGN_PARENT_BOTTOM);
                break;
        }
        mPopup = popup;
        addView(popup, params);
        setVisibility(VISIBLE);

        if (mOnShowingPopupListener != null) {
            mOnShowingPopupListener.onShowingPopup(popup);
        }
    }

    /**
     * Removes the popup shown, if any.
     */
    public void hide() {
        if (mPopup == null) {
            return;
        }
        Popup popup = mPopup;
        // The field is cleared before the view is removed and the listener runs, so a hide called
        // from the listener finds nothing to remove.
        mPopup = null;
        removeView(popup);

        if (mOnHidingPopupListener != null) {
            mOnHidingPopupListener.onHidingPopup(popup);
        }
    }
}
