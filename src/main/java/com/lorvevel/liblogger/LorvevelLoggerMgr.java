package com.lorvevel.liblogger;

/**
 * Hands out the logger for a device address. Every address shares the process logger, so the
 * printers and the level the application sets also apply to the link layer.
 */
public class LorvevelLoggerMgr {
    private static LorvevelLoggerMgr gSingletonInstance = new LorvevelLoggerMgr();

    LorvevelLoggerMgr() {
    }

    public static LorvevelLoggerMgr getInstance() {
        return gSingletonInstance;
    }

    public final LorvevelLogger getLogger(String address) {
        // The address is ignored: every call returns the same process logger.
        return LorvevelLogger.getInstance();
    }
}
