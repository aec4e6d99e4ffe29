/*
 * Drives one Bluetooth link to a single device address. The constructor picks an SPP or GATT
 * physical layer from the LinkParam, wraps it in a LorvevelStateMachine, and registers a receiver
 * that closes the bus when A2DP or LE Audio drops for that address or the adapter turns off.
 * openBus, init, reopen and closeBus forward to the state machine. Its callbacks in
 * mLorvevelStateListener fan out to the state listeners and start or stop the receive thread.
 * Outgoing bytes are split by the transport into packets no longer than mMaxPacketLength and
 * pushed through the state machine. Incoming bytes are queued by onDataReceived and parsed into
 * packets on RxParsingThread.
 */
package com.lorvevel.liblinker.host;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothLeAudio;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.lorvevel.liblinker.model.LinkParam;
import com.lorvevel.liblinker.physical.gatt.GattController;
import com.lorvevel.liblinker.physical.spp.SppController;
import com.lorvevel.liblinker.statemachine.LorvevelStateListener;
import com.lorvevel.liblinker.statemachine.LorvevelStateMachine;
import com.lorvevel.liblinker.transport.AbstractTransport;
import com.lorvevel.liblogger.LorvevelLoggerMgr;

public class GeneralHost extends AbstractHost {
    static final String TAG = "GeneralHost";

    LorvevelStateMachine mStateMachine;
    /**
     * Set by reopen() and cleared by init() and closeBus(); while it is true, an LE Audio
     * disconnect broadcast for this device does not close the bus.
     */
    boolean mIsWaitingConnectable;
    /**
     * Current receive parser, or null when none has been started; startRxThread replaces it and
     * stopRxThread clears it.
     */
    RxParsingThread mRxParsingThread;

    /**
     * Bridges state machine events to the host: it keeps mMaxPacketLength within the negotiated
     * MTU, queues received bytes for the parser thread, and starts or stops that thread as the
     * link initializes or drops.
     */
    private LorvevelStateListener mLorvevelStateListener = new LorvevelStateListener() {
        @Override
        public void onMtuChanged(int newMtu) {
            // 3 bytes of the MTU are taken by the ATT header
            final int payloadLen = newMtu - 3;
            // The limit only ever shrinks here. With mMaxPacketLength at 512 and a new MTU of 185,
            // payloadLen is 182 and becomes the limit; a later MTU of 247 (payload 244) leaves it
            // at 182.
            if (payloadLen < mMaxPacketLength) {
                // shrink the max packet length to fit the new MTU
                mMaxPacketLength = payloadLen;
            }
        }

        @Override
        public void onDataReceived(byte[] data) {
            // Only queues the bytes; RxParsingThread does the parsing, so this callback returns
            // without waiting for packet decoding.
            addRxIncome(data);
        }

        @Override
        public void onConnected() {
            mHostStateListenerMgr.onHostConnected();
        }

        @Override
        public void onInitialized() {
            // restart rx parsing with cleared queues
            startRxThread();
            mHostStateListenerMgr.onHostInitialized();
        }

        @Override
        public void onDisconnected() {
            // Scheduled transmissions are dropped first, listeners are told next, and the parser
            // thread is stopped last; a later onInitialized starts a fresh one.
            mTxScheduler.clear();
            mHostStateListenerMgr.onHostDisconnected();
            stopRxThread();
        }

        @Override
        public void onFailed(int errCode) {
            mHostStateListenerMgr.onHostError(errCode);
        }

        @Override
        public void onWaitingConnectable() {
            mHostStateListenerMgr.onHostWaitingConnectable();
        }
    };

    /**
     * Watches system broadcasts that can end the link outside the state machine. Profile events
     * are acted on only when the broadcast carries a device whose address matches the link
     * address, compared ignoring case.
     */
    public BroadcastReceiver mPhoneStateListener = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)) {
                // When EXTRA_STATE is missing, the default of 0 is taken as a disconnect, so such
                // a broadcast for this device still closes the bus.
                final int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, 0);
                gLogger.d(TAG, "variable = mA2dpListener: ACTION_CONNECTION_STATE_CHANGED");
                gLogger.d(TAG, "variable = state: " + state);
                BluetoothDevice device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Broadcasts without a device, or arriving while no link parameters are set, are
                // ignored.
                if(device==null||mLinkParam==null){
                    return;
                }
                gLogger.d(TAG, "variable = BDA: " + device.getAddress());
                if (device.getAddress().equalsIgnoreCase(mLinkParam.getLinkAddress()) == false) {
                    return;
                }

                // 0: BluetoothProfile.STATE_DISCONNECTED, 2: BluetoothProfile.STATE_CONNECTED
                if (state == BluetoothProfile.STATE_DISCONNECTED) {
                    gLogger.d(TAG, "state = BluetoothA2dp STATE_DISCONNECTED");
                    closeBus();
                }
            } else if (action.equals(BluetoothLeAudio.ACTION_LE_AUDIO_CONNECTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, 0);
                gLogger.d(TAG, "variable = mLeaListener: ACTION_LE_AUDIO_CONNECTION_STATE_CHANGED");
                gLogger.d(TAG, "variable = state: " + state);
                BluetoothDevice device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if(device==null||mLinkParam==null){
                    return;
                }
                gLogger.d(TAG, "variable = BDA: " + device.getAddress());
                if (device.getAddress().equalsIgnoreCase(mLinkParam.getLinkAddress()) == false) {
                    return;
                }

                // 0: BluetoothProfile.STATE_DISCONNECTED, 2: BluetoothProfile.STATE_CONNECTED
                if (state == BluetoothProfile.STATE_DISCONNECTED && !mIsWaitingConnectable) {
                    gLogger.d(TAG, "state = BluetoothLeAudio STATE_DISCONNECTED");
                    closeBus();
                }
            } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // If the extra is missing, the STATE_OFF default applies and the bus is closed.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.STATE_OFF);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        gLogger.d(TAG, "state = BluetoothAdapter STATE_OFF");
                        closeBus();
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        gLogger.d(TAG, "state = BluetoothAdapter STATE_TURNING_OFF");
                        closeBus();
                        break;
                    // Turning the adapter on only logs; nothing in this receiver reopens the link.
                    case BluetoothAdapter.STATE_ON:
                        gLogger.d(TAG, "state = BluetoothAdapter STATE_ON");
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        gLogger.d(TAG, "state = BluetoothAdapter STATE_TURNING_ON");
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * The logger for the link address is handed to the managers, scheduler and transport first.
     * mPhysical is then chosen, and only after that is the state machine built around it. Link
     * types other than SPP and GATT_LE leave mPhysical null, which makes isOpened() return false.
     * The receiver stays registered until releaseResource() unregisters it.
     */
    public GeneralHost(Context context, LinkParam lParam) {
        super(context);
        mLinkParam = lParam;
        mMaxPacketLength = mLinkParam.getMtu();
        gLogger = LorvevelLoggerMgr.getInstance().getLogger(mLinkParam.getLinkAddress());
        mHostStateListenerMgr.setLogger(gLogger);
        mHostDataListenerMgr.setLogger(gLogger);
        mTxScheduler.setLogger(gLogger);

        gLogger.d(TAG, "variable = bdAddr: " + mLinkParam.getLinkAddress() + "; linkType: " + lParam.getLinkType());
        switch (lParam.getLinkType()) {
            case SPP:
                mPhysical = new SppController(mCtx);
                break;
            case GATT_LE:
                mPhysical = new GattController(mCtx);
                break;
            default:
                break;
        }

        // Selects the H4 packet framing used by send() and RxParsingThread; mTransport is used on
        // the next line, so this call has to come first.
        changeTransport(AbstractTransport.Type.H4);
        mTransport.setLogger(gLogger);
        mStateMachine = new LorvevelStateMachine(mLinkParam.getLinkAddress(), mPhysical, mLorvevelStateListener);
        mStateMachine.setLogger(gLogger);

        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        iFilter.addAction(BluetoothLeAudio.ACTION_LE_AUDIO_CONNECTION_STATE_CHANGED);
        iFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        mCtx.registerReceiver(mPhoneStateListener, iFilter);
    }

    /**
     * A true result only means the state machine accepted the connect request without throwing;
     * connection progress is reported later through the mLorvevelStateListener callbacks.
     */
    @Override
    public final boolean openBus() {
        gLogger.d(TAG, "function = openBus()");
        return connect();
    }

    @Override
    public final boolean init() {
        gLogger.d(TAG, "function = init()");

        mIsWaitingConnectable = false;
        return mStateMachine.init();
    }

    @Override
    public final boolean closeBus() {
        gLogger.d(TAG, "function = closeBus()");

        mIsWaitingConnectable = false;
        return mStateMachine.disconnect();
    }

    @Override
    public final boolean reopen() {
        gLogger.d(TAG, "function = reopen()");

        // Raising the flag before reconnecting keeps the LE Audio receiver from closing the bus on
        // the disconnect this reconnect may produce.
        mIsWaitingConnectable = true;
        return mStateMachine.reconnect();
    }

    /**
     * Reports open only when the state machine says it is connected; otherwise it logs the current
     * state name and link type.
     */
    @Override
    public final boolean isOpened() {
        if (mStateMachine == null || mPhysical == null) {
            gLogger.d(TAG, "state = mStateMachine or mPhysical is null");
            return false;
        }

        if (mStateMachine.isConnected()) {
            return true;
        } else {
            final String curState = mStateMachine.getCurrentState().getName();
            gLogger.d(TAG, "variable = currentState getLinkType: " + mStateMachine.getLinkParam().getLinkType());
            gLogger.d(TAG, "variable = currentState is " + curState);
            return false;
        }
    }

    // transport API ----------------------------------------------------------------------
    @Override
    public final synchronized boolean send(byte[] data) {
        // The bus is checked before splitting, so nothing is queued in the transport while the
        // link is down. The method is synchronized, so packets from two callers never interleave
        // in the shared transmit queue.
        if (!isOpened()) {
            gLogger.e(TAG, "error = bus is not opened");
            return false;
        }

        // On a split failure nothing is sent and the caller gets false.
        if (mTransport.parseTxDataToPacket(data, mMaxPacketLength) == false) {
            gLogger.e(TAG, "error = failed in parseTxDataToPacket");
            return false;
        }

        // Each packet is read, sent, then popped, so the queue is empty when this returns. The
        // state machine's send result is not checked, so true means every packet was handed over,
        // not that it was delivered.
        while (mTransport.getTxPacketQueueSize() > 0) {
            byte[] packetData = mTransport.getTxPacketFront();
            mStateMachine.send(packetData);
            mTransport.popTxPacketFront();
        }
        return true;
    }

    @Override
    public final void sendToScheduler(TxScheduler.ITxScheduledData dataToSchedule) {
        mTxScheduler.scheduleData(dataToSchedule);
    }

    @Override
    public final void unlockScheduler(String key) {
        mTxScheduler.notifyScheduleComplete(key);
    }

    @Override
    public final void releaseResource() {
        // The steps run in this order inside one try block; any exception ends the sequence and is
        // discarded.
        try {
            stopRxThread();
            mTxScheduler.clear();
            mStateMachine.destroy();
            mCtx.unregisterReceiver(mPhoneStateListener);
        } catch (Exception e) {
            // ignore
        }
    }

    // feature API ----------------------------------------------------------------------

    public final void setLinkParam(LinkParam lParam) {
        gLogger.d(TAG, "function = setLinkParam()");
        // Only the parameters used for address matching and the next connect change here.
        // mMaxPacketLength, mPhysical and the logger keep the values derived from the
        // constructor's LinkParam.
        mLinkParam = lParam;
        mStateMachine.setLinkParam(mLinkParam);
    }

    final boolean connect() {
        gLogger.d(TAG, "function = connect()");
        try {
            mStateMachine.connect(mLinkParam);
        } catch (Exception e) {
            gLogger.e(e);
            // Exceptions from the state machine become an onHostError with code 2002 and a false
            // return instead of propagating.
            mHostStateListenerMgr.onHostError(2002);
            return false;
        }
        return true;
    }

    final void stopRxThread() {
        try {
            // stop rx parsing
            if (mRxParsingThread != null) {
                // The overridden interrupt() only clears the thread's running flag, and join waits
                // up to one second for the loop to see it and exit.
                synchronized (mRxParsingThread) {
                    if (mRxParsingThread != null) {
                        gLogger.d(TAG, "state = stopRxThread");
                        mRxParsingThread.interrupt();
                        mRxParsingThread.join(1000);
                    }
                }
            }
        } catch (Exception e) {
            gLogger.e(e);
        }

        // Cleared even if stopping threw, so the next startRxThread always creates a new thread.
        mRxParsingThread = null;
    }

    final void startRxThread() {
        // The old parser is stopped first. The income queues and the transport's partial buffer
        // and packet queue are then cleared, so the new thread starts with no bytes left from an
        // earlier connection.
        stopRxThread();

        clearTxIncome();
        clearRxIncome();
        mTransport.clearRxBuffer();
        mTransport.clearRxPacketQueue();

        gLogger.d(TAG, "state = startRxThread()");
        mRxParsingThread = new RxParsingThread();
        mRxParsingThread.start();
    }

    /**
     * Polls the rx income queue every millisecond while it is empty; otherwise it drains the
     * queue, feeding each chunk to the transport and delivering every completed packet to the data
     * listeners.
     */
    class RxParsingThread extends Thread {
        /**
         * Declared volatile so that a write by interrupt() from another thread is seen by both
         * loops.
         */
        private volatile boolean isRunning = true;

        public RxParsingThread() {
            super();
        }

        @Override
        public final void run() {
            gLogger.d(TAG, "state = RxParsingThread is running");
            while (isRunning) {

                if (getRxIncomeQueueSize() == 0) {
                    try {
                        // The overridden interrupt() does not break this sleep, so it runs its
                        // full millisecond before the loop re-checks isRunning.
                        sleep(1);
                    } catch (Exception e) {
                        gLogger.e(e);
                    }
                    continue;
                }

                while (isRunning) {
                    try {
                        if (getRxIncomeQueueSize() == 0) {
                            break;
                        }

                        byte[] incomingData = getRxIncomeFront();
                        popRxIncomeFront();

                        // parsing loop
                        if (!mTransport.parseRxDataToPacket(incomingData)) {
                            break;
                        }
                        while (mTransport.getRxPacketQueueSize() > 0) {
                            byte[] packetData = mTransport.getRxPacketFront();
                            // Packets reach listeners on this thread, in the order the transport
                            // produced them.
                            mHostDataListenerMgr.onHostPacketReceived(packetData);
                            mTransport.popRxPacketFront();
                        }
                    } catch (Exception e) {
                        // ignore
                    }
                }
            }

            gLogger.d(TAG, "state = RxParsingThread is stopped");
        }

        /**
         * Overrides Thread.interrupt without calling it, so stopping relies only on isRunning.
         */
        @Override
        public final void interrupt() {
            gLogger.d(TAG, "state = RxParsingThread: interrupt");
            isRunning = false;
        }
    }
}
