package com.selsaria.viewerplus.core.pushNotification;

import android.content.Context;
import android.content.Intent;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;

public final class CommonUtilities {

    /**
     * Intent used to display a message in the screen.
     */
    public static final String DISPLAY_MESSAGE_ACTION = "com.selsaria.viewerplus.gcm.DISPLAY_MESSAGE";

    /**
     * Intent's extra that contains the message to be displayed.
     */
    public static final String EXTRA_MESSAGE = "message";

    /**
     * Notifies UI to display a message.
     * 
     * @param context
     *            application's context.
     * @param message
     *            message to be displayed.
     */
    static void displayMessage(Context context, String message) {
        // Receivers must register for this exact action string to get the message, so changing it
        // silently disconnects every listener.
        Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
        intent.putExtra(EXTRA_MESSAGE, message);
        log.debug("message = " + message);
        context.sendBroadcast(intent);
    }

    /**
     * Declared after the method, which is fine because static fields are initialised before any
     * static method can run.
     */
    private static final Logger log = LoggerFactory.getLogger(CommonUtilities.class);

}
