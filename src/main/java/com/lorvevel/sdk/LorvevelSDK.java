package com.lorvevel.sdk;

import android.content.Context;

import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.sdk.api.control.CommonControl;
import com.lorvevel.sdk.api.control.DeviceControl;
import com.lorvevel.sdk.api.ota.LorvevelFOTAControl;
import com.lorvevel.sdk.api.utils.ChipType;
import com.lorvevel.sdk.api.utils.DeviceType;
import com.lorvevel.sdk.api.utils.FotaStatus;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Entry point of the SDK: the connector, the controls of the connected device and the state the
 * connector learns about it. Requests of the controls are flows in one queue: one flow runs at a
 * time, and the control that runs it answers it once and then runs the next.
 */
public class LorvevelSDK {
    /**
     * The flows of the controls.
     */
    public enum FLOW_ENUM {
        // common control
        GET_CHIP_SETTING,
        GET_NVDM_VERSION,
        GET_DEVICE_TYPE,
        GET_DEVICE_ROLE,
        // device control
        GET_BATTERY_INFO,
        GET_DEVICE_INFO,
        SET_DEVICE_NAME,
        SEND_CUSTOM_CMD,
        GET_AUDIO_FEATURE_CAPABILITY,
        GET_TWS_CONNECT_STATUS,
        // hearing aid control
        GET_HEAR_THROUGH_SWITCH_ONOFF,
        SET_HEAR_THROUGH_SWITCH_ONOFF,
        GET_HA_AEA_SETTING,
        GET_HA_VOLUME_LEVEL_SETTING,
        SET_HA_VOLUME_LEVEL_SETTING,
        GET_HA_RUNNING_SPECIFIC_MODE_SETTING,
        GET_HA_SPECIFIC_MODE_SETTING,
        SET_HA_SPECIFIC_MODE_SETTING,
        SET_HA_AEA_SETTING,
        GET_HA_WNR_ONOFF,
        SET_HA_WNR_ONOFF,
        GET_HA_BEAMFORMING_SETTING,
        SET_HA_BEAMFORMING_SETTING,
        GET_HA_AFC_SETTING,
        SET_HA_AFC_SETTING,
        GET_HA_INR_SETTING,
        SET_HA_INR_SETTING,
        GET_HA_USER_EQ_SETTING,
        SET_HA_USER_EQ_SETTING,
        GET_HA_COARSE_USER_EQ_SETTING,
        SET_HA_COARSE_USER_EQ_SETTING,
        GET_HA_SPEAKER_REF_TABLE,
        GET_PURETONE_GENERATOR,
        SET_PURETONE_GENERATOR,
        GET_HA_MIX_MODE_SETTING,
        SET_HA_MIX_MODE_SETTING,
        GET_HA_TUNING_MODE_STATUS,
        SET_HA_TUNING_MODE_STATUS,
        GET_HA_TEST_MODE_STATUS,
        SET_HA_TEST_MODE_STATUS,
        RESTORE_HA_SETTING,
        SET_HA_MUTE_STATUS,
        GET_HOWLING_DETECTION_SETTING,
        SET_HOWLING_DETECTION_SETTING,
        GET_MPO_ADJUSTMENT,
        SET_MPO_ADJUSTMENT,
        GET_HA_INEAR_DETECTION_ONOFF,
        SET_HA_INEAR_DETECTION_ONOFF,
        GET_HA_MIC_CONTROL_CHANNEL,
        SET_HA_MIC_CONTROL_CHANNEL,
        CAL_HA_COMPENSATION,
        SAVE_HA_COMPENSATION,
        GET_AUDIOGRAM_INFO,
        GET_HEAR_THROUGH_MODE,
        SET_HEAR_THROUGH_MODE,
        GET_VIVID_PT_AFC_SETTING,
        SET_VIVID_PT_AFC_SETTING,
        GET_VIVID_PT_LDNR_SETTING,
        SET_VIVID_PT_LDNR_SETTING,
    }

    static final String TAG = "LorvevelSDK";
    /**
     * Created eagerly when the class loads; getInst() never returns null.
     */
    private static LorvevelSDK gSingletonInstance = new LorvevelSDK();

    LorvevelLogger gLogger = LorvevelLogger.getInstance();
    Context mContext;
    LorvevelConnector mLorvevelConnector;
    LorvevelDeviceControl mLorvevelDeviceControl;
    LorvevelCommonControl mLorvevelCommonControl;
    LorvevelHaControl mLorvevelHaControl;
    LorvevelFOTAControl mLorvevelFotaControl;

    // what the connector learns of the connected device
    String mProductCategory = "";
    ChipType mChipType = ChipType.UNKNOWN;
    DeviceType mDeviceType = DeviceType.UNKNOWN;
    /**
     * These flags are written on the link's and reply threads and read by the application's
     * threads, hence volatile.
     */
    volatile boolean gIsChipInitialized = false;
    volatile boolean gIsPartnerExisting = false;
    volatile boolean gIsAgentRight = false;
    volatile boolean gIsFotaRunning = false;
    volatile boolean gIsRoleSwitching = false;
    volatile FotaStatus gFotaStatus = FotaStatus.STATUS_UNKNOWN;

    // flow queue; the lock guards mRunningFlow and the queue
    final ReentrantLock gFairLocker = new ReentrantLock(true);
    volatile FlowObj mRunningFlow;
    private final ConcurrentLinkedQueue<FlowObj> mFlowQueue = new ConcurrentLinkedQueue<>();

    LorvevelSDK() {
    }

    public static LorvevelSDK getInst() {
        return gSingletonInstance;
    }

    public final void init(Context context) {
        gLogger.d(TAG, "function = init()");
        // The given context is used only when it has no application context.
        mContext = (context.getApplicationContext() != null) ? context.getApplicationContext() : context;
        // Calling init again keeps the existing connector.
        if (mLorvevelConnector == null) {
            mLorvevelConnector = new LorvevelConnector(this, mContext);
        }
    }

    /**
     * Releases the controls and every link; init() starts over.
     */
    public final void destroy() {
        gLogger.d(TAG, "function = destroy()");
        // The controls are released and removed as host listeners while the connector still
        // exists.
        destroyMgr();
        if (mLorvevelConnector != null) {
            mLorvevelConnector.destroy();
            mLorvevelConnector = null;
        }
    }

    public final LorvevelConnector getLorvevelDeviceConnector() {
        return mLorvevelConnector;
    }

    /**
     * Null until a device is connected.
     */
    public final DeviceControl getLorvevelDeviceControl() {
        return mLorvevelDeviceControl;
    }

    /**
     * Null until a device is connected.
     */
    public final CommonControl getLorvevelCommonControl() {
        return mLorvevelCommonControl;
    }

    /**
     * Null until a device is connected.
     */
    public final LorvevelHaControl getLorvevelHaControl() {
        return mLorvevelHaControl;
    }

    /**
     * The firmware update control for the chip of the connected device, made on first use; null
     * without a connected device.
     */
    public final synchronized LorvevelFOTAControl getLorvevelFotaControl() {
        // Made only while a device control exists, with the chip type known at that moment. It
        // then stays until destroyMgr, even if the chip type changes.
        if (mLorvevelFotaControl == null && mLorvevelDeviceControl != null) {
            switch (mChipType) {
                // Both AB1562 variants share one control; every other chip, UNKNOWN included, gets
                // the AB155x control.
                case AB1562:
                case AB1562E:
                    mLorvevelFotaControl = new AB1562FotaControl(this, mLorvevelConnector);
                    break;
                default:
                    mLorvevelFotaControl = new AB155xFotaControl(this, mLorvevelConnector);
                    break;
            }
        }
        return mLorvevelFotaControl;
    }

    public final DeviceType getDeviceType() {
        return mDeviceType;
    }

    public final ChipType getChipType() {
        return mChipType;
    }

    public final FotaStatus getFotaStatus() {
        return gFotaStatus;
    }

    public final boolean isPartnerExisting() {
        return gIsPartnerExisting;
    }

    public final boolean isAgentRightSideDevice() {
        return gIsAgentRight;
    }

    /**
     * Makes the controls of the connected device; a link reopened keeps those it has. Called on
     * the link's thread, as destroyMgr() is.
     */
    final void initControl() {
        gLogger.d(TAG, "function = initControl()");
        // Each control is made only if missing, so a reopened link keeps its host listeners and
        // global listeners.
        if (mLorvevelDeviceControl == null) {
            mLorvevelDeviceControl = new LorvevelDeviceControl(this, mLorvevelConnector);
        }
        if (mLorvevelCommonControl == null) {
            mLorvevelCommonControl = new LorvevelCommonControl(this, mLorvevelConnector);
        }
        if (mLorvevelHaControl == null) {
            mLorvevelHaControl = new LorvevelHaControl(this, mLorvevelConnector);
        }
    }

    /**
     * Drops the queued flows and the running one, unanswered, for a link that starts afresh.
     */
    final void initFlowQueue() {
        gLogger.d(TAG, "function = initFlowQueue()");
        gFairLocker.lock();
        try {
            mFlowQueue.clear();
            // With mRunningFlow cleared, a late answer to the dropped flow does not start another
            // one (see RaceControl.updateResult).
            mRunningFlow = null;
            if (mLorvevelDeviceControl != null) {
                // This also cancels the timeouts, so dropped flows are never answered by timeout
                // either.
                mLorvevelDeviceControl.abortRequest();
            }
            if (mLorvevelCommonControl != null) {
                mLorvevelCommonControl.abortRequest();
            }
            if (mLorvevelHaControl != null) {
                // The hearing aid control aborts through its manager.
                mLorvevelHaControl.getLorvevelHaMgr().abortRequest();
            }
        } finally {
            gFairLocker.unlock();
        }
    }

    /**
     * Releases the controls and forgets the device, once its link is gone for good.
     */
    final void destroyMgr() {
        gLogger.d(TAG, "function = destroyMgr()");
        // Flows are dropped before the controls are released, so none is started on a released
        // control.
        initFlowQueue();
        if (mLorvevelDeviceControl != null) {
            mLorvevelDeviceControl.release();
            mLorvevelDeviceControl = null;
        }
        if (mLorvevelCommonControl != null) {
            mLorvevelCommonControl.release();
            mLorvevelCommonControl = null;
        }
        if (mLorvevelHaControl != null) {
            mLorvevelHaControl.getLorvevelHaMgr().release();
            mLorvevelHaControl = null;
        }
        if (mLorvevelFotaControl != null) {
            mLorvevelFotaControl.destroy();
            mLorvevelFotaControl = null;
        }
        mProductCategory = "";
        mChipType = ChipType.UNKNOWN;
        mDeviceType = DeviceType.UNKNOWN;
        gIsChipInitialized = false;
        gIsPartnerExisting = false;
        gIsAgentRight = false;
    }

    /**
     * Queues the flow; it runs at once when no flow is running.
     */
    final void addFlow(FlowObj fo) {
        FlowObj next = null;
        gFairLocker.lock();
        try {
            mFlowQueue.add(fo);
            if (mRunningFlow == null) {
                next = mFlowQueue.poll();
                // When nothing is running the queue held only this flow, so next is fo and the
                // queue order is kept.
                mRunningFlow = next;
            }
        } finally {
            gFairLocker.unlock();
        }
        // Runs outside the lock, so sending and any answer that follows do not hold it. next is
        // null, and nothing runs, when another flow is running.
        execFlow(next);
    }

    /**
     * Runs the next queued flow, once the running one is answered.
     */
    final void runNextFlow() {
        FlowObj next;
        gFairLocker.lock();
        try {
            next = mFlowQueue.poll();
            // An empty queue leaves mRunningFlow null, so the next addFlow starts at once.
            mRunningFlow = next;
        } finally {
            gFairLocker.unlock();
        }
        execFlow(next);
    }

    private void execFlow(FlowObj fo) {
        if (fo == null) {
            return;
        }
        gLogger.d(TAG, "function = execFlow: " + fo.getFlowEnum());
        // These are local copies, so a destroyMgr on another thread cannot null a control between
        // the check and the call.
        LorvevelDeviceControl deviceControl = mLorvevelDeviceControl;
        LorvevelCommonControl commonControl = mLorvevelCommonControl;
        LorvevelHaControl haControl = mLorvevelHaControl;
        // Controls are asked in this order and the first to return true owns the flow.
        if ((deviceControl != null && deviceControl.execFlow(fo))
                || (commonControl != null && commonControl.execFlow(fo))
                || (haControl != null && haControl.execFlow(fo))) {
            return;
        }
        // A flow no control takes is dropped.
        gLogger.e(TAG, "error = no control for flow: " + fo.getFlowEnum());
        // The dropped flow's listener is never called. Each unclaimed flow in a row adds one level
        // of recursion.
        runNextFlow();
    }
}
