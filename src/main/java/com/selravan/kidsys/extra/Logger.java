/*
 * Lazily creates two shared Logger instances, each with its own prefix string. Each instance is
 * reachable under two accessor names.
 */
package com.selravan.kidsys.extra;

import android.support.v4.util.SimpleArrayMap;

public class Logger {

    private String prefix;

    private static SimpleArrayMap<String, Logger> loggers = new SimpleArrayMap<String, Logger>();

    private static Logger defaultLogger;
    private static Logger netLogger;

    private Logger(String prefix) {
        this.prefix = prefix;
    }

    /**
     * Created on first call and reused afterwards. getInstance returns this same object.
     */
    public static Logger getDefaultLogger() {
        if (defaultLogger == null) {
            defaultLogger = new Logger("@dev1@ ");
        }
        return defaultLogger;
    }

    /**
     * getGroupLogger returns this same object.
     */
    public static Logger getNetLogger() {
        if (netLogger == null) {
            netLogger = new Logger("@dev2@ ");
        }
        return netLogger;
    }

    /** Callers' name for the network logger. */
    public static Logger getGroupLogger() {
        return getNetLogger();
    }

    /** Callers' name for the default logger. */
    public static Logger getInstance() {
        return getDefaultLogger();
    }

    public void logError(Object msg) {
    }

    public void logInfo(Object msg) {
    }
}
