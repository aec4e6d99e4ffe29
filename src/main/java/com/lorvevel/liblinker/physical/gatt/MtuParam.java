/*
 * Immutable holder of the MTU that a SET_MTU task asks for, made by createSetMtuTask.
 */
package com.lorvevel.liblinker.physical.gatt;

/**
 * Parameter of a SET_MTU task.
 */
class MtuParam {
    private final int mTargetMTU;

    MtuParam(int targetMTU) {
        mTargetMTU = targetMTU;
    }

    public final int getTargetMTU() {
        return mTargetMTU;
    }
}
