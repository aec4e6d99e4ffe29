/*
 * mFlowLock guards mSocket, mCheckThread and every decision that reads them. mIsConnected is
 * volatile, so isOpened() and write() read it without the lock. A socket counts as the link only
 * while mSocket points at it. The connect, read and check threads each compare their socket with
 * mSocket before acting, and a thread that finds a mismatch closes its socket without reporting.
 * That is how close() overrides threads that are still connecting or reading. Listeners are called
 * on whichever thread reaches the event; for close() that is the caller's own thread.
 */
package com.lorvevel.liblinker.physical.spp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.lorvevel.liblinker.model.LinkParam;
import com.lorvevel.liblinker.model.SppLinkParam;
import com.lorvevel.liblinker.physical.AbstractPhysical;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

/**
 * SPP link over an RFCOMM socket to the address and service UUID of an SppLinkParam. open()
 * connects on a thread of its own and reports onSppConnected or onSppError(3001); a read thread
 * then hands every received chunk to onSppDataReceived until the socket closes, which reports
 * onSppDisconnected once. The connectable check retries the socket until the device answers and
 * keeps that link, so the open() that follows reports 3003 (already connected).
 */
public class SppController extends AbstractPhysical {
    private static final String TAG = "LorvevelSPP";
    /**
     * Reconnect check defaults: wait 2000 ms, then make up to 60 attempts 1000 ms apart. That is
     * about 62 seconds plus connect time before 3001 is reported.
     */
    private static final int DEFAULT_SCAN_PERIOD_MS = 1000;
    private static final int DEFAULT_MAX_SCAN_RETRY_COUNT = 60;
    private static final int DEFAULT_CONN_REQ_DELAY_MS = 2000;
    /**
     * Each read gives listeners at most this many bytes, so a 3000-byte burst arrives as at least
     * three onSppDataReceived calls.
     */
    private static final int READ_BUFFER_SIZE = 1024;

    private Context mContext;
    private ConcurrentHashMap<String, SppListener> mListenerMap = new ConcurrentHashMap<>();
    private final Object mFlowLock = new Object();
    /** The socket being connected or connected; null when there is no link. */
    private BluetoothSocket mSocket;
    private OutputStream mOutputStream;
    /**
     * volatile, so write() and isOpened() see the latest value without taking mFlowLock.
     */
    private volatile boolean mIsConnected = false;
    /**
     * Non-null while a check runs. The check thread compares this with itself to find out whether
     * it was stopped or replaced.
     */
    private Thread mCheckThread;
    /** The link of the last socket made, which the connectable check tries again. */
    private LinkParam mCheckLinkParam;
    private int mScanPeriodMS = DEFAULT_SCAN_PERIOD_MS;
    private int mMaxScanRetryCnt = DEFAULT_MAX_SCAN_RETRY_COUNT;
    private int mConnReqDelayMS = DEFAULT_CONN_REQ_DELAY_MS;

    public SppController(Context context) {
        mContext = context;
    }

    /**
     * A null name or listener is ignored, and a name already present keeps its first listener.
     * Within this class, only destroy() clears listeners.
     */
    public final void addSppStateListener(String clientName, SppListener listener) {
        if (clientName != null && listener != null) {
            mListenerMap.putIfAbsent(clientName, listener);
        }
    }

    /**
     * @return 0: connecting, the result follows; 3001: invalid parameter or no device; 3003:
     * already connected
     */
    @Override
    public final int open(LinkParam linkParam) {
        gLogger.d(TAG, "function = open()");
        // A LinkParam of another type, or one without an address, gets 3001 before any lock is
        // taken.
        if (!(linkParam instanceof SppLinkParam) || linkParam.getLinkAddress() == null) {
            gLogger.e(TAG, "error = linkParam is invalid");
            return 3001;
        }

        synchronized (mFlowLock) {
            if (mIsConnected) {
                gLogger.d(TAG, "state = " + linkParam.getLinkAddress() + " is already connected!");
                return 3003;
            }
            // A socket without mIsConnected means that a connect, or an attempt of the connectable
            // check, is still running. A second open() returns 0 and relies on that attempt to
            // report.
            if (mSocket != null) {
                gLogger.d(TAG, "state = already connecting");
                return 0;
            }

            // createSocket runs under the lock, so two concurrent open() calls cannot both make
            // sockets. It also records the param for the connectable check.
            final BluetoothSocket socket = createSocket((SppLinkParam) linkParam);
            if (socket == null) {
                return 3001;
            }
            // The socket is published before the thread starts so that close() can find and cancel
            // a connect that is under way.
            mSocket = socket;

            Thread connectThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Blocks until the device answers or the attempt fails. If close() closes
                        // this socket from another thread, connect() throws.
                        socket.connect();
                    } catch (IOException e) {
                        gLogger.e(TAG, "error = connect failed: " + e.getMessage());
                        synchronized (mFlowLock) {
                            // A socket closed by close() while connecting reports nothing more.
                            if (mSocket != socket) {
                                return;
                            }
                            // Cleared before the close so that a later open() can start a fresh
                            // attempt.
                            mSocket = null;
                        }
                        closeSocket(socket);
                        notifyError(3001);
                        return;
                    }
                    // startLink checks ownership again, so a close() that lands just after
                    // connect() returns still wins, and no onSppConnected is sent.
                    if (startLink(socket)) {
                        notifyConnected();
                    }
                }
            }, "SppConnect");
            // Daemon, so a pending connect does not hold up JVM exit.
            connectThread.setDaemon(true);
            connectThread.start();
        }
        return 0;
    }

    /**
     * SPP needs no setup once connected.
     *
     * @return 0: initialized; 3002: not connected
     */
    @Override
    public final int init() {
        gLogger.d(TAG, "function = init()");
        if (!mIsConnected) {
            return 3002;
        }
        // Listeners are called synchronously on the caller's thread before init() returns 0.
        for (SppListener listener : mListenerMap.values()) {
            listener.onSppInitialized();
        }
        return 0;
    }

    /**
     * Closes the link, or stops a connect under way.
     *
     * @return 0: closed, onSppDisconnected follows; 3002: no link
     */
    @Override
    public final int close() {
        gLogger.d(TAG, "function = close()");
        BluetoothSocket socket;
        // Only the read of mSocket is locked. If the read thread ends the link right after this,
        // linkLost finds a mismatch and reports nothing, yet close() still returns 0.
        synchronized (mFlowLock) {
            socket = mSocket;
        }
        if (socket == null) {
            return 3002;
        }
        // For a socket that is still connecting, this close makes socket.connect() throw. The
        // connect thread then sees mSocket changed and stays silent.
        linkLost(socket);
        return 0;
    }

    @Override
    public final void destroy() {
        gLogger.d(TAG, "function = destroy()");
        // Listeners are cleared first, so the stop and close below notify no one.
        mListenerMap.clear();
        stopCheckConnectable();
        close();
    }

    @Override
    public final boolean isOpened() {
        return mIsConnected;
    }

    /**
     * @return 0: written; 3002: not connected or the write failed
     */
    @Override
    public final int write(byte[] data) {
        // Read once into a local, so that a concurrent linkLost nulling the field between the
        // check and the write cannot cause a NullPointerException.
        OutputStream outputStream = mOutputStream;
        if (!mIsConnected || outputStream == null) {
            gLogger.e(TAG, "error = not connected");
            return 3002;
        }
        try {
            // The whole array goes out in one call; the MTU of the LinkParam plays no part here.
            outputStream.write(data);
            outputStream.flush();
        } catch (IOException e) {
            gLogger.e(TAG, "error = write failed: " + e.getMessage());
            return 3002;
        }
        return 0;
    }

    /**
     * Reports waiting, then after the request delay tries the socket every scan period, at most
     * the retry count, and reports ready to reconnect on the first answer, or error 3001.
     */
    @Override
    public final void startCheckConnectable() {
        gLogger.d(TAG, "function = startCheckConnectable");
        synchronized (mFlowLock) {
            // Nothing starts while a check runs or a link is up, and in those cases no
            // onSppWaitingReady is sent either.
            if (mCheckThread != null || mIsConnected) {
                return;
            }
            mCheckThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    checkConnectable();
                }
            }, "SppCheckConnectable");
            mCheckThread.setDaemon(true);
            mCheckThread.start();
        }
        // Sent outside the lock after the thread has started, so the check may already be running
        // when listeners hear of it.
        for (SppListener listener : mListenerMap.values()) {
            listener.onSppWaitingReady();
        }
    }

    @Override
    public final void stopCheckConnectable() {
        synchronized (mFlowLock) {
            if (mCheckThread != null) {
                gLogger.d(TAG, "function = stopCheckConnectable");
                // The interrupt wakes the thread from a sleep, and it then returns quietly.
                // Clearing the field makes the check stop before its next attempt even when no
                // sleep is interrupted.
                mCheckThread.interrupt();
                mCheckThread = null;
            }
        }
    }

    @Override
    public final void setReconnectParam(int scanPeriodMS, int maxScanRetryCnt, int connReqDelayMS) {
        gLogger.d(TAG, "function = setReconnectParam: periodMS: " + scanPeriodMS + "; maxLoopCount: " + maxScanRetryCnt + "; reconnectDelayMS: " + connReqDelayMS);
        mScanPeriodMS = scanPeriodMS;
        mMaxScanRetryCnt = maxScanRetryCnt;
        mConnReqDelayMS = connReqDelayMS;
    }

    /**
     * The check reconnects to the address and UUID of the last open().
     */
    private void checkConnectable() {
        // Kept to compare with mCheckThread, which stopCheckConnectable or a newer check may
        // change while this thread runs.
        Thread self = Thread.currentThread();
        try {
            Thread.sleep(mConnReqDelayMS);
            for (int i = 0; i < mMaxScanRetryCnt; i++) {
                // The cast holds because only createSocket assigns mCheckLinkParam, from an
                // SppLinkParam. If no socket was ever made, createSocket returns null and each
                // round only sleeps.
                BluetoothSocket socket = createSocket((SppLinkParam) mCheckLinkParam);
                if (socket != null) {
                    synchronized (mFlowLock) {
                        if (mCheckThread != self) {
                            return;
                        }
                        // Claiming mSocket lets close() cancel this attempt, and makes a
                        // concurrent open() return 0 instead of making a second socket.
                        mSocket = socket;
                    }
                    try {
                        socket.connect();
                        // Success sends onSppReadyToReconnect, not onSppConnected. The check ends
                        // once connect() returns, even when startLink found the socket dropped.
                        if (startLink(socket)) {
                            synchronized (mFlowLock) {
                                if (mCheckThread == self) {
                                    mCheckThread = null;
                                }
                            }
                            gLogger.d(TAG, "state = device is connectable again");
                            for (SppListener listener : mListenerMap.values()) {
                                listener.onSppReadyToReconnect();
                            }
                        }
                        return;
                    } catch (IOException e) {
                        synchronized (mFlowLock) {
                            // Compared first because close() may already have cleared the field.
                            if (mSocket == socket) {
                                mSocket = null;
                            }
                        }
                        closeSocket(socket);
                    }
                }
                // Sleeps after a failed attempt and also when no socket could be made.
                Thread.sleep(mScanPeriodMS);
            }
        } catch (InterruptedException e) {
            // The only interrupt this class sends comes from stopCheckConnectable, which has
            // already cleared mCheckThread, so nothing is reported.
            return;
        }

        // Out of attempts: 3001 is reported only if this thread is still the current check.
        synchronized (mFlowLock) {
            if (mCheckThread != self) {
                return;
            }
            mCheckThread = null;
        }
        gLogger.e(TAG, "error = device did not become connectable");
        notifyError(3001);
    }

    /**
     * Returns null for a null param, for a missing adapter, or for any exception, such as
     * getRemoteDevice rejecting a malformed address. Otherwise it returns a socket that is not yet
     * connected.
     */
    private BluetoothSocket createSocket(SppLinkParam linkParam) {
        if (linkParam == null) {
            return null;
        }
        try {
            BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            // Falls back to the default adapter when the system service is unavailable.
            BluetoothAdapter adapter = (manager != null) ? manager.getAdapter() : BluetoothAdapter.getDefaultAdapter();
            if (adapter == null) {
                gLogger.e(TAG, "error = no Bluetooth adapter");
                return null;
            }
            try {
                // A running discovery slows the connect down.
                adapter.cancelDiscovery();
            } catch (SecurityException e) {
                gLogger.d(TAG, "state = cancelDiscovery not permitted");
            }
            BluetoothDevice device = adapter.getRemoteDevice(linkParam.getLinkAddress());
            // Recorded before the socket is made, so the check retries the most recent address
            // even when creating its socket then fails.
            mCheckLinkParam = linkParam;
            return device.createRfcommSocketToServiceRecord(linkParam.getSppUUID());
        } catch (Exception e) {
            gLogger.e(TAG, "error = cannot create socket: " + e.getMessage());
            return null;
        }
    }

    /**
     * Takes the streams of a connected socket and starts its read thread; false when the socket
     * was dropped meanwhile.
     */
    private boolean startLink(final BluetoothSocket socket) {
        final InputStream inputStream;
        synchronized (mFlowLock) {
            // A mismatch means close() cleared this socket while connect() was blocking. The
            // socket is closed and no one is told.
            if (mSocket != socket) {
                closeSocket(socket);
                return false;
            }
            try {
                inputStream = socket.getInputStream();
                mOutputStream = socket.getOutputStream();
            } catch (IOException e) {
                gLogger.e(TAG, "error = no streams: " + e.getMessage());
                mSocket = null;
                closeSocket(socket);
                // This is reported while mFlowLock is held, so a listener called here must not
                // wait on another thread that needs the lock.
                notifyError(3001);
                return false;
            }
            // Set under the lock together with mOutputStream; from here on open() returns 3003.
            mIsConnected = true;
        }

        Thread readThread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[READ_BUFFER_SIZE];
                try {
                    while (true) {
                        // Blocks until data arrives or the socket closes. A close() from another
                        // thread makes it throw, which ends the loop.
                        int count = inputStream.read(buffer);
                        // -1 is the end of the stream, which happens when the remote side closes.
                        if (count < 0) {
                            break;
                        }
                        if (count > 0) {
                            // Copied so that each chunk is a fresh array of exactly count bytes
                            // while the buffer is reused. Every listener receives the same copy.
                            byte[] data = Arrays.copyOf(buffer, count);
                            for (SppListener listener : mListenerMap.values()) {
                                listener.onSppDataReceived(data);
                            }
                        }
                    }
                } catch (IOException e) {
                    gLogger.d(TAG, "state = read ended: " + e.getMessage());
                }
                // Runs both at the end of the stream and after an error. If close() has already
                // ended this link, linkLost finds mSocket changed and returns silently.
                linkLost(socket);
            }
        }, "SppRead");
        readThread.setDaemon(true);
        readThread.start();
        return true;
    }

    /**
     * Ends the link of this socket; only the first call for the current socket reports
     * onSppDisconnected.
     */
    private void linkLost(BluetoothSocket socket) {
        synchronized (mFlowLock) {
            // The identity check makes a repeated call, or a call for a socket that is no longer
            // current, do nothing.
            if (mSocket != socket) {
                return;
            }
            mSocket = null;
            mOutputStream = null;
            mIsConnected = false;
        }
        // The fields were cleared under the lock before this point, so write() already returns
        // 3002 while the socket is closing.
        closeSocket(socket);
        for (SppListener listener : mListenerMap.values()) {
            listener.onSppDisconnected();
        }
    }

    private void notifyConnected() {
        for (SppListener listener : mListenerMap.values()) {
            listener.onSppConnected();
        }
    }

    private void notifyError(int code) {
        for (SppListener listener : mListenerMap.values()) {
            listener.onSppError(code);
        }
    }

    /**
     * Close errors are only logged; every caller treats the socket as gone either way.
     */
    private void closeSocket(BluetoothSocket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            gLogger.d(TAG, "state = close failed: " + e.getMessage());
        }
    }
}
