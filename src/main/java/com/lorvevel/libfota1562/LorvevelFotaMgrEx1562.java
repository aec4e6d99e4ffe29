package com.lorvevel.libfota1562;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libbase.constant.RaceId;
import com.lorvevel.libfota1562.constant.Fota1562RaceId;
import com.lorvevel.libfota1562.constant.FotaSingleActionEnum;
import com.lorvevel.libfota1562.constant.FotaSingleInfo;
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
 * FOTA manager for AB1562 devices, used by AB1562FotaControl, over the RACE commands of
 * Fota1562RaceId. Every job (info and version queries, transfer, commit) runs in order on a
 * thread of the manager and waits for each reply in turn; results go to the listeners. Failures
 * report a FotaStatus value. Only a single device is updated.
 *
 * Progress runs 0..100: with a file-system image the firmware image fills 0..50 and the
 * file-system image 50..100, without one the firmware image fills it all. A typical update sends
 * the firmware image; when a file-system image goes with it and the update is not in
 * background, the manager sends that image once the device is back from the reboot of the
 * firmware's commit. A special upgrade (no firmware image) sends the file-system image only.
 */
public class LorvevelFotaMgrEx1562 {
    private static final String TAG = "LorvevelFotaMgrEx1562";
    static final int RESPONSE_TIMEOUT_MS = 5000;
    static final int STAGE_TRANSFER = 0;
    static final int STAGE_COMMIT = 1;

    LorvevelLogger gLogger = LorvevelLogger.getInstance();
    private final String mAddress;
    private AbstractHost mHost;
    private final ConcurrentHashMap<String, LorvevelFotaExListener1562> mExListenerMap = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, Lorvevel1562FotaListener> mInfoListenerMap = new ConcurrentHashMap<>();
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
    private String mFileSystemPath;
    private volatile boolean mIsCancelled = false;
    private volatile boolean mIsWaitingReboot = false;
    private int mBatteryThrd;
    // the file-system image to send once the device is back from the firmware's reboot
    private volatile String mPendingFileSystemPath;

    // the reply awaited by the job thread
    private final Object mRespLock = new Object();
    private int mRespRaceId = -1;
    private byte[] mRespFrame;
    private boolean mIsLinkLost = false;

    public LorvevelFotaMgrEx1562(String address, LorvevelLinker linker, LinkParam linkParam) {
        mAddress = address;
        mHost = linker.getHost(address);
        if (mHost != null) {
            mHost.addHostDataListener(TAG, mHostDataListener);
            mHost.addHostStateListener(TAG, mHostStateListener);
        }
    }

    public final void addLorvevelFotaListener(String name, LorvevelFotaExListener1562 listener) {
        if (name != null && listener != null) {
            mExListenerMap.putIfAbsent(name, listener);
        }
    }

    public final void addListener(String name, Lorvevel1562FotaListener listener) {
        if (name != null && listener != null) {
            mInfoListenerMap.putIfAbsent(name, listener);
        }
    }

    /**
     * Single device: the firmware image and the optional file-system image. (null, null) clears
     * both.
     */
    public final void setFilePath(String filePath, String fileSystemPath) {
        mRightFilePath = null;
        mLeftFilePath = filePath;
        mFileSystemPath = fileSystemPath;
    }

    public final void setFilePath(String rightFilePath, String leftFilePath, String fileSystemPath) {
        mRightFilePath = rightFilePath;
        mLeftFilePath = leftFilePath;
        mFileSystemPath = fileSystemPath;
    }

    /**
     * Reports whether the device needs a file-system image, the action it offers (restoring the
     * file system when its state shows one pending), then its FotaSingleInfo.
     */
    public final void querySingleFotaInfo() {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                queryInfo();
            }
        });
    }

    /**
     * Only a single device is updated: a pair's info is not asked for and nothing is reported.
     */
    public final void queryDualFotaInfo() {
        gLogger.e(TAG, "error = updating a pair is not supported");
    }

    public final void getRofsVersion(final AgentPartnerEnum target) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                byte[] frame = request(Fota1562RaceId.GET_ROFS_VERSION, new byte[] {target.getId()});
                if (frame == null || frame.length < 7 || frame[6] != RaceId.STATUS_SUCCESS) {
                    gLogger.e(TAG, "error = no file-system version of " + target);
                    return;
                }
                String version = new String(frame, 7, frame.length - 7, StandardCharsets.UTF_8);
                for (Lorvevel1562FotaListener listener : mInfoListenerMap.values()) {
                    listener.onFileSystemVersionReceived(target, version);
                }
            }
        });
    }

    /**
     * Transfers the images the file paths name (see the class comment); a pair (isDual) fails
     * with EXCEPTION. The last argument is not used.
     */
    public final void start(LinkParam linkParam, final int batteryThreshold, final boolean isBackground, final boolean isDual, boolean lastOption) {
        mIsCancelled = false;
        mPendingFileSystemPath = null;
        mBatteryThrd = batteryThreshold;
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                transfer(isBackground, isDual);
            }
        });
    }

    /**
     * Applies the transferred image once the battery is at batteryThreshold or more; the device
     * then reboots, and onDeviceRebooted follows its reconnection (or the file-system image, when
     * one is pending).
     */
    public final void startCommitProcess(final int batteryThreshold) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                commit(batteryThreshold);
            }
        });
    }

    /**
     * Stops a transfer under way; it ends with USER_CANCELLED. The jobs queued after the cancel
     * (the next try) run uncancelled.
     */
    public final void cancel() {
        gLogger.d(TAG, "function = cancel");
        mIsCancelled = true;
        mPendingFileSystemPath = null;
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

    public final void destroy() {
        gLogger.d(TAG, "function = destroy");
        cancel();
        mExecutor.shutdownNow();
        if (mHost != null) {
            mHost.removeHostDataListener(TAG);
            mHost.removeHostStateListener(TAG);
        }
        mExListenerMap.clear();
        mInfoListenerMap.clear();
    }

    private void queryInfo() {
        byte[] frame = request(Fota1562RaceId.GET_FOTA_INFO, null);
        if (frame == null || frame.length < 10 || frame[6] != RaceId.STATUS_SUCCESS) {
            gLogger.e(TAG, "error = no FOTA info");
            return;
        }
        boolean isFileSystemNeeded = frame[7] != 0;
        FotaSingleInfo info = new FotaSingleInfo();
        info.agentFotaState = String.format("%02X %02X", frame[8], frame[9]);
        info.agentVersion = new String(frame, 10, frame.length - 10, StandardCharsets.UTF_8);
        for (Lorvevel1562FotaListener listener : mInfoListenerMap.values()) {
            listener.onFileSystemTypeReceived(isFileSystemNeeded);
            if (isFileSystemNeeded && (frame[8] != 0 || frame[9] != 0)) {
                listener.onAvailableSingleActionUpdated(FotaSingleActionEnum.RestoreNewFileSystem);
            }
            listener.onSingleFotaInfoUpdated(info);
        }
    }

    private void transfer(boolean isBackground, boolean isDual) {
        if (isDual) {
            gLogger.e(TAG, "error = updating a pair is not supported");
            notifyFailed(STAGE_TRANSFER, FotaStatus.EXCEPTION);
            return;
        }

        String firmwarePath = (mLeftFilePath != null) ? mLeftFilePath : mRightFilePath;
        if (firmwarePath == null) {
            // special upgrade: the file system only
            sendImageAndComplete(Fota1562RaceId.IMAGE_FILE_SYSTEM, mFileSystemPath, 50, 100);
            return;
        }
        if (!isBackground) {
            mPendingFileSystemPath = mFileSystemPath;
        }
        if (!sendImageAndComplete(Fota1562RaceId.IMAGE_FIRMWARE, firmwarePath, 0, (mFileSystemPath != null) ? 50 : 100)) {
            mPendingFileSystemPath = null;
        }
    }

    /**
     * Sends one image: battery check, START, the DATA chunks with progress running from
     * fromProgress to toProgress, CHECK, then reports onTransferCompleted. On a failure it
     * reports it and returns false.
     */
    private boolean sendImageAndComplete(byte kind, String path, int fromProgress, int toProgress) {
        byte[] image;
        try {
            image = Files.readAllBytes(new File(path).toPath());
        } catch (IOException | RuntimeException e) {
            gLogger.e(TAG, "error = cannot read image: " + path);
            notifyFailed(STAGE_TRANSFER, FotaStatus.FOTA_BIN_FILE_NOT_FOUND);
            return false;
        }

        if (!checkBattery(STAGE_TRANSFER, mBatteryThrd)) {
            return false;
        }

        CRC32 crc = new CRC32();
        crc.update(image);
        byte[] startPayload = new byte[9];
        startPayload[0] = kind;
        putInt32(startPayload, 1, image.length);
        putInt32(startPayload, 5, (int) crc.getValue());
        if (!requestOk(STAGE_TRANSFER, Fota1562RaceId.START, startPayload)) {
            return false;
        }

        int lastProgress = -1;
        for (int offset = 0; offset < image.length; offset += Fota1562RaceId.DATA_CHUNK_SIZE) {
            int end = Math.min(image.length, offset + Fota1562RaceId.DATA_CHUNK_SIZE);
            byte[] payload = new byte[4 + end - offset];
            putInt32(payload, 0, offset);
            System.arraycopy(image, offset, payload, 4, end - offset);
            if (!requestOk(STAGE_TRANSFER, Fota1562RaceId.DATA, payload)) {
                return false;
            }

            int progress = fromProgress + (int) ((long) end * (toProgress - fromProgress) / image.length);
            if (progress != lastProgress) {
                lastProgress = progress;
                for (LorvevelFotaExListener1562 listener : mExListenerMap.values()) {
                    listener.onProgressChanged(AgentPartnerEnum.AGENT.getId(), progress);
                }
            }
        }

        if (!requestOk(STAGE_TRANSFER, Fota1562RaceId.CHECK, null)) {
            return false;
        }
        gLogger.d(TAG, "state = transfer completed");
        for (LorvevelFotaExListener1562 listener : mExListenerMap.values()) {
            listener.onTransferCompleted();
        }
        return true;
    }

    private void commit(int batteryThreshold) {
        if (!checkBattery(STAGE_COMMIT, batteryThreshold)) {
            return;
        }
        mIsWaitingReboot = true;
        if (!requestOk(STAGE_COMMIT, Fota1562RaceId.COMMIT, null)) {
            mIsWaitingReboot = false;
            return;
        }
        gLogger.d(TAG, "state = committed, waiting for the reboot");
        for (LorvevelFotaExListener1562 listener : mExListenerMap.values()) {
            listener.onCompleted();
        }
    }

    private boolean checkBattery(int stage, int batteryThreshold) {
        byte[] frame = request(RaceId.GET_BATTERY, null);
        if (frame == null || frame.length < 8 || frame[6] != RaceId.STATUS_SUCCESS) {
            notifyFailed(stage, (frame == null && mIsCancelled) ? FotaStatus.USER_CANCELLED
                    : (frame == null ? FotaStatus.TIMEOUT : FotaStatus.COMMAND_FAILED));
            return false;
        }
        int level = frame[7] & 0xFF;
        if (level < batteryThreshold) {
            gLogger.e(TAG, "error = battery low: " + level);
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
            request(Fota1562RaceId.CANCEL, null);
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
            gLogger.e(TAG, "error = not sent to " + mAddress + ": " + Integer.toHexString(raceId));
            return null;
        }

        long deadline = System.currentTimeMillis() + RESPONSE_TIMEOUT_MS;
        synchronized (mRespLock) {
            try {
                while (mRespFrame == null && !mIsLinkLost
                        && (raceId == Fota1562RaceId.CANCEL || !mIsCancelled)) {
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
        for (LorvevelFotaExListener1562 listener : mExListenerMap.values()) {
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
            if (!mIsWaitingReboot) {
                return;
            }
            mIsWaitingReboot = false;
            gLogger.d(TAG, "state = device rebooted");
            final String fileSystemPath = mPendingFileSystemPath;
            mPendingFileSystemPath = null;
            if (fileSystemPath != null) {
                // the device's info again (now showing the file system pending), then its image
                mExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        queryInfo();
                        sendImageAndComplete(Fota1562RaceId.IMAGE_FILE_SYSTEM, fileSystemPath, 50, 100);
                    }
                });
                return;
            }
            for (LorvevelFotaExListener1562 listener : mExListenerMap.values()) {
                listener.onDeviceRebooted();
            }
        }

        @Override
        public void onHostError(int errorState) {
        }
    };
}
