package com.lorvevel.libha;

import com.lorvevel.libha.model.HaMixModeParameter;
import com.lorvevel.liblinker.host.AbstractHost;
import com.lorvevel.liblinker.model.LinkParam;
import com.lorvevel.liblogger.LorvevelLogger;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hearing-aid manager of one device, used by LorvevelHaControl.
 *
 * Stand-in: no file of this project shows the RACE ids or payloads of the HA commands, nor the HA
 * EQ and prescription maths. So every device call fails at once through onStopped (when
 * setMgrStopWhenFail(true) is set, as LorvevelHaControl does), which ends the running flow with
 * STATUS_FAIL instead of leaving it waiting; and the local maths return null or an empty array,
 * which the control treats as a failed conversion.
 */
public class LorvevelHaMgr {
    private static final String TAG = "LorvevelHaMgr";
    LorvevelLogger gLogger = LorvevelLogger.getInstance();
    private final String mAddress;
    private final AbstractHost mHost;
    private final LinkParam mLinkParam;
    private final ConcurrentHashMap<String, LorvevelHaListener> mNameListenerMap = new ConcurrentHashMap<>();
    private volatile boolean mIsStopWhenFail = false;
    private double[] mLeftEQUtilsFreqs;
    private double[] mRightEQUtilsFreqs;

    public LorvevelHaMgr(String address, AbstractHost host, LinkParam linkParam) {
        mAddress = address;
        mHost = host;
        mLinkParam = linkParam;
    }

    /**
     * The first listener for a name wins, as in the other listener managers of the SDK.
     */
    public final void addListener(String name, LorvevelHaListener listener) {
        if (name == null || listener == null) {
            return;
        }
        mNameListenerMap.putIfAbsent(name, listener);
    }

    public final void setMgrStopWhenFail(boolean isStopWhenFail) {
        mIsStopWhenFail = isStopWhenFail;
    }

    /**
     * Reports a device call that cannot be sent. The stop is delivered on its own thread, as a
     * device reply would be, so the caller's flow has been started before it is ended.
     */
    private void failCommand(final String command) {
        gLogger.d(TAG, "error = " + command + ": HA commands are not available for " + mAddress);
        if (!mIsStopWhenFail) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (LorvevelHaListener listener : mNameListenerMap.values()) {
                    listener.onStopped(command + ": HA commands are not available");
                }
            }
        }).start();
    }

    public final void getHearThroughSwitchOnOff() {
        failCommand("getHearThroughSwitchOnOff");
    }

    public final void setHearThroughSwitchOnOff(int onOff) {
        failCommand("setHearThroughSwitchOnOff");
    }

    public final void getHaVolumeLevelSetting() {
        failCommand("getHaVolumeLevelSetting");
    }

    public final void setHaVolumeLevelSetting(int leftLevelIndex, int rightLevelIndex, int leftVolumeIndex, int rightVolumeIndex, boolean levelSyncSwitch, boolean volumeSyncSwitch) {
        failCommand("setHaVolumeLevelSetting");
    }

    public final void getHaRunningModeIndex() {
        failCommand("getHaRunningModeIndex");
    }

    public final void getHaSpecificModeTable(int[] indexes) {
        failCommand("getHaSpecificModeTable");
    }

    public final void setHaModeIndex(int index) {
        failCommand("setHaModeIndex");
    }

    public final void setHaSpecificModeTable(int index, int status, boolean leftMfaOnOff, boolean rightMfaOnOff, boolean leftLowCutOnOff, boolean rightLowCutOnOff, boolean nrOnOff, int nrLevel, boolean beamformingOnOff) {
        failCommand("setHaSpecificModeTable");
    }

    public final void getAeaSetting() {
        failCommand("getAeaSetting");
    }

    public final void setAeaSetting(boolean aeaOnOff, boolean aeaNrOnOff, int aeaNrLevel, int aeaDetectionPeriod) {
        failCommand("setAeaSetting");
    }

    public final void getWnrOnOff() {
        failCommand("getWnrOnOff");
    }

    public final void setWnrOnOff(int onOff) {
        failCommand("setWnrOnOff");
    }

    public final void getBeamformingSetting() {
        failCommand("getBeamformingSetting");
    }

    public final void setBeamformingSetting(boolean beamformingOnOff, boolean beamformingModeControlOnOff) {
        failCommand("setBeamformingSetting");
    }

    public final void getAfcSetting() {
        failCommand("getAfcSetting");
    }

    public final void setAfcSetting(boolean leftOnOff, boolean rightOnOff) {
        failCommand("setAfcSetting");
    }

    public final void getInrSetting() {
        failCommand("getInrSetting");
    }

    public final void setInrSetting(boolean leftOnOff, int leftSensitivity, int leftIntensity, boolean rightOnOff, int rightSensitivity, int rightIntensity) {
        failCommand("setInrSetting");
    }

    public final void getUserEQSetting() {
        failCommand("getUserEQSetting");
    }

    public final void setUserEQSetting(boolean leftOnOff, int leftOverall, HashMap<Integer, Integer> leftBands, boolean rightOnOff, int rightOverall, HashMap<Integer, Integer> rightBands) {
        failCommand("setUserEQSetting");
    }

    public final void getSpeakerRefTable() {
        failCommand("getSpeakerRefTable");
    }

    public final void getPuretoneGenerator() {
        failCommand("getPuretoneGenerator");
    }

    public final void setPuretoneGenerator(boolean leftOnOff, int leftFreq, int leftDbfs, boolean rightOnOff, int rightFreq, int rightDbfs) {
        failCommand("setPuretoneGenerator");
    }

    public final void getMixModeSetting() {
        failCommand("getMixModeSetting");
    }

    public final void setMixModeSetting(HaMixModeParameter a2dpParam, HaMixModeParameter scoParam, HaMixModeParameter vpParam) {
        failCommand("setMixModeSetting");
    }

    public final void getTuningModeStatus() {
        failCommand("getTuningModeStatus");
    }

    public final void setTuningModeStatus(int leftStatus, int rightStatus) {
        failCommand("setTuningModeStatus");
    }

    public final void getTestModeStatus() {
        failCommand("getTestModeStatus");
    }

    public final void setTestModeStatus(int status) {
        failCommand("setTestModeStatus");
    }

    public final void restoreHaSetting(int type) {
        failCommand("restoreHaSetting");
    }

    public final void setMuteStatus(int leftStatus, int rightStatus) {
        failCommand("setMuteStatus");
    }

    public final void getHowlingDetectionSetting() {
        failCommand("getHowlingDetectionSetting");
    }

    public final void setHowlingDetectionSetting(boolean enable, int frameSize) {
        failCommand("setHowlingDetectionSetting");
    }

    public final void getMpoAdjustmentSetting() {
        failCommand("getMpoAdjustmentSetting");
    }

    public final void setMpoAdjustmentSetting(boolean onOff, int adjustmentValue) {
        failCommand("setMpoAdjustmentSetting");
    }

    public final void getInearDetectionOnOff() {
        failCommand("getInearDetectionOnOff");
    }

    public final void setInearDetectionOnOff(int onOff) {
        failCommand("setInearDetectionOnOff");
    }

    public final void getMicControlChannel() {
        failCommand("getMicControlChannel");
    }

    public final void setMicControlChannel(int channel) {
        failCommand("setMicControlChannel");
    }

    public final void getHaAudiogramInfo() {
        failCommand("getHaAudiogramInfo");
    }

    public final void saveHaCompensationInfo(HashMap<Integer, Integer> agentAudiogram, HashMap<Integer, Integer> partnerAudiogram, int leftIndex, int rightIndex, boolean leftOnOff, int leftOverall, HashMap<Integer, Integer> leftBands, boolean rightOnOff, int rightOverall, HashMap<Integer, Integer> rightBands) {
        failCommand("saveHaCompensationInfo");
    }

    public final void getHearThroughMode() {
        failCommand("getHearThroughMode");
    }

    public final void setHearThroughMode(int mode) {
        failCommand("setHearThroughMode");
    }

    public final void getVividPtAfcSetting() {
        failCommand("getVividPtAfcSetting");
    }

    public final void setVividPtAfcSetting(int onOff) {
        failCommand("setVividPtAfcSetting");
    }

    public final void getVividPtLdnrSetting() {
        failCommand("getVividPtLdnrSetting");
    }

    public final void setVividPtLdnrSetting(int onOff) {
        failCommand("setVividPtLdnrSetting");
    }

    // HA EQ maths: the band conversions are not shown by any file, so they return null (failure).
    public final HashMap<Integer, Integer> convertGain50to16(HashMap<Integer, Integer> gain50) {
        return null;
    }

    public final HashMap<Integer, Integer> convertGain16to50(HashMap<Integer, Integer> gain16) {
        return null;
    }

    public final HashMap<Integer, Integer> convertGain7to50(HashMap<Integer, Integer> gain7) {
        return null;
    }

    /**
     * Would return {Integer index, double[] gain per audiogram point}; the prescription is not
     * shown by any file, so this stand-in returns null.
     */
    public final Object[] calHaCompensationInfo(double[] fog, int[] hearingLevel) {
        return null;
    }

    public final void setHaEQUtilsFreqs(double[] leftFreqs, double[] rightFreqs) {
        mLeftEQUtilsFreqs = leftFreqs;
        mRightEQUtilsFreqs = rightFreqs;
    }

    // HLC maths: not shown by any file, so these stand-ins return empty arrays.
    public final int[][] calculateHlcWithFakePrescription(int[] againLevel, double[] inputGain) {
        return new int[0][];
    }

    public final int[] transformHlcToNvKeyData(int[] inputGain, int[] leak) {
        return new int[0];
    }
}
