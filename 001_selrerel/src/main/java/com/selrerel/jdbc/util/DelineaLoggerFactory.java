/*
 * Keeps one shared DelineaLogger behind an atomic reference. It is created lazily as INFO and
 * enabled on first use, and configure, setLogger and reset replace it whole. Every write takes
 * initLock, while reads outside getLogger's creation path take no lock.
 */
package com.selrerel.jdbc.util;

import java.util.concurrent.atomic.AtomicReference;

public class DelineaLoggerFactory {
    private static final AtomicReference<DelineaLogger> loggerInstance =
        new AtomicReference<>(null);
    private static final Object initLock = new Object();

    /**
     * Double-checked creation: the lock is taken only while no logger exists, and the re-check
     * inside keeps two threads from each installing a default.
     */
    public static DelineaLogger getLogger() {
        DelineaLogger logger = loggerInstance.get();
        if (logger == null) {
            synchronized (initLock) {
                logger = loggerInstance.get();
                if (logger == null) {
                    logger = createDefaultLogger();
                    loggerInstance.set(logger);
                }
            }
        }
        return logger;
    }

    /**
     * Installs a new instance rather than changing the current one, so code still holding the old
     * logger keeps its old settings.
     */
    public static void configure(DelineaLogger.Level level, boolean enabled) {
        synchronized (initLock) {
            loggerInstance.set(new DelineaLogger(level, enabled));
        }
    }

    /**
     * The next getLogger call then builds a fresh default logger.
     */
    static void reset() {
        synchronized (initLock) {
            loggerInstance.set(null);
        }
    }

    public static void setLogger(DelineaLogger logger) {
        synchronized (initLock) {
            loggerInstance.set(logger);
        }
    }

    private static DelineaLogger createDefaultLogger() {
        return new DelineaLogger(DelineaLogger.Level.INFO, true);
    }

    /**
     * False only before the first getLogger, configure or setLogger call, and after reset or
     * setLogger(null).
     */
    public static boolean isConfigured() {
        return loggerInstance.get() != null;
    }
}
