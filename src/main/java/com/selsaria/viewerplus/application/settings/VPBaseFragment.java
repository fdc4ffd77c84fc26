/*
 * A base fragment that keeps one reusable wait dialog and can show one-off message dialogs.
 * showWaitDialog creates the wait dialog lazily and shows it, and dismissWaitDialog closes it and
 * drops it. Both methods are synchronized on the fragment, so they never interleave.
 */
package com.selsaria.viewerplus.application.settings;

import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.graphic.dialog.VPUserMessageDialog;
import com.selsaria.viewerplus.graphic.dialog.VPWaitDialog;

public class VPBaseFragment extends Fragment {
    private static Logger log = LoggerFactory.getLogger(VPBaseFragment.class);

    private VPWaitDialog waitDialog;

    /**
     * A null context makes this a no-op. The dialog keeps the context of the call that created it,
     * and only the cancelable flag is refreshed on later calls.
     */
    protected synchronized void showWaitDialog(Context context, boolean cancelable) {
        log.debug("showWaitDialog");

        if (context != null) {
            if (waitDialog == null)
                waitDialog = new VPWaitDialog(context, false, null);

            waitDialog.setCancelable(cancelable);
            waitDialog.show();
        }
    }

    protected synchronized void dismissWaitDialog() {
        log.debug("dismissWaitDialog");

        if (waitDialog != null) {

            if (waitDialog.isShowing()) {
                log.debug("waitDialog %s showing %s", waitDialog,
                        waitDialog.isShowing());
                waitDialog.dismiss();
            }
        }

        // The reference is cleared even when nothing was showing, so the next show builds a fresh
        // dialog.
        waitDialog = null;
    }

    /**
     * A new dialog is built on each call and not tracked, so dismissWaitDialog does not touch it.
     */
    protected void showUserMessageDialog(Context context, String dialogTitle,
                                         String userMessage, DialogInterface.OnDismissListener onDismissListener) {
        VPUserMessageDialog userMessageDialog = new VPUserMessageDialog(context, dialogTitle, userMessage,
                onDismissListener);

        userMessageDialog.show();
    }
}
