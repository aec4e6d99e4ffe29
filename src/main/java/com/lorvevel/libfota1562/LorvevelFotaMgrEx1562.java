package com.lorvevel.libfota1562;

import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libbase.constant.RaceId;
import com.lorvevel.libfota155x.LorvevelFotaMgrBase;
import com.lorvevel.libfota1562.constant.Fota1562RaceId;
import com.lorvevel.libfota1562.constant.FotaSingleActionEnum;
import com.lorvevel.libfota1562.constant.FotaSingleInfo;
import com.lorvevel.liblinker.LorvevelLinker;
import com.lorvevel.liblinker.model.LinkParam;
import com.lorvevel.sdk.api.utils.FotaStatus;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentHashMap;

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
public class LorvevelFotaMgrEx1562 extends LorvevelFotaMgrBase<LorvevelFotaExListener1562> {
    private static final String TAG = "LorvevelFotaMgrEx1562";

    private final ConcurrentHashMap<String, Lorvevel1562FotaListener> mInfoListenerMap = new ConcurrentHashMap<>();

    private String mRightFilePath;
    private String mLeftFilePath;
    private String mFileSystemPath;
    /**
     * Set before the job is queued; the file-system image sent after a reboot also checks against
     * the threshold of the last start.
     */
    private int mBatteryThrd;
    // the file-system image to send once the device is back from the firmware's reboot
    private volatile String mPendingFileSystemPath;

    public LorvevelFotaMgrEx1562(String address, LorvevelLinker linker, LinkParam linkParam) {
        super(TAG, address, linker, Fota1562RaceId.START, Fota1562RaceId.DATA, Fota1562RaceId.CHECK,
                Fota1562RaceId.COMMIT, Fota1562RaceId.CANCEL, Fota1562RaceId.DATA_CHUNK_SIZE);
    }

    public final void addLorvevelFotaListener(String name, LorvevelFotaExListener1562 listener) {
        if (name != null && listener != null) {
            // A null name or listener is ignored, and so is a second listener under a name already
            // in use, which LorvevelFotaMgrEx would replace.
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
        // The right path is cleared, so transfer takes this image as the firmware.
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
                // 7 bytes: header, id, status. Unlike GET_FW_VERSION the reply has no role byte,
                // and an empty version is allowed.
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
        // Cleared before the new try, so a reboot from an earlier commit sends no file-system
        // image left over from it.
        mPendingFileSystemPath = null;
        mBatteryThrd = batteryThreshold;
        startTry(new Runnable() {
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
        // Cleared so that a commit's reboot after the cancel reports onDeviceRebooted instead of
        // sending the image.
        mPendingFileSystemPath = null;
        cancelTry();
    }

    public final void destroy() {
        gLogger.d(TAG, "function = destroy");
        // The cancel comes first, so that a waiting job wakes before release shuts the executor
        // down.
        cancel();
        release();
        mInfoListenerMap.clear();
    }

    private void queryInfo() {
        byte[] frame = request(Fota1562RaceId.GET_FOTA_INFO, null);
        // 10 bytes: header, id, status, needed flag, two state bytes. An empty version is allowed.
        if (frame == null || frame.length < 10 || frame[6] != RaceId.STATUS_SUCCESS) {
            gLogger.e(TAG, "error = no FOTA info");
            return;
        }
        boolean isFileSystemNeeded = frame[7] != 0;
        FotaSingleInfo info = new FotaSingleInfo();
        // Two unsigned hex bytes, for example "01 00" or "FF 00".
        info.agentFotaState = String.format("%02X %02X", frame[8], frame[9]);
        info.agentVersion = new String(frame, 10, frame.length - 10, StandardCharsets.UTF_8);
        for (Lorvevel1562FotaListener listener : mInfoListenerMap.values()) {
            listener.onFileSystemTypeReceived(isFileSystemNeeded);
            // The restore action is offered only when a file system is needed and the state is not
            // 00 00.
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
        // With neither path set, new File(null) throws and sendImage fails with
        // FOTA_BIN_FILE_NOT_FOUND.
        if (firmwarePath == null) {
            // special upgrade: the file system only
            sendImageAndComplete(Fota1562RaceId.IMAGE_FILE_SYSTEM, mFileSystemPath, 50, 100);
            return;
        }
        if (!isBackground) {
            // Set before the transfer and kept until the commit's reboot. A background update
            // never queues the file-system image.
            mPendingFileSystemPath = mFileSystemPath;
        }
        // The firmware fills 0..50 whenever a file-system path is set, and 0..100 when none is.
        if (!sendImageAndComplete(Fota1562RaceId.IMAGE_FIRMWARE, firmwarePath, 0, (mFileSystemPath != null) ? 50 : 100)) {
            // A failed firmware transfer leaves nothing pending for a later reboot.
            mPendingFileSystemPath = null;
        }
    }

    /**
     * Sends one image of the given kind with progress running from fromProgress to toProgress
     * (see LorvevelFotaMgrBase.sendImage).
     */
    private boolean sendImageAndComplete(byte kind, String path, int fromProgress, int toProgress) {
        // The START payload is kind, size, CRC: 1 + 4 + 4 = 9 bytes. Progress goes under AGENT's
        // id (0).
        return sendImage(path, mBatteryThrd, new byte[] {kind}, AgentPartnerEnum.AGENT.getId(), fromProgress,
                toProgress);
    }

    /**
     * Sends the pending file-system image, if any, else reports onDeviceRebooted.
     */
    @Override
    protected void onRebooted() {
        // Read and cleared at once, so that one reboot sends the image at most once.
        final String fileSystemPath = mPendingFileSystemPath;
        mPendingFileSystemPath = null;
        if (fileSystemPath != null) {
            // the device's info again (now showing the file system pending), then its image
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    queryInfo();
                    // onDeviceRebooted is not reported for this reboot. Committing this image
                    // leads to another reboot, and with nothing pending that one reports it.
                    sendImageAndComplete(Fota1562RaceId.IMAGE_FILE_SYSTEM, fileSystemPath, 50, 100);
                }
            });
            return;
        }
        super.onRebooted();
    }
}
