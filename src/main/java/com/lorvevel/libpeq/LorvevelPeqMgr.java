package com.lorvevel.libpeq;

import com.lorvevel.libpeq.model.MgrPeqData;

/**
 * Owner of the PEQ stages: the data they read and fill, and the listener manager they report to.
 */
public class LorvevelPeqMgr {
    /**
     * Every stage built with this manager reads and writes this same instance.
     */
    private final MgrPeqData mMgrPeqData = new MgrPeqData();
    private final LorvevelPeqListenerMgr mLorvevelPeqListenerMgr = new LorvevelPeqListenerMgr();

    public final MgrPeqData getMgrPeqData() {
        return mMgrPeqData;
    }

    public final LorvevelPeqListenerMgr getLorvevelPeqListenerMgr() {
        return mLorvevelPeqListenerMgr;
    }
}
