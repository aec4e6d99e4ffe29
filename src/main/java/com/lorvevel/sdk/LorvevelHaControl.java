/*
 * Drives the HA settings of one connected device through a queue of flows kept by LorvevelSDK.
 * Each public get or set method packs its arguments into a key map inside a FlowObj and queues it.
 * When the SDK starts that flow, execFlow calls the matching do method, which unpacks the map and
 * sends one request through LorvevelHaMgr. Replies come back to mLorvevelHaListener, whose
 * handlers decode the raw bytes, sometimes across several replies held in shared fields, and call
 * updateResult; that method hands the result to the flow's listener on a new thread and starts the
 * next flow. Pushes the device sends on its own take a separate path through updateGlobalResult
 * and never advance the queue.
 */
package com.lorvevel.sdk;

import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libha.LorvevelHaListener;
import com.lorvevel.libha.LorvevelHaMgr;
import com.lorvevel.libha.model.HaMixModeParameter;
import com.lorvevel.liblinker.host.AbstractHost;
import com.lorvevel.liblinker.model.GattLinkParam;
import com.lorvevel.liblinker.model.LinkParam;
import com.lorvevel.liblinker.model.SppLinkParam;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.libutils.Converter;
import com.lorvevel.sdk.LorvevelSDK.FLOW_ENUM;
import com.lorvevel.sdk.api.control.LorvevelDeviceListener;
import com.lorvevel.sdk.api.control.HAControl;
import com.lorvevel.sdk.api.device.LorvevelDevice;
import com.lorvevel.sdk.api.message.LorvevelAudiogramPoint;
import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.message.LorvevelBeamformingSetting;
import com.lorvevel.sdk.api.message.LorvevelHaAEASetting;
import com.lorvevel.sdk.api.message.LorvevelHaAfcSetting;
import com.lorvevel.sdk.api.message.LorvevelHaAudiogramInfo;
import com.lorvevel.sdk.api.message.LorvevelHaCoarseUserEQInfo;
import com.lorvevel.sdk.api.message.LorvevelHaCoarseUserEQPayload;
import com.lorvevel.sdk.api.message.LorvevelHaCoarseUserEQSetting;
import com.lorvevel.sdk.api.message.LorvevelHaCompensationInfo;
import com.lorvevel.sdk.api.message.LorvevelHaEQBand;
import com.lorvevel.sdk.api.message.LorvevelHaHowlingDetectionSetting;
import com.lorvevel.sdk.api.message.LorvevelHaInrSetting;
import com.lorvevel.sdk.api.message.LorvevelHaMixModeParameter;
import com.lorvevel.sdk.api.message.LorvevelHaMixModeSetting;
import com.lorvevel.sdk.api.message.LorvevelHaMpoAdjustmentSetting;
import com.lorvevel.sdk.api.message.LorvevelHaPuretoneSetting;
import com.lorvevel.sdk.api.message.LorvevelHaSpecificModeSetting;
import com.lorvevel.sdk.api.message.LorvevelHaSpecificModeTable;
import com.lorvevel.sdk.api.message.LorvevelHaStatus;
import com.lorvevel.sdk.api.message.LorvevelHaTestSpeakerRef;
import com.lorvevel.sdk.api.message.LorvevelHaUserEQPayload;
import com.lorvevel.sdk.api.message.LorvevelHaUserEQSetting;
import com.lorvevel.sdk.api.message.LorvevelHaVolumeLevelSetting;
import com.lorvevel.sdk.api.message.LorvevelSpeakerRefTable;
import com.lorvevel.sdk.api.utils.LorvevelMessageID;
import com.lorvevel.sdk.api.utils.LorvevelNotifyModuleId;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;
import com.lorvevel.sdk.api.utils.ConnectionProtocol;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

/**
 * One instance serves one device: the constructor fixes the target address, host and link type.
 * Every reply handler reads mLorvevelSDK.mRunningFlow to learn which request a reply answers, so a
 * reply is only matched correctly while the flow that sent the request is still the running one.
 */
public class LorvevelHaControl extends SDKBaseControl implements HAControl {
    /**
     * TAG is both the log tag and the name under which the listener is registered with
     * LorvevelHaMgr in the constructor.
     */
    String TAG = "LorvevelHaControl";
    LorvevelLogger gLogger = LorvevelLogger.getInstance();
    /**
     * Keys for the flow parameter maps. Each key is written by one public method and read back by
     * the matching do method, and each map lives only inside one FlowObj. A key string therefore
     * only has to differ from the others; KEY_HA_SPECIFIC_MODE_SETTING holding a value that does
     * not match its name has no effect.
     */
    private final String KEY_HEAR_THROUGH_SWITCH_ONOFF = "KEY_HEAR_THROUGH_SWITCH_ONOFF";
    private final String KEY_HA_LEFT_LEVEL_INDEX = "KEY_HA_LEFT_LEVEL_INDEX";
    private final String KEY_HA_RIGHT_LEVEL_INDEX = "KEY_HA_RIGHT_LEVEL_INDEX";
    private final String KEY_HA_LEFT_VOLUME_INDEX = "KEY_HA_LEFT_VOLUME_INDEX";
    private final String KEY_HA_RIGHT_VOLUME_INDEX = "KEY_HA_RIGHT_VOLUME_INDEX";
    private final String KEY_HA_LEVEL_SYNC_SWITCH = "KEY_HA_LEVEL_SYNC_SWITCH";
    private final String KEY_HA_VOLUME_SYNC_SWITCH = "KEY_HA_VOLUME_SYNC_SWITCH";
    private final String KEY_HA_MODE_INDEX = "KEY_HA_MODE_INDEX";
    private final String KEY_HA_SPECIFIC_MODE_SETTING = "KEY_HA_SPECIFIC_MODE_TABLE";
    private final String KEY_HA_AEA_ONOFF = "KEY_HA_AEA_ONOFF";
    private final String KEY_HA_AEA_NR_ONOFF = "KEY_HA_AEA_NR_ONOFF";
    private final String KEY_HA_AEA_NR_LEVEL = "KEY_HA_AEA_NR_LEVEL";
    private final String KEY_HA_AEA_DETECTION_PERIOD = "KEY_HA_AEA_DETECTION_PERIOD";
    private final String KEY_HA_WNR_ONOFF = "KEY_HA_WNR_ONOFF";
    private final String KEY_HA_BEAMFORMING_ONOFF = "KEY_HA_BEAMFORMING_ONOFF";
    private final String KEY_HA_BEAMFORMING_MODE_CONTROL_ONOFF = "KEY_HA_BEAMFORMING_MODE_CONTROL_ONOFF";
    private final String KEY_HA_LEFT_AFC_ONOFF = "KEY_HA_LEFT_AFC_ONOFF";
    private final String KEY_HA_RIGHT_AFC_ONOFF = "KEY_HA_RIGHT_AFC_ONOFF";
    private final String KEY_HA_LEFT_INR_ONOFF = "KEY_HA_LEFT_INR_ONOFF";
    private final String KEY_HA_LEFT_INR_SENSITIVITY = "KEY_HA_LEFT_INR_SENSITIVITY";
    private final String KEY_HA_LEFT_INR_INTENSITY = "KEY_HA_LEFT_INR_INTENSITY";
    private final String KEY_HA_RIGHT_INR_ONOFF = "KEY_HA_RIGHT_INR_ONOFF";
    private final String KEY_HA_RIGHT_INR_SENSITIVITY = "KEY_HA_RIGHT_INR_SENSITIVITY";
    private final String KEY_HA_RIGHT_INR_INTENSITY = "KEY_HA_RIGHT_INR_INTENSITY";
    private final String KEY_HA_USER_EQ_LEFT_ONOFF = "KEY_HA_USER_EQ_LEFT_ONOFF";
    private final String KEY_HA_USER_EQ_LEFT_OVERALL = "KEY_HA_USER_EQ_LEFT_OVERALL";
    private final String KEY_HA_USER_EQ_LEFT_BANDS = "KEY_HA_USER_EQ_LEFT_BANDS";
    private final String KEY_HA_USER_EQ_RIGHT_ONOFF = "KEY_HA_USER_EQ_RIGHT_ONOFF";
    private final String KEY_HA_USER_EQ_RIGHT_OVERALL = "KEY_HA_USER_EQ_RIGHT_OVERALL";
    private final String KEY_HA_USER_EQ_RIGHT_BANDS = "KEY_HA_USER_EQ_RIGHT_BANDS";
    private final String KEY_HA_COARSE_USER_EQ_INFO = "KEY_HA_COARSE_USER_EQ_INFO";
    private final String KEY_HA_PURETONE_LEFT_ONOFF = "KEY_HA_PURETONE_LEFT_ONOFF";
    private final String KEY_HA_PURETONE_LEFT_FREQ = "KEY_HA_PURETONE_LEFT_FREQ";
    private final String KEY_HA_PURETONE_LEFT_DBFS = "KEY_HA_PURETONE_LEFT_DBFS";
    private final String KEY_HA_PURETONE_RIGHT_ONOFF = "KEY_HA_PURETONE_RIGHT_ONOFF";
    private final String KEY_HA_PURETONE_RIGHT_FREQ = "KEY_HA_PURETONE_RIGHT_FREQ";
    private final String KEY_HA_PURETONE_RIGHT_DBFS = "KEY_HA_PURETONE_RIGHT_DBFS";
    private final String KEY_HA_MIXMODE_A2DP_ONOFF = "KEY_HA_MIXMODE_A2DP_ONOFF";
    private final String KEY_HA_MIXMODE_A2DP_LEFT_DRC_ONOFF = "KEY_HA_MIXMODE_A2DP_LEFT_DRC_ONOFF";
    private final String KEY_HA_MIXMODE_A2DP_RIGHT_DRC_ONOFF = "KEY_HA_MIXMODE_A2DP_RIGHT_DRC_ONOFF";
    private final String KEY_HA_MIXMODE_A2DP_LEFT_MFA_ONOFF = "KEY_HA_MIXMODE_A2DP_LEFT_MFA_ONOFF";
    private final String KEY_HA_MIXMODE_A2DP_RIGHT_MFA_ONOFF = "KEY_HA_MIXMODE_A2DP_RIGHT_MFA_ONOFF";
    private final String KEY_HA_MIXMODE_A2DP_LEFT_GAIN = "KEY_HA_MIXMODE_A2DP_LEFT_GAIN";
    private final String KEY_HA_MIXMODE_A2DP_RIGHT_GAIN = "KEY_HA_MIXMODE_A2DP_RIGHT_GAIN";
    private final String KEY_HA_MIXMODE_SCO_ONOFF = "KEY_HA_MIXMODE_SCO_ONOFF";
    private final String KEY_HA_MIXMODE_SCO_LEFT_DRC_ONOFF = "KEY_HA_MIXMODE_SCO_LEFT_DRC_ONOFF";
    private final String KEY_HA_MIXMODE_SCO_RIGHT_DRC_ONOFF = "KEY_HA_MIXMODE_SCO_RIGHT_DRC_ONOFF";
    private final String KEY_HA_MIXMODE_SCO_LEFT_MFA_ONOFF = "KEY_HA_MIXMODE_SCO_LEFT_MFA_ONOFF";
    private final String KEY_HA_MIXMODE_SCO_RIGHT_MFA_ONOFF = "KEY_HA_MIXMODE_SCO_RIGHT_MFA_ONOFF";
    private final String KEY_HA_MIXMODE_SCO_LEFT_GAIN = "KEY_HA_MIXMODE_SCO_LEFT_GAIN";
    private final String KEY_HA_MIXMODE_SCO_RIGHT_GAIN = "KEY_HA_MIXMODE_SCO_RIGHT_GAIN";
    private final String KEY_HA_MIXMODE_VP_ONOFF = "KEY_HA_MIXMODE_VP_ONOFF";
    private final String KEY_HA_MIXMODE_VP_LEFT_DRC_ONOFF = "KEY_HA_MIXMODE_VP_LEFT_DRC_ONOFF";
    private final String KEY_HA_MIXMODE_VP_RIGHT_DRC_ONOFF = "KEY_HA_MIXMODE_VP_RIGHT_DRC_ONOFF";
    private final String KEY_HA_MIXMODE_VP_LEFT_MFA_ONOFF = "KEY_HA_MIXMODE_VP_LEFT_MFA_ONOFF";
    private final String KEY_HA_MIXMODE_VP_RIGHT_MFA_ONOFF = "KEY_HA_MIXMODE_VP_RIGHT_MFA_ONOFF";
    private final String KEY_HA_MIXMODE_VP_LEFT_GAIN = "KEY_HA_MIXMODE_VP_LEFT_GAIN";
    private final String KEY_HA_MIXMODE_VP_RIGHT_GAIN = "KEY_HA_MIXMODE_VP_RIGHT_GAIN";
    private final String KEY_HA_TUNINGMODE_STATUS = "KEY_HA_TUNINGMODE_STATUS";
    private final String KEY_HA_TESTMODE_STATUS = "KEY_HA_TESTMODE_STATUS";
    private final String KEY_HA_RESTORE_TYPE = "KEY_HA_RESTORE_TYPE";
    private final String KEY_HA_LEFT_MUTE_STATUS = "KEY_HA_LEFT_MUTE_STATUS";
    private final String KEY_HA_RIGHT_MUTE_STATUS = "KEY_HA_RIGHT_MUTE_STATUS";
    private final String KEY_HA_HOWLING_DETECTION_ONOFF = "KEY_HA_HOWLING_DETECTION_ONOFF";
    private final String KEY_HA_HOWLING_DETECTION_FRAME_SIZE = "KEY_HA_HOWLING_DETECTION_FRAME_SIZE";
    private final String KEY_HA_MPO_ADJUSTMENT_ONOFF = "KEY_HA_MPO_ADJUSTMENT_ONOFF";
    private final String KEY_HA_MPO_ADJUSTMENT_VALUE = "KEY_HA_MPO_ADJUSTMENT_VALUE";
    private final String KEY_HA_INEAR_DETECTION_ONOFF = "KEY_HA_INEAR_DETECTION_ONOFF";
    private final String KEY_HA_MIC_CONTROL_CHANNEL = "KEY_HA_MIC_CONTROL_CHANNEL";
    private final String KEY_HA_AUDIOGRAM_INFO = "KEY_HA_AUDIOGRAM_INFO";
    private final String KEY_HA_COMPENSATION_INFO = "KEY_HA_COMPENSATION_INFO";
    private final String KEY_HEAR_THROUGH_MODE = "KEY_HEAR_THROUGH_MODE";
    private final String KEY_VIVID_PT_AFC_ONOFF = "KEY_VIVID_PT_AFC_ONOFF";
    private final String KEY_VIVID_PT_LDNR_ONOFF = "KEY_VIVID_PT_LDNR_ONOFF";
    /**
     * Set once in the constructor. mLorvevelSDK also supplies the running flow, the fair lock and
     * the queue step that updateResult uses.
     */
    LorvevelSDK mLorvevelSDK;
    LorvevelConnector mLorvevelConnector;
    String mTargetAddr;
    LorvevelDevice mLorvevelDevice;
    AbstractHost mAbstractHost;
    /**
     * Receives every reply and push from LorvevelHaMgr. Reply handlers return early when no flow
     * is running, since there is then no listener to report to. Handlers that finish a flow call
     * updateResult; a few others only store one part of a multi-reply answer in a field and wait
     * for the last reply.
     */
    private LorvevelHaListener mLorvevelHaListener = new LorvevelHaListener() {
        // Turns a timeout from LorvevelHaMgr into a STATUS_TIMEOUT result tagged with the running
        // flow's message ID. The caller's listener is still answered, and updateResult moves the
        // queue on instead of leaving it stuck behind the lost reply.
        public void onResponseTimeout() {
            if (mLorvevelSDK.mRunningFlow == null) {
                gLogger.d(TAG, "state = mRunningFlow is null");
                return;
            }
            gLogger.d(TAG, "error = onResponseTimeout: " + mLorvevelSDK.mRunningFlow.getFlowEnum());
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(mLorvevelSDK.mRunningFlow.getMsgID());
            msg.setMsgContent("TIMEOUT: " + mLorvevelSDK.mRunningFlow.getFlowEnum());
            updateResult(LorvevelStatusCode.STATUS_TIMEOUT, msg);
        }

        // Because the constructor calls setMgrStopWhenFail(true), a failed request surfaces here.
        // The reason text is passed on as "FAIL: " plus the reason, with STATUS_FAIL, under the
        // running flow's message ID.
        public void onStopped(String reason) {
            gLogger.d(TAG, "function = onStopped: " + reason);
            if (mLorvevelSDK.mRunningFlow == null) {
                gLogger.d(TAG, "state = mRunningFlow is null");
                return;
            }
            gLogger.d(TAG, "onStopped: " + mLorvevelSDK.mRunningFlow.getFlowEnum());
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(mLorvevelSDK.mRunningFlow.getMsgID());
            msg.setMsgContent("FAIL: " + reason);
            updateResult(LorvevelStatusCode.STATUS_FAIL, msg);
        }

        // Handles data the device sends on its own. Only the nine listed module IDs pass the
        // filter. Each becomes a message and goes to updateGlobalResult, which neither needs a
        // running flow nor advances the queue, so a push arriving mid-flow leaves that flow
        // waiting for its own reply.
        public void notifyUpdateDeviceData(int moduleId, Object data) {
            if (moduleId != LorvevelNotifyModuleId.NOTIFY_HEAR_THROUGH_SWITCH.getValue()
                    && moduleId != LorvevelNotifyModuleId.NOTIFY_HA_LEVEL_INDEX.getValue()
                    && moduleId != LorvevelNotifyModuleId.NOTIFY_HA_VOLUME_INDEX.getValue()
                    && moduleId != LorvevelNotifyModuleId.NOTIFY_HA_MODE_INDEX.getValue()
                    && moduleId != LorvevelNotifyModuleId.NOTIFY_HA_AEA_CONFIGURATION.getValue()
                    && moduleId != LorvevelNotifyModuleId.NOTIFY_HA_BEAMFORMING_SETTING.getValue()
                    && moduleId != LorvevelNotifyModuleId.NOTIFY_HA_TURNING_MODE_SWITCH.getValue()
                    && moduleId != LorvevelNotifyModuleId.NOTIFY_HA_TEST_MODE_SWITCH.getValue()
                    && moduleId != LorvevelNotifyModuleId.NOTIFY_HA_MIC_CONTROL_CNANNEL.getValue()) {
                return;
            }
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            // For the accepted modules the data must be a byte array. A payload shorter than a
            // branch needs is dropped without any message rather than read past its end.
            byte[] payload = (byte[]) data;
            if (moduleId == LorvevelNotifyModuleId.NOTIFY_HEAR_THROUGH_SWITCH.getValue()) {
                if (payload.length < 1) {
                    return;
                }
                msg.setMessageId(LorvevelMessageID.HEAR_THROUGH_SWITCH);
                // The switch byte is widened to int with its sign, so 1 reads as 1 and a byte 0x80
                // would read as -128.
                msg.setMsgContent((int) payload[0]);
            } else if (moduleId == LorvevelNotifyModuleId.NOTIFY_HA_LEVEL_INDEX.getValue()) {
                if (payload.length < 2) {
                    return;
                }
                LorvevelHaVolumeLevelSetting setting = new LorvevelHaVolumeLevelSetting();
                // Only the level indexes are filled in, left from payload[0] and right from
                // payload[1]; the other fields stay as the no-argument constructor leaves them.
                // The volume push below fills only the volume indexes, under the same message ID.
                setting.setLevelIndex(payload[0], payload[1]);
                msg.setMessageId(LorvevelMessageID.HA_VOLUME_LEVEL_SETTING);
                msg.setMsgContent(setting);
            } else if (moduleId == LorvevelNotifyModuleId.NOTIFY_HA_VOLUME_INDEX.getValue()) {
                if (payload.length < 2) {
                    return;
                }
                LorvevelHaVolumeLevelSetting setting = new LorvevelHaVolumeLevelSetting();
                setting.setVolumeIndex(payload[0], payload[1]);
                msg.setMessageId(LorvevelMessageID.HA_VOLUME_LEVEL_SETTING);
                msg.setMsgContent(setting);
            } else if (moduleId == LorvevelNotifyModuleId.NOTIFY_HA_MODE_INDEX.getValue()) {
                if (payload.length < 1) {
                    return;
                }
                // A mode push carries only the index, so the setting has a null table and status
                // 1. That is the same status notifyHaSpecificModeTable gives to the mode it knows
                // to be running.
                LorvevelHaSpecificModeSetting setting = new LorvevelHaSpecificModeSetting(payload[0], null, 1);
                msg.setMessageId(LorvevelMessageID.HA_SPECIFIC_MODE_SETTING);
                msg.setMsgContent(setting);
            } else if (moduleId == LorvevelNotifyModuleId.NOTIFY_HA_AEA_CONFIGURATION.getValue()) {
                if (payload.length < 2) {
                    return;
                }
                // Bit 0 is the AEA switch, bit 1 the AEA NR switch and bits 2 to 3 the NR level;
                // payload[1] is the detection period read unsigned. Example: flags 0x0B (binary
                // 1011) gives on, NR on and level 2, and a period byte of 0xC8 gives 200, not -56.
                byte flags = payload[0];
                boolean aeaOnOff = (flags & 1) > 0;
                boolean aeaNrOnOff = (flags >> 1 & 1) > 0;
                int aeaNrLevel = flags >> 2 & 3;
                int aeaDetPeriod = payload[1] & 0xff;
                LorvevelHaAEASetting setting = new LorvevelHaAEASetting(aeaOnOff, aeaNrOnOff, aeaNrLevel, aeaDetPeriod);
                msg.setMessageId(LorvevelMessageID.HA_AEA_SETTING);
                msg.setMsgContent(setting);
            } else if (moduleId == LorvevelNotifyModuleId.NOTIFY_HA_BEAMFORMING_SETTING.getValue()) {
                if (payload.length < 1) {
                    return;
                }
                byte flags = payload[0];
                // Bit 0 is the beamforming switch and bit 1 the mode control switch, passed to the
                // constructor in that order. Flags 0x02 gives off and on.
                LorvevelBeamformingSetting setting = new LorvevelBeamformingSetting((flags & 1) > 0, (flags >> 1 & 1) > 0);
                msg.setMessageId(LorvevelMessageID.HA_BEAMFORMING_SETTING);
                msg.setMsgContent(setting);
            } else if (moduleId == LorvevelNotifyModuleId.NOTIFY_HA_TURNING_MODE_SWITCH.getValue()) {
                if (payload.length < 1) {
                    return;
                }
                byte flags = payload[0];
                // Bit 0 is the left side and bit 1 the right, each mapped to 1 or 0. Flags 0x03
                // gives 1 and 1; flags 0x02 gives 0 and 1.
                int leftStatus = (flags & 1) > 0 ? 1 : 0;
                int rightStatus = (flags & 2) > 0 ? 1 : 0;
                LorvevelHaStatus status = new LorvevelHaStatus(leftStatus, rightStatus);
                msg.setMessageId(LorvevelMessageID.HA_TUNING_MODE_STATUS);
                msg.setMsgContent(status);
            } else if (moduleId == LorvevelNotifyModuleId.NOTIFY_HA_TEST_MODE_SWITCH.getValue()) {
                if (payload.length < 1) {
                    return;
                }
                msg.setMessageId(LorvevelMessageID.HA_TEST_MODE_STATUS);
                msg.setMsgContent((int) payload[0]);
            } else if (moduleId == LorvevelNotifyModuleId.NOTIFY_HA_MIC_CONTROL_CNANNEL.getValue()) {
                if (payload.length < 1) {
                    return;
                }
                msg.setMessageId(LorvevelMessageID.HA_MIC_CONTROL_CHANNEL);
                msg.setMsgContent((int) payload[0]);
            }
            // Every message ID set above is one of the IDs updateGlobalResult forwards, so each
            // accepted push reaches onGlobalChanged.
            updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }

        // The role byte is not used here or in most handlers below; only notifyHaAudiogram tells
        // agent and partner apart.
        public void notifyHearThroughSwitch(byte role, byte onOff) {
            if (mLorvevelSDK.mRunningFlow == null) {
                gLogger.d(TAG, "state = mRunningFlow is null");
                return;
            }
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.HEAR_THROUGH_SWITCH);
            msg.setMsgContent((int) onOff);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }

        // First reply of a volume/level read. It builds a fresh shared setting that holds the
        // level, mode and volume max counts from data[0], data[1] and data[2], and reports
        // nothing. The handlers that follow write into whatever setting this one last built. This
        // reply must therefore come before them for the counts and values to end up in one object.
        public void notifyHaLevelModeMaxCount(byte role, byte[] data) {
            if (mLorvevelSDK.mRunningFlow == null) {
                gLogger.d(TAG, "state = mRunningFlow is null");
                return;
            }
            byte levelMaxCount = data[0];
            byte modeMaxCount = data[1];
            byte volumeMaxCount = data[2];
            // mModeMaxCount is only set here and starts at 0. Until this reply has been seen, a
            // mode query reads the volume/level setting first.
            mModeMaxCount = modeMaxCount;
            mLorvevelHaVolumeLevelSetting = new LorvevelHaVolumeLevelSetting(levelMaxCount, modeMaxCount, volumeMaxCount);
        }

        // Sets a switch on the shared setting and reports nothing; the result waits for
        // notifyHaVolumeIndex.
        public void notifyHaLevelSyncSwitch(byte role, byte onOff) {
            if (mLorvevelSDK.mRunningFlow == null) {
                gLogger.d(TAG, "state = mRunningFlow is null");
                return;
            }
            mLorvevelHaVolumeLevelSetting.setLevelSyncSwitchOnOff(onOff != 0);
        }

        // Stores the left and right level indexes from data[0] and data[1] into the shared
        // setting, without reporting.
        public void notifyHaLevelIndex(byte role, byte[] data) {
            if (mLorvevelSDK.mRunningFlow == null) {
                gLogger.d(TAG, "state = mRunningFlow is null");
                return;
            }
            mLorvevelHaVolumeLevelSetting.setLevelIndex(data[0], data[1]);
        }

        public void notifyHaVolumeSyncSwitch(byte role, byte onOff) {
            if (mLorvevelSDK.mRunningFlow == null) {
                gLogger.d(TAG, "state = mRunningFlow is null");
                return;
            }
            mLorvevelHaVolumeLevelSetting.setVolumeSyncSwitchOnOff(onOff != 0);
        }

        // Last reply of a volume/level exchange, so this handler alone reports it. On a read it
        // returns the shared setting as built; on a set it returns the values the caller asked
        // for. A specific-mode query reads this setting only to learn the mode count. In that case
        // neither branch matches and nothing is reported, and the flow finishes through the mode
        // table replies.
        public void notifyHaVolumeIndex(byte role, byte[] data) {
            if (mLorvevelSDK.mRunningFlow == null) {
                gLogger.d(TAG, "state = mRunningFlow is null");
                return;
            }
            mLorvevelHaVolumeLevelSetting.setVolumeIndex(data[0], data[1]);
            if (mLorvevelSDK.mRunningFlow.getFlowEnum() == FLOW_ENUM.GET_HA_VOLUME_LEVEL_SETTING) {
                LorvevelBaseMsg msg = new LorvevelBaseMsg();
                msg.setMessageId(LorvevelMessageID.HA_VOLUME_LEVEL_SETTING);
                msg.setMsgContent(mLorvevelHaVolumeLevelSetting);
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
            } else if (mLorvevelSDK.mRunningFlow.getFlowEnum() == FLOW_ENUM.SET_HA_VOLUME_LEVEL_SETTING) {
                // Max counts are -1 because the set reply is built from the flow parameters alone.
                // The indexes and switches are unboxed from the Integer and Boolean values that
                // setVolumeLevelSetting stored.
                LorvevelHaVolumeLevelSetting setting = new LorvevelHaVolumeLevelSetting(-1, -1, -1);
                setting.setLevelIndex((Integer) mLorvevelSDK.mRunningFlow.getParameter().get(KEY_HA_LEFT_LEVEL_INDEX),
                        (Integer) mLorvevelSDK.mRunningFlow.getParameter().get(KEY_HA_RIGHT_LEVEL_INDEX));
                setting.setVolumeIndex((Integer) mLorvevelSDK.mRunningFlow.getParameter().get(KEY_HA_LEFT_VOLUME_INDEX),
                        (Integer) mLorvevelSDK.mRunningFlow.getParameter().get(KEY_HA_RIGHT_VOLUME_INDEX));
                setting.setLevelSyncSwitchOnOff((Boolean) mLorvevelSDK.mRunningFlow.getParameter().get(KEY_HA_LEVEL_SYNC_SWITCH));
                setting.setVolumeSyncSwitchOnOff((Boolean) mLorvevelSDK.mRunningFlow.getParameter().get(KEY_HA_VOLUME_SYNC_SWITCH));
                LorvevelBaseMsg msg = new LorvevelBaseMsg();
                msg.setMessageId(LorvevelMessageID.HA_VOLUME_LEVEL_SETTING);
                msg.setMsgContent(setting);
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
            }
        }

        // Records the running mode index, then acts as step two of the mode flows. A running-mode
        // read asks for that one table, and a specific-mode read asks for the requested table or
        // for all tables. A set that carried no table finishes here, since setting only the index
        // brings no table reply.
        public void notifyHaModeIndex(byte role, byte index) {
            if (mLorvevelSDK.mRunningFlow == null) {
                gLogger.d(TAG, "state = mRunningFlow is null");
                return;
            }
            mRunningModeIndex = index;
            if (mLorvevelSDK.mRunningFlow.getFlowEnum() == FLOW_ENUM.GET_HA_RUNNING_SPECIFIC_MODE_SETTING) {
                // A running-mode read asks only for the table of the index just received, so the
                // one table reply that follows can finish it.
                int[] indexes = {mRunningModeIndex};
                mLorvevelHaMgr.getHaSpecificModeTable(indexes);
            } else if (mLorvevelSDK.mRunningFlow.getFlowEnum() == FLOW_ENUM.GET_HA_SPECIFIC_MODE_SETTING) {
                // Masking with 0xff maps -1 to 255, so getSpecificModeSetting(-1) and
                // getSpecificModeSetting(255) both ask for every mode. An index of 3 stays 3 and
                // asks for table 3 alone.
                int requestIndex = ((Integer) mLorvevelSDK.mRunningFlow.getParameter().get(KEY_HA_MODE_INDEX)).intValue() & 0xff;
                if (requestIndex == 255) {
                    /*255 requests every mode*/
                    int[] indexes = new int[mModeMaxCount];
                    // Example: with mModeMaxCount 4 the request is for tables 0, 1, 2 and 3. At 0
                    // the array is empty and no table is asked for.
                    for (int i = 0; i < mModeMaxCount; i++) {
                        indexes[i] = i;
                    }
                    mLorvevelHaMgr.getHaSpecificModeTable(indexes);
                } else {
                    int[] indexes = {requestIndex};
                    // A single requested index need not be the running one; its table gets status
                    // 0 unless the two match.
                    mLorvevelHaMgr.getHaSpecificModeTable(indexes);
                }
            } else if (mLorvevelSDK.mRunningFlow.getFlowEnum() == FLOW_ENUM.SET_HA_SPECIFIC_MODE_SETTING) {
                LorvevelHaSpecificModeSetting setting = (LorvevelHaSpecificModeSetting) mLorvevelSDK.mRunningFlow.getParameter()
                        .get(KEY_HA_SPECIFIC_MODE_SETTING);
                // A setting that has a table is finished later, by the table reply in
                // notifyHaSpecificModeTable, so this branch leaves it alone.
                if (setting.getTable() == null) {
                    LinkedList<LorvevelHaSpecificModeSetting> list = new LinkedList<>();
                    list.add(setting);
                    LorvevelBaseMsg msg = new LorvevelBaseMsg();
                    msg.setMessageId(LorvevelMessageID.HA_SPECIFIC_MODE_SETTING);
                    msg.setMsgContent(list);
                    updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
                }
            }
        }

        // Decodes one mode table reply and finishes whichever mode flow is running. A query for
        // all modes finishes only once as many tables as mModeMaxCount have been collected.
        public void notifyHaSpecificModeTable(byte role, byte index, byte[] data) {
            if (mLorvevelSDK.mRunningFlow == null) {
                gLogger.d(TAG, "state = mRunningFlow is null");
                return;
            }
            // Bits 0 to 5 are left MFA, right MFA, left low cut, right low cut, NR and
            // beamforming; data[1] is the NR level read unsigned. Example: flags 0x31 (binary
            // 110001) turns on left MFA, NR and beamforming and leaves the rest off.
            byte flags = data[0];
            boolean leftMfaOnOff = (flags & 1) > 0;
            boolean rightMfaOnOff = (flags >> 1 & 1) > 0;
            boolean leftLowCutOnOff = (flags >> 2 & 1) > 0;
            boolean rightLowCutOnOff = (flags >> 3 & 1) > 0;
            boolean nrOnOff = (flags >> 4 & 1) > 0;
            boolean beamformingOnOff = (flags >> 5 & 1) > 0;
            int nrLevel = data[1] & 0xff;
            LorvevelHaSpecificModeTable table = new LorvevelHaSpecificModeTable(index, leftMfaOnOff, rightMfaOnOff,
                    leftLowCutOnOff, rightLowCutOnOff, nrOnOff, nrLevel, beamformingOnOff);
            // Status is 1 only for the table whose index equals mRunningModeIndex. That is why
            // every mode flow has notifyHaModeIndex record the running index before any table is
            // requested.
            LorvevelHaSpecificModeSetting setting = new LorvevelHaSpecificModeSetting(index, table,
                    index == mRunningModeIndex ? 1 : 0);
            // A running-mode read still returns a one-element list, matching the list shape of the
            // other mode replies.
            if (mLorvevelSDK.mRunningFlow.getFlowEnum() == FLOW_ENUM.GET_HA_RUNNING_SPECIFIC_MODE_SETTING) {
                LinkedList<LorvevelHaSpecificModeSetting> list = new LinkedList<>();
                list.add(setting);
                LorvevelBaseMsg msg = new LorvevelBaseMsg();
                msg.setMessageId(LorvevelMessageID.HA_RUNNING_SPECIFIC_MODE_SETTING);
                msg.setMsgContent(list);
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
            } else if (mLorvevelSDK.mRunningFlow.getFlowEnum() == FLOW_ENUM.GET_HA_SPECIFIC_MODE_SETTING) {
                // Tables collect in the list that doGetSpecificModeSetting resets at the start of
                // each query.
                mLorvevelHaSpecificModeSettingList.add(setting);
                // Same mask as in notifyHaModeIndex: 255 or -1 waits for the full count, and any
                // other index replies at once with its single table. Example: with four modes, the
                // list is reported on the fourth table and not before.
                if ((((Integer) mLorvevelSDK.mRunningFlow.getParameter().get(KEY_HA_MODE_INDEX)).intValue() & 0xff) == 255) {
                    if (mLorvevelHaSpecificModeSettingList.size() == mModeMaxCount) {
                        LorvevelBaseMsg msg = new LorvevelBaseMsg();
                        msg.setMessageId(LorvevelMessageID.HA_SPECIFIC_MODE_SETTING);
                        msg.setMsgContent(mLorvevelHaSpecificModeSettingList);
                        updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
                    }
                } else {
                    LorvevelBaseMsg msg = new LorvevelBaseMsg();
                    msg.setMessageId(LorvevelMessageID.HA_SPECIFIC_MODE_SETTING);
                    msg.setMsgContent(mLorvevelHaSpecificModeSettingList);
                    updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
                }
            } else if (mLorvevelSDK.mRunningFlow.getFlowEnum() == FLOW_ENUM.SET_HA_SPECIFIC_MODE_SETTING) {
                // A set with a table finishes on the device's table reply, so the reported table
                // holds the decoded reply bytes, not the values the caller sent.
                LinkedList<LorvevelHaSpecificModeSetting> list = new LinkedList<>();
                list.add(setting);
                LorvevelBaseMsg msg = new LorvevelBaseMsg();
                msg.setMessageId(LorvevelMessageID.HA_SPECIFIC_MODE_SETTING);
                msg.setMsgContent(list);
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
            }
        }

        // Same two-byte layout as the AEA push: bit 0 is the switch, bit 1 the NR switch, bits 2
        // to 3 the NR level, then the detection period as an unsigned byte.
        public void notifyHaAeaSetting(byte role, byte[] data) {
            if (mLorvevelSDK.mRunningFlow == null) {
                gLogger.d(TAG, "state = mRunningFlow is null");
                return;
            }
            byte flags = data[0];
            boolean aeaOnOff = (flags & 1) > 0;
            boolean aeaNrOnOff = (flags >> 1 & 1) > 0;
            int aeaNrLevel = flags >> 2 & 3;
            int aeaDetPeriod = data[1] & 0xff;
            LorvevelHaAEASetting setting = new LorvevelHaAEASetting(aeaOnOff, aeaNrOnOff, aeaNrLevel, aeaDetPeriod);
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.HA_AEA_SETTING);
            msg.setMsgContent(setting);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }

        public void notifyHaWnrSwitch(byte role, byte onOff) {
            if (mLorvevelSDK.mRunningFlow == null) {
                gLogger.d(TAG, "state = mRunningFlow is null");
                return;
            }
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.HA_WNR_SWITCH);
            msg.setMsgContent((int) onOff);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }

        public void notifyHaBeamformingSetting(byte role, byte[] data) {
            if (mLorvevelSDK.mRunningFlow == null) {
                gLogger.d(TAG, "state = mRunningFlow is null");
                return;
            }
            byte flags = data[0];
            LorvevelBeamformingSetting setting = new LorvevelBeamformingSetting((flags & 1) > 0, (flags >> 1 & 1) > 0);
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.HA_BEAMFORMING_SETTING);
            msg.setMsgContent(setting);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }

        // Bit 0 is the left AFC switch and bit 1 the right one; flags 0x01 gives left on and right
        // off.
        public void notifyHaAfcSetting(byte role, byte[] data) {
            if (mLorvevelSDK.mRunningFlow == null) {
                gLogger.d(TAG, "state = mLorvevelSDK.mRunningFlow is null");
                return;
            }
            byte flags = data[0];
            LorvevelHaAfcSetting setting = new LorvevelHaAfcSetting((flags & 1) > 0, (flags >> 1 & 1) > 0);
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.HA_AFC_SETTING);
            msg.setMsgContent(setting);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }

        // Four bytes, two per side. In each flags byte, bit 0 is the switch and bits 1 to 4 are
        // the sensitivity (0 to 15); the low two bits of the next byte are the intensity (0 to 3).
        // Example: left flags 0x0B gives on with sensitivity 5, and 0x06 in data[1] gives
        // intensity 2.
        public void notifyHaInrSetting(byte role, byte[] data) {
            if (mLorvevelSDK.mRunningFlow == null) {
                gLogger.d(TAG, "state = mRunningFlow is null");
                return;
            }
            byte leftFlags = data[0];
            boolean leftOnOff = (leftFlags & 1) > 0;
            int leftSensitivity = leftFlags >> 1 & 0xf;
            int leftIntensity = data[1] & 3;
            byte rightFlags = data[2];
            boolean rightOnOff = (rightFlags & 1) > 0;
            int rightSensitivity = rightFlags >> 1 & 0xf;
            int rightIntensity = data[3] & 3;
            LorvevelHaInrSetting setting = new LorvevelHaInrSetting(leftOnOff, leftSensitivity, leftIntensity,
                    rightOnOff, rightSensitivity, rightIntensity);
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.HA_INR_SETTING);
            msg.setMsgContent(setting);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }

        // This arrives after notifyHaUserEQGain, which rebuilds mLorvevelHaUserEQSetting with both
        // switches off. The real switches are written in here before replying. The same sequence
        // serves the plain EQ flows, the coarse EQ flows, and a compensation save.
        public void notifyHaUserEQSwitch(byte role, byte leftOnOff, byte rightOnOff) {
            if (mLorvevelSDK.mRunningFlow == null) {
                gLogger.d(TAG, "state = mRunningFlow is null");
                return;
            }
            mLorvevelHaUserEQSetting.setLeftOnOff(leftOnOff != 0);
            mLorvevelHaUserEQSetting.setRightOnOff(rightOnOff != 0);
            // mLorvevelHaUserEQSetting must already exist here, and only a gain reply creates it.
            // The plain EQ flows then report it as HA_EQ_INFO with all 50 bands.
            if (mLorvevelSDK.mRunningFlow.getFlowEnum() == FLOW_ENUM.GET_HA_USER_EQ_SETTING
                    || mLorvevelSDK.mRunningFlow.getFlowEnum() == FLOW_ENUM.SET_HA_USER_EQ_SETTING) {
                LorvevelBaseMsg msg = new LorvevelBaseMsg();
                msg.setMessageId(LorvevelMessageID.HA_EQ_INFO);
                msg.setMsgContent(mLorvevelHaUserEQSetting);
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
            } else if (mLorvevelSDK.mRunningFlow.getFlowEnum() == FLOW_ENUM.GET_HA_COARSE_USER_EQ_SETTING
                    || mLorvevelSDK.mRunningFlow.getFlowEnum() == FLOW_ENUM.SET_HA_COARSE_USER_EQ_SETTING) {
                // The coarse flows report 16 bands: LorvevelHaMgr converts the 50-band gains of
                // each side. A null result from either side fails the flow with STATUS_FAIL, and
                // nothing is reported as coarse info.
                HashMap<Integer, Integer> leftEQ16Map = mLorvevelHaMgr.convertGain50to16(mLorvevelHaUserEQSetting.getLeftBand().getBands());
                HashMap<Integer, Integer> rightEQ16Map = mLorvevelHaMgr.convertGain50to16(mLorvevelHaUserEQSetting.getRightBand().getBands());
                if (leftEQ16Map == null || rightEQ16Map == null) {
                    gLogger.d(TAG, "error = coarseUserEQSetting: HA EQ Lib convertGain50to16 fail.");
                    updateFailResult(mLorvevelSDK.mRunningFlow, "coarseUserEQSetting: HA EQ Lib convertGain50to16 fail.");
                    return;
                }
                // The fill loops put one band per converted entry, in ascending frequency. They
                // therefore expect at most 16 entries per side; fewer would leave the last slots
                // null.
                LorvevelHaEQBand[] leftEQ16 = new LorvevelHaEQBand[16];
                LorvevelHaEQBand[] rightEQ16 = new LorvevelHaEQBand[16];
                /*sort bands by frequency*/
                TreeMap<Integer, Integer> leftSortedMap = new TreeMap<>();
                leftSortedMap.putAll(leftEQ16Map);
                TreeMap<Integer, Integer> rightSortedMap = new TreeMap<>();
                rightSortedMap.putAll(rightEQ16Map);
                int leftIdx = 0;
                for (Map.Entry<Integer, Integer> entry : leftSortedMap.entrySet()) {
                    leftEQ16[leftIdx] = new LorvevelHaEQBand(entry.getKey().intValue(), entry.getValue().intValue());
                    leftIdx++;
                }
                int rightIdx = 0;
                for (Map.Entry<Integer, Integer> entry : rightSortedMap.entrySet()) {
                    rightEQ16[rightIdx] = new LorvevelHaEQBand(entry.getKey().intValue(), entry.getValue().intValue());
                    rightIdx++;
                }
                // Overall gains and switches carry over unchanged from the 50-band setting; only
                // the bands are reduced.
                LorvevelHaCoarseUserEQPayload leftPayload = new LorvevelHaCoarseUserEQPayload(mLorvevelHaUserEQSetting.getLeftBand().getOverall(), leftEQ16);
                LorvevelHaCoarseUserEQPayload rightPayload = new LorvevelHaCoarseUserEQPayload(mLorvevelHaUserEQSetting.getRightBand().getOverall(), rightEQ16);
                LorvevelHaCoarseUserEQSetting coarseSetting = new LorvevelHaCoarseUserEQSetting(mLorvevelHaUserEQSetting.getLeftOnOff(),
                        leftPayload, mLorvevelHaUserEQSetting.getRightOnOff(), rightPayload);
                LorvevelHaCoarseUserEQInfo info = new LorvevelHaCoarseUserEQInfo(coarseSetting);
                LorvevelBaseMsg msg = new LorvevelBaseMsg();
                msg.setMessageId(LorvevelMessageID.HA_COARSE_EQ_INFO);
                msg.setMsgContent(info);
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
            } else if (mLorvevelSDK.mRunningFlow.getFlowEnum() == FLOW_ENUM.SAVE_HA_COMPENSATION) {
                LorvevelHaCompensationInfo info = (LorvevelHaCompensationInfo) mLorvevelSDK.mRunningFlow.getParameter()
                        .get(KEY_HA_COMPENSATION_INFO);
                LorvevelBaseMsg msg = new LorvevelBaseMsg();
                msg.setMessageId(LorvevelMessageID.HA_COMPENSATION_INFO);
                msg.setMsgContent(info);
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
            }
        }

        // Builds the shared 50-band EQ setting and reports nothing; the switch reply that follows
        // finishes the flow. data needs at least 102 bytes.
        public void notifyHaUserEQGain(byte role, byte[] data) {
            if (mLorvevelSDK.mRunningFlow == null) {
                gLogger.d(TAG, "state = mRunningFlow is null");
                return;
            }
            /*data[0]: left overall, data[1..50]: left gains, data[51]: right overall, data[52..101]: right gains*/
            HashMap<Integer, Integer> leftBandMap = new HashMap<>();
            HashMap<Integer, Integer> rightBandMap = new HashMap<>();
            for (int i = 0; i < 50; i++) {
                // Band keys step by 250: i = 0 gives 0, i = 4 gives 1000 and i = 49 gives 12250.
                // For i = 4 the left gain is data[5] and the right gain data[56]. Gains and
                // overalls stay signed bytes, so 0xFD reads as -3, unlike most fields here, which
                // are read unsigned.
                int freq = i * 250;
                leftBandMap.put(freq, (int) data[i + 1]);
                rightBandMap.put(freq, (int) data[i + 52]);
            }
            LorvevelHaUserEQPayload leftPayload = new LorvevelHaUserEQPayload(data[0], leftBandMap);
            LorvevelHaUserEQPayload rightPayload = new LorvevelHaUserEQPayload(data[51], rightBandMap);
            // Both switches start false until notifyHaUserEQSwitch writes the real values.
            mLorvevelHaUserEQSetting = new LorvevelHaUserEQSetting(false, leftPayload, false, rightPayload);
        }

        // Twenty unsigned bytes: the first ten are left references and the next ten right ones,
        // keyed by the fixed frequency list. Example: data[4] is the left value at 1000 and
        // data[14] the right one; a byte 0xF0 reads as 240.
        public void notifyHaSpeakerRefTable(byte role, byte[] data) {
            if (mLorvevelSDK.mRunningFlow == null) {
                gLogger.d(TAG, "state = mRunningFlow is null");
                return;
            }
            HashMap<Integer, Integer> leftRefMap = new HashMap<>();
            HashMap<Integer, Integer> rightRefMap = new HashMap<>();
            int[] freqs = {64, 125, 250, 500, 1000, 2000, 4000, 6000, 8000, 12000};
            for (int i = 0; i < 10; i++) {
                leftRefMap.put(freqs[i], data[i] & 0xff);
                rightRefMap.put(freqs[i], data[i + 10] & 0xff);
            }
            LorvevelHaTestSpeakerRef leftRef = new LorvevelHaTestSpeakerRef(leftRefMap);
            LorvevelHaTestSpeakerRef rightRef = new LorvevelHaTestSpeakerRef(rightRefMap);
            LorvevelSpeakerRefTable table = new LorvevelSpeakerRefTable(leftRef, rightRef);
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.HA_SPEAKER_REF_TABLE);
            msg.setMsgContent(table);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }

        public void notifyHaPuretoneGenerator(byte role, byte[] data) {
            if (mLorvevelSDK.mRunningFlow == null) {
                gLogger.d(TAG, "state = mRunningFlow is null");
                return;
            }
            // Seven bytes: a flags byte (bit 0 left, bit 1 right), then for each side two bytes
            // combined into a frequency with the higher-index byte passed first, then a signed
            // dBFS byte. The left side uses data[1..3] and the right side data[4..6].
            byte flags = data[0];
            boolean leftOnOff = (flags & 1) > 0;
            boolean rightOnOff = (flags >> 1 & 1) > 0;
            int leftFreq = Converter.bytesToU16(data[2], data[1]);
            // dBFS values are kept signed: 0xF6 reads as -10.
            byte leftDbfs = data[3];
            int rightFreq = Converter.bytesToU16(data[5], data[4]);
            byte rightDbfs = data[6];
            LorvevelHaPuretoneSetting setting = new LorvevelHaPuretoneSetting(leftOnOff, leftFreq, leftDbfs, rightOnOff, rightFreq, rightDbfs);
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.HA_PURETONE);
            msg.setMsgContent(setting);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }

        public void notifyHaMixModeSetting(byte role, byte[] data) {
            if (mLorvevelSDK.mRunningFlow == null) {
                gLogger.d(TAG, "state = mRunningFlow is null");
                return;
            }
            // Nine bytes in three groups of three: a flags byte, then the left and right gain as
            // signed bytes. The groups keep their byte order as the three arguments of
            // LorvevelHaMixModeSetting.
            LorvevelHaMixModeParameter[] paramsList = new LorvevelHaMixModeParameter[3];
            for (int i = 0; i < 3; i++) {
                int offset = i * 3;
                byte flags = data[offset];
                boolean onOff = (flags & 1) > 0;
                boolean leftDrcOnOff;
                boolean rightDrcOnOff;
                boolean leftMfaOnOff;
                boolean rightMfaOnOff;
                /*the first parameter set uses bits 3..6, the others bits 1..4*/
                if (i == 0) {
                    // Example: a first-group flags byte 0x29 (binary 101001) gives on, left DRC
                    // and left MFA. The same byte in a later group gives only on and left MFA,
                    // since bit 5 is not read there.
                    leftDrcOnOff = (flags >> 3 & 1) > 0;
                    rightDrcOnOff = (flags >> 4 & 1) > 0;
                    leftMfaOnOff = (flags >> 5 & 1) > 0;
                    rightMfaOnOff = (flags >> 6 & 1) > 0;
                } else {
                    leftDrcOnOff = (flags >> 1 & 1) > 0;
                    rightDrcOnOff = (flags >> 2 & 1) > 0;
                    leftMfaOnOff = (flags >> 3 & 1) > 0;
                    rightMfaOnOff = (flags >> 4 & 1) > 0;
                }
                // Gains are not masked, so a byte 0xFD reads as -3.
                byte leftGain = data[offset + 1];
                byte rightGain = data[offset + 2];
                paramsList[i] = new LorvevelHaMixModeParameter(onOff, leftDrcOnOff, leftMfaOnOff, leftGain, rightDrcOnOff, rightMfaOnOff, rightGain);
            }
            LorvevelHaMixModeSetting setting = new LorvevelHaMixModeSetting(paramsList[0], paramsList[1], paramsList[2]);
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.HA_MIX_MODE_SETTING);
            msg.setMsgContent(setting);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }

        // Same layout as the tuning-mode push: bit 0 is left and bit 1 is right, each turned into
        // 1 or 0.
        public void notifyHaTuningModeStatus(byte role, byte status) {
            if (mLorvevelSDK.mRunningFlow == null) {
                gLogger.d(TAG, "state = mRunningFlow is null");
                return;
            }
            int leftStatus = (status & 1) > 0 ? 1 : 0;
            int rightStatus = (status & 2) > 0 ? 1 : 0;
            LorvevelHaStatus haStatus = new LorvevelHaStatus(leftStatus, rightStatus);
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.HA_TUNING_MODE_STATUS);
            msg.setMsgContent(haStatus);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }

        public void notifyHaTestModeSwitch(byte role, byte status) {
            if (mLorvevelSDK.mRunningFlow == null) {
                gLogger.d(TAG, "state = mRunningFlow is null");
                return;
            }
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.HA_TEST_MODE_STATUS);
            msg.setMsgContent((int) status);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }

        public void notifyHaRestoreSetting(byte role, byte type) {
            if (mLorvevelSDK.mRunningFlow == null) {
                gLogger.d(TAG, "state = mRunningFlow is null");
                return;
            }
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.HA_RESTORE_SETTING);
            msg.setMsgContent((int) type);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }

        // Unlike the tuning status, the two mute bytes arrive separately and go into
        // LorvevelHaStatus as they are, widened to int.
        public void notifyHaMute(byte role, byte leftStatus, byte rightStatus) {
            if (mLorvevelSDK.mRunningFlow == null) {
                gLogger.d(TAG, "state = mRunningFlow is null");
                return;
            }
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.HA_MUTE_STATUS);
            msg.setMsgContent(new LorvevelHaStatus(leftStatus, rightStatus));
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }

        // A non-zero data[0] means enabled; data[1] and data[2] are combined into the suppression
        // frame size, with the higher-index byte passed first.
        public void notifyHaHowlingDetectionSetting(byte role, byte[] data) {
            if (mLorvevelSDK.mRunningFlow == null) {
                gLogger.d(TAG, "state = mRunningFlow is null");
                return;
            }
            boolean enable = data[0] != 0;
            int frameSize = Converter.bytesToU16(data[2], data[1]);
            LorvevelHaHowlingDetectionSetting setting = new LorvevelHaHowlingDetectionSetting(enable, frameSize);
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.HA_HOWLING_DETECTION_STATUS);
            msg.setMsgContent(setting);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }

        public void notifyHaMpoAdjustment(byte role, byte[] data) {
            if (mLorvevelSDK.mRunningFlow == null) {
                gLogger.d(TAG, "state = mRunningFlow is null");
                return;
            }
            byte value = data[0];
            // Bit 0 is the switch, and the rest, shifted right with its sign, is the adjustment.
            // Example: 0x0B gives on and 5; 0xFF (-1) gives on and -1, since shifting a negative
            // byte keeps the sign.
            LorvevelHaMpoAdjustmentSetting setting = new LorvevelHaMpoAdjustmentSetting((value & 1) > 0, value >> 1);
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.HA_MPO_ADJUSTMENT_STATUS);
            msg.setMsgContent(setting);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }

        public void notifyHaInearDetectionSwitch(byte role, byte onOff) {
            if (mLorvevelSDK.mRunningFlow == null) {
                gLogger.d(TAG, "state = mRunningFlow is null");
                return;
            }
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.HA_INEAR_DETECTION_SWITCH);
            msg.setMsgContent((int) onOff);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }

        public void notifyHaMicControlChannel(byte role, byte channel) {
            if (mLorvevelSDK.mRunningFlow == null) {
                gLogger.d(TAG, "state = mRunningFlow is null");
                return;
            }
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.HA_MIC_CONTROL_CHANNEL);
            msg.setMsgContent((int) channel);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }

        // Ignores replies outside an audiogram read. Each side sends seven points of seven bytes
        // each, and the first byte of a group is not read. The frequency comes from bytes 1 to 4
        // and the level from bytes 5 to 6. Example: point 2 starts at offset 14, so its frequency
        // is built from data[15..18] and its level from data[19..20].
        public void notifyHaAudiogram(byte role, byte type, byte[] data) {
            if (mLorvevelSDK.mRunningFlow == null) {
                gLogger.d(TAG, "state = mRunningFlow is null");
                return;
            }
            if (mLorvevelSDK.mRunningFlow.getFlowEnum() != FLOW_ENUM.GET_AUDIOGRAM_INFO) {
                gLogger.d(TAG, "state = notifyHaAudiogram (not match flow name)");
                return;
            }
            LorvevelAudiogramPoint[] points = new LorvevelAudiogramPoint[7];
            for (int i = 0; i < 7; i++) {
                int offset = i * 7;
                // Both values are divided by 100 with the fraction dropped toward zero: a raw
                // frequency of 100050 gives 1000 and a raw level of -2575 gives -25.
                int freq = Converter.bytesToInt32BE(data[offset + 4], data[offset + 3], data[offset + 2], data[offset + 1]) / 100;
                int level = Converter.bytesToShort(data[offset + 6], data[offset + 5]) / 100;
                points[i] = new LorvevelAudiogramPoint(freq, level);
            }
            /*agent points arrive first and are paired with the partner's*/
            if (role == AgentPartnerEnum.AGENT.getId()) {
                // The field is not cleared between queries, so a partner reply with no new agent
                // reply before it is paired with the points from the last agent reply.
                mAgentAudiogramPoints = points;
            } else if (role == AgentPartnerEnum.PARTNER.getId()) {
                // The constructor arguments follow the side, not the role: when the agent is the
                // right-side device the partner points go first; otherwise the agent points do.
                LorvevelHaAudiogramInfo info = mLorvevelSDK.isAgentRightSideDevice()
                        ? new LorvevelHaAudiogramInfo(points, mAgentAudiogramPoints)
                        : new LorvevelHaAudiogramInfo(mAgentAudiogramPoints, points);
                LorvevelBaseMsg msg = new LorvevelBaseMsg();
                msg.setMessageId(LorvevelMessageID.HA_AUDIOGRAM_INFO);
                msg.setMsgContent(info);
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
            }
        }

        public void notifyHearThroughMode(byte role, byte mode) {
            if (mLorvevelSDK.mRunningFlow == null) {
                gLogger.d(TAG, "state = mRunningFlow is null");
                return;
            }
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.HEAR_THROUGH_MODE);
            msg.setMsgContent((int) mode);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }

        public void notifyVividPtAfcSetting(byte role, byte onOff) {
            if (mLorvevelSDK.mRunningFlow == null) {
                gLogger.d(TAG, "state = mRunningFlow is null");
                return;
            }
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.VIVID_PT_AFC_SETTING);
            msg.setMsgContent((int) onOff);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }

        public void notifyVividPtLdnrSetting(byte role, byte onOff) {
            if (mLorvevelSDK.mRunningFlow == null) {
                gLogger.d(TAG, "state = mRunningFlow is null");
                return;
            }
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.VIVID_PT_LDNR_SETTING);
            msg.setMsgContent((int) onOff);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }

        // Empty: reaching a request stage reports nothing. Flows finish through the data handlers
        // above, a timeout, a stop, or a do method's own cancel or result.
        public void OnRespSuccess(String stageName) {
        }

        public void notifyUpdateDeviceStatus(int moduleId, int status) {
        }
    };
    /**
     * Volume/level read result assembled across several replies. notifyHaLevelModeMaxCount and
     * getVolumeLevelSetting replace it, and it is never null, since every assignment creates an
     * object.
     */
    private LorvevelHaVolumeLevelSetting mLorvevelHaVolumeLevelSetting = new LorvevelHaVolumeLevelSetting();
    /**
     * Tables collected during one specific-mode read. It is replaced rather than cleared, so a
     * list already handed to a listener is not emptied by the next query.
     */
    private LinkedList<LorvevelHaSpecificModeSetting> mLorvevelHaSpecificModeSettingList = new LinkedList<>();
    private LorvevelAudiogramPoint[] mAgentAudiogramPoints;
    /**
     * Number of modes, as a signed byte widened to int. It sizes the index array for an all-modes
     * read and is the list size at which that read reports.
     */
    private int mModeMaxCount = 0;
    /**
     * Index from the last mode index reply, held as an int. The table comparison widens both sides
     * the same way, so a negative byte still matches.
     */
    private int mRunningModeIndex = 0;
    /**
     * Null until the first user EQ gain reply arrives.
     */
    private LorvevelHaUserEQSetting mLorvevelHaUserEQSetting;
    LorvevelHaMgr mLorvevelHaMgr;

    /**
     * Binds to the connector's device: BLE and LEA devices get a GATT link parameter, and any
     * other protocol gets an SPP one. The manager is created for the target address and host, and
     * this class's listener is then registered with it under TAG.
     */
    public LorvevelHaControl(LorvevelSDK sdk, LorvevelConnector connector) {
        mLorvevelSDK = sdk;
        mLorvevelConnector = connector;
        mLorvevelDevice = connector.getDevice();
        mTargetAddr = mLorvevelDevice.getTargetAddr();
        mAbstractHost = mLorvevelConnector.getLorvevelLinker().getHost(mTargetAddr);

        LinkParam linkParam;
        if (mLorvevelDevice.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_BLE
                || mLorvevelDevice.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_LEA) {
            linkParam = new GattLinkParam(mLorvevelDevice.getTargetAddr());
        } else {
            linkParam = new SppLinkParam(mLorvevelDevice.getTargetAddr());
        }

        mLorvevelHaMgr = new LorvevelHaMgr(mTargetAddr, mAbstractHost, linkParam);
        mLorvevelHaMgr.addListener(TAG, mLorvevelHaListener);
        mLorvevelHaMgr.setMgrStopWhenFail(true); /*Stop LorvevelHaMgr when fail!*/
    }

    public final LorvevelDevice getDevice() {
        return mLorvevelDevice;
    }

    /**
     * Forwards pushes from notifyUpdateDeviceData. Listed IDs are marked as push and go to
     * onGlobalChanged on the calling thread, without the lock or the new thread that updateResult
     * uses; any other ID is dropped.
     */
    final void updateGlobalResult(LorvevelStatusCode code, LorvevelBaseMsg msg) {
        gLogger.d(TAG, "function = updateGlobalResult");
        switch (msg.getMsgID()) {
            case HEAR_THROUGH_SWITCH:
            case HA_VOLUME_LEVEL_SETTING:
            case HA_SPECIFIC_MODE_SETTING:
            case HA_AEA_SETTING:
            case HA_BEAMFORMING_SETTING:
            case HA_TUNING_MODE_STATUS:
            case HA_TEST_MODE_STATUS:
            case HA_MIC_CONTROL_CHANNEL:
                msg.setPush(true);
                onGlobalChanged(code, msg);
                break;
        }
    }

    @Override
    final boolean execFlow(FlowObj fo) {
        gLogger.d(TAG, "function = execFlow");
        // Runs the do method for the flows this class handles and returns true; for any other flow
        // it returns false. Most do methods only send a request and return, leaving the result to
        // the listener. The compensation calculation and the cancel paths finish within this call.
        switch (fo.getFlowEnum()) {
            case GET_HEAR_THROUGH_SWITCH_ONOFF:
                doGetHearThroughSwitchOnOff(fo);
                return true;
            case SET_HEAR_THROUGH_SWITCH_ONOFF:
                doSetHearThroughSwitchOnOff(fo);
                return true;
            case GET_HA_AEA_SETTING:
                doGetAeaSetting(fo);
                return true;
            case GET_HA_VOLUME_LEVEL_SETTING:
                doGetVolumeLevelSetting(fo);
                return true;
            case SET_HA_VOLUME_LEVEL_SETTING:
                doSetVolumeLevelSetting(fo);
                return true;
            case GET_HA_RUNNING_SPECIFIC_MODE_SETTING:
                doGetRunningSpecificModeSetting(fo);
                return true;
            case GET_HA_SPECIFIC_MODE_SETTING:
                doGetSpecificModeSetting(fo);
                return true;
            case SET_HA_SPECIFIC_MODE_SETTING:
                doSetSpecificModeSetting(fo);
                return true;
            case SET_HA_AEA_SETTING:
                doSetAeaSetting(fo);
                return true;
            case GET_HA_WNR_ONOFF:
                doGetWnrOnOff(fo);
                return true;
            case SET_HA_WNR_ONOFF:
                doSetWnrOnOff(fo);
                return true;
            case GET_HA_BEAMFORMING_SETTING:
                doGetBeamformingSetting(fo);
                return true;
            case SET_HA_BEAMFORMING_SETTING:
                doSetBeamformingSetting(fo);
                return true;
            case GET_HA_AFC_SETTING:
                doGetAfcSetting(fo);
                return true;
            case SET_HA_AFC_SETTING:
                doSetAfcSetting(fo);
                return true;
            case GET_HA_INR_SETTING:
                doGetInrSetting(fo);
                return true;
            case SET_HA_INR_SETTING:
                doSetInrSetting(fo);
                return true;
            case GET_HA_USER_EQ_SETTING:
                doGetHaUserEQSetting(fo);
                return true;
            case SET_HA_USER_EQ_SETTING:
                doSetHaUserEQSetting(fo);
                return true;
            case GET_HA_COARSE_USER_EQ_SETTING:
                doGetHaCoarseUserEQSetting(fo);
                return true;
            case SET_HA_COARSE_USER_EQ_SETTING:
                doSetHaCoarseUserEQSetting(fo);
                return true;
            case GET_HA_SPEAKER_REF_TABLE:
                doGetSpeakerRefTable(fo);
                return true;
            case GET_PURETONE_GENERATOR:
                doGetPuretoneGenerator(fo);
                return true;
            case SET_PURETONE_GENERATOR:
                doSetPuretoneGenerator(fo);
                return true;
            case GET_HA_MIX_MODE_SETTING:
                doGetMixModeSetting(fo);
                return true;
            case SET_HA_MIX_MODE_SETTING:
                doSetMixModeSetting(fo);
                return true;
            case GET_HA_TUNING_MODE_STATUS:
                doGetTuningModeStatus(fo);
                return true;
            case SET_HA_TUNING_MODE_STATUS:
                doSetTuningModeStatus(fo);
                return true;
            case GET_HA_TEST_MODE_STATUS:
                doGetTestModeStatus(fo);
                return true;
            case SET_HA_TEST_MODE_STATUS:
                doSetTestModeStatus(fo);
                return true;
            case RESTORE_HA_SETTING:
                doRestoreHaSetting(fo);
                return true;
            case SET_HA_MUTE_STATUS:
                doSetMuteStatus(fo);
                return true;
            case GET_HOWLING_DETECTION_SETTING:
                doGetHowlingDetectionSetting(fo);
                return true;
            case SET_HOWLING_DETECTION_SETTING:
                doSetHowlingDetectionSetting(fo);
                return true;
            case GET_MPO_ADJUSTMENT:
                doGetMpoAdjustment(fo);
                return true;
            case SET_MPO_ADJUSTMENT:
                doSetMpoAdjustment(fo);
                return true;
            case GET_HA_INEAR_DETECTION_ONOFF:
                doGetInEarDetectionOnOff(fo);
                return true;
            case SET_HA_INEAR_DETECTION_ONOFF:
                doSetInEarDetectionOnOff(fo);
                return true;
            case GET_HA_MIC_CONTROL_CHANNEL:
                doGetMicControlChannel(fo);
                return true;
            case SET_HA_MIC_CONTROL_CHANNEL:
                doSetMicControlChannel(fo);
                return true;
            case CAL_HA_COMPENSATION:
                doCalHaCompensationInfo(fo);
                return true;
            case SAVE_HA_COMPENSATION:
                doSaveHaCompensationInfo(fo);
                return true;
            case GET_AUDIOGRAM_INFO:
                doGetHaAudiogramInfo(fo);
                return true;
            case GET_HEAR_THROUGH_MODE:
                doGetHearThroughMode(fo);
                return true;
            case SET_HEAR_THROUGH_MODE:
                doSetHearThroughMode(fo);
                return true;
            case GET_VIVID_PT_AFC_SETTING:
                doGetVividPtAfcSetting(fo);
                return true;
            case SET_VIVID_PT_AFC_SETTING:
                doSetVividPtAfcSetting(fo);
                return true;
            case GET_VIVID_PT_LDNR_SETTING:
                doGetVividPtLdnrSetting(fo);
                return true;
            case SET_VIVID_PT_LDNR_SETTING:
                doSetVividPtLdnrSetting(fo);
                return true;
            default:
                return false;
        }
    }

    /**
     * Reports on a new thread, so listener code never runs on the thread that delivered the reply.
     * Read flows, including the compensation calculation, go to onGlobalRead and then onRead. Set
     * flows, the restore, the mute set and the compensation save go to onGlobalChanged and then
     * onChanged. Any exception from these calls is logged and not rethrown.
     */
    private void doCallbackByThread(final FlowObj resultFlowObj, final LorvevelStatusCode code, final LorvevelBaseMsg msg) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    switch (resultFlowObj.getFlowEnum()) {
                        case GET_HEAR_THROUGH_SWITCH_ONOFF:
                        case GET_HA_AEA_SETTING:
                        case GET_HA_VOLUME_LEVEL_SETTING:
                        case GET_HA_RUNNING_SPECIFIC_MODE_SETTING:
                        case GET_HA_SPECIFIC_MODE_SETTING:
                        case GET_HA_WNR_ONOFF:
                        case GET_HA_BEAMFORMING_SETTING:
                        case GET_HA_AFC_SETTING:
                        case GET_HA_INR_SETTING:
                        case GET_HA_USER_EQ_SETTING:
                        case GET_HA_COARSE_USER_EQ_SETTING:
                        case GET_HA_SPEAKER_REF_TABLE:
                        case GET_PURETONE_GENERATOR:
                        case GET_HA_MIX_MODE_SETTING:
                        case GET_HA_TUNING_MODE_STATUS:
                        case GET_HA_TEST_MODE_STATUS:
                        case GET_HOWLING_DETECTION_SETTING:
                        case GET_MPO_ADJUSTMENT:
                        case GET_HA_INEAR_DETECTION_ONOFF:
                        case GET_HA_MIC_CONTROL_CHANNEL:
                        case CAL_HA_COMPENSATION:
                        case GET_AUDIOGRAM_INFO:
                        case GET_HEAR_THROUGH_MODE:
                        case GET_VIVID_PT_AFC_SETTING:
                        case GET_VIVID_PT_LDNR_SETTING:
                            // onGlobalRead is called before the flow's own listener, so a global
                            // observer sees each value first.
                            onGlobalRead(code, msg);
                            gLogger.d(TAG, "state = updateOnRead: " + resultFlowObj.getFlowEnum());
                            resultFlowObj.getListener().onRead(code, msg);
                            break;
                        case SET_HEAR_THROUGH_SWITCH_ONOFF:
                        case SET_HA_VOLUME_LEVEL_SETTING:
                        case SET_HA_SPECIFIC_MODE_SETTING:
                        case SET_HA_AEA_SETTING:
                        case SET_HA_WNR_ONOFF:
                        case SET_HA_BEAMFORMING_SETTING:
                        case SET_HA_AFC_SETTING:
                        case SET_HA_INR_SETTING:
                        case SET_HA_USER_EQ_SETTING:
                        case SET_HA_COARSE_USER_EQ_SETTING:
                        case SET_PURETONE_GENERATOR:
                        case SET_HA_MIX_MODE_SETTING:
                        case SET_HA_TUNING_MODE_STATUS:
                        case SET_HA_TEST_MODE_STATUS:
                        case RESTORE_HA_SETTING:
                        case SET_HA_MUTE_STATUS:
                        case SET_HOWLING_DETECTION_SETTING:
                        case SET_MPO_ADJUSTMENT:
                        case SET_HA_INEAR_DETECTION_ONOFF:
                        case SET_HA_MIC_CONTROL_CHANNEL:
                        case SAVE_HA_COMPENSATION:
                        case SET_HEAR_THROUGH_MODE:
                        case SET_VIVID_PT_AFC_SETTING:
                        case SET_VIVID_PT_LDNR_SETTING:
                            onGlobalChanged(code, msg);
                            gLogger.d(TAG, "state = updateOnChanged: " + resultFlowObj.getFlowEnum());
                            resultFlowObj.getListener().onChanged(code, msg);
                            break;
                        // A flow missing from both lists is finished without any listener being
                        // called, so each new flow needs a case here as well as in execFlow.
                        default:
                            break;
                    }
                } catch (Exception e) {
                    gLogger.e(e);
                }
            }
        }).start();
    }

    /**
     * Common end of every flow result: it reports to the running flow's listener and then starts
     * the next flow.
     */
    private void updateResult(LorvevelStatusCode code, LorvevelBaseMsg msg) {
        gLogger.d(TAG, "function = updateResult");

        /**
         * Notice: if you refer the variables in SDK then you
         * must lock before using and unlock after using.
         */
        try {
            // The untimed tryLock takes a free lock at once; otherwise the timed one waits up to
            // 3000 ms. If neither gets the lock, or no flow is running, nothing is reported, but
            // the queue still moves on below.
            if (mLorvevelSDK.gFairLocker.tryLock() || mLorvevelSDK.gFairLocker.tryLock(3000, TimeUnit.MILLISECONDS)) {
                if (mLorvevelSDK.mRunningFlow != null) {
                    // The running flow object is handed over now, so the callback thread keeps the
                    // right listener even after runNextFlow replaces mRunningFlow.
                    doCallbackByThread(mLorvevelSDK.mRunningFlow, code, msg);
                }
            }
        } catch (Exception e) {
            gLogger.e(e);
        } finally {
            // Unlocks only when this thread holds the lock, so a failed or interrupted try does
            // not throw IllegalMonitorStateException.
            if (mLorvevelSDK.gFairLocker.isHeldByCurrentThread()) {
                mLorvevelSDK.gFairLocker.unlock();
            }
        }
        // Called after the lock is released and whatever happened above, so every result,
        // including timeout, fail and cancel, frees the queue for the next flow.
        mLorvevelSDK.runNextFlow();
    }

    /**
     * Wraps the text as STATUS_FAIL under the flow's message ID and finishes the running flow
     * through updateResult.
     */
    final void updateFailResult(final FlowObj resultFlowObj, String message) {
        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(resultFlowObj.getMsgID());
        msg.setMsgContent("FAIL: " + message);
        updateResult(LorvevelStatusCode.STATUS_FAIL, msg);
    }

    /**
     * Same as updateFailResult, with STATUS_CANCEL. A do method that calls this must send no
     * request afterwards, because the queue has already moved on.
     */
    final void updateCancelResult(final FlowObj resultFlowObj, String message) {
        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(resultFlowObj.getMsgID());
        msg.setMsgContent("CANCEL: " + message);
        updateResult(LorvevelStatusCode.STATUS_CANCEL, msg);
    }

    @Override
    public final LorvevelHaMgr getLorvevelHaMgr() {
        return mLorvevelHaMgr;
    }

    @Override
    public final void getHearThroughSwitchOnOff(LorvevelDeviceListener listener) {
        // Public getters and setters only queue a flow and return; the answer comes later through
        // the listener. Read flows carry no parameter map.
        mLorvevelSDK.addFlow(new FlowObj(FLOW_ENUM.GET_HEAR_THROUGH_SWITCH_ONOFF, LorvevelMessageID.HEAR_THROUGH_SWITCH, listener));
    }

    /**
     * The answer arrives in notifyHearThroughSwitch; the same value can also be pushed through
     * notifyUpdateDeviceData.
     */
    final void doGetHearThroughSwitchOnOff(FlowObj fo) {
        gLogger.d(TAG, "function = doGetHearThroughSwitchOnOff-begin");
        mLorvevelHaMgr.getHearThroughSwitchOnOff();
        gLogger.d(TAG, "function = doGetHearThroughSwitchOnOff-end");
    }

    @Override
    public final void setHearThroughSwitchOnOff(int onOff, LorvevelDeviceListener listener) {
        // Parameters travel boxed in the map, and the do method unboxes them with a cast, so the
        // stored type must match that cast (here an Integer for an int).
        Map<String, Object> kv = new HashMap<>();
        kv.put(KEY_HEAR_THROUGH_SWITCH_ONOFF, onOff);
        mLorvevelSDK.addFlow(new FlowObj(FLOW_ENUM.SET_HEAR_THROUGH_SWITCH_ONOFF, LorvevelMessageID.HEAR_THROUGH_SWITCH, kv, listener));
    }

    final void doSetHearThroughSwitchOnOff(FlowObj fo) {
        gLogger.d(TAG, "function = doSetHearThroughSwitchOnOff-begin");
        int onOff = (int) fo.getParameter().get(KEY_HEAR_THROUGH_SWITCH_ONOFF);
        mLorvevelHaMgr.setHearThroughSwitchOnOff(onOff);
        gLogger.d(TAG, "function = doSetHearThroughSwitchOnOff-end");
    }

    @Override
    public final void getVolumeLevelSetting(LorvevelDeviceListener listener) {
        // Reset at queue time; the first reply of the read replaces it again in
        // notifyHaLevelModeMaxCount.
        mLorvevelHaVolumeLevelSetting = new LorvevelHaVolumeLevelSetting();
        mLorvevelSDK.addFlow(new FlowObj(FLOW_ENUM.GET_HA_VOLUME_LEVEL_SETTING, LorvevelMessageID.HA_VOLUME_LEVEL_SETTING, listener));
    }

    final void doGetVolumeLevelSetting(FlowObj fo) {
        gLogger.d(TAG, "function = doGetVolumeLevelSetting-begin");
        // No result here: the flow finishes in notifyHaVolumeIndex after the count, switch and
        // index replies have filled the shared setting.
        mLorvevelHaMgr.getHaVolumeLevelSetting();
        gLogger.d(TAG, "function = doGetVolumeLevelSetting-end");
    }

    @Override
    public final void setVolumeLevelSetting(LorvevelHaVolumeLevelSetting setting, LorvevelDeviceListener listener) {
        Map<String, Object> kv = new HashMap<>();
        // All six values are stored even when the caller means to change only one; -1 indexes are
        // checked in doSetVolumeLevelSetting.
        kv.put(KEY_HA_LEFT_LEVEL_INDEX, setting.getLeftLevelIndex());
        kv.put(KEY_HA_RIGHT_LEVEL_INDEX, setting.getRightLevelIndex());
        kv.put(KEY_HA_LEFT_VOLUME_INDEX, setting.getLeftVolumeIndex());
        kv.put(KEY_HA_RIGHT_VOLUME_INDEX, setting.getRightVolumeIndex());
        kv.put(KEY_HA_LEVEL_SYNC_SWITCH, setting.getLevelSyncSwitchOnOff());
        kv.put(KEY_HA_VOLUME_SYNC_SWITCH, setting.getVolumeSyncSwitchOnOff());
        mLorvevelSDK.addFlow(new FlowObj(FLOW_ENUM.SET_HA_VOLUME_LEVEL_SETTING, LorvevelMessageID.HA_VOLUME_LEVEL_SETTING, kv, listener));
    }

    final void doSetVolumeLevelSetting(FlowObj fo) {
        gLogger.d(TAG, "function = doSetVolumeLevelSetting-begin");
        int leftLevelIndex = (int) fo.getParameter().get(KEY_HA_LEFT_LEVEL_INDEX);
        int rightLevelIndex = (int) fo.getParameter().get(KEY_HA_RIGHT_LEVEL_INDEX);
        int leftVolumeIndex = (int) fo.getParameter().get(KEY_HA_LEFT_VOLUME_INDEX);
        int rightVolumeIndex = (int) fo.getParameter().get(KEY_HA_RIGHT_VOLUME_INDEX);
        boolean levelSyncSwitch = (boolean) fo.getParameter().get(KEY_HA_LEVEL_SYNC_SWITCH);
        boolean volumeSyncSwitch = (boolean) fo.getParameter().get(KEY_HA_VOLUME_SYNC_SWITCH);

        // Level and volume indexes must each be given for both sides or be -1 on both. Example:
        // left level 2 with right level -1 is cancelled, as is left volume -1 with right volume 5;
        // -1 on all four passes.
        if ((leftLevelIndex != -1 && rightLevelIndex == -1)
                || (leftLevelIndex == -1 && rightLevelIndex != -1)
                || (leftVolumeIndex != -1 && rightVolumeIndex == -1)
                || (leftVolumeIndex == -1 && rightVolumeIndex != -1)) {
            gLogger.d(TAG, "error = SetVolumeLevelSetting: doSetVolumeLevelSetting: invalid value of index.");
            updateCancelResult(fo, "doSetVolumeLevelSetting: invalid value of index.");
        } else {
            // The result is reported when notifyHaVolumeIndex sees this flow, and it is built from
            // these parameters.
            mLorvevelHaMgr.setHaVolumeLevelSetting(leftLevelIndex, rightLevelIndex, leftVolumeIndex, rightVolumeIndex, levelSyncSwitch, volumeSyncSwitch);
        }

        gLogger.d(TAG, "function = doSetVolumeLevelSetting-end");
    }

    @Override
    public final void getRunningSpecificModeSetting(LorvevelDeviceListener listener) {
        mLorvevelSDK.addFlow(new FlowObj(FLOW_ENUM.GET_HA_RUNNING_SPECIFIC_MODE_SETTING, LorvevelMessageID.HA_RUNNING_SPECIFIC_MODE_SETTING, listener));
    }

    /**
     * Only the index is requested here; notifyHaModeIndex asks for that mode's table, and
     * notifyHaSpecificModeTable finishes the flow.
     */
    final void doGetRunningSpecificModeSetting(FlowObj fo) {
        gLogger.d(TAG, "function = doGetRunningSpecificModeSetting-begin");
        mLorvevelHaMgr.getHaRunningModeIndex();
        gLogger.d(TAG, "function = doGetRunningSpecificModeSetting-end");
    }

    @Override
    public final void getSpecificModeSetting(int index, LorvevelDeviceListener listener) {
        Map<String, Object> kv = new HashMap<>();
        // -1 or 255 asks for every mode; any other value asks for one mode index.
        kv.put(KEY_HA_MODE_INDEX, index);
        mLorvevelSDK.addFlow(new FlowObj(FLOW_ENUM.GET_HA_SPECIFIC_MODE_SETTING, LorvevelMessageID.HA_SPECIFIC_MODE_SETTING, kv, listener));
    }

    /**
     * The list is cleared for every query. The first request is for the running index, because
     * notifyHaModeIndex issues the table requests and sets the running marker; before it, the
     * volume/level setting is read when the mode count is not yet known.
     */
    final void doGetSpecificModeSetting(FlowObj fo) {
        gLogger.d(TAG, "function = doGetSpecificModeSetting-begin");
        mLorvevelHaSpecificModeSettingList = new LinkedList<>();
        if (mModeMaxCount == 0) {
            mLorvevelHaMgr.getHaVolumeLevelSetting();
        }
        mLorvevelHaMgr.getHaRunningModeIndex();
        gLogger.d(TAG, "function = doGetSpecificModeSetting-end");
    }

    @Override
    public final void setSpecificModeSetting(LorvevelHaSpecificModeSetting setting, LorvevelDeviceListener listener) {
        Map<String, Object> kv = new HashMap<>();
        kv.put(KEY_HA_SPECIFIC_MODE_SETTING, setting);
        mLorvevelSDK.addFlow(new FlowObj(FLOW_ENUM.SET_HA_SPECIFIC_MODE_SETTING, LorvevelMessageID.HA_SPECIFIC_MODE_SETTING, kv, listener));
    }

    final void doSetSpecificModeSetting(FlowObj fo) {
        gLogger.d(TAG, "function = doSetSpecificModeSetting-begin");
        LorvevelHaSpecificModeSetting setting = (LorvevelHaSpecificModeSetting) fo.getParameter().get(KEY_HA_SPECIFIC_MODE_SETTING);
        // With no table, only the mode index is set and notifyHaModeIndex finishes the flow. With
        // a table, the index, status and every table field are sent, and the table reply finishes
        // the flow.
        if (setting.getTable() == null) {
            mLorvevelHaMgr.setHaModeIndex(setting.getIndex());
        } else {
            mLorvevelHaMgr.setHaSpecificModeTable(setting.getIndex(),
                    setting.getStatus(),
                    setting.getTable().getLeftMFAOnOff(),
                    setting.getTable().getRightMFAOnOff(),
                    setting.getTable().getLeftLowCutOnOff(),
                    setting.getTable().getRightLowCutOnOff(),
                    setting.getTable().getNROnOff(),
                    setting.getTable().getNRLevel(),
                    setting.getTable().getBeamformingOnOff());
        }
        gLogger.d(TAG, "function = doSetSpecificModeSetting-end");
    }

    @Override
    public final void getAEASetting(LorvevelDeviceListener listener) {
        mLorvevelSDK.addFlow(new FlowObj(FLOW_ENUM.GET_HA_AEA_SETTING, LorvevelMessageID.HA_AEA_SETTING, listener));
    }

    final void doGetAeaSetting(FlowObj fo) {
        gLogger.d(TAG, "function = doGetAeaSetting-begin");
        // The answer is decoded in notifyHaAeaSetting with the same layout as the AEA push.
        mLorvevelHaMgr.getAeaSetting();
        gLogger.d(TAG, "function = doGetAeaSetting-end");
    }

    @Override
    public final void setAEASetting(LorvevelHaAEASetting setting, LorvevelDeviceListener listener) {
        Map<String, Object> kv = new HashMap<>();
        kv.put(KEY_HA_AEA_ONOFF, setting.getAeaOnOff());
        kv.put(KEY_HA_AEA_NR_ONOFF, setting.getAeaNrOnOff());
        kv.put(KEY_HA_AEA_NR_LEVEL, setting.getAeaNrLevel());
        kv.put(KEY_HA_AEA_DETECTION_PERIOD, setting.getAeaDetectionPeriod());
        mLorvevelSDK.addFlow(new FlowObj(FLOW_ENUM.SET_HA_AEA_SETTING, LorvevelMessageID.HA_AEA_SETTING, kv, listener));
    }

    final void doSetAeaSetting(FlowObj fo) {
        gLogger.d(TAG, "function = doSetAeaSetting-begin");
        // Readback in notifyHaAeaSetting holds the NR level in two bits and the period in one
        // byte, so only levels 0 to 3 and periods 0 to 255 can read back unchanged.
        boolean aeaOnOff = (boolean) fo.getParameter().get(KEY_HA_AEA_ONOFF);
        boolean aeaNrOnOff = (boolean) fo.getParameter().get(KEY_HA_AEA_NR_ONOFF);
        int aeaNrLevel = (int) fo.getParameter().get(KEY_HA_AEA_NR_LEVEL);
        int aeaDetPeriod = (int) fo.getParameter().get(KEY_HA_AEA_DETECTION_PERIOD);
        mLorvevelHaMgr.setAeaSetting(aeaOnOff, aeaNrOnOff, aeaNrLevel, aeaDetPeriod);
        gLogger.d(TAG, "function = doSetAeaSetting-end");
    }

    @Override
    public final void getWnrOnOff(LorvevelDeviceListener listener) {
        mLorvevelSDK.addFlow(new FlowObj(FLOW_ENUM.GET_HA_WNR_ONOFF, LorvevelMessageID.HA_WNR_SWITCH, listener));
    }

    final void doGetWnrOnOff(FlowObj fo) {
        gLogger.d(TAG, "function = doGetWnrOnOff-begin");
        // Finishes in notifyHaWnrSwitch, which reports the switch byte as an int.
        mLorvevelHaMgr.getWnrOnOff();
        gLogger.d(TAG, "function = doGetWnrOnOff-end");
    }

    @Override
    public final void setWnrOnOff(int onOff, LorvevelDeviceListener listener) {
        Map<String, Object> kv = new HashMap<>();
        kv.put(KEY_HA_WNR_ONOFF, onOff);
        mLorvevelSDK.addFlow(new FlowObj(FLOW_ENUM.SET_HA_WNR_ONOFF, LorvevelMessageID.HA_WNR_SWITCH, kv, listener));
    }

    final void doSetWnrOnOff(FlowObj fo) {
        gLogger.d(TAG, "function = doSetWnrOnOff-begin");
        int onOff = (int) fo.getParameter().get(KEY_HA_WNR_ONOFF);
        mLorvevelHaMgr.setWnrOnOff(onOff);
        gLogger.d(TAG, "function = doSetWnrOnOff-end");
    }

    @Override
    public final void getBeamformingSetting(LorvevelDeviceListener listener) {
        mLorvevelSDK.addFlow(new FlowObj(FLOW_ENUM.GET_HA_BEAMFORMING_SETTING, LorvevelMessageID.HA_BEAMFORMING_SETTING, listener));
    }

    final void doGetBeamformingSetting(FlowObj fo) {
        gLogger.d(TAG, "function = doGetBeamformingSetting-begin");
        mLorvevelHaMgr.getBeamformingSetting();
        gLogger.d(TAG, "function = doGetBeamformingSetting-end");
    }

    @Override
    public final void setBeamformingSetting(LorvevelBeamformingSetting setting, LorvevelDeviceListener listener) {
        Map<String, Object> kv = new HashMap<>();
        kv.put(KEY_HA_BEAMFORMING_ONOFF, setting.getBeamformingOnOff());
        kv.put(KEY_HA_BEAMFORMING_MODE_CONTROL_ONOFF, setting.getbeamformingModeControlOnOff());
        mLorvevelSDK.addFlow(new FlowObj(FLOW_ENUM.SET_HA_BEAMFORMING_SETTING, LorvevelMessageID.HA_BEAMFORMING_SETTING, kv, listener));
    }

    final void doSetBeamformingSetting(FlowObj fo) {
        gLogger.d(TAG, "function = doSetBeamformingSetting-begin");
        boolean beamformingOnOff = (boolean) fo.getParameter().get(KEY_HA_BEAMFORMING_ONOFF);
        boolean beamformingModeControlOnOff = (boolean) fo.getParameter().get(KEY_HA_BEAMFORMING_MODE_CONTROL_ONOFF);
        // The two switches go in the same order as the beamforming readback bits: the main switch,
        // then mode control.
        mLorvevelHaMgr.setBeamformingSetting(beamformingOnOff, beamformingModeControlOnOff);
        gLogger.d(TAG, "function = doSetBeamformingSetting-end");
    }

    @Override
    public final void getAfcSetting(LorvevelDeviceListener listener) {
        mLorvevelSDK.addFlow(new FlowObj(FLOW_ENUM.GET_HA_AFC_SETTING, LorvevelMessageID.HA_AFC_SETTING, listener));
    }

    final void doGetAfcSetting(FlowObj fo) {
        gLogger.d(TAG, "function = doGetAfcSetting-begin");
        mLorvevelHaMgr.getAfcSetting();
        gLogger.d(TAG, "function = doGetAfcSetting-end");
    }

    @Override
    public final void setAfcSetting(LorvevelHaAfcSetting setting, LorvevelDeviceListener listener) {
        Map<String, Object> kv = new HashMap<>();
        kv.put(KEY_HA_LEFT_AFC_ONOFF, setting.getLeftAfcOnOff());
        kv.put(KEY_HA_RIGHT_AFC_ONOFF, setting.getRightAfcOnOff());
        mLorvevelSDK.addFlow(new FlowObj(FLOW_ENUM.SET_HA_AFC_SETTING, LorvevelMessageID.HA_AFC_SETTING, kv, listener));
    }

    final void doSetAfcSetting(FlowObj fo) {
        gLogger.d(TAG, "function = doSetAfcSetting-begin");
        boolean leftOnOff = (boolean) fo.getParameter().get(KEY_HA_LEFT_AFC_ONOFF);
        boolean rightOnOff = (boolean) fo.getParameter().get(KEY_HA_RIGHT_AFC_ONOFF);
        mLorvevelHaMgr.setAfcSetting(leftOnOff, rightOnOff);
        gLogger.d(TAG, "function = doSetAfcSetting-end");
    }

    @Override
    public final void getInrSetting(LorvevelDeviceListener listener) {
        mLorvevelSDK.addFlow(new FlowObj(FLOW_ENUM.GET_HA_INR_SETTING, LorvevelMessageID.HA_INR_SETTING, listener));
    }

    final void doGetInrSetting(FlowObj fo) {
        gLogger.d(TAG, "function = doGetInrSetting-begin");
        mLorvevelHaMgr.getInrSetting();
        gLogger.d(TAG, "function = doGetInrSetting-end");
    }

    @Override
    public final void setInrSetting(LorvevelHaInrSetting setting, LorvevelDeviceListener listener) {
        Map<String, Object> kv = new HashMap<>();
        kv.put(KEY_HA_LEFT_INR_ONOFF, setting.getLeftInrOnOff());
        kv.put(KEY_HA_LEFT_INR_SENSITIVITY, setting.getLeftInrSensitivity());
        kv.put(KEY_HA_LEFT_INR_INTENSITY, setting.getLeftInrIntensity());
        kv.put(KEY_HA_RIGHT_INR_ONOFF, setting.getRightInrOnOff());
        kv.put(KEY_HA_RIGHT_INR_SENSITIVITY, setting.getRightInrSensitivity());
        kv.put(KEY_HA_RIGHT_INR_INTENSITY, setting.getRightInrIntensity());
        mLorvevelSDK.addFlow(new FlowObj(FLOW_ENUM.SET_HA_INR_SETTING, LorvevelMessageID.HA_INR_SETTING, kv, listener));
    }

    final void doSetInrSetting(FlowObj fo) {
        gLogger.d(TAG, "function = doSetInrSetting-begin");
        boolean leftOnOff = (boolean) fo.getParameter().get(KEY_HA_LEFT_INR_ONOFF);
        int leftSensitivity = (int) fo.getParameter().get(KEY_HA_LEFT_INR_SENSITIVITY);
        int leftIntensity = (int) fo.getParameter().get(KEY_HA_LEFT_INR_INTENSITY);
        boolean rightOnOff = (boolean) fo.getParameter().get(KEY_HA_RIGHT_INR_ONOFF);
        int rightSensitivity = (int) fo.getParameter().get(KEY_HA_RIGHT_INR_SENSITIVITY);
        // Readback holds the sensitivity in four bits (0 to 15) and the intensity in two (0 to 3).
        int rightIntensity = (int) fo.getParameter().get(KEY_HA_RIGHT_INR_INTENSITY);
        mLorvevelHaMgr.setInrSetting(leftOnOff, leftSensitivity, leftIntensity, rightOnOff, rightSensitivity, rightIntensity);
        gLogger.d(TAG, "function = doSetInrSetting-end");
    }

    @Override
    public final void getHaUserEQSetting(LorvevelDeviceListener listener) {
        mLorvevelSDK.addFlow(new FlowObj(FLOW_ENUM.GET_HA_USER_EQ_SETTING, LorvevelMessageID.HA_EQ_INFO, listener));
    }

    final void doGetHaUserEQSetting(FlowObj fo) {
        gLogger.d(TAG, "function = doGetHaUserEQSetting-begin");
        // The plain and coarse EQ reads send the same request; notifyHaUserEQSwitch chooses the
        // 50-band or 16-band answer from the running flow.
        mLorvevelHaMgr.getUserEQSetting();
        gLogger.d(TAG, "function = doGetHaUserEQSetting-end");
    }

    @Override
    public final void setHaUserEQSetting(LorvevelHaUserEQSetting setting, LorvevelDeviceListener listener) {
        Map<String, Object> kv = new HashMap<>();
        kv.put(KEY_HA_USER_EQ_LEFT_ONOFF, setting.getLeftOnOff());
        kv.put(KEY_HA_USER_EQ_LEFT_OVERALL, setting.getLeftBand().getOverall());
        kv.put(KEY_HA_USER_EQ_LEFT_BANDS, setting.getLeftBand().getBands());
        kv.put(KEY_HA_USER_EQ_RIGHT_ONOFF, setting.getRightOnOff());
        kv.put(KEY_HA_USER_EQ_RIGHT_OVERALL, setting.getRightBand().getOverall());
        kv.put(KEY_HA_USER_EQ_RIGHT_BANDS, setting.getRightBand().getBands());
        mLorvevelSDK.addFlow(new FlowObj(FLOW_ENUM.SET_HA_USER_EQ_SETTING, LorvevelMessageID.HA_EQ_INFO, kv, listener));
    }

    final void doSetHaUserEQSetting(FlowObj fo) {
        gLogger.d(TAG, "function = doSetHaUserEQSetting-begin");
        boolean leftOnOff = (boolean) fo.getParameter().get(KEY_HA_USER_EQ_LEFT_ONOFF);
        int leftOverall = (int) fo.getParameter().get(KEY_HA_USER_EQ_LEFT_OVERALL);
        // The unchecked cast needs the band map stored by setHaUserEQSetting to be a HashMap at
        // run time.
        HashMap<Integer, Integer> leftBandMap = (HashMap<Integer, Integer>) fo.getParameter().get(KEY_HA_USER_EQ_LEFT_BANDS);

        boolean rightOnOff = (boolean) fo.getParameter().get(KEY_HA_USER_EQ_RIGHT_ONOFF);
        int rightOverall = (int) fo.getParameter().get(KEY_HA_USER_EQ_RIGHT_OVERALL);
        HashMap<Integer, Integer> rightBandMap = (HashMap<Integer, Integer>) fo.getParameter().get(KEY_HA_USER_EQ_RIGHT_BANDS);

        // Finishes in notifyHaUserEQSwitch, which reports the shared setting built from the gain
        // reply.
        mLorvevelHaMgr.setUserEQSetting(leftOnOff, leftOverall, leftBandMap, rightOnOff, rightOverall, rightBandMap);
        gLogger.d(TAG, "function = doSetHaUserEQSetting-end");
    }

    @Override
    public final void getHaCoarseUserEQInfo(LorvevelDeviceListener listener) {
        mLorvevelSDK.addFlow(new FlowObj(FLOW_ENUM.GET_HA_COARSE_USER_EQ_SETTING, LorvevelMessageID.HA_COARSE_EQ_INFO, listener));
    }

    final void doGetHaCoarseUserEQSetting(FlowObj fo) {
        gLogger.d(TAG, "function = doGetHaCoarseUserEQSetting-begin");
        mLorvevelHaMgr.getUserEQSetting();
        gLogger.d(TAG, "function = doGetHaCoarseUserEQSetting-end");
    }

    @Override
    public final void setHaCoarseUserEQInfo(LorvevelHaCoarseUserEQInfo setting, LorvevelDeviceListener listener) {
        Map<String, Object> kv = new HashMap<>();
        kv.put(KEY_HA_COARSE_USER_EQ_INFO, setting);
        mLorvevelSDK.addFlow(new FlowObj(FLOW_ENUM.SET_HA_COARSE_USER_EQ_SETTING, LorvevelMessageID.HA_COARSE_EQ_INFO, kv, listener));
    }

    final void doSetHaCoarseUserEQSetting(FlowObj fo) {
        gLogger.d(TAG, "function = doSetHaCoarseUserEQSetting-begin");
        LorvevelHaCoarseUserEQInfo setting = (LorvevelHaCoarseUserEQInfo) fo.getParameter().get(KEY_HA_COARSE_USER_EQ_INFO);
        // The loop reads exactly 16 bands from each side's array. A shorter array throws and extra
        // entries are ignored. Two bands with the same frequency collapse into one map key, and
        // the later gain is kept.
        int bandCount = 16;

        LorvevelHaEQBand[] leftEQ16 = setting.getCoarseUserEQ().getLeftBand().getBands();
        LorvevelHaEQBand[] rightEQ16 = setting.getCoarseUserEQ().getRightBand().getBands();
        HashMap<Integer, Integer> leftEQ16Map = new HashMap<>();
        HashMap<Integer, Integer> rightEQ16Map = new HashMap<>();

        for (int i = 0; i < bandCount; i++) {
            leftEQ16Map.put(leftEQ16[i].getFreq(), leftEQ16[i].getGain());
            rightEQ16Map.put(rightEQ16[i].getFreq(), rightEQ16[i].getGain());
        }

        // A null from either conversion cancels the flow, and nothing is sent to the device.
        HashMap<Integer, Integer> leftEQ50Map = mLorvevelHaMgr.convertGain16to50(leftEQ16Map);
        HashMap<Integer, Integer> rightEQ50Map = mLorvevelHaMgr.convertGain16to50(rightEQ16Map);
        if (leftEQ50Map == null || rightEQ50Map == null) {
            gLogger.d(TAG, "error = coarseUserEQSetting: HA EQ Lib convertGain16to50 fail.");
            updateCancelResult(mLorvevelSDK.mRunningFlow, "coarseUserEQSetting: HA EQ Lib convertGain16to50 fail.");
            return;
        }

        // Switches and overall gains go through unchanged. The reply is handled as a coarse read
        // would be, converted back to 16 bands.
        mLorvevelHaMgr.setUserEQSetting(setting.getCoarseUserEQ().getLeftOnOff(), setting.getCoarseUserEQ().getLeftBand().getOverall(), leftEQ50Map
                , setting.getCoarseUserEQ().getRightOnOff(), setting.getCoarseUserEQ().getRightBand().getOverall(), rightEQ50Map);
        gLogger.d(TAG, "function = doSetHaCoarseUserEQSetting-end");
    }

    @Override
    public final void getSpeakerRefTable(LorvevelDeviceListener listener) {
        mLorvevelSDK.addFlow(new FlowObj(FLOW_ENUM.GET_HA_SPEAKER_REF_TABLE, LorvevelMessageID.HA_SPEAKER_REF_TABLE, listener));
    }

    final void doGetSpeakerRefTable(FlowObj fo) {
        gLogger.d(TAG, "function = doGetSpeakerRefTable-begin");
        // Finishes in notifyHaSpeakerRefTable; this table has no set flow.
        mLorvevelHaMgr.getSpeakerRefTable();
        gLogger.d(TAG, "function = doGetSpeakerRefTable-end");
    }

    @Override
    public final void getPuretoneGenerator(LorvevelDeviceListener listener) {
        mLorvevelSDK.addFlow(new FlowObj(FLOW_ENUM.GET_PURETONE_GENERATOR, LorvevelMessageID.HA_PURETONE, listener));
    }

    final void doGetPuretoneGenerator(FlowObj fo) {
        gLogger.d(TAG, "function = doGetPuretoneGenerator-begin");
        mLorvevelHaMgr.getPuretoneGenerator();
        gLogger.d(TAG, "function = doGetPuretoneGenerator-end");
    }

    @Override
    public final void setPuretoneGenerator(LorvevelHaPuretoneSetting setting, LorvevelDeviceListener listener) {
        Map<String, Object> kv = new HashMap<>();
        kv.put(KEY_HA_PURETONE_LEFT_ONOFF, setting.getLeftOnOff());
        kv.put(KEY_HA_PURETONE_LEFT_FREQ, setting.getLeftFreq());
        kv.put(KEY_HA_PURETONE_LEFT_DBFS, setting.getLeftdbFS());
        kv.put(KEY_HA_PURETONE_RIGHT_ONOFF, setting.getRightOnOff());
        kv.put(KEY_HA_PURETONE_RIGHT_FREQ, setting.getRightFreq());
        kv.put(KEY_HA_PURETONE_RIGHT_DBFS, setting.getRightdBFS());
        mLorvevelSDK.addFlow(new FlowObj(FLOW_ENUM.SET_PURETONE_GENERATOR, LorvevelMessageID.HA_PURETONE, kv, listener));
    }

    final void doSetPuretoneGenerator(FlowObj fo) {
        gLogger.d(TAG, "function = doSetPuretoneGenerator-begin");
        boolean leftOnOff = (boolean) fo.getParameter().get(KEY_HA_PURETONE_LEFT_ONOFF);
        int leftFreq = (int) fo.getParameter().get(KEY_HA_PURETONE_LEFT_FREQ);
        // The dBFS value is unboxed as int; readback in notifyHaPuretoneGenerator keeps it as a
        // signed byte.
        int leftDbfs = (int) fo.getParameter().get(KEY_HA_PURETONE_LEFT_DBFS);
        boolean rightOnOff = (boolean) fo.getParameter().get(KEY_HA_PURETONE_RIGHT_ONOFF);
        int rightFreq = (int) fo.getParameter().get(KEY_HA_PURETONE_RIGHT_FREQ);
        int rightDbfs = (int) fo.getParameter().get(KEY_HA_PURETONE_RIGHT_DBFS);
        mLorvevelHaMgr.setPuretoneGenerator(leftOnOff, leftFreq, leftDbfs, rightOnOff, rightFreq, rightDbfs);
        gLogger.d(TAG, "function = doSetPuretoneGenerator-end");
    }

    @Override
    public final void getMixModeSetting(LorvevelDeviceListener listener) {
        mLorvevelSDK.addFlow(new FlowObj(FLOW_ENUM.GET_HA_MIX_MODE_SETTING, LorvevelMessageID.HA_MIX_MODE_SETTING, listener));
    }

    final void doGetMixModeSetting(FlowObj fo) {
        gLogger.d(TAG, "function = doGetMixModeSetting-begin");
        mLorvevelHaMgr.getMixModeSetting();
        gLogger.d(TAG, "function = doGetMixModeSetting-end");
    }

    @Override
    public final void setMixModeSetting(LorvevelHaMixModeSetting setting, LorvevelDeviceListener listener) {
        Map<String, Object> kv = new HashMap<>();
        // Three parameter groups, each flattened into seven keys prefixed with its group name, so
        // the do method can rebuild them.
        LorvevelHaMixModeParameter a2dpParam = setting.getA2dpParam();
        kv.put(KEY_HA_MIXMODE_A2DP_ONOFF, a2dpParam.getOnOff());
        kv.put(KEY_HA_MIXMODE_A2DP_LEFT_DRC_ONOFF, a2dpParam.getLeftDrcOnOff());
        kv.put(KEY_HA_MIXMODE_A2DP_RIGHT_DRC_ONOFF, a2dpParam.getRightDrcOnOff());
        kv.put(KEY_HA_MIXMODE_A2DP_LEFT_MFA_ONOFF, a2dpParam.getLeftMfaOnOff());
        kv.put(KEY_HA_MIXMODE_A2DP_RIGHT_MFA_ONOFF, a2dpParam.getRightMfaOnOff());
        kv.put(KEY_HA_MIXMODE_A2DP_LEFT_GAIN, a2dpParam.getLeftGain());
        kv.put(KEY_HA_MIXMODE_A2DP_RIGHT_GAIN, a2dpParam.getRightGain());

        LorvevelHaMixModeParameter scoParam = setting.getScoParam();
        kv.put(KEY_HA_MIXMODE_SCO_ONOFF, scoParam.getOnOff());
        kv.put(KEY_HA_MIXMODE_SCO_LEFT_DRC_ONOFF, scoParam.getLeftDrcOnOff());
        kv.put(KEY_HA_MIXMODE_SCO_RIGHT_DRC_ONOFF, scoParam.getRightDrcOnOff());
        kv.put(KEY_HA_MIXMODE_SCO_LEFT_MFA_ONOFF, scoParam.getLeftMfaOnOff());
        kv.put(KEY_HA_MIXMODE_SCO_RIGHT_MFA_ONOFF, scoParam.getRightMfaOnOff());
        kv.put(KEY_HA_MIXMODE_SCO_LEFT_GAIN, scoParam.getLeftGain());
        kv.put(KEY_HA_MIXMODE_SCO_RIGHT_GAIN, scoParam.getRightGain());

        LorvevelHaMixModeParameter vpParam = setting.getVpParam();
        kv.put(KEY_HA_MIXMODE_VP_ONOFF, vpParam.getOnOff());
        kv.put(KEY_HA_MIXMODE_VP_LEFT_DRC_ONOFF, vpParam.getLeftDrcOnOff());
        kv.put(KEY_HA_MIXMODE_VP_RIGHT_DRC_ONOFF, vpParam.getRightDrcOnOff());
        kv.put(KEY_HA_MIXMODE_VP_LEFT_MFA_ONOFF, vpParam.getLeftMfaOnOff());
        kv.put(KEY_HA_MIXMODE_VP_RIGHT_MFA_ONOFF, vpParam.getRightMfaOnOff());
        kv.put(KEY_HA_MIXMODE_VP_LEFT_GAIN, vpParam.getLeftGain());
        kv.put(KEY_HA_MIXMODE_VP_RIGHT_GAIN, vpParam.getRightGain());

        mLorvevelSDK.addFlow(new FlowObj(FLOW_ENUM.SET_HA_MIX_MODE_SETTING, LorvevelMessageID.HA_MIX_MODE_SETTING, kv, listener));
    }

    final void doSetMixModeSetting(FlowObj fo) {
        gLogger.d(TAG, "function = doSetMixModeSetting-begin");
        boolean a2dpOnOff = (boolean) fo.getParameter().get(KEY_HA_MIXMODE_A2DP_ONOFF);
        boolean a2dpLeftDrcOnOff = (boolean) fo.getParameter().get(KEY_HA_MIXMODE_A2DP_LEFT_DRC_ONOFF);
        boolean a2dpRightDrcOnOff = (boolean) fo.getParameter().get(KEY_HA_MIXMODE_A2DP_RIGHT_DRC_ONOFF);
        boolean a2dpLeftMfaOnOff = (boolean) fo.getParameter().get(KEY_HA_MIXMODE_A2DP_LEFT_MFA_ONOFF);
        boolean a2dpRightMfaOnOff = (boolean) fo.getParameter().get(KEY_HA_MIXMODE_A2DP_RIGHT_MFA_ONOFF);
        int a2dpLeftGain = (int) fo.getParameter().get(KEY_HA_MIXMODE_A2DP_LEFT_GAIN);
        int a2dpRightGain = (int) fo.getParameter().get(KEY_HA_MIXMODE_A2DP_RIGHT_GAIN);

        boolean scoOnOff = (boolean) fo.getParameter().get(KEY_HA_MIXMODE_SCO_ONOFF);
        boolean scoLeftDrcOnOff = (boolean) fo.getParameter().get(KEY_HA_MIXMODE_SCO_LEFT_DRC_ONOFF);
        boolean scoRightDrcOnOff = (boolean) fo.getParameter().get(KEY_HA_MIXMODE_SCO_RIGHT_DRC_ONOFF);
        boolean scoLeftMfaOnOff = (boolean) fo.getParameter().get(KEY_HA_MIXMODE_SCO_LEFT_MFA_ONOFF);
        boolean scoRightMfaOnOff = (boolean) fo.getParameter().get(KEY_HA_MIXMODE_SCO_RIGHT_MFA_ONOFF);
        int scoLeftGain = (int) fo.getParameter().get(KEY_HA_MIXMODE_SCO_LEFT_GAIN);
        int scoRightGain = (int) fo.getParameter().get(KEY_HA_MIXMODE_SCO_RIGHT_GAIN);

        boolean vpOnOff = (boolean) fo.getParameter().get(KEY_HA_MIXMODE_VP_ONOFF);
        boolean vpLeftDrcOnOff = (boolean) fo.getParameter().get(KEY_HA_MIXMODE_VP_LEFT_DRC_ONOFF);
        boolean vpRightDrcOnOff = (boolean) fo.getParameter().get(KEY_HA_MIXMODE_VP_RIGHT_DRC_ONOFF);
        boolean vpLeftMfaOnOff = (boolean) fo.getParameter().get(KEY_HA_MIXMODE_VP_LEFT_MFA_ONOFF);
        boolean vpRightMfaOnOff = (boolean) fo.getParameter().get(KEY_HA_MIXMODE_VP_RIGHT_MFA_ONOFF);
        int vpLeftGain = (int) fo.getParameter().get(KEY_HA_MIXMODE_VP_LEFT_GAIN);
        int vpRightGain = (int) fo.getParameter().get(KEY_HA_MIXMODE_VP_RIGHT_GAIN);

        // HaMixModeParameter takes each side's DRC, MFA and gain in that order, left side first,
        // the same order the readback uses for LorvevelHaMixModeParameter.
        HaMixModeParameter a2dpParam = new HaMixModeParameter(a2dpOnOff, a2dpLeftDrcOnOff, a2dpLeftMfaOnOff, a2dpLeftGain, a2dpRightDrcOnOff, a2dpRightMfaOnOff, a2dpRightGain);
        HaMixModeParameter scoParam = new HaMixModeParameter(scoOnOff, scoLeftDrcOnOff, scoLeftMfaOnOff, scoLeftGain, scoRightDrcOnOff, scoRightMfaOnOff, scoRightGain);
        HaMixModeParameter vpParam = new HaMixModeParameter(vpOnOff, vpLeftDrcOnOff, vpLeftMfaOnOff, vpLeftGain, vpRightDrcOnOff, vpRightMfaOnOff, vpRightGain);

        mLorvevelHaMgr.setMixModeSetting(a2dpParam, scoParam, vpParam);
        gLogger.d(TAG, "function = doSetMixModeSetting-end");
    }

    @Override
    public final void getHearingTuningModeStatus(LorvevelDeviceListener listener) {
        mLorvevelSDK.addFlow(new FlowObj(FLOW_ENUM.GET_HA_TUNING_MODE_STATUS, LorvevelMessageID.HA_TUNING_MODE_STATUS, listener));
    }

    final void doGetTuningModeStatus(FlowObj fo) {
        gLogger.d(TAG, "function = doGetTuningModeStatus-begin");
        mLorvevelHaMgr.getTuningModeStatus();
        gLogger.d(TAG, "function = doGetTuningModeStatus-end");
    }

    @Override
    public final void setHearingTuningModeStatus(LorvevelHaStatus status, LorvevelDeviceListener listener) {
        Map<String, Object> kv = new HashMap<>();
        kv.put(KEY_HA_TUNINGMODE_STATUS, status);
        mLorvevelSDK.addFlow(new FlowObj(FLOW_ENUM.SET_HA_TUNING_MODE_STATUS, LorvevelMessageID.HA_TUNING_MODE_STATUS, kv, listener));
    }

    final void doSetTuningModeStatus(FlowObj fo) {
        gLogger.d(TAG, "function = doSetTuningModeStatus-begin");
        LorvevelHaStatus status = (LorvevelHaStatus) fo.getParameter().get(KEY_HA_TUNINGMODE_STATUS);
        // The tuning status goes to the device as two values, left then right, while readback
        // packs them into bits 0 and 1.
        mLorvevelHaMgr.setTuningModeStatus(status.getLeftStatus(), status.getRightStatus());
        gLogger.d(TAG, "function = doSetTuningModeStatus-end");
    }

    @Override
    public final void getTestModeStatus(LorvevelDeviceListener listener) {
        mLorvevelSDK.addFlow(new FlowObj(FLOW_ENUM.GET_HA_TEST_MODE_STATUS, LorvevelMessageID.HA_TEST_MODE_STATUS, listener));
    }

    final void doGetTestModeStatus(FlowObj fo) {
        gLogger.d(TAG, "function = doGetTestModeStatus-begin");
        mLorvevelHaMgr.getTestModeStatus();
        gLogger.d(TAG, "function = doGetTestModeStatus-end");
    }

    @Override
    public final void setTestModeStatus(int status, LorvevelDeviceListener listener) {
        Map<String, Object> kv = new HashMap<>();
        kv.put(KEY_HA_TESTMODE_STATUS, status);
        mLorvevelSDK.addFlow(new FlowObj(FLOW_ENUM.SET_HA_TEST_MODE_STATUS, LorvevelMessageID.HA_TEST_MODE_STATUS, kv, listener));
    }

    final void doSetTestModeStatus(FlowObj fo) {
        gLogger.d(TAG, "function = doSetTestModeStatus-begin");
        int status = (int) fo.getParameter().get(KEY_HA_TESTMODE_STATUS);
        mLorvevelHaMgr.setTestModeStatus(status);
        gLogger.d(TAG, "function = doSetTestModeStatus-end");
    }

    @Override
    public final void restoreHearingAidSetting(int type, LorvevelDeviceListener listener) {
        Map<String, Object> kv = new HashMap<>();
        kv.put(KEY_HA_RESTORE_TYPE, type);
        mLorvevelSDK.addFlow(new FlowObj(FLOW_ENUM.RESTORE_HA_SETTING, LorvevelMessageID.HA_RESTORE_SETTING, kv, listener));
    }

    final void doRestoreHaSetting(FlowObj fo) {
        gLogger.d(TAG, "function = doRestoreHaSetting-begin");
        int type = (int) fo.getParameter().get(KEY_HA_RESTORE_TYPE);
        // The restore type is passed through unchanged; the reply echoes a type byte that is
        // reported as an int.
        mLorvevelHaMgr.restoreHaSetting(type);
        gLogger.d(TAG, "function = doRestoreHaSetting-end");
    }

    @Override
    public final void setMuteStatus(LorvevelHaStatus status, LorvevelDeviceListener listener) {
        Map<String, Object> kv = new HashMap<>();
        kv.put(KEY_HA_LEFT_MUTE_STATUS, status.getLeftStatus());
        kv.put(KEY_HA_RIGHT_MUTE_STATUS, status.getRightStatus());
        mLorvevelSDK.addFlow(new FlowObj(FLOW_ENUM.SET_HA_MUTE_STATUS, LorvevelMessageID.HA_MUTE_STATUS, kv, listener));
    }

    final void doSetMuteStatus(FlowObj fo) {
        gLogger.d(TAG, "function = doSetMuteStatus-begin");
        int leftStatus = (int) fo.getParameter().get(KEY_HA_LEFT_MUTE_STATUS);
        int rightStatus = (int) fo.getParameter().get(KEY_HA_RIGHT_MUTE_STATUS);
        mLorvevelHaMgr.setMuteStatus(leftStatus, rightStatus);
        gLogger.d(TAG, "function = doSetMuteStatus-end");
    }

    @Override
    public final void getHowlingDetectionSetting(LorvevelDeviceListener listener) {
        mLorvevelSDK.addFlow(new FlowObj(FLOW_ENUM.GET_HOWLING_DETECTION_SETTING, LorvevelMessageID.HA_HOWLING_DETECTION_STATUS, listener));
    }

    final void doGetHowlingDetectionSetting(FlowObj fo) {
        gLogger.d(TAG, "function = doGetHowlingDetectionSetting-begin");
        mLorvevelHaMgr.getHowlingDetectionSetting();
        gLogger.d(TAG, "function = doGetHowlingDetectionSetting-end");
    }

    @Override
    public final void setHowlingDetectionSetting(LorvevelHaHowlingDetectionSetting setting, LorvevelDeviceListener listener) {
        Map<String, Object> kv = new HashMap<>();
        kv.put(KEY_HA_HOWLING_DETECTION_ONOFF, setting.getEnable());
        kv.put(KEY_HA_HOWLING_DETECTION_FRAME_SIZE, setting.getSuppressionFrameSize());
        mLorvevelSDK.addFlow(new FlowObj(FLOW_ENUM.SET_HOWLING_DETECTION_SETTING, LorvevelMessageID.HA_HOWLING_DETECTION_STATUS, kv, listener));
    }

    final void doSetHowlingDetectionSetting(FlowObj fo) {
        gLogger.d(TAG, "function = doSetHowlingDetectionSetting-begin");
        boolean enable = (boolean) fo.getParameter().get(KEY_HA_HOWLING_DETECTION_ONOFF);
        int frameSize = (int) fo.getParameter().get(KEY_HA_HOWLING_DETECTION_FRAME_SIZE);
        mLorvevelHaMgr.setHowlingDetectionSetting(enable, frameSize);
        gLogger.d(TAG, "function = doSetHowlingDetectionSetting-end");
    }

    @Override
    public final void getMpoAdjustment(LorvevelDeviceListener listener) {
        mLorvevelSDK.addFlow(new FlowObj(FLOW_ENUM.GET_MPO_ADJUSTMENT, LorvevelMessageID.HA_MPO_ADJUSTMENT_STATUS, listener));
    }

    final void doGetMpoAdjustment(FlowObj fo) {
        gLogger.d(TAG, "function = doGetMpoAdjustment-begin");
        mLorvevelHaMgr.getMpoAdjustmentSetting();
        gLogger.d(TAG, "function = doGetMpoAdjustment-end");
    }

    @Override
    public final void setMpoAdjustment(LorvevelHaMpoAdjustmentSetting setting, LorvevelDeviceListener listener) {
        Map<String, Object> kv = new HashMap<>();
        kv.put(KEY_HA_MPO_ADJUSTMENT_ONOFF, setting.getOnOff());
        kv.put(KEY_HA_MPO_ADJUSTMENT_VALUE, setting.getAdjustmentValue());
        mLorvevelSDK.addFlow(new FlowObj(FLOW_ENUM.SET_MPO_ADJUSTMENT, LorvevelMessageID.HA_MPO_ADJUSTMENT_STATUS, kv, listener));
    }

    final void doSetMpoAdjustment(FlowObj fo) {
        gLogger.d(TAG, "function = doSetMpoAdjustment-begin");
        boolean onOff = (boolean) fo.getParameter().get(KEY_HA_MPO_ADJUSTMENT_ONOFF);
        int adjustmentValue = (int) fo.getParameter().get(KEY_HA_MPO_ADJUSTMENT_VALUE);
        // Readback puts the switch in bit 0 and the adjustment, signed, in the bits above it.
        mLorvevelHaMgr.setMpoAdjustmentSetting(onOff, adjustmentValue);
        gLogger.d(TAG, "function = doSetMpoAdjustment-end");
    }

    @Override
    public final void getInearDetectionOnOff(LorvevelDeviceListener listener) {
        mLorvevelSDK.addFlow(new FlowObj(FLOW_ENUM.GET_HA_INEAR_DETECTION_ONOFF, LorvevelMessageID.HA_INEAR_DETECTION_SWITCH, listener));
    }

    final void doGetInEarDetectionOnOff(FlowObj fo) {
        gLogger.d(TAG, "function = doGetInEarDetectionOnOff-begin");
        mLorvevelHaMgr.getInearDetectionOnOff();
        gLogger.d(TAG, "function = doGetInEarDetectionOnOff-end");
    }

    @Override
    public final void setInearDetectionOnOff(int onOff, LorvevelDeviceListener listener) {
        Map<String, Object> kv = new HashMap<>();
        kv.put(KEY_HA_INEAR_DETECTION_ONOFF, onOff);
        mLorvevelSDK.addFlow(new FlowObj(FLOW_ENUM.SET_HA_INEAR_DETECTION_ONOFF, LorvevelMessageID.HA_INEAR_DETECTION_SWITCH, kv, listener));
    }

    final void doSetInEarDetectionOnOff(FlowObj fo) {
        gLogger.d(TAG, "function = doSetInEarDetectionOnOff-begin");
        int onOff = (int) fo.getParameter().get(KEY_HA_INEAR_DETECTION_ONOFF);
        mLorvevelHaMgr.setInearDetectionOnOff(onOff);
        gLogger.d(TAG, "function = doSetInEarDetectionOnOff-end");
    }

    @Override
    public final void getHaMicControlChannel(LorvevelDeviceListener listener) {
        mLorvevelSDK.addFlow(new FlowObj(FLOW_ENUM.GET_HA_MIC_CONTROL_CHANNEL, LorvevelMessageID.HA_MIC_CONTROL_CHANNEL, listener));
    }

    final void doGetMicControlChannel(FlowObj fo) {
        gLogger.d(TAG, "function = doGetMicControlChannel-begin");
        mLorvevelHaMgr.getMicControlChannel();
        gLogger.d(TAG, "function = doGetMicControlChannel-end");
    }

    @Override
    public final void setHaMicControlChannel(int index, LorvevelDeviceListener listener) {
        Map<String, Object> kv = new HashMap<>();
        kv.put(KEY_HA_MIC_CONTROL_CHANNEL, index);
        mLorvevelSDK.addFlow(new FlowObj(FLOW_ENUM.SET_HA_MIC_CONTROL_CHANNEL, LorvevelMessageID.HA_MIC_CONTROL_CHANNEL, kv, listener));
    }

    final void doSetMicControlChannel(FlowObj fo) {
        gLogger.d(TAG, "function = doSetMicControlChannel-begin");
        int index = (int) fo.getParameter().get(KEY_HA_MIC_CONTROL_CHANNEL);
        // The channel index is sent as given; the same value can also come back as a push through
        // notifyUpdateDeviceData.
        mLorvevelHaMgr.setMicControlChannel(index);
        gLogger.d(TAG, "function = doSetMicControlChannel-end");
    }

    @Override
    public final void calculateHearingAidCompensation(LorvevelHaAudiogramInfo setting, LorvevelDeviceListener listener) {
        Map<String, Object> kv = new HashMap<>();
        kv.put(KEY_HA_AUDIOGRAM_INFO, setting);
        mLorvevelSDK.addFlow(new FlowObj(FLOW_ENUM.CAL_HA_COMPENSATION, LorvevelMessageID.HA_COMPENSATION_INFO, kv, listener));
    }

    /**
     * Computes the compensation locally from the audiogram and sends nothing to the device. It
     * therefore finishes the flow itself inside execFlow, by cancel or by updateResult.
     */
    final void doCalHaCompensationInfo(FlowObj fo) {
        gLogger.d(TAG, "function = doCalHaCompensationInfo-begin");
        LorvevelHaAudiogramInfo setting = (LorvevelHaAudiogramInfo) fo.getParameter().get(KEY_HA_AUDIOGRAM_INFO);
        /*Check input*/
        if (setting.getLeftAudiogram() == null || setting.getLeftAudiogram().length < 7
                || setting.getRightAudiogram() == null || setting.getRightAudiogram().length < 7
                || setting.getLeftFog() == null
                || setting.getRightFog() == null) {
            gLogger.d(TAG, "error = doCalHaCompensationInfo: invalid input.");
            updateCancelResult(mLorvevelSDK.mRunningFlow, "doCalHaCompensationInfo: invalid input.");
            return;
        }

        int[] leftHearingLevel = new int[7];
        int[] rightHearingLevel = new int[7];

        for (int i = 0; i < 7; i++) {
            leftHearingLevel[i] = setting.getLeftAudiogram()[i].getLevel();
            rightHearingLevel[i] = setting.getRightAudiogram()[i].getLevel();
        }

        // For each side the manager returns an array. Element 0 is read as an int index and
        // element 1 as a double array of at least seven gains, one per audiogram point.
        Object[] leftCalResult = mLorvevelHaMgr.calHaCompensationInfo(setting.getLeftFog(), leftHearingLevel);
        Object[] rightCalResult = mLorvevelHaMgr.calHaCompensationInfo(setting.getRightFog(), rightHearingLevel);

        HashMap<Integer, Integer> leftBandMap = new HashMap<>();
        HashMap<Integer, Integer> rightBandMap = new HashMap<>();

        for (int i = 0; i < 7; i++) {
            // Gains are cut to int toward zero: 12.7 becomes 12 and -3.9 becomes -3. Keys are the
            // audiogram frequencies, so two points at one frequency leave a single band.
            leftBandMap.put(setting.getLeftAudiogram()[i].getFreq(), (int) ((double[]) leftCalResult[1])[i]);
            rightBandMap.put(setting.getRightAudiogram()[i].getFreq(), (int) ((double[]) rightCalResult[1])[i]);
        }

        /*convert gain 7 to 50*/
        HashMap<Integer, Integer> leftEQ50Map = mLorvevelHaMgr.convertGain7to50(leftBandMap);
        HashMap<Integer, Integer> rightEQ50Map = mLorvevelHaMgr.convertGain7to50(rightBandMap);

        if (leftEQ50Map == null || rightEQ50Map == null) {
            gLogger.d(TAG, "error = coarseUserEQSetting: HA EQ Lib convertGain7to50 fail.");
            updateCancelResult(mLorvevelSDK.mRunningFlow, "coarseUserEQSetting: HA EQ Lib convertGain7to50 fail.");
            return;
        }
        /*user EQ overall is left at 0*/
        int overall = 0;
        LorvevelHaUserEQPayload leftPayload = new LorvevelHaUserEQPayload(overall, leftEQ50Map);
        LorvevelHaUserEQPayload rightPayload = new LorvevelHaUserEQPayload(overall, rightEQ50Map);
        // Both EQ switches are on in the computed result. The result goes back to the caller and
        // is only written to the device through saveHearingAidCompensation.
        LorvevelHaUserEQSetting userEQSetting = new LorvevelHaUserEQSetting(true, leftPayload, true, rightPayload);

        LorvevelHaCompensationInfo finalResult = new LorvevelHaCompensationInfo(
                setting.getLeftAudiogram(), setting.getRightAudiogram(), (int) leftCalResult[0], (int) rightCalResult[0], userEQSetting);

        /*Return final result.*/
        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.HA_COMPENSATION_INFO);
        msg.setMsgContent(finalResult);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        gLogger.d(TAG, "function = doCalHaCompensationInfo-end");
    }

    @Override
    public final void saveHearingAidCompensation(LorvevelHaCompensationInfo info, LorvevelDeviceListener listener) {
        Map<String, Object> kv = new HashMap<>();
        kv.put(KEY_HA_COMPENSATION_INFO, info);
        mLorvevelSDK.addFlow(new FlowObj(FLOW_ENUM.SAVE_HA_COMPENSATION, LorvevelMessageID.HA_COMPENSATION_INFO, kv, listener));
    }

    final void doSaveHaCompensationInfo(FlowObj fo) {
        gLogger.d(TAG, "function = doSaveHaCompensationInfo-begin");

        // Saving is cancelled when no partner is connected, before any request is sent.
        if (!mLorvevelSDK.isPartnerExisting()) {
            gLogger.d(TAG, "error = doSaveHaCompensationInfo: partner does not exist.");
            updateCancelResult(fo, "doSaveHaCompensationInfo: partner does not exist.");
            return;
        }

        LorvevelHaCompensationInfo compensationInfo = (LorvevelHaCompensationInfo) fo.getParameter().get(KEY_HA_COMPENSATION_INFO);
        /*assume leftBand = 7*/
        HashMap<Integer, Integer> leftBandMap = new HashMap<>();
        HashMap<Integer, Integer> rightBandMap = new HashMap<>();
        for (int i = 0; i < 7; i++) {
            leftBandMap.put(compensationInfo.getLeftAudiogram()[i].getFreq(), compensationInfo.getLeftAudiogram()[i].getLevel());
            rightBandMap.put(compensationInfo.getRightAudiogram()[i].getFreq(), compensationInfo.getRightAudiogram()[i].getLevel());
        }

        // When the agent is the right-side device the right map is passed first, so the first map
        // matches the agent's side. The indexes and user EQ arguments stay in left-right order in
        // both branches. The flow finishes in notifyHaUserEQSwitch.
        if (mLorvevelSDK.isAgentRightSideDevice()) {
            mLorvevelHaMgr.saveHaCompensationInfo(rightBandMap, leftBandMap,
                    compensationInfo.getLeftIndex(), compensationInfo.getRightIndex(),
                    compensationInfo.getUserEQ().getLeftOnOff(), compensationInfo.getUserEQ().getLeftBand().getOverall(), compensationInfo.getUserEQ().getLeftBand().getBands(),
                    compensationInfo.getUserEQ().getRightOnOff(), compensationInfo.getUserEQ().getRightBand().getOverall(), compensationInfo.getUserEQ().getRightBand().getBands());
        } else {
            mLorvevelHaMgr.saveHaCompensationInfo(leftBandMap, rightBandMap,
                    compensationInfo.getLeftIndex(), compensationInfo.getRightIndex(),
                    compensationInfo.getUserEQ().getLeftOnOff(), compensationInfo.getUserEQ().getLeftBand().getOverall(), compensationInfo.getUserEQ().getLeftBand().getBands(),
                    compensationInfo.getUserEQ().getRightOnOff(), compensationInfo.getUserEQ().getRightBand().getOverall(), compensationInfo.getUserEQ().getRightBand().getBands());
        }

        gLogger.d(TAG, "function = doSaveHaCompensationInfo-end");
    }

    @Override
    public final void getAudiogramInfo(LorvevelDeviceListener listener) {
        mLorvevelSDK.addFlow(new FlowObj(FLOW_ENUM.GET_AUDIOGRAM_INFO, LorvevelMessageID.HA_AUDIOGRAM_INFO, listener));
    }

    final void doGetHaAudiogramInfo(FlowObj fo) {
        gLogger.d(TAG, "function = doGetHaAudiogramInfo-begin");

        // The reply pairs agent and partner points, so without a partner the read is cancelled
        // rather than left waiting.
        if (!mLorvevelSDK.isPartnerExisting()) {
            gLogger.d(TAG, "error = doGetHaAudiogramInfo: partner does not exist.");
            updateCancelResult(fo, "doGetHaAudiogramInfo: partner does not exist.");
            return;
        }

        mLorvevelHaMgr.getHaAudiogramInfo();
        gLogger.d(TAG, "function = doGetHaAudiogramInfo-end");
    }

    @Override
    public final void setHaEQUtilsFreqs(double[] leftFreqs, double[] rightFreqs) {
        // Passed straight to the manager and not queued as a flow, so it runs at once on the
        // caller's thread, outside the flow order, and reports nothing.
        mLorvevelHaMgr.setHaEQUtilsFreqs(leftFreqs, rightFreqs);
    }

    @Override
    public final void getHearThroughMode(LorvevelDeviceListener listener) {
        mLorvevelSDK.addFlow(new FlowObj(FLOW_ENUM.GET_HEAR_THROUGH_MODE, LorvevelMessageID.HEAR_THROUGH_MODE, listener));
    }

    final void doGetHearThroughMode(FlowObj fo) {
        gLogger.d(TAG, "function = doGetHearThroughMode-begin");
        // Finishes in notifyHearThroughMode; unlike the hear-through switch, the mode has no push
        // path in notifyUpdateDeviceData.
        mLorvevelHaMgr.getHearThroughMode();
        gLogger.d(TAG, "function = doGetHearThroughMode-end");
    }

    @Override
    public final void setHearThroughMode(int mode, LorvevelDeviceListener listener) {
        Map<String, Object> kv = new HashMap<>();
        kv.put(KEY_HEAR_THROUGH_MODE, mode);
        mLorvevelSDK.addFlow(new FlowObj(FLOW_ENUM.SET_HEAR_THROUGH_MODE, LorvevelMessageID.HEAR_THROUGH_MODE, kv, listener));
    }

    final void doSetHearThroughMode(FlowObj fo) {
        gLogger.d(TAG, "function = doSetHearThroughMode-begin");
        int mode = (int) fo.getParameter().get(KEY_HEAR_THROUGH_MODE);
        mLorvevelHaMgr.setHearThroughMode(mode);
        gLogger.d(TAG, "function = doSetHearThroughMode-end");
    }

    @Override
    public void getVividPtAfcSetting(LorvevelDeviceListener listener) {
        mLorvevelSDK.addFlow(new FlowObj(FLOW_ENUM.GET_VIVID_PT_AFC_SETTING, LorvevelMessageID.VIVID_PT_AFC_SETTING, listener));
    }

    final void doGetVividPtAfcSetting(FlowObj fo) {
        gLogger.d(TAG, "function = doGetVividPtAfcSetting-begin");
        // The Vivid PT AFC and LDNR reads finish in notifyVividPtAfcSetting and
        // notifyVividPtLdnrSetting, each reporting one byte as an int.
        mLorvevelHaMgr.getVividPtAfcSetting();
        gLogger.d(TAG, "function = doGetVividPtAfcSetting-end");
    }

    @Override
    public void setVividPtAfcSetting(int onOff, LorvevelDeviceListener listener) {
        Map<String, Object> kv = new HashMap<>();
        kv.put(KEY_VIVID_PT_AFC_ONOFF, onOff);
        mLorvevelSDK.addFlow(new FlowObj(FLOW_ENUM.SET_VIVID_PT_AFC_SETTING, LorvevelMessageID.VIVID_PT_AFC_SETTING, kv, listener));
    }

    final void doSetVividPtAfcSetting(FlowObj fo) {
        gLogger.d(TAG, "function = doSetVividPtAfcSetting-begin");
        int onOff = (int) fo.getParameter().get(KEY_VIVID_PT_AFC_ONOFF);
        mLorvevelHaMgr.setVividPtAfcSetting(onOff);
        gLogger.d(TAG, "function = doSetVividPtAfcSetting-end");
    }

    @Override
    public void getVividPtLdnrSetting(LorvevelDeviceListener listener) {
        mLorvevelSDK.addFlow(new FlowObj(FLOW_ENUM.GET_VIVID_PT_LDNR_SETTING, LorvevelMessageID.VIVID_PT_LDNR_SETTING, listener));
    }

    final void doGetVividPtLdnrSetting(FlowObj fo) {
        gLogger.d(TAG, "function = doGetVividPtLdnrSetting-begin");
        mLorvevelHaMgr.getVividPtLdnrSetting();
        gLogger.d(TAG, "function = doGetVividPtLdnrSetting-end");
    }

    @Override
    public void setVividPtLdnrSetting(int onOff, LorvevelDeviceListener listener) {
        Map<String, Object> kv = new HashMap<>();
        kv.put(KEY_VIVID_PT_LDNR_ONOFF, onOff);
        mLorvevelSDK.addFlow(new FlowObj(FLOW_ENUM.SET_VIVID_PT_LDNR_SETTING, LorvevelMessageID.VIVID_PT_LDNR_SETTING, kv, listener));
    }

    final void doSetVividPtLdnrSetting(FlowObj fo) {
        gLogger.d(TAG, "function = doSetVividPtLdnrSetting-begin");
        int onOff = (int) fo.getParameter().get(KEY_VIVID_PT_LDNR_ONOFF);
        mLorvevelHaMgr.setVividPtLdnrSetting(onOff);
        gLogger.d(TAG, "function = doSetVividPtLdnrSetting-end");
    }

    @Override
    public int[][] calculateHlcWithFakePrescription(int[] againLevel, double[] inputGain) {
        // A direct calculation call, not a flow; it runs on the caller's thread and touches no
        // shared state here.
        return mLorvevelHaMgr.calculateHlcWithFakePrescription(againLevel, inputGain);
    }

    @Override
    public byte[] transformHlcToNvKeyData(int[] inputGain, int[] leak) {
        // Each int is narrowed to its low eight bits: 200 becomes -56 as a byte, 300 becomes 44,
        // and -1 stays 0xFF.
        int[] intAry = mLorvevelHaMgr.transformHlcToNvKeyData(inputGain, leak);
        byte[] byteAry = new byte[intAry.length];
        for (int i = 0; i < intAry.length; i++) {
            byteAry[i] = (byte) intAry[i];
        }
        return byteAry;
    }
}
