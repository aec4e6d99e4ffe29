package com.lorvevel.libmmi158x;

import com.lorvevel.liblogger.LorvevelLogger;

/**
 * MMI manager of one 158x device: the listeners its stages report to, and which side the agent
 * is, which the key-map stages need.
 */
public class LorvevelMmiMgr158x {
    private LorvevelLogger gLogger = LorvevelLogger.getInstance();
    private LorvevelMmiListenerMgr mLorvevelMmiListenerMgr = new LorvevelMmiListenerMgr();
    /**
     * Fixed at construction; with no setter, a different agent side needs a new manager.
     */
    private boolean mIsAgentRight = false;

    public LorvevelMmiMgr158x(boolean isAgentRight) {
        mIsAgentRight = isAgentRight;
    }

    public final LorvevelLogger getLogger() {
        return gLogger;
    }

    public final LorvevelMmiListenerMgr getListenerMgr() {
        return mLorvevelMmiListenerMgr;
    }

    public final boolean isAgentRight() {
        return mIsAgentRight;
    }
}
