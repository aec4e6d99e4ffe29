package com.lorvevel.libfota1562.constant;

/**
 * FOTA info of both sides. The states are hex strings such as "03 22"; an audio channel setting
 * of 2 means the agent is the right earbud.
 */
public class FotaDualInfo {
    public String agentVersion;
    public String partnerVersion;
    public String agentFotaState;
    public String partnerFotaState;
    /**
     * Until set, the strings are null and the channel setting is 0.
     */
    public int agentAudioChannelSetting;
}
