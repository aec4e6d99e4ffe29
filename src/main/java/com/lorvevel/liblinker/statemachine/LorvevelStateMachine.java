/*
 * Drives one Bluetooth link, reached through an AbstractPhysical that is either an SPP or a GATT
 * controller, through six flat states: disconnected, check-ready, connecting, connected,
 * initializing and disconnecting. The public methods only post request messages. The physical
 * layer's listener callbacks post progress messages back, so every state change happens inside
 * processMessage on the StateMachine's own message thread. A state that decides to leave stores a
 * follow-up message in _exitMsgID and defers anything else that arrives; on exit it posts that
 * message, so the next state either starts its work or replays the event. Results reach the caller
 * through the LorvevelStateListener and the mIsConnected flag.
 */
package com.lorvevel.liblinker.statemachine;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Message;

import com.lorvevel.liblinker.model.LinkParam;
import com.lorvevel.liblinker.physical.AbstractPhysical;
import com.lorvevel.liblinker.physical.gatt.GattController;
import com.lorvevel.liblinker.physical.gatt.GattListener;
import com.lorvevel.liblinker.physical.spp.SppController;
import com.lorvevel.liblinker.physical.spp.SppListener;

public class LorvevelStateMachine extends StateMachine {
    /**
     * One-digit codes are requests from the public methods. Two-digit codes are built from them
     * (connect 1, connecting 11, connected 12) and are progress messages posted by the states or
     * callbacks. MSG_RESET is 0, so it can never act as an exit message: _exitMsgID uses -1 for
     * none, and the guards test 0 < _exitMsgID.
     */
    private static final int MSG_CHECK_READY = 5;
    private static final int MSG_CHECKING_READY = 51;
    private static final int MSG_CONNECT = 1;
    private static final int MSG_DISCONNECT = 2;
    private static final int MSG_CONNECTED = 12;
    private static final int MSG_CONNECTING = 11;
    private static final int MSG_DISCONNECTED = 22;
    private static final int MSG_DISCONNECTING = 21;
    private static final int MSG_INITIALIZING = 31;
    private static final int MSG_INITIALIZED = 32;
    private static final int MSG_INITIALIZE = 3;
    private static final int MSG_RESET = 0;
    private static final int MSG_SEND_DATA = 4;
    private static String TAG = "LorvevelStateMachine";

    private State mDisconnectedState = new DisconnectedState();
    private State mConnectingState = new ConnectingState();
    private State mConnectedState = new ConnectedState();
    private State mInitializingState = new InitializingState();
    private State mCheckReadyState = new CheckReadyState();
    private State mDisconnectingState = new DisconnectingState();

    private LinkParam mLinkParam;
    private AbstractPhysical mPhysical;
    private LorvevelStateListener mListener;
    /**
     * Attempts stop once _retry exceeds this value. With 2, open is tried four times and close
     * three times, as traced in ConnectingState and DisconnectingState.
     */
    private int mMaxRetryCount = 2;
    /**
     * Volatile because it is written only on the machine's thread but read by isConnected from any
     * caller thread.
     */
    private volatile boolean mIsConnected = false;

    public final LinkParam getLinkParam() {
        return mLinkParam;
    }

    @Override
    protected final void onHalting() {
        // Wakes any thread waiting on this object's monitor once the machine halts, for example
        // after quit() in destroy().
        gLogger.d(TAG, "function = halting");
        synchronized (this) {
            notifyAll();
        }
    }

    /**
     * The param is stored before posting so ConnectingState can read it when it calls open. The
     * return value is always true; the real outcome arrives through the listener. Only
     * DisconnectedState and CheckReadyState act on MSG_CONNECT.
     */
    public final boolean connect(LinkParam param) {
        gLogger.d(TAG, "function = connect()");
        mLinkParam = param;
        sendMessage(MSG_CONNECT);
        return true;
    }

    /**
     * Only ConnectedState acts on MSG_INITIALIZE; the other states drop it through their default
     * case.
     */
    public final boolean init() {
        gLogger.d(TAG, "function = init()");
        sendMessage(MSG_INITIALIZE);
        return true;
    }

    public final boolean disconnect() {
        gLogger.d(TAG, "function = disconnect()");
        Message msg = this.obtainMessage(MSG_DISCONNECT);
        this.sendMessage(msg);
        return true;
    }

    /**
     * From DisconnectedState this enters check-ready, where the physical layer checks for a
     * connectable device until its ready-to-reconnect callback posts MSG_CONNECT.
     */
    public final boolean reconnect() {
        gLogger.d(TAG, "function = reconnect()");
        sendMessage(MSG_CHECK_READY);
        return true;
    }

    public final void setLinkParam(LinkParam param) {
        gLogger.d(TAG, "function = setLinkParam()");
        mLinkParam = param;
    }

    /**
     * The data is written only in ConnectedState. In other states the message falls to default and
     * is dropped, yet true is still returned.
     */
    public final boolean send(byte[] data) {
        Message msg = new Message();
        msg.what = MSG_SEND_DATA;
        msg.obj = data;
        sendMessage(msg);
        return true;
    }

    public final boolean isConnected() {
        return mIsConnected;
    }

    public final void destroy() {
        gLogger.d(TAG, "function = destroy()");
        // The physical link is torn down before quit(), so no later message reaches a live
        // connection through the states.
        if (mPhysical != null) {
            mPhysical.destroy();
        }
        quit();
        gLogger.d(TAG, "state = destroy() done");
    }

    public LorvevelStateMachine(String name, AbstractPhysical physical, LorvevelStateListener listener) {
        super(name);
        mPhysical = physical;
        mListener = listener;

        // Each state is added with no parent, so every state handles each message itself, with no
        // shared fallback.
        addState(mDisconnectedState, null);
        addState(mConnectingState, null);
        addState(mConnectedState, null);
        addState(mInitializingState, null);
        addState(mDisconnectingState, null);
        addState(mCheckReadyState, null);
        setInitialState(mDisconnectedState);

        // mSppListener and mGattListener are already assigned here even though they are declared
        // below, because Java runs field initializers before the constructor body. A physical of
        // any other type gets no listener and posts no progress messages.
        if (SppController.class.isInstance(mPhysical)) {
            ((SppController) mPhysical).addSppStateListener(TAG, mSppListener);
        } else if (GattController.class.isInstance(mPhysical)) {
            ((GattController) mPhysical).addGattStateListener(TAG, mGattListener);
        }

        // start() comes last so that all states and listeners exist before the first message is
        // processed.
        start();
    }

    /**
     * Converts SPP controller callbacks into messages for the machine's thread. Data and waiting
     * events skip the machine and go straight to mListener.
     */
    public SppListener mSppListener = new SppListener() {
        @Override
        public void onSppConnected() {
            gLogger.d(TAG, "function = onSppConnected");
            sendMessage(obtainMessage(MSG_CONNECTED));
        }

        @Override
        public void onSppInitialized() {
            gLogger.d(TAG, "function = onSppInitialized");
            sendMessage(obtainMessage(MSG_INITIALIZED));
        }

        @Override
        public void onSppDisconnected() {
            gLogger.d(TAG, "function = onSppDisconnected");
            sendMessage(obtainMessage(MSG_DISCONNECTED));
        }

        @Override
        public void onSppError(int code) {
            gLogger.d(TAG, "function = onSppError: " + code);
            // An error during the reconnect check drops back to DisconnectedState through
            // MSG_RESET. In any other state only the failure is reported, and the state stays.
            if(getCurrentState().getName().equals("CheckReadyState")){
                sendMessage(obtainMessage(MSG_RESET));
            }
            mListener.onFailed(code);
        }

        @Override
        public void onSppDataReceived(byte[] data) {
            mListener.onDataReceived(data);
        }

        @Override
        public void onSppWaitingReady() {
            gLogger.d(TAG, "function = onSppWaitingReady");
            mListener.onWaitingConnectable();
        }

        @Override
        public void onSppReadyToReconnect() {
            gLogger.d(TAG, "function = onSppReadyToReconnect");
            // CheckReadyState turns this into a stop of the check and a move to ConnectingState.
            sendMessage(obtainMessage(MSG_CONNECT));
        }
    };

    public GattListener mGattListener = new GattListener() {
        @Override
        public void onGattConnected(BluetoothGatt gatt) {
            gLogger.d(TAG, "function = onGattConnected");
            sendMessage(obtainMessage(MSG_CONNECTED));
        }

        @Override
        public void onGattDisconnected(BluetoothGatt gatt) {
            gLogger.d(TAG, "function = onGattDisconnected");
            sendMessage(obtainMessage(MSG_DISCONNECTED));
        }

        @Override
        public void onGattTxRxInitialized(BluetoothGatt gatt) {
            gLogger.d(TAG, "function = onGattTxRxInitialized");
            // sendMessage with a bare code posts the same what as the obtained messages used
            // elsewhere.
            sendMessage(MSG_INITIALIZED);
        }

        @Override
        public void onGattNotificationStateChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean isEnabled, int status) {
        }

        @Override
        public void onGattServicesDiscovered(BluetoothGatt gatt, int status) {
            gLogger.d(TAG, "function = onGattServicesDiscovered");
        }

        @Override
        public void onGattReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        }

        @Override
        public void onGattMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            gLogger.d(TAG, "function = onGattMtuChanged: " + mtu);
            mListener.onMtuChanged(mtu);
        }

        @Override
        public void onGattTaskTimeout(BluetoothGatt gatt, String className, int status) {
            gLogger.d(TAG, "function = onGattTaskTimeout: " + className);
            // Timeouts report a fixed failure code and change no state.
            mListener.onFailed(3020);
        }

        @Override
        public void onGattFailed(BluetoothGatt gatt, String className, int status) {
            gLogger.d(TAG, "function = onGattFailed: " + status);
            if(getCurrentState().getName().equals("CheckReadyState")){
                sendMessage(obtainMessage(MSG_RESET));
            }
            mListener.onFailed(status);
        }

        @Override
        public void onGattCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            gLogger.d(TAG, "function = onGattCharacteristicChanged");
            mListener.onDataReceived(characteristic.getValue());
        }

        @Override
        public void onGattWaitingReady() {
            gLogger.d(TAG, "function = onGattWaitingReady");
            mListener.onWaitingConnectable();
        }

        @Override
        public void onGattReadyToReconnect(String address) {
            gLogger.d(TAG, "function = onGattReadyToReconnect");
            // The address reported by the physical layer replaces the one in mLinkParam, so the
            // coming open uses it. mLinkParam must already be set by connect or setLinkParam.
            mLinkParam.updateLinkAddress(address);
            sendMessage(obtainMessage(MSG_CONNECT));
        }
    };

    /**
     * Each state instance holds its own retry count and pending exit message, so counts never
     * carry over between states.
     */
    abstract class BaseState extends State {
        protected volatile String _stateName = "BaseState";
        protected volatile int _retry = 0;
        protected volatile int _exitMsgID = -1;

        public abstract boolean processMessage(Message msg);

        @Override
        public final void enter() {
            // Reset on every entry, so a re-entered state starts with no pending exit and a fresh
            // retry count.
            _exitMsgID = -1;
            _retry = 0;
        }

        // On leaving, hand the pending message on to the next state
        @Override
        public final void exit() {
            // The follow-up is posted, not called, so the next state receives it after its own
            // enter. For example, Disconnected to Connecting posts MSG_CONNECTING, which triggers
            // the open.
            if (_exitMsgID >= 0) {
                sendMessage(obtainMessage(_exitMsgID));
            }
        }
    }

    class CheckReadyState extends BaseState {
        public CheckReadyState() {
            super();
            _stateName = "CheckReadyState";
        }

        @Override
        public final boolean processMessage(Message msg) {
            // A positive _exitMsgID means a transition is pending. Messages arriving before exit
            // are deferred so the next state handles them instead of this one; every state below
            // uses the same guard.
            if (0 < _exitMsgID) {
                deferMessage(msg);
                return true;
            }

            switch (msg.what) {
                case MSG_CONNECT:
                    mPhysical.stopCheckConnectable();
                    _exitMsgID = MSG_CONNECTING;
                    transitionTo(mConnectingState);
                    break;

                case MSG_DISCONNECT:
                    mPhysical.stopCheckConnectable();
                    // MSG_DISCONNECTED is replayed so that DisconnectedState clears mIsConnected
                    // and calls onDisconnected.
                    _exitMsgID = MSG_DISCONNECTED;
                    transitionTo(mDisconnectedState);
                    break;

                case MSG_CHECKING_READY:
                    mPhysical.startCheckConnectable();
                    break;

                // No exit message is set, so DisconnectedState receives nothing and onDisconnected
                // is not called on this path.
                case MSG_RESET:
                    mPhysical.stopCheckConnectable();
                    transitionTo(mDisconnectedState);
                    break;

                default:
                    break;
            }

            return true;
        }
    }

    class DisconnectedState extends BaseState {
        public DisconnectedState() {
            super();
            _stateName = "DisconnectedState";
        }

        @Override
        public final boolean processMessage(Message msg) {
            if (0 < _exitMsgID) {
                deferMessage(msg);
                return true;
            }

            switch (msg.what) {
                case MSG_CONNECT: {
                    _exitMsgID = MSG_CONNECTING;
                    transitionTo(mConnectingState);
                    break;
                }

                case MSG_CHECK_READY: {
                    _exitMsgID = MSG_CHECKING_READY;
                    transitionTo(mCheckReadyState);
                    break;

                }
                case MSG_DISCONNECTED: {
                    mIsConnected = false;
                    // Stopping the check again also covers arrivals from CheckReadyState.
                    mPhysical.stopCheckConnectable();
                    mListener.onDisconnected();
                    break;
                }
                default:
                    break;
            }

            return true;
        }
    }

    class ConnectingState extends BaseState {
        public ConnectingState() {
            super();
            _stateName = "ConnectingState";
        }

        @Override
        public final boolean processMessage(Message msg) {
            if (0 < _exitMsgID) {
                deferMessage(msg);
                return true;
            }

            switch (msg.what) {
                case MSG_CONNECTING:
                    gLogger.d(TAG, "state = mPhysical.open() type: " + mLinkParam.getLinkType().toString());
                    int ret = mPhysical.open(mLinkParam);

                    gLogger.d(TAG, "state = ret: " + ret);
                    // A return of 0 means the open started. The state now waits for MSG_CONNECTED
                    // or MSG_DISCONNECTED from the listener.
                    if (ret == 0) {
                        break;
                    }

                    // 3003 is logged as already connected, so the state posts MSG_CONNECTED itself
                    // instead of waiting for a callback.
                    if (ret == 3003) {
                        gLogger.d(TAG, "state = GATT_ALREADY_CONNECTED");
                        sendMessage(obtainMessage(MSG_CONNECTED));
                        break;
                    }

                    // Trace with a limit of 2: failures at _retry 0, 1 and 2 each retry, raising
                    // it to 3. The fourth failure sees 3 > 2 and gives up, posting
                    // MSG_DISCONNECTED on exit.
                    if (ret != 0 && _retry > mMaxRetryCount) {
                        gLogger.d(TAG, "error = out of retry limit");
                        _exitMsgID = MSG_DISCONNECTED;
                        transitionTo(mDisconnectedState);

                    } else {
                        gLogger.d(TAG, "state = retry connect");
                        _retry++;

                        try {
                            // The sleep blocks the machine's thread, so no other message is
                            // handled during the 500 ms pause.
                            Thread.sleep(500);
                        } catch (Exception e) {
                            gLogger.e(e);
                        }
                        sendMessage(obtainMessage(MSG_CONNECTING));
                    }
                    break;

                case MSG_CONNECTED:
                    // Replayed on exit so ConnectedState sets mIsConnected and calls onConnected.
                    _exitMsgID = MSG_CONNECTED;
                    transitionTo(mConnectedState);
                    break;

                case MSG_DISCONNECT:
                    _exitMsgID = MSG_DISCONNECTING;
                    transitionTo(mDisconnectingState);
                    break;

                case MSG_DISCONNECTED:
                    _exitMsgID = MSG_DISCONNECTED;
                    transitionTo(mDisconnectedState);
                    break;

                default:
                    break;
            }

            return true;
        }
    }

    class ConnectedState extends BaseState {
        public ConnectedState() {
            super();
            _stateName = "ConnectedState";
        }

        @Override
        public final boolean processMessage(Message msg) {
            if (0 < _exitMsgID) {
                deferMessage(msg);
                return true;
            }

            switch (msg.what) {
                case MSG_SEND_DATA: {
                    byte[] data = (byte[]) msg.obj;
                    mPhysical.write(data);
                    break;
                }

                case MSG_CONNECTED: {
                    mIsConnected = true;
                    mListener.onConnected();
                    break;
                }

                case MSG_INITIALIZE:
                    // InitializingState has no case for MSG_INITIALIZE, so only the posted
                    // MSG_INITIALIZING starts the work.
                    _exitMsgID = MSG_INITIALIZING;
                    deferMessage(msg);
                    transitionTo(mInitializingState);
                    break;

                case MSG_DISCONNECT:
                    _exitMsgID = MSG_DISCONNECTING;
                    transitionTo(mDisconnectingState);
                    break;

                case MSG_DISCONNECTED:
                    _exitMsgID = MSG_DISCONNECTED;
                    transitionTo(mDisconnectedState);
                    break;

                case MSG_INITIALIZED: {
                    mListener.onInitialized();
                    break;
                }

                default:
                    break;
            }

            return true;
        }
    }

    class InitializingState extends BaseState {
        public InitializingState() {
            super();
            _stateName = "InitializingState";
        }

        @Override
        public final boolean processMessage(Message msg) {
            if (0 < _exitMsgID) {
                deferMessage(msg);
                return true;
            }

            switch (msg.what) {
                case MSG_INITIALIZING: {
                    // A return of 0 means the state waits for MSG_INITIALIZED from the listener.
                    // On failure the code is reported and the state returns to ConnectedState
                    // without an exit message, so onConnected is not repeated.
                    int ret = mPhysical.init();
                    if (ret != 0) {
                        mListener.onFailed(ret);
                        transitionTo(mConnectedState);
                    }
                    break;
                }

                case MSG_INITIALIZED:
                    // Replayed so that ConnectedState calls onInitialized.
                    _exitMsgID = MSG_INITIALIZED;
                    transitionTo(mConnectedState);
                    break;

                case MSG_DISCONNECT:
                    _exitMsgID = MSG_DISCONNECTING;
                    transitionTo(mDisconnectingState);
                    break;

                case MSG_DISCONNECTED:
                    _exitMsgID = MSG_DISCONNECTED;
                    transitionTo(mDisconnectedState);
                    break;

                default:
                    break;
            }

            return true;
        }
    }

    class DisconnectingState extends BaseState {
        public DisconnectingState() {
            super();
            _stateName = "DisconnectingState";
        }

        @Override
        public final boolean processMessage(Message msg) {
            if (0 < _exitMsgID) {
                deferMessage(msg);
                return true;
            }

            switch (msg.what) {
                case MSG_DISCONNECTED:
                    _exitMsgID = MSG_DISCONNECTED;
                    transitionTo(mDisconnectedState);
                    break;

                case MSG_DISCONNECTING:
                    // The limit is checked before closing. Failures at _retry 0, 1 and 2 raise it
                    // to 3, so the fourth MSG_DISCONNECTING skips close and moves on.
                    // MSG_DISCONNECTED is still posted so the caller gets onDisconnected.
                    if (_retry > mMaxRetryCount) {
                        _exitMsgID = MSG_DISCONNECTED;
                        transitionTo(mDisconnectedState);

                    } else {
                        int ret = mPhysical.close();
                        // A successful close waits for MSG_DISCONNECTED from the listener instead
                        // of transitioning here.
                        if (ret == 0) {
                            break;
                        }

                        gLogger.d(TAG, "state = retry disconnect");
                        _retry++;

                        try {
                            Thread.sleep(500);
                        } catch (Exception e) {
                            gLogger.e(e);
                        }
                        sendMessage(obtainMessage(MSG_DISCONNECTING));
                    }
                    break;

                default:
                    break;
            }

            return true;
        }
    }
}
