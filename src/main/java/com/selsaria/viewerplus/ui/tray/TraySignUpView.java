/*
 * A TrayItemView that is hidden while a user is logged in and shown otherwise. The overridden init
 * runs the parent setup, registers with the hosting activity's lifecycle, sets the first
 * visibility and builds the login and logout listeners. onResume adds the listeners and then
 * applies the current login state; onPause removes the listeners.
 */
package com.selsaria.viewerplus.ui.tray;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.VPLifeCycleCallback;
import com.selsaria.viewerplus.core.VPLifeCycleInterface;
import com.selsaria.viewerplus.core.user.AbstractVPUserManager;
import com.selsaria.viewerplus.core.user.OnLoginEventListener;
import com.selsaria.viewerplus.core.user.OnLogoutEventListener;
import com.selsaria.viewerplus.ui.tray.item.TrayItemView;

public class TraySignUpView extends TrayItemView implements VPLifeCycleCallback {

    private static Logger log = LoggerFactory.getLogger(TraySignUpView.class);

    private AbstractVPUserManager mUserManager;
    private OnLoginEventListener mOnLoginEventListener;
    private OnLogoutEventListener mOnLogoutEventListener;

    public TraySignUpView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TraySignUpView(Context context) {
        super(context);
    }

    @Override
    protected void init() {
        super.init();

        // The context must implement VPLifeCycleInterface or the cast in getActivity throws.
        getActivity().registerForLifeCycle(this);

        this.mUserManager = VPApplication.getInstance().getUserManager();

        // Sets visibility at once so the view is right before the first onResume.
        if (this.mUserManager.isUserLoggedIn()) {
            this.setVisibility(View.GONE);
        }

        this.mOnLoginEventListener = new OnLoginEventListener() {
            @Override
            public void onLoginSuccess() {
                TraySignUpView.this.setVisibility(View.GONE);
            }

            @Override
            public void onLoginFail(String reason) {
            }
        };

        this.mOnLogoutEventListener = new OnLogoutEventListener() {
            @Override
            public void onLogout() {
                TraySignUpView.this.setVisibility(View.VISIBLE);
            }
        };
    }

    private VPLifeCycleInterface getActivity() {
        return ((VPLifeCycleInterface) getContext());
    }

    @Override
    public void onPause() {
        log.debug("onPause");
        // Removes the same listener instances that onResume adds, as stored in the fields.
        this.mUserManager.removeOnLogoutEventListener(mOnLogoutEventListener);
        this.mUserManager.removeOnLoginEventListener(mOnLoginEventListener);
    }

    @Override
    public void onResume() {
        log.debug("onResume");
        // Listeners are added before the state check, the reverse of TrayLoginView; a change
        // between the two steps is applied either way.
        this.mUserManager.addOnLogoutEventListener(mOnLogoutEventListener);
        this.mUserManager.addOnLoginEventListener(mOnLoginEventListener);

        if (this.mUserManager.isUserLoggedIn()) {
            this.setVisibility(View.GONE);
        } else {
            this.setVisibility(View.VISIBLE);
        }
    }
}
