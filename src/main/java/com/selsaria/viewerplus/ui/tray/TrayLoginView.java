/*
 * A tray item showing either a default login container or a greeting with the user's name, kept in
 * step with the application's user manager. init inflates the layout, registers this view with the
 * hosting activity's lifecycle and builds the login and logout listeners. onResume first sets the
 * view from the current login state, then adds the listeners; onPause removes them. Every tray
 * hook from AbstractTrayItemView is empty here, so the feature data and header handling passed in
 * by Tray have no effect.
 */
package com.selsaria.viewerplus.ui.tray;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.VPLifeCycleCallback;
import com.selsaria.viewerplus.core.VPLifeCycleInterface;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ISectionItem;
import com.selsaria.viewerplus.core.user.AbstractVPUserManager;
import com.selsaria.viewerplus.core.user.OnLoginEventListener;
import com.selsaria.viewerplus.core.user.OnLogoutEventListener;
import com.selsaria.viewerplus.graphic.TypefacedTextView;
import com.selsaria.viewerplus.ui.tray.item.AbstractTrayItemView;

public class TrayLoginView extends AbstractTrayItemView implements VPLifeCycleCallback {

    private static Logger log = LoggerFactory.getLogger(TrayLoginView.class);

    AbstractVPUserManager userManager;

    LinearLayout containerLoginDefault;

    LinearLayout containerHelloUser;

    TypefacedTextView userNameTxt;

    private OnLoginEventListener onLoginEventListener;

    private OnLogoutEventListener onLogoutEventListener;

    public TrayLoginView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TrayLoginView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {

        inflate(context, R.layout.view_tray_login, this);

        // The context must implement VPLifeCycleInterface or the cast in getActivity throws.
        getActivity().registerForLifeCycle(this);

        containerHelloUser = (LinearLayout) findViewById(R.id.container_hello_user);
        containerLoginDefault = (LinearLayout) findViewById(R.id.container_login_default);
        userNameTxt = (TypefacedTextView) findViewById(R.id.tray_login_username_label);
        userManager = VPApplication.getInstance().getUserManager();

        // Both listeners are kept in fields so the same instances can be removed in onPause.
        onLoginEventListener = new OnLoginEventListener() {
            @Override
            public void onLoginSuccess() {
                TrayLoginView.this.onLoginSuccess();
            }

            // A failed login leaves the current view as it is.
            @Override
            public void onLoginFail(String reason) {

            }
        };

        onLogoutEventListener = new OnLogoutEventListener() {
            @Override
            public void onLogout() {
                userNotLoggedView();
            }
        };
    }

    /**
     * The feature passed in by Tray is ignored; all content here comes from the user manager.
     */
    @Override
    public void setFeature(ISectionItem feature, String section) {

    }

    @Override
    public void setSelected() {

    }

    @Override
    public void setUnselected() {

    }

    /**
     * Clicks do nothing in this view, but Tray's click listener still calls its callback and
     * selection steps after this returns.
     */
    @Override
    public void handleClick(View v) {

    }

    @Override
    public void showHeader() {

    }

    @Override
    public void hideHeader() {

    }

    private VPLifeCycleInterface getActivity() {
        return ((VPLifeCycleInterface) getContext());
    }

    private void onLoginSuccess() {
        log.debug("onLoginSuccess");
        userLoggedView();
    }

    @Override
    public void onPause() {
        log.debug("onPause");
        // Listening stops while paused; a login or logout then is picked up by the state check in
        // onResume.
        userManager.removeOnLoginEventListener(onLoginEventListener);
        userManager.removeOnLogoutEventListener(onLogoutEventListener);
    }

    @Override
    public void onResume() {
        log.debug("onResume");
        // State is refreshed before listening resumes, covering logins and logouts that happened while
        // paused.
        if (userManager.isUserLoggedIn()) {
            userLoggedView();
        } else {
            userNotLoggedView();
        }

        userManager.addOnLoginEventListener(onLoginEventListener);
        userManager.addOnLogoutEventListener(onLogoutEventListener);
    }

    private void userLoggedView() {
        containerLoginDefault.setVisibility(View.GONE);
        containerHelloUser.setVisibility(View.VISIBLE);

        // Reached only after a login success or when isUserLoggedIn is true, so a user is expected
        // to be present.
        final String userName = userManager.getUser().getUsername();

        log.debug("USERNAME: " + userName);

        userNameTxt.setText(userName);
    }

    /**
     * The name label is not cleared; it is hidden with its container and overwritten at the next
     * login.
     */
    private void userNotLoggedView() {
        containerLoginDefault.setVisibility(View.VISIBLE);
        containerHelloUser.setVisibility(View.GONE);
    }
}
