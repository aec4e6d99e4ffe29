package com.lorvevel.libpeq;

import com.lorvevel.libpeq.model.PeqUiExtDataStru;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps at most one PEQ listener per address and broadcasts each event to all of them.
 */
public class LorvevelPeqListenerMgr {
    private ConcurrentHashMap<String, LorvevelPeqListener> mAddrListenerMap = new ConcurrentHashMap<>();

    /**
     * The first listener for an address wins; a null address or listener is ignored.
     */
    public final void addListener(String address, LorvevelPeqListener listener) {
        if (address != null && listener != null) {
            // A later add for the same address is ignored.
            mAddrListenerMap.putIfAbsent(address, listener);
        }
    }

    public final void OnLoadPeqUiExtData(PeqUiExtDataStru data) {
        // A null data is passed through unchanged, so each listener must accept it. An exception
        // from one listener stops the rest.
        for (LorvevelPeqListener listener : mAddrListenerMap.values()) {
            listener.OnLoadPeqUiExtData(data);
        }
    }
}
