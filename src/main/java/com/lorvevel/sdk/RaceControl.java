package com.lorvevel.sdk;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.RaceId;
import com.lorvevel.liblinker.host.AbstractHost;
import com.lorvevel.liblinker.host.HostDataListener;
import com.lorvevel.liblinker.host.TxScheduler;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.sdk.api.control.LorvevelDeviceListener;
import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A control whose flows are one RACE request and its reply each. The request goes out through the
 * host of the connected device; the reply is the first received frame of the awaited type and id,
 * and it answers the flow. Without a reply within RESPONSE_TIMEOUT_MS the flow is answered with
 * STATUS_TIMEOUT.
 */
abstract class RaceControl extends SDKBaseControl implements HostDataListener {
    static final int RESPONSE_TIMEOUT_MS = 5000;

    final String TAG;
    LorvevelLogger gLogger = LorvevelLogger.getInstance();
    LorvevelSDK mLorvevelSDK;
    LorvevelConnector mLorvevelConnector;
    AbstractHost mAbstractHost;

    private final Object mRequestLock = new Object();
    private final Timer mTimer;
    private FlowObj mRequestFlow;
    private int mRespRaceId;
    private byte mRespType;
    private TimerTask mTimeoutTask;

    RaceControl(String tag, LorvevelSDK sdk, LorvevelConnector connector) {
        TAG = tag;
        mLorvevelSDK = sdk;
        mLorvevelConnector = connector;
        mAbstractHost = connector.getLorvevelLinker().getHost(connector.getDevice().getTargetAddr());
        // A daemon thread named by the tag, so pending timeouts do not keep the process alive.
        mTimer = new Timer(tag, true);
        // Without a host no frame is received, and every request answers STATUS_FAIL "not sent".
        if (mAbstractHost != null) {
            mAbstractHost.addHostDataListener(TAG, this);
        }
    }

    /**
     * Parses the reply frame (header included) of the flow and answers it.
     */
    abstract void onResponse(FlowObj fo, byte[] frame);

    /**
     * Whether the flow answers in onChanged; the others answer in onRead.
     */
    abstract boolean isChangeFlow(FlowObj fo);

    /**
     * Sends a command of the SDK's table and awaits the response of the same id.
     */
    final void sendRequest(FlowObj fo, int raceId, byte[] payload) {
        // A command of type TYPE_CMD awaits a TYPE_RESP reply with the same race id.
        sendRequest(fo, new RacePacket(RaceId.TYPE_CMD, raceId, payload).getRaw(), raceId, RaceId.TYPE_RESP);
    }

    final void sendRequest(FlowObj fo, byte[] frame, int respRaceId, byte respType) {
        gLogger.d(TAG, "function = sendRequest: " + fo.getFlowEnum());
        synchronized (mRequestLock) {
            // A control awaits one reply at a time. A new request replaces the awaited one and
            // cancels its timeout, so the replaced flow gets no answer from here.
            cancelTimeout();
            mRequestFlow = fo;
            mRespRaceId = respRaceId;
            mRespType = respType;
            mTimeoutTask = new TimerTask() {
                @Override
                public void run() {
                    onTimeout(this);
                }
            };
            // The task is scheduled under the lock, so a timeout always finds the flow it belongs
            // to.
            mTimer.schedule(mTimeoutTask, RESPONSE_TIMEOUT_MS);
        }

        // The send happens outside the lock, because the reply may arrive on another thread before
        // send returns.
        if (mAbstractHost == null || !mAbstractHost.send(frame)) {
            synchronized (mRequestLock) {
                // A reply, timeout, abort or newer request already took over this flow, so it is
                // not answered twice.
                if (mRequestFlow != fo) {
                    return;
                }
                clearRequest();
            }
            updateResult(fo, LorvevelStatusCode.STATUS_FAIL, failMsg(fo, "not sent"));
        }
    }

    /**
     * Forgets the awaited reply, without answering its flow.
     */
    final void abortRequest() {
        synchronized (mRequestLock) {
            clearRequest();
        }
    }

    final void release() {
        abortRequest();
        // After this, Timer.schedule throws IllegalStateException, so sendRequest must not be
        // called on a released control.
        mTimer.cancel();
        if (mAbstractHost != null) {
            mAbstractHost.removeHostDataListener(TAG);
        }
    }

    @Override
    public final boolean onHostPacketReceived(byte[] data) {
        FlowObj fo;
        synchronized (mRequestLock) {
            // At least 6 bytes are needed to read the type at byte 1 and the race id. Returning
            // false leaves frames this control does not await to the host's other listeners.
            if (mRequestFlow == null || data.length < 6 || data[1] != mRespType
                    || RacePacket.getRaceId(data) != mRespRaceId) {
                return false;
            }
            fo = mRequestFlow;
            clearRequest();
        }
        // Parsing and answering run outside the lock.
        onResponse(fo, data);
        return true;
    }

    @Override
    public final void onHostScheduleTimeout(TxScheduler.ITxScheduledData dataInfo) {
    }

    /**
     * Answers the flow on a new thread (its listener may be null), then runs the next flow.
     */
    final void updateResult(final FlowObj fo, final LorvevelStatusCode code, final LorvevelBaseMsg msg) {
        gLogger.d(TAG, "function = updateResult: " + fo.getFlowEnum() + " " + code);
        // Each answer runs on its own thread, so listeners never run on the link's thread or under
        // a lock. Answers of consecutive flows may reach listeners in any order.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    LorvevelDeviceListener listener = fo.getListener();
                    if (isChangeFlow(fo)) {
                        // Global listeners hear first; one that throws keeps the later ones and
                        // the flow's listener from hearing.
                        onGlobalChanged(code, msg);
                        if (listener != null) {
                            listener.onChanged(code, msg);
                        }
                    } else {
                        onGlobalRead(code, msg);
                        if (listener != null) {
                            listener.onRead(code, msg);
                        }
                    }
                } catch (Exception e) {
                    // Listener exceptions are only logged.
                    gLogger.e(e);
                }
            }
        }).start();

        // A flow answered after it was dropped (see LorvevelSDK.initFlowQueue) runs nothing next.
        boolean isRunning;
        mLorvevelSDK.gFairLocker.lock();
        try {
            // The next flow runs only if this one still holds the queue.
            isRunning = (mLorvevelSDK.mRunningFlow == fo);
        } finally {
            mLorvevelSDK.gFairLocker.unlock();
        }
        if (isRunning) {
            mLorvevelSDK.runNextFlow();
        }
    }

    final LorvevelBaseMsg createMsg(FlowObj fo, Object content) {
        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(fo.getMsgID());
        msg.setMsgContent(content);
        return msg;
    }

    final LorvevelBaseMsg failMsg(FlowObj fo, String reason) {
        return createMsg(fo, "FAIL: " + reason);
    }

    /**
     * Answers the flow with STATUS_FAIL unless the reply frame carries the success status at
     * byte 6; returns whether it did.
     */
    final boolean checkStatus(FlowObj fo, byte[] frame) {
        // At least 7 bytes, so that the status at byte 6 exists.
        if (frame.length > 6 && frame[6] == RaceId.STATUS_SUCCESS) {
            return true;
        }
        updateResult(fo, LorvevelStatusCode.STATUS_FAIL,
                failMsg(fo, frame.length > 6 ? "status " + (frame[6] & 0xFF) : "no status"));
        return false;
    }

    private void onTimeout(TimerTask task) {
        FlowObj fo;
        synchronized (mRequestLock) {
            // A task cancelled or replaced after it started finds another task recorded here and
            // does nothing.
            if (mTimeoutTask != task) {
                return;
            }
            // This is never null here, since the timeout task is set only together with
            // mRequestFlow and both are cleared together.
            fo = mRequestFlow;
            clearRequest();
        }
        gLogger.e(TAG, "error = response timeout: " + fo.getFlowEnum());
        updateResult(fo, LorvevelStatusCode.STATUS_TIMEOUT, createMsg(fo, "TIMEOUT"));
    }

    private void clearRequest() {
        cancelTimeout();
        mRequestFlow = null;
    }

    private void cancelTimeout() {
        if (mTimeoutTask != null) {
            mTimeoutTask.cancel();
            mTimeoutTask = null;
        }
    }
}
