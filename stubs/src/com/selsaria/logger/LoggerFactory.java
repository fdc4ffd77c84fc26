// Stand-in for the maker's logging library (com.selsaria.logger): hands out loggers tagged with the class name.
package com.selsaria.logger;

public class LoggerFactory {

    public static Logger getLogger(Class<?> clazz) {
        return getLogger(clazz, LogcatWrapper.LogcatWrapperMode.DEFAULT);
    }

    public static Logger getLogger(Class<?> clazz, LogcatWrapper.LogcatWrapperMode mode) {
        return new Logger(clazz.getSimpleName(), mode != LogcatWrapper.LogcatWrapperMode.FORCE_DISABLED);
    }
}
