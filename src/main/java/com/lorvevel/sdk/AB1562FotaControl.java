/*
 * Drives a firmware-over-the-air update of a device through a LorvevelFotaMgrEx1562 manager, and
 * turns its callbacks into status and progress events. Those events go to the listener given to
 * startDataTransfer and to every listener in the registered queue. The query methods send a
 * request while holding mFlowLock, then wait up to five seconds for a manager callback to fill
 * mFotaInfo or mRofsInfo and call notify; on timeout they return null. Public operations take
 * mUnfairLocker first. Run state is shared through fields on the LorvevelSDK object. mIsMCSyncFOTA
 * selects the single or dual flow, and each query or start call sets it, which changes how later
 * callbacks are read.
 */
package com.lorvevel.sdk;

import android.os.Handler;

import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libfota1562.Lorvevel1562FotaListener;
import com.lorvevel.libfota1562.LorvevelFotaExListener1562;
import com.lorvevel.libfota1562.LorvevelFotaMgrEx1562;
import com.lorvevel.libfota1562.constant.FotaDualActionEnum;
import com.lorvevel.libfota1562.constant.FotaDualInfo;
import com.lorvevel.libfota1562.constant.FotaSingleActionEnum;
import com.lorvevel.libfota1562.constant.FotaSingleInfo;
import com.lorvevel.liblinker.LorvevelLinker;
import com.lorvevel.liblinker.model.GattLinkParam;
import com.lorvevel.liblinker.model.LinkParam;
import com.lorvevel.liblinker.model.SppLinkParam;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.sdk.api.device.LorvevelDevice;
import com.lorvevel.sdk.api.ota.LorvevelFOTAControl;
import com.lorvevel.sdk.api.ota.FotaInfo;
import com.lorvevel.sdk.api.ota.FotaSettings;
import com.lorvevel.sdk.api.ota.RofsInfo;
import com.lorvevel.sdk.api.utils.ConnectionProtocol;
import com.lorvevel.sdk.api.utils.DeviceRole;
import com.lorvevel.sdk.api.utils.FotaStatus;

import java.io.File;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Binds one connector's device to its own update manager; the manager is created in the
 * constructor and is released only by destroy.
 */
public class AB1562FotaControl implements LorvevelFOTAControl {

    LorvevelSDK mLorvevelSDK = null;
    LorvevelConnector mLorvevelConnector;
    LorvevelDevice mLorvevelDevice;
    LorvevelLinker mLorvevelLinker;

    LorvevelFotaMgrEx1562 mLorvevelFotaMgrEx1562;

    String TAG = AB1562FotaControl.class.getSimpleName();
    LorvevelLogger gLogger = LorvevelLogger.getInstance();

    /**
     * Serializes the public calls. Each call first tries tryLock() and then a timed tryLock. If
     * both fail, the call skips its work and returns whatever the fields already hold.
     */
    ReentrantLock mUnfairLocker = new ReentrantLock();

    /**
     * Queries wait this long on mFlowLock and for the lock. Start, stop and apply wait twice this
     * long (10 s) for the lock.
     */
    private final int API_TIMEOUT = 5000; //ms
    /**
     * Set by onAgentChannelReceived. When true, the right side's version is placed first in the
     * FotaInfo and RofsInfo that are built.
     */
    private boolean mAgentIsRightSide = false;
    /**
     * Last percentage sent to listeners. In the dual file-system flow it also acts as state: once
     * it equals exactly 50, progress outside the file-system phase stops changing it.
     */
    private int mCurrentProgress = 0;
    private boolean mIsPartnerTransferComplete = false;
    /**
     * True during the file-system phase, which is set for SpecialUpgrade or after the auto reboot.
     * It moves dual progress into the 50–100 range.
     */
    private boolean mIsDoingFsUpdating = false;
    /**
     * Set by onFileSystemTypeReceived. It selects FLASH_2M over FLASH_4M, makes startDataTransfer
     * require a file-system image, and splits the progress bar into two halves.
     */
    private boolean mIsFileSystemNeedToUpgrade = false;
    /**
     * Decided by the device state seen in the last info reply, or set by an available-action
     * callback. When it is false and a file system is needed, a finished transfer triggers an
     * automatic commit.
     */
    private boolean mIsReadyToUpdateFileSystem = true;
    /**
     * True selects the dual flow and false the single flow. Query methods set it from their
     * target, startDataTransfer sets it from the settings, and callbacks read it to decide how to
     * interpret replies.
     */
    private boolean mIsMCSyncFOTA = true;

    /**
     * Monitor for the request/reply handshake. Queries wait on it, and callbacks and
     * stopDataTransfer call notify, which wakes one waiter.
     */
    private Object mFlowLock = new Object();

    LorvevelFOTAControl.LorvevelFOTAStatusListener mLorvevelFOTAStatusListener;
    FotaInfo mFotaInfo;
    RofsInfo mRofsInfo;

    /**
     * Versions of each side taken from the last info reply. A file-system-ready reply may rewrite
     * the agent side's value.
     */
    String mRightVersion, mLeftVersion;
    String mRightFsVersion, mLeftFsVersion;
    // The sides the last file-system version query asked for.
    private AgentPartnerEnum mRofsTarget = AgentPartnerEnum.BOTH;

    private FotaSettings mFotaSettings;

    /**
     * Extra status listeners. registerOTAStatusListener keeps it free of duplicates, and it is
     * iterated under its own monitor so that adds and removes cannot interleave with a broadcast.
     */
    ConcurrentLinkedQueue<LorvevelFOTAControl.LorvevelFOTAStatusListener> mFotaStatusListenerQueue;

    /**
     * Last single-device and dual-device info replies. When a file system is needed,
     * onTransferCompleted reads their state strings, so they are expected to hold the reply of an
     * earlier info query for the same mode.
     */
    private FotaSingleInfo mFotaSingleInfo;
    private FotaDualInfo mFotaDualInfo;

    /**
     * Receives transfer events from the manager: progress, completion, failure, which channel the
     * agent is on, and reboot.
     */
    private LorvevelFotaExListener1562 mLorvevelFotaExListener1562 = new LorvevelFotaExListener1562() {

        @Override
        public void onProgressChanged(int role, int progress) {
            gLogger.d(TAG, "function = onProgressChanged: role: " + role + "; progress: " + progress);

            //-----------------------ignored situation-----------------------//
            if (progress == 0 || progress == 100 || mFotaSettings == null) {
                gLogger.d(TAG, "state = skip this progress update!");
                return;
            }
            // In background mode a raw value of 50 is dropped as well.
            if (mFotaSettings.isBackgroundFOTA() && progress == 50) {
                return;
            }
            //--------------------------------------------------------------//

            //-------Single FOTA-------//
            if (!mIsMCSyncFOTA) {
                mCurrentProgress = progress;
                notifyFotaProgress(mCurrentProgress);
                return;
            }
            //-------------------------//

            //-------Dual FOTA-------//
            if (mIsFileSystemNeedToUpgrade) {
                if (mIsDoingFsUpdating) {
                    if (role == AgentPartnerEnum.PARTNER.getId()) {
                        if (progress == 50) {
                            mCurrentProgress = 75;
                        } else {
                            mCurrentProgress = ((progress - 50) / 2) + 75;
                        }
                    } else {
                        if (progress == 50) {
                            mCurrentProgress = progress;
                        } else {
                            mCurrentProgress = ((progress - 50) / 2) + 50;
                        }
                    }
                } else if (mCurrentProgress != 50) {
                    mCurrentProgress = progress / 2;
                    if (role == AgentPartnerEnum.PARTNER.getId()) {
                        mCurrentProgress = mCurrentProgress + 25;
                    }
                }
            } else {
                // Without a file system, the agent fills the first half and the partner the
                // second. Agent 60 gives 30; partner 60 gives 30+50 = 80.
                mCurrentProgress = progress / 2;
                if (role == AgentPartnerEnum.PARTNER.getId()) {
                    mCurrentProgress = mCurrentProgress + 50;
                }
            }
            //-----------------------//

            notifyFotaProgress(mCurrentProgress);
        }

        // Reports the end of the data transfer. It then either starts the automatic commit or
        // reports STATUS_REBOOT and clears the running flag.
        @Override
        public void onTransferCompleted() {
            gLogger.d(TAG, "function = onTransferCompleted");

            //-----------------------ignored situation-----------------------//
            if (mFotaSettings == null || !mLorvevelSDK.gIsFotaRunning) {
                return;
            }
            //--------------------------------------------------------------//

            if (mIsFileSystemNeedToUpgrade) {
                if (!mIsMCSyncFOTA) {
                    if (mFotaSingleInfo.agentFotaState.equals("02 22")) {
                        notifyFotaProgress(100);
                    } else {
                        notifyFotaProgress(50);
                    }
                } else {
                    if (mFotaDualInfo.agentFotaState.equals("03 22") && mFotaDualInfo.partnerFotaState.equals("03 22")) {
                        notifyFotaProgress(100);
                    } else {
                        notifyFotaProgress(50);
                    }
                }
            } else {
                notifyFotaProgress(100);
            }
            // Auto-commit path: a file system is needed, the last info reply did not mark it
            // ready, and the update is not in background mode.
            if (mIsFileSystemNeedToUpgrade && !mIsReadyToUpdateFileSystem && !mFotaSettings.isBackgroundFOTA()) {
                // Runs on a new thread so that the sleep, and applyNewFirmware's wait of up to 10
                // s for mUnfairLocker, do not block the manager's callback thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            // Flags are cleared and STATUS_AUTO_REBOOT is sent before the commit.
                            // applyNewFirmware then sets gIsFotaRunning back to true.
                            mLorvevelSDK.gIsRoleSwitching = false;
                            mLorvevelSDK.gIsFotaRunning = false;
                            mLorvevelSDK.gFotaStatus = FotaStatus.STATUS_AUTO_REBOOT;
                            notifyFotaStatus(mLorvevelSDK.gFotaStatus);

                            Thread.sleep(1000);

                            //Auto reboot
                            applyNewFirmware(mFotaSettings.getBatteryLevelThrd());
                            // Set whatever applyNewFirmware returned, so that later progress maps
                            // into the file-system half.
                            mIsDoingFsUpdating = true;

                        }catch (Exception e){
                            gLogger.e(e);
                        }
                    }
                }).start();
            } else {
                // Every other case ends the transfer here; success is reported later by
                // onDeviceRebooted.
                mLorvevelSDK.gIsFotaRunning = false;
                mLorvevelSDK.gFotaStatus = FotaStatus.STATUS_REBOOT;
                notifyFotaStatus(mLorvevelSDK.gFotaStatus);
            }
        }

        @Override
        public void onCompleted() {
            gLogger.d(TAG, "function = onCompleted");
        }

        @Override
        public void onFailed(int stageEnum, int errorEnum) {
            gLogger.d(TAG, "function = onFailed: stageEnum: " + stageEnum + "; errorEnum: " + errorEnum);

            // Clears the run flags and the manager's file paths, then maps the error code to a
            // status with FotaStatus.getEnum.
            mLorvevelSDK.gIsRoleSwitching = false;
            mLorvevelSDK.gIsFotaRunning = false;

            mLorvevelFotaMgrEx1562.setFilePath(null, null);

            mLorvevelSDK.gFotaStatus = FotaStatus.getEnum(errorEnum);
            notifyFotaStatus(mLorvevelSDK.gFotaStatus);
        }

        @Override
        public void onAgentChannelReceived(boolean isRightSide) {
            gLogger.d(TAG, "function = onAgentChannelReceived: isRightSide: " + isRightSide);

            mAgentIsRightSide = isRightSide;
        }

        // A reboot after commit is the only place STATUS_SUCCEED is set.
        @Override
        public void onDeviceRebooted() {
            gLogger.d(TAG, "function = onDeviceRebooted");

            mLorvevelSDK.gIsRoleSwitching = false;
            mLorvevelSDK.gIsFotaRunning = false;
            mLorvevelSDK.gFotaStatus = FotaStatus.STATUS_SUCCEED;
            notifyFotaStatus(mLorvevelSDK.gFotaStatus);
        }

    };

    /**
     * Of this listener's callbacks, only the file-system type, file-system version, info and
     * available-action ones have bodies; these fill the fields that the query methods wait for.
     */
    private Lorvevel1562FotaListener mLorvevel1562FotaListener = new Lorvevel1562FotaListener() {

        @Override
        public void notifyStatus(String status) {
        }

        @Override
        public void notifyError(int stageEnum, int errorEnum, String message) {
        }

        @Override
        public void notifyCompleted(String message) {
        }

        @Override
        public void notifyInterrupted(String message) {
        }

        @Override
        public void onBatteryStatusReceived(byte level, int status) {
        }

        @Override
        public void onProgressUpdated(String action, int batteryLevel, int offset, int page, int total) {
        }

        @Override
        public void onFileSystemTypeReceived(boolean isFileSystemNeeded) {
            gLogger.d(TAG, "function = onFileSystemTypeReceived: " + isFileSystemNeeded);

            mIsFileSystemNeedToUpgrade = isFileSystemNeeded;
        }

        @Override
        public void onFileSystemVersionReceived(AgentPartnerEnum type, String version) {
            gLogger.d(TAG, "function = onFileSystemVersionReceived: role: " + type + "; version: " + version);

            // Only the dual flow sorts file-system versions by side.
            if (mIsMCSyncFOTA) {
                // an agent on the right channel (setting 2) reports the right side's version;
                // before any dual info the agent is taken as left
                if (((type == AgentPartnerEnum.AGENT) ^ (mFotaDualInfo != null && mFotaDualInfo.agentAudioChannelSetting == 2))) {
                    // Reached for AGENT when the agent channel setting is not 2, and for PARTNER
                    // when it is 2. For example, PARTNER with setting 2 gives false ^ true = true,
                    // so its version is stored as left.
                    mLeftFsVersion = version;
                } else {
                    mRightFsVersion = version;
                }
            }

            //Single FOTA
            if (!mIsMCSyncFOTA) {
                // In single mode the first reply wakes the waiter, with only the agent version and
                // null for the other side.
                synchronized (mFlowLock) {
                    mRofsInfo = new RofsInfo(version, null);

                    gLogger.d(TAG, "state = notify FlowLock");
                    mFlowLock.notify();
                }
                return;
            }

            //Dual FOTA: a query for one side only takes that side's version
            if (mRofsTarget == AgentPartnerEnum.BOTH && (mLeftFsVersion == null || mRightFsVersion == null)) {
                // For a BOTH query, the first side's reply returns here without notify, so the
                // waiter keeps waiting for the second side or the timeout.
                return;
            }

            // The agent's side goes first. After a one-side query from getRofsVersion, the side
            // that was not asked for stays null.
            synchronized (mFlowLock) {
                if (mAgentIsRightSide) {
                    mRofsInfo = new RofsInfo(mRightFsVersion, mLeftFsVersion);
                } else {
                    mRofsInfo = new RofsInfo(mLeftFsVersion, mRightFsVersion);
                }

                gLogger.d(TAG, "state = notify FlowLock");
                mFlowLock.notify();
            }
        }

        @Override
        public void onDualFotaInfoUpdated(FotaDualInfo info) {
            // The reply is stored, and agent/partner are mapped to right/left by channel setting:
            // setting 2 means the agent is right, any other value means left.
            mFotaDualInfo = info;

            if (mFotaDualInfo.agentAudioChannelSetting == 2) {
                //R
                mRightVersion = mFotaDualInfo.agentVersion;
                mLeftVersion = mFotaDualInfo.partnerVersion;
            } else {
                //L
                mRightVersion = mFotaDualInfo.partnerVersion;
                mLeftVersion = mFotaDualInfo.agentVersion;
            }

            // Returns without notify, so a waiting requestDFUInfo times out and returns the null
            // it set.
            if (mLeftVersion == null || mRightVersion == null) {
                return;
            }

            gLogger.d(TAG, "variable = mLeftVersion: " + mLeftVersion);
            gLogger.d(TAG, "variable = mRightVersion: " + mRightVersion);
            gLogger.d(TAG, "variable = agentFotaState: " + mFotaDualInfo.agentFotaState);
            gLogger.d(TAG, "variable = partnerFotaState: " + mFotaDualInfo.partnerFotaState);
            gLogger.d(TAG, "variable = FotaStatus: " + mLorvevelSDK.getFotaStatus());

            FotaInfo.FlashSizeEnum flashSize;

            // With a file system needed, the flash size is FLASH_2M. The update counts as ready
            // only when both sides read "01 01" or both read "03 22".
            if (mIsFileSystemNeedToUpgrade) {
                flashSize = FotaInfo.FlashSizeEnum.FLASH_2M;
                if ((mFotaDualInfo.agentFotaState.equals("01 01") && mFotaDualInfo.partnerFotaState.equals("01 01")) ||
                        (mFotaDualInfo.agentFotaState.equals("03 22") && mFotaDualInfo.partnerFotaState.equals("03 22"))) {
                    mIsReadyToUpdateFileSystem = true;

                    try {
                        // replace the first version field of the agent side with "0"
                        String curSemVer = (mAgentIsRightSide)?(mRightVersion):(mLeftVersion);
                        // The first dot-separated field of the agent side's version is replaced,
                        // so "1.2.3" becomes "0.2.3" and a version with no dot becomes "0". If an
                        // exception is thrown, the version is left unchanged.
                        String[] semVerArray = curSemVer.split("\\.");
                        semVerArray[0] = "0";
                        String newSemVer = "";
                        for (int i = 0; i < semVerArray.length; ++i) {
                            newSemVer += semVerArray[i];
                            if (i != (semVerArray.length - 1)) {
                                newSemVer += ".";
                            }
                        }
                        if (mAgentIsRightSide) {
                            mRightVersion = newSemVer;
                        } else {
                            mLeftVersion = newSemVer;
                        }
                    } catch (Exception e) {
                        gLogger.e(e);
                    }
                } else {
                    mIsReadyToUpdateFileSystem = false;
                }
            } else {
                // Without a file system the flash size is FLASH_4M, and the update is never marked
                // ready.
                flashSize = FotaInfo.FlashSizeEnum.FLASH_4M;
                mIsReadyToUpdateFileSystem = false;
            }

            // Publishes the result and wakes the query thread, which gets the lock as soon as this
            // block exits.
            synchronized (mFlowLock) {
                if (mAgentIsRightSide) {
                    mFotaInfo = new FotaInfo(mRightVersion, mLeftVersion, flashSize, mIsReadyToUpdateFileSystem);
                } else {
                    mFotaInfo = new FotaInfo(mLeftVersion, mRightVersion, flashSize, mIsReadyToUpdateFileSystem);
                }

                gLogger.d(TAG, "state = notify FlowLock");
                mFlowLock.notify();
            }
        }

        @Override
        public void onSingleFotaInfoUpdated(FotaSingleInfo info) {
            // A single device's agent version is treated as the left one, and the right one stays
            // null.
            mFotaSingleInfo = info;
            mLeftVersion = mFotaSingleInfo.agentVersion;

            if (mLeftVersion == null) {
                gLogger.d(TAG, "state = mLeftVersion is null");

                return;
            }

            gLogger.d(TAG, "variable = mLeftVersion: " + mLeftVersion);
            gLogger.d(TAG, "variable = agentFotaState: " + mFotaSingleInfo.agentFotaState);
            gLogger.d(TAG, "variable = FotaStatus: " + mLorvevelSDK.getFotaStatus());

            FotaInfo.FlashSizeEnum flashSize;

            if (mIsFileSystemNeedToUpgrade) {
                flashSize = FotaInfo.FlashSizeEnum.FLASH_2M;
                // In single mode the update counts as ready when the agent state reads "01 01" or
                // "02 22".
                if ((mFotaSingleInfo.agentFotaState.equals("01 01")) || mFotaSingleInfo.agentFotaState.equals("02 22")) {
                    mIsReadyToUpdateFileSystem = true;

                    try {
                        // replace the first version field with "0"
                        String[] semVerArray = mLeftVersion.split("\\.");
                        // The same rewrite as in the dual case: "1.2.3" becomes "0.2.3".
                        semVerArray[0] = "0";
                        String newSemVer = "";
                        for (int i = 0; i < semVerArray.length; ++i) {
                            newSemVer += semVerArray[i];
                            if (i != (semVerArray.length - 1)) {
                                newSemVer += ".";
                            }
                        }
                        mLeftVersion = newSemVer;
                    } catch (Exception e) {
                        gLogger.e(e);
                    }
                } else {
                    mIsReadyToUpdateFileSystem = false;
                }
            } else {
                flashSize = FotaInfo.FlashSizeEnum.FLASH_4M;
                mIsReadyToUpdateFileSystem = false;
            }

            synchronized (mFlowLock) {
                mFotaInfo = new FotaInfo(mLeftVersion, null, flashSize, mIsReadyToUpdateFileSystem);

                gLogger.d(TAG, "state = notify FlowLock");
                mFlowLock.notify();
            }
        }

        @Override
        public void onAvailableDualActionUpdated(FotaDualActionEnum action) {
            gLogger.d(TAG, "function = onAvailableDualActionUpdated: " + action);

            // Only RestoreNewFileSystem has an effect. It marks the update ready, so a later
            // onTransferCompleted takes the STATUS_REBOOT branch instead of the automatic commit.
            if (action == FotaDualActionEnum.RestoreNewFileSystem) {
                mIsReadyToUpdateFileSystem = true;

                mLorvevelSDK.gFotaStatus = FotaStatus.STATUS_READY_TO_UPDATE_FILESYSTEM;
                notifyFotaStatus(mLorvevelSDK.gFotaStatus);
            }
        }

        @Override
        public void onAvailableSingleActionUpdated(FotaSingleActionEnum action) {
            gLogger.d(TAG, "function = onAvailableSingleActionUpdated: " + action);

            if (action == FotaSingleActionEnum.RestoreNewFileSystem) {
                mIsReadyToUpdateFileSystem = true;

                mLorvevelSDK.gFotaStatus = FotaStatus.STATUS_READY_TO_UPDATE_FILESYSTEM;
                notifyFotaStatus(mLorvevelSDK.gFotaStatus);
            }
        }

    };

    /**
     * The connector must already hold its device and linker. The link parameter is GATT for BLE or
     * LEA and SPP otherwise, and both listeners are registered under TAG.
     */
    public AB1562FotaControl(LorvevelSDK pLorvevelSDK, LorvevelConnector lorvevelConnector) {
        mLorvevelSDK = pLorvevelSDK;
        mLorvevelConnector = lorvevelConnector;
        mLorvevelDevice = mLorvevelConnector.getDevice();
        mLorvevelLinker = mLorvevelConnector.getLorvevelLinker();

        mFotaStatusListenerQueue = new ConcurrentLinkedQueue<>();

        LinkParam param;
        if (mLorvevelDevice.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_BLE || mLorvevelDevice.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_LEA) {
            param = new GattLinkParam(mLorvevelDevice.getTargetAddr());
        } else {
            param = new SppLinkParam(mLorvevelDevice.getTargetAddr());
        }

        mLorvevelFotaMgrEx1562 = new LorvevelFotaMgrEx1562(mLorvevelDevice.getTargetAddr(), mLorvevelLinker, param);
        mLorvevelFotaMgrEx1562.addLorvevelFotaListener(TAG, mLorvevelFotaExListener1562);
        mLorvevelFotaMgrEx1562.addListener(TAG, mLorvevel1562FotaListener);
    }

    public final LorvevelFotaMgrEx1562 getLorvevelFotaMgrEx1562() {
        return mLorvevelFotaMgrEx1562;
    }

    @Override
    public final LorvevelDevice getDevice() {
        return mLorvevelDevice;
    }

    /**
     * Returns the SDK-wide status, which callbacks on other threads may change at any time.
     */
    @Override
    public final FotaStatus getOTAStatus() {
        return mLorvevelSDK.gFotaStatus;
    }

    @Override
    public final int getCurrentProgress() {
        return mCurrentProgress;
    }

    /**
     * Sends a single or dual info query, depending on mIsMCSyncFOTA, and blocks up to 5 s for
     * onSingleFotaInfoUpdated or onDualFotaInfoUpdated.
     */
    @Override
    public final FotaInfo requestDFUInfo() {
        gLogger.d(TAG, "function = requestDFUInfo-begin");

        try {
            // If the lock is not obtained, nothing is reset or sent, and the old mFotaInfo is
            // returned.
            if (mUnfairLocker.tryLock() || mUnfairLocker.tryLock(API_TIMEOUT, TimeUnit.MILLISECONDS)) {
                synchronized (mFlowLock) {
                    // Cleared first so that a timeout returns null. The query is sent while
                    // mFlowLock is held, so a fast reply cannot notify before wait has begun.
                    mFotaInfo = null;
                    mLeftVersion = null;
                    mRightVersion = null;

                    if (!mIsMCSyncFOTA) {
                        mLorvevelFotaMgrEx1562.querySingleFotaInfo();
                    } else {
                        mLorvevelFotaMgrEx1562.queryDualFotaInfo();
                    }

                    gLogger.d(TAG, "state = FlowLock with timeout " + (API_TIMEOUT/1000) + "s");
                    // Wait is not in a loop. Any notify on mFlowLock ends it, including a
                    // file-system version reply or stopDataTransfer, as do a timeout and a
                    // spurious wakeup.
                    mFlowLock.wait(API_TIMEOUT);
                }
            }
        } catch (Exception e) {
            gLogger.e(e);
            // Covers interruption of the wait as well; the method still returns mFotaInfo.
            mLorvevelSDK.gFotaStatus = FotaStatus.EXCEPTION;
        } finally {
            if (mUnfairLocker.isHeldByCurrentThread()) {
                mUnfairLocker.unlock();
            }
        }

        gLogger.d(TAG, "function = requestDFUInfo-end");
        return mFotaInfo;

    }

    @Override
    public final FotaInfo requestDFUInfo(FotaSettings.FotaTargetEnum fotaTarget) {
        switch (fotaTarget) {
            case Single:
                mIsMCSyncFOTA = false;
                break;
            case Dual:
            default:
                mIsMCSyncFOTA = true;
                break;
        }

        return requestDFUInfo();
    }

    @Override
    public final RofsInfo requestROFSVersion(FotaSettings.FotaTargetEnum fotaTarget) {
        gLogger.d(TAG, "function = requestROFSVersion-begin");

        switch (fotaTarget) {
            case Single:
                // Single mode asks only the agent, and dual mode asks both sides. mRofsTarget is
                // reset to BOTH in either case, because the single path in
                // onFileSystemVersionReceived returns before it checks the target.
                mIsMCSyncFOTA = false;
                break;
            case Dual:
            default:
                mIsMCSyncFOTA = true;
                break;
        }

        try {
            if (mUnfairLocker.tryLock() || mUnfairLocker.tryLock(API_TIMEOUT, TimeUnit.MILLISECONDS)) {
                synchronized (mFlowLock) {
                    mRofsInfo = null;
                    mLeftFsVersion = null;
                    mRightFsVersion = null;
                    mRofsTarget = AgentPartnerEnum.BOTH;

                    if (!mIsMCSyncFOTA) {
                        mLorvevelFotaMgrEx1562.getRofsVersion(AgentPartnerEnum.AGENT);
                    } else {
                        mLorvevelFotaMgrEx1562.getRofsVersion(AgentPartnerEnum.BOTH);
                    }

                    gLogger.d(TAG, "state = FlowLock with timeout " + (API_TIMEOUT/1000) + "s");
                    mFlowLock.wait(API_TIMEOUT);
                }
            }
        } catch (Exception e) {
            gLogger.e(e);
            mLorvevelSDK.gFotaStatus = FotaStatus.EXCEPTION;
        } finally {
            if (mUnfairLocker.isHeldByCurrentThread()) {
                mUnfairLocker.unlock();
            }
        }

        gLogger.d(TAG, "function = requestROFSVersion-end");
        return mRofsInfo;

    }

    /**
     * Asks for one side's file-system version by role: SLAVE/TWS_SLAVE gives PARTNER,
     * MASTER/TWS_MASTER gives AGENT, and any other role gives BOTH. It does not change
     * mIsMCSyncFOTA, so the reply is read using whatever mode was last set.
     */
    public final RofsInfo getRofsVersion(DeviceRole role) {
        gLogger.d(TAG, "function = getRofsVersion-begin");

        try {
            if (mUnfairLocker.tryLock() || mUnfairLocker.tryLock(API_TIMEOUT, TimeUnit.MILLISECONDS)) {
                synchronized (mFlowLock) {
                    mRofsInfo = null;

                    AgentPartnerEnum type;

                    switch (role) {
                        case SLAVE:
                        case TWS_SLAVE:
                            type = AgentPartnerEnum.PARTNER;
                            break;
                        case MASTER:
                        case TWS_MASTER:
                            type = AgentPartnerEnum.AGENT;
                            break;
                        default:
                            type = AgentPartnerEnum.BOTH;
                            break;
                    }

                    mLeftFsVersion = null;
                    mRightFsVersion = null;
                    // Recorded so that a one-side dual query is answered by its first reply
                    // instead of waiting for both sides.
                    mRofsTarget = type;
                    mLorvevelFotaMgrEx1562.getRofsVersion(type);

                    gLogger.d(TAG, "state = FlowLock with timeout " + (API_TIMEOUT/1000) + "s");
                    mFlowLock.wait(API_TIMEOUT);
                }
            }
        } catch (Exception e) {
            gLogger.e(e);
            mLorvevelSDK.gFotaStatus = FotaStatus.EXCEPTION;
        } finally {
            if (mUnfairLocker.isHeldByCurrentThread()) {
                mUnfairLocker.unlock();
            }
        }

        gLogger.d(TAG, "function = getRofsVersion-end");
        return mRofsInfo;

    }

    /**
     * Checks for the file-system image, gives the manager its file paths, then starts the
     * transfer. Whatever the outcome, the resulting status is posted to listeners on the main
     * thread.
     */
    @Override
    public final boolean startDataTransfer(FotaSettings fotaSettings, final LorvevelFOTAControl.LorvevelFOTAStatusListener listener) {
        gLogger.d(TAG, "function = startDataTransfer-begin");

        gLogger.d(TAG, "variable = isBackgroundFOTA: " + fotaSettings.isBackgroundFOTA());
        gLogger.d(TAG, "variable = BatteryLevelThrd: " + fotaSettings.getBatteryLevelThrd());
        gLogger.d(TAG, "variable = mIsFileSystemNeedToUpgrade: " + mIsFileSystemNeedToUpgrade);

        try {
            if (mUnfairLocker.tryLock() || mUnfairLocker.tryLock(API_TIMEOUT*2, TimeUnit.MILLISECONDS)) {
                // UNKNOWN serves as a marker: the catch block replaces it with EXCEPTION but keeps
                // any specific status set earlier in the block.
                mLorvevelSDK.gFotaStatus = FotaStatus.STATUS_UNKNOWN;

                mLorvevelSDK.gIsRoleSwitching = false;
                mIsPartnerTransferComplete = false;

                this.mFotaSettings = fotaSettings;
                this.mLorvevelFOTAStatusListener = listener;

                String fsPath = null;

                //Need to update file system
                if (mIsFileSystemNeedToUpgrade) {
                    // the file system image lives beside the firmware, under "FileSystemImage" instead of "FotaPackage"
                    String fsImagePath = fotaSettings.getLeftBinFilePath().replace("FotaPackage", "FileSystemImage");
                    // String.replace changes every occurrence, so ".../FotaPackage/x.bin" becomes
                    // ".../FileSystemImage/x.bin". The left path is used whatever the target is.
                    File file = new File(fsImagePath);
                    if (!file.exists()) {
                        // The status is set before the throw, so the catch keeps it, and the
                        // method returns the running flag left unchanged.
                        mLorvevelSDK.gFotaStatus = FotaStatus.FOTA_BIN_FILE_NOT_FOUND;
                        throw new Exception("Cannot find the File System img file: " + fsImagePath);
                    }
                    fsPath = fsImagePath;
                }

                // SpecialUpgrade sends only the file-system image and starts in the file-system
                // half of the progress bar. Typical sends the left image for Single, or both
                // images for Dual, plus the image path. Other types set no path.
                mIsDoingFsUpdating = false;
                switch (this.mFotaSettings.getFotaType()) {
                    case SpecialUpgrade:
                        mIsDoingFsUpdating = true;
                        mLorvevelFotaMgrEx1562.setFilePath(null, null, fsPath);
                        break;
                    case Typical:
                        if(fotaSettings.getFotaTarget() == FotaSettings.FotaTargetEnum.Single) {
                            mLorvevelFotaMgrEx1562.setFilePath(this.mFotaSettings.getLeftBinFilePath(), fsPath);
                            break;
                        }
                        mLorvevelFotaMgrEx1562.setFilePath(this.mFotaSettings.getRightBinFilePath(), this.mFotaSettings.getLeftBinFilePath(), fsPath);
                        break;
                    default:
                        break;
                }

                LinkParam param;
                // Built again for the transfer; on GATT it also requests the balanced connection
                // priority.
                if (mLorvevelDevice.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_BLE || mLorvevelDevice.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_LEA) {
                    param = new GattLinkParam(mLorvevelDevice.getTargetAddr());
                    ((GattLinkParam) param).setConnectionPriority(android.bluetooth.BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
                } else {
                    param = new SppLinkParam(mLorvevelDevice.getTargetAddr());
                }

                // The mode comes from the settings here, overriding whatever an earlier query set;
                // the callbacks that follow read this value.
                mIsMCSyncFOTA = fotaSettings.getFotaTarget() == FotaSettings.FotaTargetEnum.Dual;
                mLorvevelFotaMgrEx1562.start(param, this.mFotaSettings.getBatteryLevelThrd(), this.mFotaSettings.isBackgroundFOTA(), mIsMCSyncFOTA, true);

                //API done
                mLorvevelSDK.gIsFotaRunning = true;
                // Set only once start has returned without throwing.
                mLorvevelSDK.gFotaStatus = FotaStatus.STATUS_STARTED;
            }
        } catch (Exception e) {
            gLogger.e(e);

            if (mLorvevelSDK.gFotaStatus == FotaStatus.STATUS_UNKNOWN) {
                mLorvevelSDK.gFotaStatus = FotaStatus.EXCEPTION;
            }
        } finally {
            if (mUnfairLocker.isHeldByCurrentThread()) {
                mUnfairLocker.unlock();
            }
        }

        gLogger.d(TAG, "function = startDataTransfer-end");

        // Posted to the main looper even when the lock was not obtained, in which case the status
        // and the stored listener are those of the previous run.
        new Handler(mLorvevelConnector.getLorvevelLinker().getContext().getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                notifyFotaStatus(mLorvevelSDK.gFotaStatus);
            }
        });

        // The shared flag reflects this call only when the lock was obtained.
        return mLorvevelSDK.gIsFotaRunning;
    }

    @Override
    public void postTransferCleanup() {

    }

    @Override
    public void preTransferInit() {

    }

    @Override
    public final boolean stopDataTransfer() {
        gLogger.d(TAG, "function = stopDataTransfer-begin");

        boolean ret = false;

        // Notifies before taking mUnfairLocker, so that a query thread waiting on mFlowLock while
        // holding that lock is released and stop can acquire it.
        synchronized (mFlowLock) {
            gLogger.d(TAG, "state = notify FlowLock");
            mFlowLock.notify();
        }

        try {
            if (mUnfairLocker.tryLock() || mUnfairLocker.tryLock(API_TIMEOUT*2, TimeUnit.MILLISECONDS)) {
                // Only asks the manager to cancel and changes no status here; true means the lock
                // was obtained and cancel returned.
                mLorvevelFotaMgrEx1562.cancel();

                ret = true;
            }
        } catch (Exception e) {
            gLogger.e(e);
            mLorvevelSDK.gFotaStatus = FotaStatus.EXCEPTION;
        } finally {
            if (mUnfairLocker.isHeldByCurrentThread()) {
                mUnfairLocker.unlock();
            }
        }

        gLogger.d(TAG, "function = stopDataTransfer-end");
        return ret;

    }

    /**
     * Asks the device to commit the transferred image, passing the battery threshold along.
     * Success is reported later by onDeviceRebooted.
     */
    @Override
    public final boolean applyNewFirmware(int batteryLevel) {
        gLogger.d(TAG, "function = applyNewFirmware-begin");

        boolean ret = false;

        try {
            if (mUnfairLocker.tryLock() || mUnfairLocker.tryLock(API_TIMEOUT*2, TimeUnit.MILLISECONDS)) {
                // Set again so that onTransferCompleted is not ignored while the commit runs.
                mLorvevelSDK.gIsFotaRunning = true;

                mLorvevelSDK.gIsRoleSwitching = false;

                //1562 reboot task
                mLorvevelFotaMgrEx1562.startCommitProcess(batteryLevel);

                ret = true;
            }
        } catch (Exception e) {
            gLogger.e(e);
            mLorvevelSDK.gFotaStatus = FotaStatus.EXCEPTION;
        } finally {
            if (mUnfairLocker.isHeldByCurrentThread()) {
                mUnfairLocker.unlock();
            }
        }

        gLogger.d(TAG, "function = applyNewFirmware-end");
        return ret;

    }

    @Override
    public final void registerOTAStatusListener(final LorvevelFOTAControl.LorvevelFOTAStatusListener listener) {
        gLogger.d(TAG, "function = registerOTAStatusListener-begin");

        // The check and the add happen under one monitor, so concurrent calls cannot add the same
        // listener twice.
        synchronized (mFotaStatusListenerQueue) {
            if (!mFotaStatusListenerQueue.contains(listener)) {
                mFotaStatusListenerQueue.add(listener);
            }
        }

        gLogger.d(TAG, "function = registerOTAStatusListener-end");

    }

    @Override
    public final void unregisterOTAStatusListener(final LorvevelFOTAControl.LorvevelFOTAStatusListener listener) {
        gLogger.d(TAG, "function = unregisterOTAStatusListener-begin");

        synchronized (mFotaStatusListenerQueue) {
            if (mFotaStatusListenerQueue.contains(listener)) {
                mFotaStatusListenerQueue.remove(listener);
            }
        }

        gLogger.d(TAG, "function = unregisterOTAStatusListener-end");

    }

    /**
     * Only the manager is released; registered listeners and stored results stay in place.
     */
    @Override
    public final void destroy() {
        gLogger.d(TAG, "function = destroy-begin");

        mLorvevelFotaMgrEx1562.destroy();

        gLogger.d(TAG, "function = destroy-end");

    }

    /**
     * Runs on the caller's thread: a manager callback thread, the auto-reboot worker, or the main
     * thread for startDataTransfer. A listener that is both the transfer listener and registered
     * in the queue is called twice.
     */
    private void notifyFotaStatus(FotaStatus fotaStatus) {

        if (mLorvevelFOTAStatusListener != null) {
            mLorvevelFOTAStatusListener.onFotaStatusChanged(fotaStatus);
        }

        synchronized (mFotaStatusListenerQueue) {
            for (LorvevelFOTAControl.LorvevelFOTAStatusListener listener : mFotaStatusListenerQueue) {
                listener.onFotaStatusChanged(fotaStatus);
            }
        }

    }

    /**
     * Delivered in the same order as status events, and a listener held in both places gets each
     * value twice.
     */
    private void notifyFotaProgress(int progress) {
        gLogger.d(TAG, "function = notifyFotaProgress: progress: " + progress);

        if (mLorvevelFOTAStatusListener != null) {
            mLorvevelFOTAStatusListener.onFotaProgressChanged(progress);
        }

        synchronized (mFotaStatusListenerQueue) {
            for (LorvevelFOTAControl.LorvevelFOTAStatusListener listener : mFotaStatusListenerQueue) {
                listener.onFotaProgressChanged(progress);
            }
        }

    }
}
