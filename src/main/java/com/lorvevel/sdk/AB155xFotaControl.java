/*
 * Drives firmware-over-the-air updates for one connected device through a LorvevelFotaMgrEx built
 * on the connector's linker, using a GATT link parameter for BLE or LEA devices and SPP otherwise.
 * The public request, start, stop and apply calls serialize on mUnfairLocker. requestDFUInfo also
 * blocks on mFlowLock until the version callback notifies it. Two callback objects turn manager
 * events into shared LorvevelSDK flags, FotaStatus values, progress numbers and a FotaInfo. Those
 * go to the listener given to startDataTransfer and to every registered listener. mIsMCSyncFOTA
 * picks single or dual (TWS) handling and is set by requestDFUInfo(target) or startDataTransfer.
 */
package com.lorvevel.sdk;

import android.bluetooth.BluetoothGatt;
import android.os.Handler;

import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libfota155x.LorvevelFotaExListener;
import com.lorvevel.libfota155x.LorvevelFotaListener;
import com.lorvevel.libfota155x.LorvevelFotaMgrEx;
import com.lorvevel.libfota155x.constant.FotaDualActionEnum;
import com.lorvevel.libfota155x.constant.FotaSingleActionEnum;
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
import com.lorvevel.sdk.api.utils.FotaStatus;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class AB155xFotaControl implements LorvevelFOTAControl {

	protected String TAG = "AB155xFotaControl";

	LorvevelLogger gLogger = LorvevelLogger.getInstance();
	LorvevelConnector mLorvevelConnector;
	LorvevelSDK mLorvevelSDK;
	LorvevelDevice mLorvevelDevice;
	LorvevelLinker mLorvevelLinker;
	LorvevelFotaMgrEx mLorvevelFotaMgrEx;

	/**
	 * Each guarded method first tries a barging tryLock, then waits up to API_TIMEOUT * 2 = 10000
	 * ms; if neither succeeds, the body is skipped and the method returns its default result.
	 */
	ReentrantLock mUnfairLocker = new ReentrantLock();
	/**
	 * Every access synchronizes on the queue itself, so contains-then-add and notification loops
	 * do not interleave.
	 */
	ConcurrentLinkedQueue<LorvevelFOTAStatusListener> mFotaStatusListenerQueue;
	/**
	 * Set by each startDataTransfer and notified before the queued listeners;
	 * unregisterOTAStatusListener does not clear it.
	 */
	LorvevelFOTAStatusListener mLorvevelFOTAStatusListener;

	final private int API_TIMEOUT = 5000;
	/**
	 * Keyed by physical side rather than by agent or partner role; both are reset to null at the
	 * start of each requestDFUInfo.
	 */
	String mLeftVersion, mRightVersion;
	FotaInfo mFotaInfo;

	private boolean mAgentIsRightSide = false;
	private int mCurrentProgress = 0;
	/**
	 * Cleared by startDataTransfer and set by notifyPartnerTransferComplete; while true, dual
	 * progress is shifted into the 50..100 half.
	 */
	private boolean mIsPartnerTransferComplete = false;
	private boolean mIsMCSyncFOTA = true;

	private Object mFlowLock = new Object();

	/**
	 * Fetches device and linker from the connector, builds the manager for the device address and
	 * registers both callback objects under TAG.
	 */
	public AB155xFotaControl(LorvevelSDK sdk, LorvevelConnector connector) {
		mLorvevelSDK = sdk;
		mLorvevelConnector = connector;
		mLorvevelDevice = mLorvevelConnector.getDevice();
		mLorvevelLinker = mLorvevelConnector.getLorvevelLinker();
		mFotaStatusListenerQueue = new ConcurrentLinkedQueue<LorvevelFOTAStatusListener>();

		LinkParam linkParam;
		if (mLorvevelDevice.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_BLE
				|| mLorvevelDevice.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_LEA) {
			linkParam = new GattLinkParam(mLorvevelDevice.getTargetAddr());
		} else {
			linkParam = new SppLinkParam(mLorvevelDevice.getTargetAddr());
		}
		mLorvevelFotaMgrEx = new LorvevelFotaMgrEx(mLorvevelDevice.getTargetAddr(), mLorvevelLinker, linkParam);
		mLorvevelFotaMgrEx.addLorvevelFotaListener(TAG, mLorvevelFotaExListener);
		mLorvevelFotaMgrEx.addListener(TAG, mLorvevelFotaListener);
	}

	// after send data, current progress will be assigned
	private LorvevelFotaExListener mLorvevelFotaExListener = new LorvevelFotaExListener() {
		@Override
		public void onProgressChanged(int stage, int progress) {
			mCurrentProgress = progress;

			// Progress progress bar handling in dual FOTA.
			if (mIsMCSyncFOTA) {
				// Dual mode halves the manager's percentage: raw 80 gives 40 before the partner
				// finishes, and 40 + 50 = 90 (reported as 89) after.
				mCurrentProgress = progress / 2;
				if (mIsPartnerTransferComplete) {
					mCurrentProgress += 50;
				}
			}

			// Hold back one percent so 100 is only reported on transfer completion.
			notifyFotaProgress(mCurrentProgress > 50 ? mCurrentProgress - 1 : mCurrentProgress);
		}

		@Override
		public void onCompleted() {
			gLogger.d(TAG, "function = onCompleted");
		}

		@Override
		public void onTransferCompleted() {
			gLogger.d(TAG, "function = onTransferCompleted");
			// Completion forces 100, clears the running flag and reports STATUS_REBOOT.
			notifyFotaProgress(100);

			mLorvevelSDK.gIsFotaRunning = false;
			mLorvevelSDK.gFotaStatus = FotaStatus.STATUS_REBOOT;
			notifyFotaStatus(mLorvevelSDK.gFotaStatus);
		}

		@Override
		public void onFailed(int stageEnum, int errorEnum) {
			gLogger.d(TAG, "function = onFailed: stageEnum: " + stageEnum + "; errorEnum: "
					+ errorEnum);

			mLorvevelSDK.gIsRoleSwitching = false;
			mLorvevelSDK.gIsFotaRunning = false;
			// Clears the bin paths, so a retry has to pass them again through startDataTransfer.
			mLorvevelFotaMgrEx.setFilePath(null, null);
			mLorvevelSDK.gFotaStatus = FotaStatus.getEnum(errorEnum);
			notifyFotaStatus(mLorvevelSDK.gFotaStatus);
		}

		@Override
		public void onRhoNotification(int phase) {
			gLogger.d(TAG, "function = onRhoNotification");
			// Phase 0 sets the role-switch flag; any other phase clears it.
			mLorvevelSDK.gIsRoleSwitching = phase == 0;
		}

		@Override
		public void onAgentChannelReceived(boolean isRightSide) {
			gLogger.d(TAG, "function = onAgentChannelReceived: isRightSide: " + isRightSide);
			// Read by onVersionReceived to map roles onto left and right.
			mAgentIsRightSide = isRightSide;
		}

		@Override
		public void onDeviceRebooted() {
			gLogger.d(TAG, "function = onDeviceRebooted");

			mLorvevelSDK.gIsRoleSwitching = false;
			mLorvevelSDK.gIsFotaRunning = false;
			// A device reboot after commit is treated as the final success.
			mLorvevelSDK.gFotaStatus = FotaStatus.STATUS_SUCCEED;
			notifyFotaStatus(mLorvevelSDK.gFotaStatus);
		}
	};

	private LorvevelFotaListener mLorvevelFotaListener = new LorvevelFotaListener() {

		@Override
		public void onVersionReceived(byte agentPartner, String versionNumber) {

			// Agent maps to left unless it is the right side, partner maps to left only when the
			// agent is right; any other id falls to right. Example: agent on the right reporting
			// "1.2" lands in mRightVersion.
			if ((agentPartner == AgentPartnerEnum.AGENT.getId() && !mAgentIsRightSide)
					|| (agentPartner == AgentPartnerEnum.PARTNER.getId() && mAgentIsRightSide)) {
				mLeftVersion = versionNumber;
			} else {
				mRightVersion = versionNumber;
			}

			if (!mIsMCSyncFOTA) {
				// Single
				synchronized (mFlowLock) {
					// Single mode wakes the waiter on the first report, with no second version.
					mFotaInfo = new FotaInfo(versionNumber, null);
					gLogger.d(TAG, "state = notify FlowLock");
					// notify wakes only one thread waiting in requestDFUInfo.
					mFlowLock.notify();
				}
			} else if (mLeftVersion != null && mRightVersion != null) {
				// Dual
				synchronized (mFlowLock) {
					// Unlock if both left and right versions present
					if (mAgentIsRightSide) {
						// Either branch orders FotaInfo as agent version first, partner version
						// second.
						mFotaInfo = new FotaInfo(mRightVersion, mLeftVersion);
					} else {
						mFotaInfo = new FotaInfo(mLeftVersion, mRightVersion);
					}
					gLogger.d(TAG, "state = notify FlowLock");
					mFlowLock.notify();
				}
			}
		}

		@Override
		public void onAgentChannelReceived(boolean isRightSide) {
		}

		@Override
		public void onBatteryStatusReceived(byte agentPartner, int levelPercent) {
		}

		@Override
		public void onRhoNotification(int phase) {

		}

		@Override
		public void onModelNameReceived(String modelName) {

		}

		@Override
		public void notifyStateEnum(byte type, String stateStr, int errorCode) {

		}

		@Override
		public void notifyError(int errorId, int reason, String errStr) {

		}

		@Override
		public void notifyStatus(String notify) {

		}

		@Override
		public void notifyCompleted(String notify) {

		}

		@Override
		public void notifyInterrupted(String notify) {

		}

		@Override
		public void notifyBatterLevelLow() {

		}

		@Override
		public void onProgressUpdated(String chipId, int percentage, int currentImageIndex, int imagesCount,
				int offsetInImage, int sizeOfImage) {

		}

		@Override
		public void onAvailableDualActionUpdated(FotaDualActionEnum action) {

		}

		@Override
		public void onAvailableSingleActionUpdated(FotaSingleActionEnum action) {

		}

		@Override
		public void notifyPartnerTransferComplete() {
			// Moves later dual progress into the upper half.
			mIsPartnerTransferComplete = true;
		}
	};

	@Override
	public final LorvevelDevice getDevice() {
		return mLorvevelDevice;
	}

	@Override
	public final FotaStatus getOTAStatus() {
		return mLorvevelSDK.gFotaStatus;
	}

	@Override
	public final int getCurrentProgress() {
		// Returns the stored value, which can be one above the last reported number because the
		// hold-back is applied only when notifying.
		return mCurrentProgress;
	}

	@Override
	public final RofsInfo requestROFSVersion(FotaSettings.FotaTargetEnum fotaTargetEnum) {
		// Always returns null.
		return null;
	}

	@Override
	public final FotaInfo requestDFUInfo(FotaSettings.FotaTargetEnum fotaTarget) {
		// Set TWS flag here before requestDFUInfo.
		switch (fotaTarget) {
		case Single:
			mIsMCSyncFOTA = false;
			break;
		default:
			mIsMCSyncFOTA = true;
			break;
		}

		return requestDFUInfo();
	}

	@Override
	public final FotaInfo requestDFUInfo() {
		gLogger.d(TAG, "function = requestDFUInfo-begin");

		try {
			if (mUnfairLocker.tryLock() || mUnfairLocker.tryLock(API_TIMEOUT * 2, TimeUnit.MILLISECONDS)) {
				synchronized (mFlowLock) {
					// Done under mFlowLock, and callbacks need that monitor to publish, so no
					// reply can land before the reset and a stale FotaInfo is never returned.
					mFotaInfo = null;
					mLeftVersion = null;
					mRightVersion = null;

					// The TWS flag decides which versions are requested.
					if (mIsMCSyncFOTA) {
						mLorvevelFotaMgrEx.getTwsFwVersion();
					} else {
						mLorvevelFotaMgrEx.getSingleFwVersion();
					}

					gLogger.d(TAG, "state = FlowLock with timeout 5s");
					// wait releases mFlowLock and returns on notify, after 5000 ms, or spuriously;
					// on timeout mFotaInfo stays null. In dual mode the notify comes only once
					// both versions exist.
					mFlowLock.wait(API_TIMEOUT);
				}
			}
		} catch (Exception e) {
			gLogger.e(e);
			// An InterruptedException from either wait lands here and is recorded as EXCEPTION.
			mLorvevelSDK.gFotaStatus = FotaStatus.EXCEPTION;
		} finally {
			// The check is needed because the body, and so the lock, may have been skipped after
			// both tryLock attempts failed.
			if (mUnfairLocker.isHeldByCurrentThread()) {
				mUnfairLocker.unlock();
			}
		}

		gLogger.d(TAG, "function = requestDFUInfo-end");
		// Read outside both locks; null when the lock or the wait timed out.
		return mFotaInfo;
	}

	@Override
	public void preTransferInit() {

	}

	@Override
	public final boolean startDataTransfer(FotaSettings fotaSettings, LorvevelFOTAStatusListener listener) {
		gLogger.d(TAG, "function = startDataTransfer-begin");
		gLogger.d(TAG, "variable = isBackgroundFOTA: " + fotaSettings.isBackgroundFOTA());
		gLogger.d(TAG, "variable = BatteryLevelThrd: " + fotaSettings.getBatteryLevelThrd());

		try {
			if (mUnfairLocker.tryLock() || mUnfairLocker.tryLock(API_TIMEOUT * 2, TimeUnit.MILLISECONDS)) {
				mLorvevelSDK.gIsRoleSwitching = false;
				mIsPartnerTransferComplete = false;

				mLorvevelFOTAStatusListener = listener;
				// The manager takes the right-side path first, then the left.
				mLorvevelFotaMgrEx.setFilePath(fotaSettings.getRightBinFilePath(), fotaSettings.getLeftBinFilePath());

				LinkParam param;
				if (mLorvevelDevice.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_BLE
						|| mLorvevelDevice.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_LEA) {
					param = new GattLinkParam(mLorvevelDevice.getTargetAddr());
					((GattLinkParam) param).setConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
				} else {
					param = new SppLinkParam(mLorvevelDevice.getTargetAddr());
				}

				// Set TWS flag here before startDataTransfer().
				mIsMCSyncFOTA = fotaSettings.getFotaTarget() == FotaSettings.FotaTargetEnum.Dual;
				mLorvevelFotaMgrEx.start(param, fotaSettings.getBatteryLevelThrd(), fotaSettings.isBackgroundFOTA(),
						mIsMCSyncFOTA, true);

				mLorvevelSDK.gIsFotaRunning = true;
				mLorvevelSDK.gFotaStatus = FotaStatus.STATUS_STARTED;
				// STATUS_STARTED is posted to the main looper, so listeners see it after this
				// method has returned.
				Handler mainHandler = new Handler(mLorvevelConnector.getLorvevelLinker().getContext().getMainLooper());
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						// Notify on start success.
						notifyFotaStatus(mLorvevelSDK.gFotaStatus);
					}
				});
			}
		} catch (Exception e) {
			gLogger.e(e);
			mLorvevelSDK.gFotaStatus = FotaStatus.EXCEPTION;
			mLorvevelSDK.gIsFotaRunning = false;
		} finally {
			if (mUnfairLocker.isHeldByCurrentThread()) {
				mUnfairLocker.unlock();
			}
		}

		gLogger.d(TAG, "function = startDataTransfer-end");
		// Returns the shared running flag rather than a local result.
		return mLorvevelSDK.gIsFotaRunning;
	}

	@Override
	public void postTransferCleanup() {
	}

	@Override
	public final boolean stopDataTransfer() {
		gLogger.d(TAG, "function = stopDataTransfer-begin");

		boolean isSuccess = false;

		// Wake any thread waiting on FlowLock before taking the lock.
		synchronized (mFlowLock) {
			gLogger.d(TAG, "state = notify FlowLock");
			// requestDFUInfo keeps mUnfairLocker while waiting on mFlowLock, so waking it first
			// avoids blocking here for up to 5 s.
			mFlowLock.notify();
		}

		try {
			if (mUnfairLocker.tryLock() || mUnfairLocker.tryLock(API_TIMEOUT * 2, TimeUnit.MILLISECONDS)) {
				mLorvevelFotaMgrEx.cancel();
				// True means cancel was issued; the outcome reaches listeners through the manager
				// callbacks.
				isSuccess = true;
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
		return isSuccess;
	}

	@Override
	public final boolean applyNewFirmware(int batteryLevelThrd) {
		gLogger.d(TAG, "function = applyNewFirmware-begin");

		boolean isSuccess = false;

		try {
			if (mUnfairLocker.tryLock() || mUnfairLocker.tryLock(API_TIMEOUT * 2, TimeUnit.MILLISECONDS)) {
				mLorvevelSDK.gIsFotaRunning = true;
				mLorvevelSDK.gIsRoleSwitching = false;
				// The commit result arrives later via onDeviceRebooted or onFailed.
				mLorvevelFotaMgrEx.startCommitProcess(batteryLevelThrd);
				isSuccess = true;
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
		return isSuccess;
	}

	@Override
	public final void registerOTAStatusListener(LorvevelFOTAStatusListener listener) {
		gLogger.d(TAG, "function = registerOTAStatusListener-begin");

		synchronized (mFotaStatusListenerQueue) {
			// Duplicate registrations are ignored, so each listener is notified once per event.
			if (mFotaStatusListenerQueue.contains(listener)) {
				// do nothing
			} else {
				mFotaStatusListenerQueue.add(listener);
			}
		}

		gLogger.d(TAG, "function = registerOTAStatusListener-end");
	}

	@Override
	public final void unregisterOTAStatusListener(LorvevelFOTAStatusListener listener) {
		gLogger.d(TAG, "function = unregisterOTAStatusListener-begin");

		synchronized (mFotaStatusListenerQueue) {
			if (mFotaStatusListenerQueue.contains(listener)) {
				// Unknown listeners are ignored.
				mFotaStatusListenerQueue.remove(listener);
			} else {
				// do nothing
			}
		}

		gLogger.d(TAG, "function = unregisterOTAStatusListener-end");
	}

	@Override
	public final void destroy() {
		gLogger.d(TAG, "function = destroy-begin");
		// Only the manager is torn down; listeners and SDK flags keep their values.
		mLorvevelFotaMgrEx.destroy();
		gLogger.d(TAG, "function = destroy-end");
	}

	private void notifyFotaStatus(FotaStatus status) {
		// The field is copied once, so a concurrent startDataTransfer cannot swap it between the
		// null check and the call.
		LorvevelFOTAStatusListener statusListener = mLorvevelFOTAStatusListener;
		if (statusListener != null) {
			statusListener.onFotaStatusChanged(status);
		}

		synchronized (mFotaStatusListenerQueue) {
			// Listeners run on the calling thread (a manager callback thread or the main looper)
			// with the queue monitor held, so register and unregister block until they return.
			for (LorvevelFOTAStatusListener listener : mFotaStatusListenerQueue) {
				listener.onFotaStatusChanged(status);
			}
		}
	}

	private void notifyFotaProgress(int progress) {
		LorvevelFOTAStatusListener statusListener = mLorvevelFOTAStatusListener;
		if (statusListener != null) {
			statusListener.onFotaProgressChanged(progress);
		}

		synchronized (mFotaStatusListenerQueue) {
			for (LorvevelFOTAStatusListener listener : mFotaStatusListenerQueue) {
				listener.onFotaProgressChanged(progress);
			}
		}
	}
}
