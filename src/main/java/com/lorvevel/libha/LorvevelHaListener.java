/*
 * LorvevelHaMgr calls these methods on its single job thread, once for each registered listener,
 * when a command is answered, a reply times out, a job stops or a device-data indication arrives.
 */
package com.lorvevel.libha;

/**
 * Callbacks of LorvevelHaMgr: replies to the HA commands (role is the AgentPartnerEnum id of the
 * side that answered), unsolicited device data, and the manager's own timeout and stop events.
 */
public interface LorvevelHaListener {
    /**
     * Follows a command left unanswered for five seconds; the rest of that job is not sent.
     */
    void onResponseTimeout();
    /**
     * The reason gives the command id in hex, why it failed and whether it was relayed; it is only
     * sent while stop-when-fail is set.
     */
    void onStopped(String reason);
    /**
     * moduleId comes little-endian from the indication's first two payload bytes; data is a byte[]
     * of the rest.
     */
    void notifyUpdateDeviceData(int moduleId, Object data);
    void notifyHearThroughSwitch(byte role, byte onOff);
    /**
     * One volume-level reply calls these five methods in order, each with its own slice of the
     * reply.
     */
    void notifyHaLevelModeMaxCount(byte role, byte[] data);
    void notifyHaLevelSyncSwitch(byte role, byte onOff);
    void notifyHaLevelIndex(byte role, byte[] data);
    void notifyHaVolumeSyncSwitch(byte role, byte onOff);
    void notifyHaVolumeIndex(byte role, byte[] data);
    void notifyHaModeIndex(byte role, byte index);
    void notifyHaSpecificModeTable(byte role, byte index, byte[] data);
    void notifyHaAeaSetting(byte role, byte[] data);
    void notifyHaWnrSwitch(byte role, byte onOff);
    void notifyHaBeamformingSetting(byte role, byte[] data);
    void notifyHaAfcSetting(byte role, byte[] data);
    void notifyHaInrSetting(byte role, byte[] data);
    /**
     * Called right after notifyHaUserEQGain for the same reply.
     */
    void notifyHaUserEQSwitch(byte role, byte leftOnOff, byte rightOnOff);
    void notifyHaUserEQGain(byte role, byte[] data);
    void notifyHaSpeakerRefTable(byte role, byte[] data);
    void notifyHaPuretoneGenerator(byte role, byte[] data);
    void notifyHaMixModeSetting(byte role, byte[] data);
    void notifyHaTuningModeStatus(byte role, byte status);
    void notifyHaTestModeSwitch(byte role, byte status);
    void notifyHaRestoreSetting(byte role, byte type);
    void notifyHaMute(byte role, byte leftStatus, byte rightStatus);
    void notifyHaHowlingDetectionSetting(byte role, byte[] data);
    void notifyHaMpoAdjustment(byte role, byte[] data);
    void notifyHaInearDetectionSwitch(byte role, byte onOff);
    void notifyHaMicControlChannel(byte role, byte channel);
    void notifyHaAudiogram(byte role, byte type, byte[] data);
    void notifyHearThroughMode(byte role, byte mode);
    void notifyVividPtAfcSetting(byte role, byte onOff);
    void notifyVividPtLdnrSetting(byte role, byte onOff);
    void OnRespSuccess(String stageName);
    void notifyUpdateDeviceStatus(int moduleId, int status);
}
