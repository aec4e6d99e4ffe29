package com.lorvevel.liblinker.physical;

import com.lorvevel.liblinker.model.LinkParam;
import com.lorvevel.liblogger.LorvevelLogger;

/**
 * A physical link (SPP or GATT). The int results are 0 for done or under way, 3001 for an invalid
 * parameter or a device not found, 3002 for not connected and 3003 for already connected; the
 * outcome of work under way arrives through the link's listener.
 */
public abstract class AbstractPhysical {
    /**
     * Starts as LorvevelLogger.getInstance(); setLogger replaces it for this link object only.
     */
    protected LorvevelLogger gLogger = LorvevelLogger.getInstance();

    public final void setLogger(LorvevelLogger logger) {
        gLogger = logger;
    }

    public abstract int open(LinkParam linkParam);

    /**
     * Call after open() has reported the link connected; it returns 3002 otherwise.
     */
    public abstract int init();

    public abstract int close();

    public abstract void destroy();

    public abstract boolean isOpened();

    public abstract int write(byte[] data);

    /** Waits for the device to become connectable again, then reports it ready to reconnect. */
    public abstract void startCheckConnectable();

    public abstract void stopCheckConnectable();

    /**
     * Timings of the connectable check: the pause between tries, the most tries, and the delay
     * before the first try.
     */
    public abstract void setReconnectParam(int scanPeriodMS, int maxScanRetryCnt, int connReqDelayMS);
}
