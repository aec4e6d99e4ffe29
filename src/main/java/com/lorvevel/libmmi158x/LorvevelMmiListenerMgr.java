/*
 * Keeps one listener per address string and fans each device event out to all registered
 * listeners. addListener, removeListener and clearListener change the map while holding the
 * instance lock. Every notify method iterates the ConcurrentHashMap without that lock, so a
 * registration racing with a notification may or may not receive it, and the iteration never
 * throws ConcurrentModificationException. Most notify methods pass their arguments straight
 * through. notifyFwInfo converts the role enum to its byte id, and notifySetKeyMap and
 * notifyReloadNv reduce a status byte to a boolean.
 */
package com.lorvevel.libmmi158x;

import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.libmmi158x.model.FieldTrialRelatedNV;
import com.lorvevel.libutils.Common.LorvevelGestureInfo;
import com.lorvevel.libutils.Converter;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class LorvevelMmiListenerMgr {
    private static final String TAG = "LorvevelMmiListenerMgr";
    LorvevelLogger gLogger = LorvevelLogger.getInstance();
    /**
     * Keyed by address, and the first listener added for an address stays until it is removed.
     * ConcurrentHashMap rejects null keys and values, which is why addListener drops nulls before
     * put.
     */
    private ConcurrentHashMap<String, LorvevelMmiListener158x> mAddrListenerMap = new ConcurrentHashMap<>();

    /**
     * Silently ignores a null address, a null listener, or an address already present, so a second
     * listener for the same address does not replace the first; call removeListener first to swap
     * it.
     */
    public final void addListener(String address, LorvevelMmiListener158x listener) {
        synchronized (this) {
            if (address == null) {
                return;
            }

            if (listener == null) {
                return;
            }

            // The containsKey check and the put run under the same lock, so two concurrent adds
            // for one address cannot both pass the check.
            if(mAddrListenerMap.containsKey(address)) {
                return;
            }

            gLogger.d(TAG,"addListener: tag = " + address);

            mAddrListenerMap.put(address, listener);
        }
    }

    public final void removeListener(String address) {
        // Logs before the null check, so a null address still produces a log line; removing an
        // address that is not registered changes nothing.
        gLogger.d(TAG,"removeListener: tag = " + address);
        synchronized (this) {
            if (address == null) {
                return;
            }

            mAddrListenerMap.remove(address);
            gLogger.d(TAG,"removed");
        }
    }

    public final void clearListener() {
        gLogger.d(TAG,"clearListener");
        synchronized (this) {
            // Clearing does not stop a notify loop that is already iterating; that loop may still
            // call listeners that were present when it started.
            mAddrListenerMap.clear();
            gLogger.d(TAG,"cleared");
        }
    }

    /**
     * Calls listeners in the map's iteration order, which is unspecified; an exception thrown by
     * one listener propagates out, and the remaining listeners are not called.
     */
    public final void notifyAppListenersSuccess(String from) {
        for (LorvevelMmiListener158x listener : mAddrListenerMap.values()) {
            if (listener != null) {
                listener.OnRespSuccess(from);
            }
        }
    }


    public final void onResponseTimeout() {
        for (LorvevelMmiListener158x listener : mAddrListenerMap.values()) {
            if (listener != null) {
                listener.onResponseTimeout();
            }
        }
    }

    public final void onStopped(String from) {
        gLogger.d(TAG, "onStopped: " + from);
        for (LorvevelMmiListener158x listener : mAddrListenerMap.values()) {
            if (listener != null) {
                listener.onStopped(from);
            }
        }
    }

    public final void notifyUpdateDeviceStatus(int updateType,int value) {
        for (LorvevelMmiListener158x listener : mAddrListenerMap.values()) {
            if (listener != null) {
                listener.notifyUpdateDeviceStatus(updateType,value);
            }
        }
    }

    public final void notifyShareModeState(byte status) {
        // Logs the state as hex before the fan-out, even when no listener is registered.
        gLogger.d(TAG, "notifyShareModeState: state= " + Converter.byte2HexStr(status));
        for (LorvevelMmiListener158x listener : mAddrListenerMap.values()) {
            if (listener != null) {
                listener.notifyShareModeState(status);
            }
        }
    }

    /**
     * A null role throws NullPointerException at role.getId() as soon as one listener is
     * registered; with no listeners the loop body never runs and nothing is thrown.
     */
    public final void notifyFwInfo(AgentPartnerEnum role, String fwVersion, String fwName) {
        for (LorvevelMmiListener158x listener : mAddrListenerMap.values()) {
            if (listener != null) {
                listener.notifyFwInfo(role.getId(), fwVersion, fwName);
            }
        }
    }

    public final void notifyFieldTrialRelatedNV(byte group, FieldTrialRelatedNV value) {
        for (LorvevelMmiListener158x listener : mAddrListenerMap.values()) {
            if (listener != null) {
                listener.notifyFieldTrialRelatedNV(group, value);
            }
        }
    }

    public final void notifyGetKeyMap(byte permission, boolean success, List<LorvevelGestureInfo> list) {
        for (LorvevelMmiListener158x listener : mAddrListenerMap.values()) {
            if (listener != null) {
                listener.notifyGetKeyMap(permission, success, list);
            }
        }
    }

    public final void notifySetKeyMap(byte group, byte statusCode) {
        for (LorvevelMmiListener158x listener : mAddrListenerMap.values()) {
            if (listener != null) {
                // Only 0x00 counts as success: a status of 0x00 gives true, while 0x01 or any
                // other value, including negative bytes such as 0xFF, gives false.
                if (statusCode == 0x00) {
                    listener.notifySetKeyMap(group, true);
                } else {
                    listener.notifySetKeyMap(group, false);
                }
            }
        }
    }

    // Reload NV
    public final void notifyReloadNv(byte group, byte statusCode) {
        // Same mapping as notifySetKeyMap: statusCode 0x00 becomes true and every other value
        // becomes false.
        for (LorvevelMmiListener158x listener : mAddrListenerMap.values()) {
            if (listener != null) {
                if (statusCode == 0x00) {
                    listener.notifyReloadNv(group, true);
                } else {
                    listener.notifyReloadNv(group, false);
                }
            }
        }
    }

    /**
     * Unlike notifyFwInfo, the LE audio callbacks receive the AgentPartnerEnum itself rather than
     * its byte id.
     */
    public final void notifyScanBroadcastSourceBIS(AgentPartnerEnum role, byte status) {
        for (LorvevelMmiListener158x listener : mAddrListenerMap.values()) {
            if (listener != null) {
                listener.notifyScanBroadcastSourceBIS(role, status);
            }
        }
    }

    public final void notifySelectLeAudioBroadcastSource(AgentPartnerEnum role, byte status) {
        for (LorvevelMmiListener158x listener : mAddrListenerMap.values()) {
            if (listener != null) {
                listener.notifySelectLeAudioBroadcastSource(role, status);
            }
        }
    }

    public final void notifyPlayLeAudioBisSubGroup(AgentPartnerEnum role, byte status) {
        for (LorvevelMmiListener158x listener : mAddrListenerMap.values()) {
            if (listener != null) {
                listener.notifyPlayLeAudioBisSubGroup(role, status);
            }
        }
    }

    public final void notifyStopLeAudioBis(AgentPartnerEnum role, byte status) {
        for (LorvevelMmiListener158x listener : mAddrListenerMap.values()) {
            if (listener != null) {
                listener.notifyStopLeAudioBis(role, status);
            }
        }
    }

    public final void notifyResetLeAudioBis(AgentPartnerEnum role, byte status) {
        for (LorvevelMmiListener158x listener : mAddrListenerMap.values()) {
            if (listener != null) {
                listener.notifyResetLeAudioBis(role, status);
            }
        }
    }

    public final void notifyGetLeAudioBisState(AgentPartnerEnum role, byte groupId, byte streamId) {
        for (LorvevelMmiListener158x listener : mAddrListenerMap.values()) {
            if (listener != null) {
                listener.notifyGetLeAudioBisState(role, groupId, streamId);
            }
        }
    }

    public final void notifySetLeAudioBroadcastCode(AgentPartnerEnum role, byte status) {
        for (LorvevelMmiListener158x listener : mAddrListenerMap.values()) {
            if (listener != null) {
                listener.notifySetLeAudioBroadcastCode(role, status);
            }
        }
    }

    /**
     * type and object are forwarded unchanged; the manager does not inspect or cast object.
     */
    public final void notifyUpdateDeviceData(int type, Object object) {
        for (LorvevelMmiListener158x listener : mAddrListenerMap.values()) {
            if (listener != null) {
                listener.notifyUpdateDeviceData(type, object);
            }
        }
    }

    /**
     * The same array reference goes to every listener, so a listener that changes its contents
     * alters what later listeners see.
     */
    public final void notifyAudioFeatureCapability(byte[] audioFeatureCapability) {
        for (LorvevelMmiListener158x listener : mAddrListenerMap.values()) {
            if (listener != null) {
                listener.notifyAudioFeatureCapability(audioFeatureCapability);
            }
        }
    }

    public final void notifyNvkeyInfo(byte groupID, byte status, short nvkeyID, byte[] payload) {
        for (LorvevelMmiListener158x listener : mAddrListenerMap.values()) {
            if (listener != null) {
                listener.notifyNvkeyInfo(groupID, status, nvkeyID, payload);
            }
        }
    }

    /**
     * role is already a byte here and is passed on as-is, with no enum conversion.
     */
    public final void notifySuspendDsp(byte role, byte status) {
        for (LorvevelMmiListener158x listener : mAddrListenerMap.values()) {
            if (listener != null) {
                listener.notifySuspendDsp(role, status);
            }
        }
    }

    public final void notifyResumeDsp(byte role, byte status) {
        for (LorvevelMmiListener158x listener : mAddrListenerMap.values()) {
            if (listener != null) {
                listener.notifyResumeDsp(role, status);
            }
        }
    }

    public void notifyA2dpCodecInfo(byte[] codecInfo) {
        for (LorvevelMmiListener158x listener : mAddrListenerMap.values()) {
            if (listener != null) {
                listener.notifyA2dpCodecInfo(codecInfo);
            }
        }
    }
}
