/*
 * Opens and tracks a single device link through the linker: GATT for BLE or LE Audio, SPP
 * otherwise. It reports integer statuses to a queue of registered listeners and to one direct
 * listener. When the host reports it is initialized, a chain of asynchronous reads runs: chip
 * settings, then NVDM version for some chips, then device type, then role for LE Audio earbuds.
 * Only after that chain does CONNECTED go out, followed by audio capability and TWS status reads.
 * Results are written into shared LorvevelSDK fields (chip type, device type, product category,
 * initialized and partner flags). The listener queue also serves as the lock for connect,
 * disconnect and notification.
 */
package com.lorvevel.sdk;

import android.content.Context;

import com.lorvevel.liblinker.LorvevelLinker;
import com.lorvevel.liblinker.host.AbstractHost;
import com.lorvevel.liblinker.host.HostStateListener;
import com.lorvevel.liblinker.model.GattLinkParam;
import com.lorvevel.liblinker.model.SppLinkParam;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.sdk.api.control.LorvevelDeviceListener;
import com.lorvevel.sdk.api.device.LorvevelDevice;
import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;
import com.lorvevel.sdk.api.utils.ChipType;
import com.lorvevel.sdk.api.utils.ConnectionProtocol;
import com.lorvevel.sdk.api.utils.ConnectionUUID;
import com.lorvevel.sdk.api.utils.DeviceType;

import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class LorvevelConnector {
	// init
	String TAG = "LorvevelConnector";
	/**
	 * Listeners added through registerConnectionListener; the same object is the monitor that
	 * connect, disconnect and notifyConnectionStatus synchronize on.
	 */
	ConcurrentLinkedQueue<LorvevelConnectionListener> mConnectionListenerQueue;
	/**
	 * Single listener set by the connect overloads that take one; each such call replaces it,
	 * destroy clears it, and it is notified after the queued listeners.
	 */
	LorvevelConnectionListener mLorvevelConnectionListener;
	/**
	 * Last status passed to notifyConnectionStatus; onHostError reads it to decide whether to
	 * query the device role.
	 */
	int mCurrentStatus = DISCONNECTED;
	LorvevelSDK mLorvevelSDK;
	LorvevelLogger gLogger = LorvevelLogger.getInstance();
	LorvevelLinker mLorvevelLinker;
	LorvevelDevice mLorvevelDevice;
	/**
	 * Bitmask built by OR-ing protocol values; tested with AND in isProtocolSupported.
	 */
	int mSupportedProtocols;
	// flow
	boolean mReopenFlag = false;


	/**
	 * Status codes are grouped by tens above the base: 1001 waiting, 1011 and 1012 connecting and
	 * connected, 1021 and 1022 disconnecting and disconnected, 1031 to 1033 failures.
	 */
	public static final int CONNECTION_STATUS_BASE = 1000;
	public static final int WAITING_CONNECTABLE = CONNECTION_STATUS_BASE + 1;
	public static final int CONNECTING = CONNECTION_STATUS_BASE + 11;
	public static final int CONNECTED = CONNECTION_STATUS_BASE + 12;
	public static final int DISCONNECTING = CONNECTION_STATUS_BASE + 21;
	public static final int DISCONNECTED = CONNECTION_STATUS_BASE + 22;
	public static final int CONNECTION_ERROR = CONNECTION_STATUS_BASE + 31;
	public static final int INITIALIZATION_FAILED = CONNECTION_STATUS_BASE + 32;
	public static final int CONNECTED_WRONG_ROLE = CONNECTION_STATUS_BASE + 33;

	public interface LorvevelConnectionListener {
		void onStatusChanged(int status);
		void onDataReceived(LorvevelBaseMsg dataobj);
	}

	public LorvevelConnector(LorvevelSDK lorvevelSDK, Context context) {
		mLorvevelSDK = lorvevelSDK;
		mLorvevelLinker = new LorvevelLinker(context);
		// All three protocols are enabled, so isProtocolSupported is true for BLE, SPP and LE
		// Audio.
		mSupportedProtocols = (ConnectionProtocol.PROTOCOL_BLE.getValue() | ConnectionProtocol.PROTOCOL_SPP.getValue() | ConnectionProtocol.PROTOCOL_LEA.getValue());
		mConnectionListenerQueue = new ConcurrentLinkedQueue<LorvevelConnectionListener>();
	}

	public final void setReopenFlag(boolean reopen) {
		mReopenFlag = reopen;
	}

	public final LorvevelLinker getLorvevelLinker() {
		return mLorvevelLinker;
	}

	public final int getSupportedProtocols() {
		return mSupportedProtocols;
	}

	public final boolean isProtocolSupported(ConnectionProtocol protocol) {
		int value = protocol.getValue();
		// True when any bit of the protocol value overlaps the supported mask.
		return ((mSupportedProtocols & value) != 0);
	}

	public final LorvevelDevice getDevice() {
		return mLorvevelDevice;
	}
	

	/**
	 * Sends CONNECTING before any link attempt and records the device. Any preferred protocol
	 * other than BLE or LE Audio, null included, takes the SPP path. The outcome arrives later
	 * through mHostStateListener, which is registered under TAG. A null host skips the reopen-flag
	 * call.
	 */
	public final void connect(LorvevelDevice device) {
		gLogger.d(TAG, "function = connect(): "+device.getTargetAddr());
		synchronized (mConnectionListenerQueue) {
			notifyConnectionStatus(CONNECTING);
			mLorvevelDevice = device;
			HashMap<String, HostStateListener> linkerListenerMap = new HashMap<String, HostStateListener>();
			linkerListenerMap.put(TAG, mHostStateListener);
			AbstractHost host = null;
			if (device.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_BLE || device.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_LEA) {
				gLogger.d(TAG, "state = " + device.getPreferredProtocol().getName());
				GattLinkParam linkParam = new GattLinkParam(mLorvevelDevice.getTargetAddr());
				host = mLorvevelLinker.connect(linkParam, linkerListenerMap);

			} else {
				gLogger.d(TAG, "state = PROTOCOL_SPP");
				SppLinkParam linkParam = new SppLinkParam(mLorvevelDevice.getTargetAddr());
				host = mLorvevelLinker.connect(linkParam, linkerListenerMap);
			}
			if (host != null) {
				host.setReopenFlag(false);
			}
		}
	}

	/**
	 * Same flow as connect(device), but it passes explicit UUIDs. All three BLE UUIDs, or the SPP
	 * UUID, must be non-null before any link is made.
	 */
	public final void connect(LorvevelDevice device, ConnectionUUID connUUID) {
		gLogger.d(TAG, "function = connect(): "+device.getTargetAddr());
		synchronized (mConnectionListenerQueue) {
			notifyConnectionStatus(CONNECTING);
			mLorvevelDevice = device;
			HashMap<String, HostStateListener> linkerListenerMap = new HashMap<String, HostStateListener>();
			linkerListenerMap.put(TAG, mHostStateListener);
			AbstractHost host = null;
			if (device.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_BLE || device.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_LEA) {
				gLogger.d(TAG, "state = " + device.getPreferredProtocol().getName());
				if (connUUID.getBleServiceUUID() == null) {
					gLogger.d(TAG, "error = BLE Service UUID is null");
					// An early return ends the CONNECTING that listeners have already received
					// with CONNECTION_ERROR, and no link is attempted.
					notifyConnectionStatus(CONNECTION_ERROR);
					return;
				}
				if (connUUID.getBleTxUUID() == null) {
					gLogger.d(TAG, "error = BLE Tx UUID is null");
					notifyConnectionStatus(CONNECTION_ERROR);
					return;
				}
				if (connUUID.getBleRxUUID() == null) {
					gLogger.d(TAG, "error = BLE Rx UUID is null");
					notifyConnectionStatus(CONNECTION_ERROR);
					return;
				}
				GattLinkParam linkParam = new GattLinkParam(mLorvevelDevice.getTargetAddr(),
						connUUID.getBleServiceUUID(), connUUID.getBleTxUUID(), connUUID.getBleRxUUID());
				host = mLorvevelLinker.connect(linkParam, linkerListenerMap);

			} else {
				gLogger.d(TAG, "state = PROTOCOL_SPP");
				if (connUUID.getSppUUID() == null) {
					gLogger.d(TAG, "error = SPP UUID is null");
					notifyConnectionStatus(CONNECTION_ERROR);
					return;
				}
				SppLinkParam linkParam = new SppLinkParam(mLorvevelDevice.getTargetAddr(), connUUID.getSppUUID());
				host = mLorvevelLinker.connect(linkParam, linkerListenerMap);
			}
			host.setReopenFlag(false);
		}
	}

	/**
	 * Sets the direct listener first so it also receives CONNECTING; the nested synchronized block
	 * is allowed because Java monitors are reentrant.
	 */
	public final void connect(LorvevelDevice device, LorvevelConnectionListener connListener) {
		gLogger.d(TAG, "function = connect(): "+device.getTargetAddr());
		synchronized (mConnectionListenerQueue) {
			mLorvevelConnectionListener = connListener;
			connect(device);
		}
	}

	public final void connect(LorvevelDevice device, ConnectionUUID connUUID, LorvevelConnectionListener connListener) {
		gLogger.d(TAG, "function = connect(): "+device.getTargetAddr());
		synchronized (mConnectionListenerQueue) {
			mLorvevelConnectionListener = connListener;
			connect(device, connUUID);
		}
	}

	/**
	 * Does nothing before the first connect. DISCONNECTING is sent here, and DISCONNECTED follows
	 * only when the host calls onHostDisconnected. The device reference is not cleared, so
	 * repeated calls notify again.
	 */
	public final void disconnect() {
		gLogger.d(TAG, "function = disconnect()");
		synchronized (mConnectionListenerQueue) {
			if (mLorvevelDevice == null) {
				gLogger.d(TAG, "state = mLorvevelDevice is null");
				return;
			}
			notifyConnectionStatus(DISCONNECTING);
			mLorvevelLinker.disconnect(mLorvevelDevice.getTargetAddr());
		}
	}

	/**
	 * Listeners are dropped before linker resources are released, so any status notified
	 * afterwards reaches nobody.
	 */
	public final void destroy() {
		gLogger.d(TAG, "function = destroy()");
		mLorvevelConnectionListener = null;
		synchronized (mConnectionListenerQueue) {
			mConnectionListenerQueue.clear();
		}
		mLorvevelLinker.releaseAllResource();
	}

	public final void registerConnectionListener(LorvevelConnectionListener listener) {
		gLogger.d(TAG, "function = registerConnectionListener()");
		synchronized (mConnectionListenerQueue) {
			// Duplicate registrations are ignored, so each listener is called at most once per
			// status.
			if (mConnectionListenerQueue.contains(listener) == false) {
				mConnectionListenerQueue.add(listener);
			}
		}
	}

	public final void unregisterConnectionListener(LorvevelConnectionListener listener) {
		gLogger.d(TAG, "function = unregisterConnectionListener()");
		synchronized (mConnectionListenerQueue) {
			if (mConnectionListenerQueue.contains(listener)) {
				mConnectionListenerQueue.remove(listener);
			}
		}
	}


	/**
	 * Stores the status even when no listener exists, then calls queued listeners in insertion
	 * order and finally the direct one, all while holding the queue lock.
	 */
	private void notifyConnectionStatus(int status) {
		gLogger.d(TAG, "function = notifyConnectionStatus: "+status);
		mCurrentStatus = status;
		synchronized (mConnectionListenerQueue) {
			for (LorvevelConnectionListener listener : mConnectionListenerQueue) {
				listener.onStatusChanged(status);
			}
			if (mLorvevelConnectionListener != null) {
				mLorvevelConnectionListener.onStatusChanged(status);
			}
		}
	}


	// control
	LorvevelDeviceListener mGetChipNameListener = new LorvevelDeviceListener() {
		// The name is uppercased, so matching ignores case. Order matters: "AB1562E" is tested
		// before its substring "AB1562", and "MT283" prefixes are caught before the broader "MT"
		// test, so "mt2833" maps to AB158x. Any name matching no rule becomes AB155x.
		@Override
		public void onRead(LorvevelStatusCode status, LorvevelBaseMsg msg) {
			if (status == LorvevelStatusCode.STATUS_SUCCESS) {
				String chipName = ((String)msg.getMsgContent()).toUpperCase();
				mLorvevelSDK.mProductCategory = chipName;
				gLogger.d(TAG, "variable = ChipName = "+chipName);
				if (chipName.contains("AB1562E")) {
					mLorvevelSDK.mChipType = ChipType.AB1562E;
				} else if (chipName.contains("AB1562")) {
					mLorvevelSDK.mChipType = ChipType.AB1562;
				} else if (chipName.startsWith("AB158") || chipName.startsWith("MT283")) {
					if (chipName.contains("DUAL_CHIP")) {
						mLorvevelSDK.mChipType = ChipType.AB158x_DUAL;
					} else {
						mLorvevelSDK.mChipType = ChipType.AB158x;
					}
				} else if (chipName.contains("AB1565") || chipName.contains("AB1568") || chipName.startsWith("MT")) {

					// AB1565 without DUAL_CHIP, and any other "MT" name, fall to AB1568.
					if (chipName.contains("AB1565") && chipName.contains("DUAL_CHIP")) {
						mLorvevelSDK.mChipType = ChipType.AB1565_DUAL;
					}else if (chipName.contains("AB1568") && chipName.contains("DUAL_CHIP")){
						mLorvevelSDK.mChipType = ChipType.AB1568_DUAL;
					}else {
						mLorvevelSDK.mChipType = ChipType.AB1568;
					}
					// These families take a detour through the NVDM read, which may upgrade the
					// type before continuing to getDeviceType; the return stops the direct
					// device-type call below.
					mLorvevelSDK.getLorvevelCommonControl().getNvdmVersion(mGetNvdmVersionListener);
					return;
				} else if (chipName.startsWith("AB157")) {
					if (chipName.contains("DUAL_CHIP")) {
						mLorvevelSDK.mChipType = ChipType.AB157x_DUAL;
					} else {
						mLorvevelSDK.mChipType = ChipType.AB157x;
					}
				} else {
					mLorvevelSDK.mChipType = ChipType.AB155x;
				}

				mLorvevelSDK.getLorvevelCommonControl().getDeviceType(mGetDeviceTypeListener);

			} else {
				// A failed chip read ends initialization: listeners get INITIALIZATION_FAILED,
				// then the link is closed.
				notifyConnectionStatus(INITIALIZATION_FAILED);
				disconnect();
			}
		}
		@Override
		public void onChanged(LorvevelStatusCode status, LorvevelBaseMsg msg) {
		}
	};

	LorvevelDeviceListener mGetTwsStatusListener = new LorvevelDeviceListener() {
		// On success this overwrites the SDK's partner flag; on failure it leaves the previous
		// value.
		@Override
		public void onRead(LorvevelStatusCode status, LorvevelBaseMsg msg) {
			if (status == LorvevelStatusCode.STATUS_SUCCESS) {
				mLorvevelSDK.gIsPartnerExisting = (Boolean)msg.getMsgContent();
			}
		}
		@Override
		public void onChanged(LorvevelStatusCode status, LorvevelBaseMsg msg) {
		}
	};
	LorvevelDeviceListener mGetDeviceTypeListener = new LorvevelDeviceListener() {
		// Final step for most devices: stores the device type and either branches to the role
		// check or declares the connection ready.
		@Override
		public void onRead(LorvevelStatusCode status, LorvevelBaseMsg msg) {
			if (status == LorvevelStatusCode.STATUS_SUCCESS) {
				mLorvevelSDK.mDeviceType = (DeviceType) msg.getMsgContent();

				// HACK for product category contain speaker, but devicetype is not speaker
				if (mLorvevelSDK.mProductCategory.toUpperCase().contains("SPEAKER")) {
					mLorvevelSDK.mDeviceType = DeviceType.SPEAKER;
				}

				gLogger.d(TAG, String.format("variable = ChipType = %s; DeviceType = %s", mLorvevelSDK.getChipType().getName(), mLorvevelSDK.getDeviceType().getName()));

				// Only LE Audio earbuds need the role check before CONNECTED; every other
				// combination connects here.
				if (mLorvevelDevice.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_LEA && mLorvevelSDK.mDeviceType == DeviceType.EARBUDS) {
					mLorvevelSDK.getLorvevelCommonControl().getDeviceRole(mGetDeviceRoleListener);
				} else {
					// connected earbuds or speaker
					mLorvevelSDK.gIsChipInitialized = true;
					notifyConnectionStatus(CONNECTED);
					//get feature capability
					if (mLorvevelSDK.getLorvevelDeviceControl() != null) {
						// Audio feature capability is requested, with no callback, only for the
						// listed chip types. TWS status is requested whenever device control
						// exists.
						switch (mLorvevelSDK.mChipType) {
							case AB157x:
							case AB158x:
							case AB158x_DUAL:
							case AB1568_V3:
							case AB1565_DUAL_V3:
							case AB1568_DUAL_V3:
								mLorvevelSDK.getLorvevelDeviceControl().getAudioFeatureCapability(null);
								break;
							default:
								break;
						}
						mLorvevelSDK.getLorvevelDeviceControl().getTwsConnectStatus(mGetTwsStatusListener);
					}
				}

			} else {
				notifyConnectionStatus(INITIALIZATION_FAILED);
				disconnect();
			}
		}
		@Override
		public void onChanged(LorvevelStatusCode status, LorvevelBaseMsg msg) {
		}
	};

	LorvevelDeviceListener mGetDeviceRoleListener = new LorvevelDeviceListener() {
		@Override
		public void onRead(LorvevelStatusCode status, LorvevelBaseMsg msg) {
			if (status == LorvevelStatusCode.STATUS_SUCCESS) {
				byte role = ((Byte) msg.getMsgContent()).byteValue();
				gLogger.d(TAG, String.format("variable = Role = %d", role));
				// only role 0x40 is accepted as a valid connection
				if (role == 64) {
					mLorvevelSDK.gIsChipInitialized = true;
					notifyConnectionStatus(CONNECTED);
					//get feature capability
					if (mLorvevelSDK.getLorvevelDeviceControl() != null) {
						switch (mLorvevelSDK.mChipType) {
							case AB157x:
							case AB158x:
							case AB158x_DUAL:
							case AB1568_V3:
							case AB1565_DUAL_V3:
							case AB1568_DUAL_V3:
								mLorvevelSDK.getLorvevelDeviceControl().getAudioFeatureCapability(null);
								break;
							default:
								break;
						}
						mLorvevelSDK.getLorvevelDeviceControl().getTwsConnectStatus(mGetTwsStatusListener);
					}

				} else {
					notifyConnectionStatus(CONNECTED_WRONG_ROLE);
					disconnect();
				}
			} else {
				notifyConnectionStatus(CONNECTED_WRONG_ROLE);
				disconnect();
			}
		}
		@Override
		public void onChanged(LorvevelStatusCode status, LorvevelBaseMsg msg) {
		}
	};

	LorvevelDeviceListener mGetNvdmVersionListener = new LorvevelDeviceListener() {
		@Override
		public void onRead(LorvevelStatusCode status, LorvevelBaseMsg msg) {
			if (status == LorvevelStatusCode.STATUS_SUCCESS) {
				byte nvdmVersion = ((Byte) msg.getMsgContent()).byteValue();
				gLogger.d(TAG, String.format("variable = NvdmVersion: %s", nvdmVersion));
				// Versions above 1 promote the three base types to their V3 variants; for example,
				// AB1565_DUAL with version 2 becomes AB1565_DUAL_V3. Because byte is signed, raw
				// values of 0x80 and above read negative and promote nothing.
				if (nvdmVersion > 1){
					if (mLorvevelSDK.mChipType == ChipType.AB1568){
						mLorvevelSDK.mChipType = ChipType.AB1568_V3;
					}else if (mLorvevelSDK.mChipType == ChipType.AB1565_DUAL){
						mLorvevelSDK.mChipType = ChipType.AB1565_DUAL_V3;
					}else if (mLorvevelSDK.mChipType == ChipType.AB1568_DUAL){
						mLorvevelSDK.mChipType = ChipType.AB1568_DUAL_V3;
					}

				}

                // Continues the chain to the device-type read whether or not the type was
                // promoted.
                mLorvevelSDK.getLorvevelCommonControl().getDeviceType(mGetDeviceTypeListener);

			} else {
				notifyConnectionStatus(INITIALIZATION_FAILED);
				disconnect();
			}
		}
		@Override
		public void onChanged(LorvevelStatusCode status, LorvevelBaseMsg msg) {
		}
	};

	// linker host
	private HostStateListener mHostStateListener = new HostStateListener() {
		
		// Sets up SDK control and the flow queue before linker init; the linker's later
		// onHostInitialized callback then starts the chip query chain.
		@Override
		public void onHostConnected() {
			mLorvevelSDK.initControl();
			mLorvevelSDK.initFlowQueue();
			mLorvevelLinker.init(mLorvevelDevice.getTargetAddr());
		}
		
		@Override
		public void onHostDisconnected() {
			// DISCONNECTED is always sent first, and only then is the reopen or teardown choice
			// made.
			notifyConnectionStatus(DISCONNECTED);
			if (mReopenFlag) {
				AbstractHost host = mLorvevelLinker.getHost(mLorvevelDevice.getTargetAddr());
				host.reopen();
			} else {
				mLorvevelSDK.destroyMgr();
			}
		}

		@Override
		public void onHostWaitingConnectable() {
			notifyConnectionStatus(WAITING_CONNECTABLE);
		}

		@Override
		public void onHostInitialized() {
			// Starts the post-connection query chain that ends in CONNECTED or a failure status.
			mLorvevelSDK.getLorvevelCommonControl().getChipSettings(mGetChipNameListener);
		}

		@Override
		public void onHostError(int errorState) {
			gLogger.e(TAG, "function = onHostError: "+errorState);
			// LE Audio earbuds with error 3031: query the role instead of reporting an error
			if (mLorvevelDevice.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_LEA && mLorvevelSDK.mDeviceType == DeviceType.EARBUDS  && errorState == 3031) {
				// If the last status is WAITING_CONNECTABLE, nothing is queried or notified for
				// this error.
				if (mCurrentStatus != WAITING_CONNECTABLE) {
					mLorvevelSDK.getLorvevelCommonControl().getDeviceRole(mGetDeviceRoleListener);
				} else {
					gLogger.d(TAG, "variable = mCurrentStatus is WAITING_CONNECTABLE");
				}
			} else {
				// Every other error only notifies; no disconnect is issued from here.
				notifyConnectionStatus(CONNECTION_ERROR);
			}
		}

	};
}
