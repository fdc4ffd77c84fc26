// Stand-in for the maker's logging library (com.selsaria.logger): printf-style messages onto android.util.Log.
package com.selsaria.logger;

import android.util.Log;

public class Logger {

    private final String tag;
    private final boolean enabled;

    Logger(String tag, boolean enabled) {
        this.tag = tag;
        this.enabled = enabled;
    }

    public void verb(String msg, Object... args) {
        log(Log.VERBOSE, msg, args);
    }

    public void debug(String msg, Object... args) {
        log(Log.DEBUG, msg, args);
    }

    public void info(String msg, Object... args) {
        log(Log.INFO, msg, args);
    }

    public void warn(String msg, Object... args) {
        log(Log.WARN, msg, args);
    }

    public void error(String msg, Object... args) {
        log(Log.ERROR, msg, args);
    }

    private void log(int priority, String msg, Object... args) {
        if (!enabled) {
            return;
        }
        Throwable thrown = args != null && args.length > 0 && args[args.length - 1] instanceof Throwable
                ? (Throwable) args[args.length - 1] : null;
        String text = String.valueOf(msg);
        if (args != null && args.length > 0) {
            try {
                text = String.format(text, args);
            } catch (RuntimeException e) {
                // the message was not a format: keep it as it is
            }
        }
        if (thrown != null) {
            text = text + '\n' + Log.getStackTraceString(thrown);
        }
        Log.println(priority, tag, text);
    }
}
