/*
 * Sets up the shared logger at class initialization and offers a helper that logs a whole stack
 * trace as one INFO record.
 */
package com.quaviro.common.logging;

import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;

/**
 * Shared "com.quaviro" logger. The handler is added once, when the class loads.
 */
public class Logger {
    public static final java.util.logging.Logger ISHOW_LOGGER;

    static {
        ISHOW_LOGGER = java.util.logging.Logger.getLogger("com.quaviro");
        Handler handler = new ConsoleHandler();
        ISHOW_LOGGER.addHandler(handler);
        // The logger passes every level, but a ConsoleHandler filters at INFO by default, so finer
        // records are not printed by it.
        ISHOW_LOGGER.setLevel(Level.ALL);

    }

    public static void logStackTrace(StackTraceElement[] stackTrace) {
        StringBuilder stack = new StringBuilder();
        // Frames are appended with no separator between them.
        for (int i = 0; i < stackTrace.length; i++) {
            stack.append(stackTrace[i]);
        }
        ISHOW_LOGGER.log(Level.INFO, stack.toString());
    }
}
