// Stand-in for the maker's logging library (com.selsaria.logger): the mode switch of its logcat output.
package com.selsaria.logger;

public class LogcatWrapper {

    public enum LogcatWrapperMode {
        DEFAULT, FORCE_DISABLED
    }
}
