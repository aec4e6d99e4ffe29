/*
 * Declares the hearing-aid control calls that a connected device offers. Every call but four
 * returns void and takes a LorvevelDeviceListener, so the caller learns the outcome only later,
 * through that listener. The four exceptions are getLorvevelHaMgr, setHaEQUtilsFreqs,
 * calculateHlcWithFakePrescription and transformHlcToNvKeyData; each finishes within the call
 * itself. Setting types come from the message package. Most features come as a get and set pair,
 * but a few go one way only, such as getSpeakerRefTable, getAudiogramInfo, setMuteStatus and
 * restoreHearingAidSetting.
 */
package com.lorvevel.sdk.api.control;

import com.lorvevel.libha.LorvevelHaMgr;
import com.lorvevel.sdk.api.message.LorvevelBeamformingSetting;
import com.lorvevel.sdk.api.message.LorvevelHaAEASetting;
import com.lorvevel.sdk.api.message.LorvevelHaAfcSetting;
import com.lorvevel.sdk.api.message.LorvevelHaAudiogramInfo;
import com.lorvevel.sdk.api.message.LorvevelHaCoarseUserEQInfo;
import com.lorvevel.sdk.api.message.LorvevelHaCompensationInfo;
import com.lorvevel.sdk.api.message.LorvevelHaHowlingDetectionSetting;
import com.lorvevel.sdk.api.message.LorvevelHaInrSetting;
import com.lorvevel.sdk.api.message.LorvevelHaMixModeSetting;
import com.lorvevel.sdk.api.message.LorvevelHaMpoAdjustmentSetting;
import com.lorvevel.sdk.api.message.LorvevelHaPuretoneSetting;
import com.lorvevel.sdk.api.message.LorvevelHaSpecificModeSetting;
import com.lorvevel.sdk.api.message.LorvevelHaStatus;
import com.lorvevel.sdk.api.message.LorvevelHaUserEQSetting;
import com.lorvevel.sdk.api.message.LorvevelHaVolumeLevelSetting;

/**
 * Hearing-aid / hear-through API. Each get or set is queued as a flow; its result reaches the
 * listener's onRead (gets) or onChanged (sets).
 */
public interface HAControl {
    /**
     * Hands out the LorvevelHaMgr from the libha package directly, with no listener involved.
     */
    LorvevelHaMgr getLorvevelHaMgr();
    void getHearThroughSwitchOnOff(LorvevelDeviceListener listener);
    void setHearThroughSwitchOnOff(int onOff, LorvevelDeviceListener listener);
    void getVolumeLevelSetting(LorvevelDeviceListener listener);
    void setVolumeLevelSetting(LorvevelHaVolumeLevelSetting setting, LorvevelDeviceListener listener);
    /**
     * Takes no index, unlike getSpecificModeSetting below, where the caller names by index which
     * mode setting to read.
     */
    void getRunningSpecificModeSetting(LorvevelDeviceListener listener);
    void getSpecificModeSetting(int index, LorvevelDeviceListener listener);
    void setSpecificModeSetting(LorvevelHaSpecificModeSetting setting, LorvevelDeviceListener listener);
    void getAEASetting(LorvevelDeviceListener listener);
    void setAEASetting(LorvevelHaAEASetting setting, LorvevelDeviceListener listener);
    void getWnrOnOff(LorvevelDeviceListener listener);
    void setWnrOnOff(int onOff, LorvevelDeviceListener listener);
    void getBeamformingSetting(LorvevelDeviceListener listener);
    void setBeamformingSetting(LorvevelBeamformingSetting setting, LorvevelDeviceListener listener);
    void getAfcSetting(LorvevelDeviceListener listener);
    void setAfcSetting(LorvevelHaAfcSetting setting, LorvevelDeviceListener listener);
    void getInrSetting(LorvevelDeviceListener listener);
    void setInrSetting(LorvevelHaInrSetting setting, LorvevelDeviceListener listener);
    void getHaUserEQSetting(LorvevelDeviceListener listener);
    void setHaUserEQSetting(LorvevelHaUserEQSetting setting, LorvevelDeviceListener listener);
    void getHaCoarseUserEQInfo(LorvevelDeviceListener listener);
    void setHaCoarseUserEQInfo(LorvevelHaCoarseUserEQInfo setting, LorvevelDeviceListener listener);
    /**
     * Read only: this interface has no matching setter for the speaker reference table.
     */
    void getSpeakerRefTable(LorvevelDeviceListener listener);
    void getPuretoneGenerator(LorvevelDeviceListener listener);
    void setPuretoneGenerator(LorvevelHaPuretoneSetting setting, LorvevelDeviceListener listener);
    void getMixModeSetting(LorvevelDeviceListener listener);
    void setMixModeSetting(LorvevelHaMixModeSetting setting, LorvevelDeviceListener listener);
    void getHearingTuningModeStatus(LorvevelDeviceListener listener);
    /**
     * Takes a LorvevelHaStatus, while setTestModeStatus below takes a plain int. setMuteStatus
     * also uses LorvevelHaStatus but has no getter here.
     */
    void setHearingTuningModeStatus(LorvevelHaStatus status, LorvevelDeviceListener listener);
    void getTestModeStatus(LorvevelDeviceListener listener);
    void setTestModeStatus(int status, LorvevelDeviceListener listener);
    void restoreHearingAidSetting(int type, LorvevelDeviceListener listener);
    void setMuteStatus(LorvevelHaStatus status, LorvevelDeviceListener listener);
    void getHowlingDetectionSetting(LorvevelDeviceListener listener);
    void setHowlingDetectionSetting(LorvevelHaHowlingDetectionSetting setting, LorvevelDeviceListener listener);
    void getMpoAdjustment(LorvevelDeviceListener listener);
    void setMpoAdjustment(LorvevelHaMpoAdjustmentSetting setting, LorvevelDeviceListener listener);
    void getInearDetectionOnOff(LorvevelDeviceListener listener);
    void setInearDetectionOnOff(int onOff, LorvevelDeviceListener listener);
    void getHaMicControlChannel(LorvevelDeviceListener listener);
    void setHaMicControlChannel(int index, LorvevelDeviceListener listener);
    /**
     * Takes the audiogram form LorvevelHaAudiogramInfo. saveHearingAidCompensation instead takes
     * LorvevelHaCompensationInfo, which carries the audiograms plus per-ear indices and a user EQ.
     */
    void calculateHearingAidCompensation(LorvevelHaAudiogramInfo setting, LorvevelDeviceListener listener);
    void saveHearingAidCompensation(LorvevelHaCompensationInfo info, LorvevelDeviceListener listener);
    void getAudiogramInfo(LorvevelDeviceListener listener);
    /**
     * Takes no listener, so neither onRead nor onChanged follows this call; it takes one frequency
     * array per ear.
     */
    void setHaEQUtilsFreqs(double[] leftFreqs, double[] rightFreqs);
    void getHearThroughMode(LorvevelDeviceListener listener);
    void setHearThroughMode(int mode, LorvevelDeviceListener listener);
    void getVividPtAfcSetting(LorvevelDeviceListener listener);
    void setVividPtAfcSetting(int onOff, LorvevelDeviceListener listener);
    void getVividPtLdnrSetting(LorvevelDeviceListener listener);
    void setVividPtLdnrSetting(int onOff, LorvevelDeviceListener listener);
    /**
     * Synchronous: the int[][] result comes back as the return value, not through a listener.
     */
    int[][] calculateHlcWithFakePrescription(int[] againLevel, double[] inputGain);
    /**
     * Also synchronous, returning the byte[] at once. Its inputGain is an int array, where
     * calculateHlcWithFakePrescription takes a double array under the same name.
     */
    byte[] transformHlcToNvKeyData(int[] inputGain, int[] leak);
}
