package com.lorvevel.libmmi1568;

/**
 * Owner of the AB1568 MMI stages. The stages take their listener manager from here, so a
 * listener added to it hears the result of every stage built with this manager.
 */
public class LorvevelMmiMgr1568 {
    /**
     * Final, so every stage built with this manager gets the same listener manager.
     */
    private final LorvevelMmiListenerMgr mLorvevelMmiListenerMgr = new LorvevelMmiListenerMgr();

    public final LorvevelMmiListenerMgr getLorvevelMmiListenerMgr() {
        return mLorvevelMmiListenerMgr;
    }
}
