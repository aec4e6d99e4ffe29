package com.lorvevel.libfota155x;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libbase.constant.RaceId;
import com.lorvevel.libfota155x.constant.FotaRaceId;
import com.lorvevel.liblinker.LorvevelLinker;
import com.lorvevel.liblinker.host.AbstractHost;
import com.lorvevel.liblinker.host.HostDataListener;
import com.lorvevel.liblinker.host.HostStateListener;
import com.lorvevel.liblinker.host.TxScheduler;
import com.lorvevel.liblinker.model.LinkParam;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.sdk.api.utils.FotaStatus;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.zip.CRC32;

/**
 * Firmware update of one device over the RACE commands of FotaRaceId. Every job (version query,
 * transfer, commit) runs in order on a thread of the manager and waits for each reply in turn;
 * results go to the listeners. Failures report a FotaStatus value.
 */
public class LorvevelFotaMgrEx {
    static final String TAG = "LorvevelFotaMgrEx";
    static final int RESPONSE_TIMEOUT_MS = 5000;
    static final int STAGE_TRANSFER = 0;
    static final int STAGE_COMMIT = 1;

    private LorvevelLogger gLogger = LorvevelLogger.getInstance();
    private String mAddress;
    private AbstractHost mHost;
    private ConcurrentHashMap<String, LorvevelFotaExListener> mExListenerMap = new ConcurrentHashMap<>();
    private ConcurrentHashMap<String, LorvevelFotaListener> mListenerMap = new ConcurrentHashMap<>();
    private ExecutorService mExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, TAG);
            thread.setDaemon(true);
            return thread;
        }
    });

    private String mRightFilePath;
    private String mLeftFilePath;
    private volatile boolean mIsCancelled = false;
    private volatile boolean mIsTransferring = false;
    private volatile boolean mIsWaitingReboot = false;

    // the reply awaited by the job thread
    private final Object mRespLock = new Object();
    private int mRespRaceId = -1;
    private byte[] mRespFrame;
    private boolean mIsLinkLost = false;

    public LorvevelFotaMgrEx(String address, LorvevelLinker linker, LinkParam linkParam) {
        mAddress = address;
        mHost = linker.getHost(address);
        if (mHost != null) {
            mHost.addHostDataListener(TAG, mHostDataListener);
            mHost.addHostStateListener(TAG, mHostStateListener);
        }
    }

    public final void addLorvevelFotaListener(String name, LorvevelFotaExListener listener) {
        mExListenerMap.put(name, listener);
    }

    public final void addListener(String name, LorvevelFotaListener listener) {
        mListenerMap.put(name, listener);
    }

    /**
     * Images of the right and the left device; a single device takes the left one, or the right
     * one when there is no left.
     */
    public final void setFilePath(String rightFilePath, String leftFilePath) {
        mRightFilePath = rightFilePath;
        mLeftFilePath = leftFilePath;
    }

    public final void getSingleFwVersion() {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                queryVersion(AgentPartnerEnum.AGENT);
            }
        });
    }

    public final void getTwsFwVersion() {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                queryVersion(AgentPartnerEnum.AGENT);
                queryVersion(AgentPartnerEnum.PARTNER);
            }
        });
    }

    /**
     * Transfers the image: battery check against batteryThrd, START, the DATA chunks, CHECK. Only
     * a single device is updated; a pair (isDual) fails with EXCEPTION.
     */
    public final void start(LinkParam linkParam, final int batteryThrd, boolean isBackground, final boolean isDual, boolean isActiveFota) {
        mIsCancelled = false;
        mIsTransferring = true;
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    transfer(batteryThrd, isDual);
                } finally {
                    mIsTransferring = false;
                }
            }
        });
    }

    /**
     * Stops a transfer under way; it ends with USER_CANCELLED. The jobs queued after the cancel
     * (the next try) run uncancelled.
     */
    public final void cancel() {
        gLogger.d(TAG, "function = cancel()");
        mIsCancelled = true;
        synchronized (mRespLock) {
            mRespLock.notifyAll();
        }
        if (!mExecutor.isShutdown()) {
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    mIsCancelled = false;
                }
            });
        }
    }

    /**
     * Applies the transferred image once the battery is at batteryThrd or more; the device then
     * reboots, and onDeviceRebooted follows its reconnection.
     */
    public final void startCommitProcess(final int batteryThrd) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                commit(batteryThrd);
            }
        });
    }

    public final void destroy() {
        gLogger.d(TAG, "function = destroy()");
        cancel();
        mExecutor.shutdownNow();
        if (mHost != null) {
            mHost.removeHostDataListener(TAG);
            mHost.removeHostStateListener(TAG);
        }
        mExListenerMap.clear();
        mListenerMap.clear();
    }

    private void queryVersion(AgentPartnerEnum role) {
        byte[] frame = request(FotaRaceId.GET_FW_VERSION, new byte[] {role.getId()});
        if (frame == null || frame.length < 8 || frame[6] != RaceId.STATUS_SUCCESS) {
            gLogger.e(TAG, "error = no version of " + role);
            return;
        }
        String version = new String(frame, 8, frame.length - 8, StandardCharsets.UTF_8);
        for (LorvevelFotaListener listener : mListenerMap.values()) {
            listener.onVersionReceived(frame[7], version);
        }
    }

    private void transfer(int batteryThrd, boolean isDual) {
        if (isDual) {
            gLogger.e(TAG, "error = updating a pair is not supported");
            notifyFailed(STAGE_TRANSFER, FotaStatus.EXCEPTION);
            return;
        }

        String path = (mLeftFilePath != null) ? mLeftFilePath : mRightFilePath;
        byte[] image;
        try {
            image = Files.readAllBytes(new File(path).toPath());
        } catch (IOException | RuntimeException e) {
            gLogger.e(TAG, "error = cannot read image: " + path);
            notifyFailed(STAGE_TRANSFER, FotaStatus.FOTA_BIN_FILE_NOT_FOUND);
            return;
        }

        if (!checkBattery(STAGE_TRANSFER, batteryThrd)) {
            return;
        }

        CRC32 crc = new CRC32();
        crc.update(image);
        byte[] startPayload = new byte[8];
        putInt32(startPayload, 0, image.length);
        putInt32(startPayload, 4, (int) crc.getValue());
        if (!requestOk(STAGE_TRANSFER, FotaRaceId.START, startPayload)) {
            return;
        }

        int lastProgress = -1;
        for (int offset = 0; offset < image.length; offset += FotaRaceId.DATA_CHUNK_SIZE) {
            int end = Math.min(image.length, offset + FotaRaceId.DATA_CHUNK_SIZE);
            byte[] payload = new byte[4 + end - offset];
            putInt32(payload, 0, offset);
            System.arraycopy(image, offset, payload, 4, end - offset);
            if (!requestOk(STAGE_TRANSFER, FotaRaceId.DATA, payload)) {
                return;
            }

            int progress = (int) ((long) end * 100 / image.length);
            if (progress != lastProgress) {
                lastProgress = progress;
                for (LorvevelFotaExListener listener : mExListenerMap.values()) {
                    listener.onProgressChanged(STAGE_TRANSFER, progress);
                }
            }
        }

        if (!requestOk(STAGE_TRANSFER, FotaRaceId.CHECK, null)) {
            return;
        }
        gLogger.d(TAG, "state = transfer completed");
        for (LorvevelFotaExListener listener : mExListenerMap.values()) {
            listener.onTransferCompleted();
        }
    }

    private void commit(int batteryThrd) {
        if (!checkBattery(STAGE_COMMIT, batteryThrd)) {
            return;
        }
        mIsWaitingReboot = true;
        if (!requestOk(STAGE_COMMIT, FotaRaceId.COMMIT, null)) {
            mIsWaitingReboot = false;
            return;
        }
        gLogger.d(TAG, "state = committed, waiting for the reboot");
        for (LorvevelFotaExListener listener : mExListenerMap.values()) {
            listener.onCompleted();
        }
    }

    private boolean checkBattery(int stage, int batteryThrd) {
        byte[] frame = request(RaceId.GET_BATTERY, null);
        if (frame == null || frame.length < 8 || frame[6] != RaceId.STATUS_SUCCESS) {
            notifyFailed(stage, (frame == null && mIsCancelled) ? FotaStatus.USER_CANCELLED
                    : (frame == null ? FotaStatus.TIMEOUT : FotaStatus.COMMAND_FAILED));
            return false;
        }
        int level = frame[7] & 0xFF;
        if (level < batteryThrd) {
            gLogger.e(TAG, "error = battery low: " + level);
            for (LorvevelFotaListener listener : mListenerMap.values()) {
                listener.notifyBatterLevelLow();
            }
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
        byte[] frame = mIsCancelled ? null : request(raceId, payload);
        if (mIsCancelled) {
            request(FotaRaceId.CANCEL, null);
            notifyFailed(stage, FotaStatus.USER_CANCELLED);
            return false;
        }
        if (frame == null) {
            notifyFailed(stage, FotaStatus.TIMEOUT);
            return false;
        }
        if (frame.length < 7 || frame[6] != RaceId.STATUS_SUCCESS) {
            gLogger.e(TAG, "error = command " + Integer.toHexString(raceId) + " failed");
            notifyFailed(stage, FotaStatus.COMMAND_FAILED);
            return false;
        }
        return true;
    }

    /**
     * The reply frame, or null on timeout, a lost link or a cancel while waiting (for any command
     * but CANCEL itself).
     */
    private byte[] request(int raceId, byte[] payload) {
        synchronized (mRespLock) {
            mRespRaceId = raceId;
            mRespFrame = null;
            mIsLinkLost = false;
        }
        if (mHost == null || !mHost.send(new RacePacket(RaceId.TYPE_CMD, raceId, payload).getRaw())) {
            gLogger.e(TAG, "error = not sent: " + Integer.toHexString(raceId));
            return null;
        }

        long deadline = System.currentTimeMillis() + RESPONSE_TIMEOUT_MS;
        synchronized (mRespLock) {
            try {
                while (mRespFrame == null && !mIsLinkLost
                        && (raceId == FotaRaceId.CANCEL || !mIsCancelled)) {
                    long remaining = deadline - System.currentTimeMillis();
                    if (remaining <= 0) {
                        break;
                    }
                    mRespLock.wait(remaining);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            mRespRaceId = -1;
            return mRespFrame;
        }
    }

    private void notifyFailed(int stage, FotaStatus status) {
        gLogger.e(TAG, "error = failed: " + status);
        for (LorvevelFotaExListener listener : mExListenerMap.values()) {
            listener.onFailed(stage, status.getValue());
        }
    }

    private static void putInt32(byte[] buffer, int offset, int value) {
        buffer[offset] = (byte) value;
        buffer[offset + 1] = (byte) (value >> 8);
        buffer[offset + 2] = (byte) (value >> 16);
        buffer[offset + 3] = (byte) (value >> 24);
    }

    private HostDataListener mHostDataListener = new HostDataListener() {
        @Override
        public void onHostScheduleTimeout(TxScheduler.ITxScheduledData dataInfo) {
        }

        @Override
        public boolean onHostPacketReceived(byte[] data) {
            synchronized (mRespLock) {
                if (mRespRaceId < 0 || data.length < 6 || data[1] != RaceId.TYPE_RESP
                        || RacePacket.getRaceId(data) != mRespRaceId) {
                    return false;
                }
                mRespFrame = Arrays.copyOf(data, data.length);
                mRespRaceId = -1;
                mRespLock.notifyAll();
                return true;
            }
        }
    };

    private HostStateListener mHostStateListener = new HostStateListener() {
        @Override
        public void onHostConnected() {
        }

        @Override
        public void onHostDisconnected() {
            synchronized (mRespLock) {
                mIsLinkLost = true;
                mRespLock.notifyAll();
            }
        }

        @Override
        public void onHostWaitingConnectable() {
        }

        @Override
        public void onHostInitialized() {
            if (mIsWaitingReboot) {
                mIsWaitingReboot = false;
                gLogger.d(TAG, "state = device rebooted");
                for (LorvevelFotaExListener listener : mExListenerMap.values()) {
                    listener.onDeviceRebooted();
                }
            }
        }

        @Override
        public void onHostError(int errorState) {
        }
    };
}
