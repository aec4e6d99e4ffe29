/*
 * Declares the callbacks through which LorvevelMmiListenerMgr passes device responses, timeouts
 * and notifications to each registered listener. The manager forwards its arguments unchanged,
 * with three exceptions: for firmware info it turns an AgentPartnerEnum into its byte id, and for
 * key-map set and NV reload results it turns a status code into a success flag.
 */
package com.lorvevel.libmmi158x;

import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi158x.model.FieldTrialRelatedNV;
import com.lorvevel.libutils.Common.LorvevelGestureInfo;

import java.util.List;

/**
 * Callbacks that LorvevelMmiListenerMgr fans out to every registered listener. A listener may be
 * called from whichever thread invokes the manager, so implementations should not assume one
 * thread.
 */
public interface LorvevelMmiListener158x {
    void OnRespSuccess(String from);

    void onResponseTimeout();

    void onStopped(String from);

    void notifyUpdateDeviceStatus(int updateType,int value);

    /**
     * role arrives as the byte from AgentPartnerEnum.getId(), not as the enum that the LE audio
     * callbacks receive.
     */
    void notifyFwInfo(byte role, String fwVersion, String fwName);

    void notifyShareModeState(byte state);

    void notifyFieldTrialRelatedNV(byte group, FieldTrialRelatedNV value);

    void notifyGetKeyMap(byte permission, boolean success, List<LorvevelGestureInfo> list);

    /**
     * success is true only when the device status code was 0x00; notifyReloadNv uses the same
     * rule.
     */
    void notifySetKeyMap(byte group, boolean success);

    // Reload NV
    void notifyReloadNv(byte group, boolean success);
    void notifyScanBroadcastSourceBIS(AgentPartnerEnum role, byte status);

    void notifySelectLeAudioBroadcastSource(AgentPartnerEnum role, byte status);

    void notifyPlayLeAudioBisSubGroup(AgentPartnerEnum role, byte status);

    void notifyStopLeAudioBis(AgentPartnerEnum role, byte status);

    void notifyResetLeAudioBis(AgentPartnerEnum role, byte status);

    void notifyGetLeAudioBisState(AgentPartnerEnum role, byte groupId, byte streamId);

    void notifySetLeAudioBroadcastCode(AgentPartnerEnum role, byte status);

    void notifyUpdateDeviceData(int type, Object object);

    // Notify Audio Feature Capability
    void notifyAudioFeatureCapability(byte[] audioFeatureCapability);

    void notifyNvkeyInfo(byte groupID, byte status, short nvkeyID, byte[] payload);

    void notifySuspendDsp(byte role, byte status);

    void notifyResumeDsp(byte role, byte status);

    void notifyA2dpCodecInfo(byte[] codecInfo);
}
