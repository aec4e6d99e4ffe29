package com.lorvevel.liblinker.host;

import com.lorvevel.liblogger.LorvevelLogger;

import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Sends scheduled data one item at a time: an item goes out through the host, and the next one
 * waits until notifyScheduleComplete() names the key of the item sent, or until the item's
 * timeout, which the host's data listeners hear of.
 */
public class TxScheduler {
    static final String TAG = "TxScheduler";

    /**
     * Data sent by the scheduler.
     */
    public interface ITxScheduledData {
        /** Names the item for notifyScheduleComplete(). */
        String getKey();

        byte[] getData();

        /** How long to wait for completion before the next item goes. */
        int getTimeoutMs();
    }

    private LorvevelLogger gLogger = LorvevelLogger.getInstance();
    private final AbstractHost mHost;
    private final LinkedList<ITxScheduledData> mQueue = new LinkedList<>();
    private ITxScheduledData mSending;
    private Timer mTimer;

    TxScheduler(AbstractHost host) {
        mHost = host;
    }

    public final void setLogger(LorvevelLogger logger) {
        gLogger = logger;
    }

    public final synchronized void scheduleData(ITxScheduledData data) {
        mQueue.add(data);
        // Sending starts only when nothing is in flight. Otherwise the item waits for completion
        // or a timeout.
        if (mSending == null) {
            sendNext();
        }
    }

    public final synchronized void notifyScheduleComplete(String key) {
        // A key that is not the item in flight is ignored, so a late completion cannot release the
        // item sent after it.
        if (mSending == null || !mSending.getKey().equals(key)) {
            gLogger.d(TAG, "state = not the item being sent: " + key);
            return;
        }
        cancelTimer();
        mSending = null;
        sendNext();
    }

    public final synchronized void clear() {
        cancelTimer();
        mQueue.clear();
        mSending = null;
    }

    private void sendNext() {
        final ITxScheduledData data = mQueue.poll();
        if (data == null) {
            return;
        }
        mSending = data;
        // Each item has its own daemon timer, so a pending timeout does not keep the process
        // alive.
        mTimer = new Timer("TxScheduler", true);
        // The timer starts before the send, so an item whose send fails still times out and the
        // queue moves on.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                onTimeout(data);
            }
        }, data.getTimeoutMs());
        if (!mHost.send(data.getData())) {
            gLogger.e(TAG, "error = failed to send: " + data.getKey());
        }
    }

    private void onTimeout(ITxScheduledData data) {
        synchronized (this) {
            // Completion or clear() already came first, so this timeout is stale and does nothing.
            if (mSending != data) {
                return;
            }
            cancelTimer();
            mSending = null;
        }
        gLogger.d(TAG, "state = schedule timeout: " + data.getKey());
        // Listeners run without the lock. Data they schedule becomes mSending, and the check below
        // then skips sendNext().
        mHost.mHostDataListenerMgr.onHostScheduleTimeout(data);
        synchronized (this) {
            if (mSending == null) {
                sendNext();
            }
        }
    }

    private void cancelTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }
}
