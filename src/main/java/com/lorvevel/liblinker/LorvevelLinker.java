package com.lorvevel.liblinker;

import android.content.Context;

import com.lorvevel.liblinker.host.AbstractHost;
import com.lorvevel.liblinker.host.GeneralHost;
import com.lorvevel.liblinker.host.HostStateListener;
import com.lorvevel.liblinker.model.LinkParam;
import com.lorvevel.liblogger.LorvevelLogger;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps one host per device address (upper case) and passes connect, init and disconnect on to
 * it.
 */
public class LorvevelLinker {
    static final String TAG = "LorvevelLinker";
    private LorvevelLogger gLogger = LorvevelLogger.getInstance();
    private Context mCtx;
    private ConcurrentHashMap<String, AbstractHost> mHostMap = new ConcurrentHashMap<>();

    public LorvevelLinker(Context context) {
        mCtx = context;
    }

    public final Context getContext() {
        return mCtx;
    }

    /**
     * Opens the link of linkParam with the given state listeners. The host of the address is
     * reused when its link type is the same; otherwise a new one replaces it.
     *
     * @return the host, before the link is up; its listeners hear the outcome
     */
    public final AbstractHost connect(LinkParam linkParam, HashMap<String, HostStateListener> listenerMap) {
        gLogger.d(TAG, "function = connect(): " + linkParam.getLinkAddress());
        // Upper-casing the address makes "aa:bb" and "AA:BB" reach the same host.
        String key = toKey(linkParam.getLinkAddress());
        AbstractHost host = mHostMap.get(key);
        // A host of another link type is not reused. It is released and removed before a new one
        // takes its key.
        if (host != null && host.getLinkParam().getLinkType() != linkParam.getLinkType()) {
            host.releaseResource();
            mHostMap.remove(key);
            host = null;
        }
        if (host == null) {
            host = new GeneralHost(mCtx, linkParam);
            mHostMap.put(key, host);
        } else {
            ((GeneralHost) host).setLinkParam(linkParam);
        }

        // Listeners are added under their names; a null map adds none.
        if (listenerMap != null) {
            for (Map.Entry<String, HostStateListener> entry : listenerMap.entrySet()) {
                host.addHostStateListener(entry.getKey(), entry.getValue());
            }
        }
        // The bus is opened for a reused host too. The result comes to the listeners, not to the
        // caller.
        host.openBus();
        return host;
    }

    public final void init(String address) {
        AbstractHost host = getHost(address);
        if (host != null) {
            host.init();
        }
    }

    public final void disconnect(String address) {
        AbstractHost host = getHost(address);
        if (host != null) {
            host.closeBus();
        }
    }

    public final AbstractHost getHost(String address) {
        // A null address gives null, because toKey() would throw on it.
        return (address == null) ? null : mHostMap.get(toKey(address));
    }

    public final void releaseAllResource() {
        gLogger.d(TAG, "function = releaseAllResource()");
        for (AbstractHost host : mHostMap.values()) {
            host.releaseResource();
        }
        // The map is cleared only after every host is released, so no released host can still be
        // looked up.
        mHostMap.clear();
    }

    private static String toKey(String address) {
        return address.toUpperCase();
    }
}
