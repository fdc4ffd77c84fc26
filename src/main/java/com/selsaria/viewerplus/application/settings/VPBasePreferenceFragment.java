/*
 * Gives preference screens the same wait dialog and message dialog helpers as VPBaseFragment, on a
 * PreferenceFragment base. The fragment lazily creates one wait dialog, reuses it across show
 * calls and drops it on dismiss. Both wait dialog methods are synchronized on the fragment
 * instance.
 */
package com.selsaria.viewerplus.application.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceFragment;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.graphic.dialog.VPUserMessageDialog;
import com.selsaria.viewerplus.graphic.dialog.VPWaitDialog;

public class VPBasePreferenceFragment extends PreferenceFragment {
    private static Logger log = LoggerFactory.getLogger(VPBasePreferenceFragment.class);

    private VPWaitDialog waitDialog;

    /**
     * A null context does nothing. Later calls reuse the first dialog and its context, and change
     * only whether it can be cancelled.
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

        // The reference is cleared unconditionally, so a later show starts with a newly built
        // dialog.
        waitDialog = null;
    }

    /**
     * Each call makes its own untracked dialog and hands the dismiss listener to it.
     */
    protected void showUserMessageDialog(Context context, String dialogTitle,
                                         String userMessage, DialogInterface.OnDismissListener onDismissListener) {
        VPUserMessageDialog userMessageDialog = new VPUserMessageDialog(context, dialogTitle, userMessage,
                onDismissListener);

        userMessageDialog.show();
    }
}
