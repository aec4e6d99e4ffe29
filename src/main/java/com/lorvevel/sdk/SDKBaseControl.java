package com.lorvevel.sdk;

import com.lorvevel.sdk.api.control.LorvevelDeviceListener;
import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Base of the controls. LorvevelSDK offers each queued flow to the controls' execFlow() until one
 * takes it; the control that takes it answers it exactly once and then runs the next flow. Every
 * answer also goes to the global listeners.
 */
public abstract class SDKBaseControl {
    /**
     * A concurrent queue, so listeners can register or unregister while an answer thread iterates.
     */
    private ConcurrentLinkedQueue<LorvevelDeviceListener> mGlobalListenerQueue = new ConcurrentLinkedQueue<>();

    /**
     * Starts the flow and returns true when it is this control's, else returns false.
     */
    abstract boolean execFlow(FlowObj fo);

    /**
     * The global listeners hear every answer of this control, in addition to the listener of the
     * flow.
     */
    public final void registerGlobalListener(LorvevelDeviceListener listener) {
        // Null and an already registered listener are ignored.
        if (listener != null && !mGlobalListenerQueue.contains(listener)) {
            mGlobalListenerQueue.add(listener);
        }
    }

    public final void unregisterGlobalListener(LorvevelDeviceListener listener) {
        // Removing a listener that is not registered does nothing.
        mGlobalListenerQueue.remove(listener);
    }

    final void onGlobalRead(LorvevelStatusCode code, LorvevelBaseMsg msg) {
        // Runs on the answer thread of updateResult, in registration order.
        for (LorvevelDeviceListener listener : mGlobalListenerQueue) {
            listener.onRead(code, msg);
        }
    }

    final void onGlobalChanged(LorvevelStatusCode code, LorvevelBaseMsg msg) {
        for (LorvevelDeviceListener listener : mGlobalListenerQueue) {
            listener.onChanged(code, msg);
        }
    }
}
