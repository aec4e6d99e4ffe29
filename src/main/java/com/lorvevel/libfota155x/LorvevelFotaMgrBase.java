package com.lorvevel.libfota155x;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.RaceId;
import com.lorvevel.liblinker.LorvevelLinker;
import com.lorvevel.liblinker.host.AbstractHost;
import com.lorvevel.liblinker.host.HostDataListener;
import com.lorvevel.liblinker.host.HostStateListener;
import com.lorvevel.liblinker.host.TxScheduler;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.sdk.api.utils.FotaStatus;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.zip.CRC32;

/**
 * What the firmware-update managers (LorvevelFotaMgrEx, LorvevelFotaMgrEx1562) share: the job
 * thread, the RACE request and its reply wait over the host, the cancel, the battery check, the
 * chunked image transfer, the commit and the reboot detection. A manager gives its command table
 * (START, DATA, CHECK, COMMIT, CANCEL and the DATA chunk size) and its listener type.
 */
public abstract class LorvevelFotaMgrBase<L extends LorvevelFotaTransferListener> {
    /**
     * The deadline is taken after the send, so the time the send takes is not counted in it.
     */
    static final int RESPONSE_TIMEOUT_MS = 5000;
    protected static final int STAGE_TRANSFER = 0;
    protected static final int STAGE_COMMIT = 1;

    protected LorvevelLogger gLogger = LorvevelLogger.getInstance();
    private final String mTag;
    private final String mAddress;
    private final AbstractHost mHost;
    /**
     * Subclasses add to it; the job thread iterates it without a lock.
     */
    protected final ConcurrentHashMap<String, L> mExListenerMap = new ConcurrentHashMap<>();
    protected final ExecutorService mExecutor;

    private final int mStartId;
    private final int mDataId;
    private final int mCheckId;
    private final int mCommitId;
    private final int mCancelId;
    private final int mChunkSize;
    /**
     * Written on the caller's thread and read on the job thread, hence volatile.
     */
    private volatile boolean mIsCancelled = false;
    /**
     * Set just before COMMIT, so that the next onHostInitialized counts as the reboot; cleared
     * when COMMIT fails, so that a later reconnection is not taken for one.
     */
    private volatile boolean mIsWaitingReboot = false;

    // the reply awaited by the job thread
    private final Object mRespLock = new Object();
    /**
     * -1 means no request is waiting; incoming frames are then left unclaimed.
     */
    private int mRespRaceId = -1;
    private byte[] mRespFrame;
    private boolean mIsLinkLost = false;

    /**
     * tag names the job thread, the host listeners and the log lines; the ids are the manager's
     * commands and chunkSize the largest data part of its DATA request.
     */
    protected LorvevelFotaMgrBase(final String tag, String address, LorvevelLinker linker, int startId, int dataId,
                                  int checkId, int commitId, int cancelId, int chunkSize) {
        mTag = tag;
        mAddress = address;
        mStartId = startId;
        mDataId = dataId;
        mCheckId = checkId;
        mCommitId = commitId;
        mCancelId = cancelId;
        mChunkSize = chunkSize;
        // One thread, so jobs run in the order they are queued and only one request waits at a
        // time, which the single reply slot requires. It is a daemon and does not keep the JVM
        // alive.
        mExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, tag);
                thread.setDaemon(true);
                return thread;
            }
        });
        // With no host every request returns null, so each try fails with TIMEOUT.
        mHost = linker.getHost(address);
        if (mHost != null) {
            mHost.addHostDataListener(tag, mHostDataListener);
            mHost.addHostStateListener(tag, mHostStateListener);
        }
    }

    /**
     * Runs job on the job thread as a new try: a cancel made before it no longer counts.
     */
    protected final void startTry(Runnable job) {
        mIsCancelled = false;
        mExecutor.execute(job);
    }

    /**
     * Stops the try under way; it ends with USER_CANCELLED. The jobs queued after the cancel (the
     * next try) run uncancelled.
     */
    protected final void cancelTry() {
        // Set before the wake-up, so that the woken wait in request sees it and gives up.
        mIsCancelled = true;
        synchronized (mRespLock) {
            mRespLock.notifyAll();
        }
        // execute on a shut-down executor throws RejectedExecutionException.
        if (!mExecutor.isShutdown()) {
            // Jobs that are already queued also see the cancel. This marker, queued behind them,
            // clears it only for jobs submitted later.
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    mIsCancelled = false;
                }
            });
        }
    }

    /**
     * Stops the job thread, leaves the host and drops the transfer listeners.
     */
    protected final void release() {
        // Interrupts the job thread, which ends a waiting request at once; jobs still queued never
        // run.
        mExecutor.shutdownNow();
        if (mHost != null) {
            mHost.removeHostDataListener(mTag);
            mHost.removeHostStateListener(mTag);
        }
        mExListenerMap.clear();
    }

    /**
     * Sends one image: battery check against batteryThrd, START (startHeader, then the image's
     * size and CRC-32), the DATA chunks with progress, reported for progressKey, running from
     * fromProgress to toProgress, CHECK, then reports onTransferCompleted. On a failure it
     * reports it and returns false.
     */
    protected final boolean sendImage(String path, int batteryThrd, byte[] startHeader, int progressKey,
                                      int fromProgress, int toProgress) {
        byte[] image;
        try {
            image = Files.readAllBytes(new File(path).toPath());
        } catch (IOException | RuntimeException e) {
            gLogger.e(mTag, "error = cannot read image: " + path);
            notifyFailed(STAGE_TRANSFER, FotaStatus.FOTA_BIN_FILE_NOT_FOUND);
            return false;
        }

        // Checked after the file is read, so a missing file fails before any traffic.
        if (!checkBattery(STAGE_TRANSFER, batteryThrd)) {
            return false;
        }

        CRC32 crc = new CRC32();
        crc.update(image);
        // startHeader, then the size and the CRC as 4 bytes LE each: a 1-byte header gives a
        // 9-byte payload.
        byte[] startPayload = Arrays.copyOf(startHeader, startHeader.length + 8);
        putInt32(startPayload, startHeader.length, image.length);
        // The cast keeps the low 32 bits of the unsigned CRC, all that putInt32 writes.
        putInt32(startPayload, startHeader.length + 4, (int) crc.getValue());
        if (!requestOk(STAGE_TRANSFER, mStartId, startPayload)) {
            return false;
        }

        int lastProgress = -1;
        // A 1000-byte image with 480-byte chunks goes at offsets 0, 480 and 960, the last chunk
        // holding 40 bytes. An empty image sends no DATA, so the division below never sees a zero
        // length.
        for (int offset = 0; offset < image.length; offset += mChunkSize) {
            int end = Math.min(image.length, offset + mChunkSize);
            byte[] payload = new byte[4 + end - offset];
            putInt32(payload, 0, offset);
            System.arraycopy(image, offset, payload, 4, end - offset);
            if (!requestOk(STAGE_TRANSFER, mDataId, payload)) {
                return false;
            }

            // The long keeps end times the range from overflowing on large images. With 0..50 and
            // end 480 of 1000: 480 * 50 / 1000 = 24. The last chunk gives exactly toProgress.
            int progress = fromProgress + (int) ((long) end * (toProgress - fromProgress) / image.length);
            // Small chunks of a large image repeat the same value, and each value is reported once
            // only.
            if (progress != lastProgress) {
                lastProgress = progress;
                for (L listener : mExListenerMap.values()) {
                    listener.onProgressChanged(progressKey, progress);
                }
            }
        }

        if (!requestOk(STAGE_TRANSFER, mCheckId, null)) {
            return false;
        }
        gLogger.d(mTag, "state = transfer completed");
        for (L listener : mExListenerMap.values()) {
            listener.onTransferCompleted();
        }
        return true;
    }

    /**
     * Applies the transferred image once the battery is at batteryThrd or more; the device then
     * reboots, and onRebooted follows its reconnection.
     */
    protected final void commit(int batteryThrd) {
        if (!checkBattery(STAGE_COMMIT, batteryThrd)) {
            return;
        }
        // Set before the request, so that a reinitialization arriving before the reply returns is
        // still caught.
        mIsWaitingReboot = true;
        if (!requestOk(STAGE_COMMIT, mCommitId, null)) {
            mIsWaitingReboot = false;
            return;
        }
        gLogger.d(mTag, "state = committed, waiting for the reboot");
        for (L listener : mExListenerMap.values()) {
            listener.onCompleted();
        }
    }

    /**
     * The device is back from the reboot of a commit: reports onDeviceRebooted.
     */
    protected void onRebooted() {
        for (L listener : mExListenerMap.values()) {
            listener.onDeviceRebooted();
        }
    }

    /**
     * The battery is below the threshold of a transfer or a commit, which then fails.
     */
    protected void onBatteryLow() {
    }

    private boolean checkBattery(int stage, int batteryThrd) {
        byte[] frame = request(RaceId.GET_BATTERY, null);
        // 8 bytes: header, id, status, level. A null frame counts as a cancel if one was made,
        // else as TIMEOUT, which also covers a failed send or a lost link.
        if (frame == null || frame.length < 8 || frame[6] != RaceId.STATUS_SUCCESS) {
            notifyFailed(stage, (frame == null && mIsCancelled) ? FotaStatus.USER_CANCELLED
                    : (frame == null ? FotaStatus.TIMEOUT : FotaStatus.COMMAND_FAILED));
            return false;
        }
        // Read unsigned, 0..255.
        int level = frame[7] & 0xFF;
        if (level < batteryThrd) {
            gLogger.e(mTag, "error = battery low: " + level);
            onBatteryLow();
            notifyFailed(stage, FotaStatus.BATTERY_LOW);
            return false;
        }
        return true;
    }

    /**
     * Sends a command and checks its reply; on a cancel, no reply or a failed status it reports
     * the failure (a cancel also tells the device) and returns false.
     */
    private boolean requestOk(int stage, int raceId, byte[] payload) {
        // A cancel made before this point skips the command altogether.
        byte[] frame = mIsCancelled ? null : request(raceId, payload);
        // Checked again after the call, because a cancel during the wait makes request return
        // null; this reports it as a cancel and not as TIMEOUT. The CANCEL reply is waited for in
        // spite of the flag.
        if (mIsCancelled) {
            request(mCancelId, null);
            notifyFailed(stage, FotaStatus.USER_CANCELLED);
            return false;
        }
        if (frame == null) {
            notifyFailed(stage, FotaStatus.TIMEOUT);
            return false;
        }
        // 7 bytes: header, id, status.
        if (frame.length < 7 || frame[6] != RaceId.STATUS_SUCCESS) {
            gLogger.e(mTag, "error = command " + Integer.toHexString(raceId) + " failed");
            notifyFailed(stage, FotaStatus.COMMAND_FAILED);
            return false;
        }
        return true;
    }

    /**
     * The reply frame, or null on timeout, a lost link or a cancel while waiting (for any command
     * but CANCEL itself).
     */
    protected final byte[] request(int raceId, byte[] payload) {
        synchronized (mRespLock) {
            // The slot is claimed before the send, so a reply that arrives before the wait starts
            // is still kept.
            mRespRaceId = raceId;
            mRespFrame = null;
            // Per request: a disconnect during an earlier request does not fail this one.
            mIsLinkLost = false;
        }
        if (mHost == null || !mHost.send(new RacePacket(RaceId.TYPE_CMD, raceId, payload).getRaw())) {
            gLogger.e(mTag, "error = not sent to " + mAddress + ": " + Integer.toHexString(raceId));
            return null;
        }

        // An absolute deadline, so that wake-ups without the reply do not lengthen the wait.
        long deadline = System.currentTimeMillis() + RESPONSE_TIMEOUT_MS;
        synchronized (mRespLock) {
            try {
                while (mRespFrame == null && !mIsLinkLost
                        && (raceId == mCancelId || !mIsCancelled)) {
                    long remaining = deadline - System.currentTimeMillis();
                    if (remaining <= 0) {
                        break;
                    }
                    mRespLock.wait(remaining);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // Frees the slot, so later frames pass unclaimed.
            mRespRaceId = -1;
            return mRespFrame;
        }
    }

    protected final void notifyFailed(int stage, FotaStatus status) {
        gLogger.e(mTag, "error = failed: " + status);
        for (L listener : mExListenerMap.values()) {
            listener.onFailed(stage, status.getValue());
        }
    }

    private static void putInt32(byte[] buffer, int offset, int value) {
        // Little-endian: 1000 (0x3E8) becomes E8 03 00 00.
        buffer[offset] = (byte) value;
        buffer[offset + 1] = (byte) (value >> 8);
        buffer[offset + 2] = (byte) (value >> 16);
        buffer[offset + 3] = (byte) (value >> 24);
    }

    private final HostDataListener mHostDataListener = new HostDataListener() {
        @Override
        public void onHostScheduleTimeout(TxScheduler.ITxScheduledData dataInfo) {
        }

        @Override
        public boolean onHostPacketReceived(byte[] data) {
            synchronized (mRespLock) {
                // Only a response carrying the awaited id is claimed; every other frame returns
                // false.
                if (mRespRaceId < 0 || data.length < 6 || data[1] != RaceId.TYPE_RESP
                        || RacePacket.getRaceId(data) != mRespRaceId) {
                    return false;
                }
                // Kept as a copy, independent of the array the host passed in.
                mRespFrame = Arrays.copyOf(data, data.length);
                // One reply per request: a duplicate that follows goes unclaimed.
                mRespRaceId = -1;
                mRespLock.notifyAll();
                return true;
            }
        }
    };

    private final HostStateListener mHostStateListener = new HostStateListener() {
        @Override
        public void onHostConnected() {
        }

        @Override
        public void onHostDisconnected() {
            synchronized (mRespLock) {
                // Ends the wait at once instead of letting it run to the timeout.
                mIsLinkLost = true;
                mRespLock.notifyAll();
            }
        }

        @Override
        public void onHostWaitingConnectable() {
        }

        @Override
        public void onHostInitialized() {
            // Any other initialization is ignored.
            if (!mIsWaitingReboot) {
                return;
            }
            mIsWaitingReboot = false;
            gLogger.d(mTag, "state = device rebooted");
            onRebooted();
        }

        @Override
        public void onHostError(int errorState) {
        }
    };
}
