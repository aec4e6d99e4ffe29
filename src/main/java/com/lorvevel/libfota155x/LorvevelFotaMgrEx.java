package com.lorvevel.libfota155x;

import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libbase.constant.RaceId;
import com.lorvevel.libfota155x.constant.FotaRaceId;
import com.lorvevel.liblinker.LorvevelLinker;
import com.lorvevel.liblinker.model.LinkParam;
import com.lorvevel.sdk.api.utils.FotaStatus;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Firmware update of one device over the RACE commands of FotaRaceId. Every job (version query,
 * transfer, commit) runs in order on a thread of the manager and waits for each reply in turn;
 * results go to the listeners. Failures report a FotaStatus value.
 */
public class LorvevelFotaMgrEx extends LorvevelFotaMgrBase<LorvevelFotaExListener> {
    static final String TAG = "LorvevelFotaMgrEx";

    /**
     * Information listeners, apart from the transfer listeners of the base map; destroy clears
     * both.
     */
    private ConcurrentHashMap<String, LorvevelFotaListener> mListenerMap = new ConcurrentHashMap<>();

    private String mRightFilePath;
    private String mLeftFilePath;

    public LorvevelFotaMgrEx(String address, LorvevelLinker linker, LinkParam linkParam) {
        super(TAG, address, linker, FotaRaceId.START, FotaRaceId.DATA, FotaRaceId.CHECK, FotaRaceId.COMMIT,
                FotaRaceId.CANCEL, FotaRaceId.DATA_CHUNK_SIZE);
    }

    public final void addLorvevelFotaListener(String name, LorvevelFotaExListener listener) {
        // A listener under a name already in use replaces the earlier one.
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
        // Queued behind any transfer or commit already submitted, and runs after them.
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
                // One job, agent first, so the two version reports arrive in that order.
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
        startTry(new Runnable() {
            @Override
            public void run() {
                transfer(batteryThrd, isDual);
            }
        });
    }

    /**
     * Stops a transfer under way; it ends with USER_CANCELLED. The jobs queued after the cancel
     * (the next try) run uncancelled.
     */
    public final void cancel() {
        gLogger.d(TAG, "function = cancel()");
        cancelTry();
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
        // The cancel comes first, so that a job waiting on a reply wakes before release shuts the
        // executor down.
        cancel();
        release();
        mListenerMap.clear();
    }

    private void queryVersion(AgentPartnerEnum role) {
        byte[] frame = request(FotaRaceId.GET_FW_VERSION, new byte[] {role.getId()});
        // 8 bytes: header, id, status, role. An empty version is allowed.
        if (frame == null || frame.length < 8 || frame[6] != RaceId.STATUS_SUCCESS) {
            gLogger.e(TAG, "error = no version of " + role);
            return;
        }
        // For an 8-byte frame this is an empty string.
        String version = new String(frame, 8, frame.length - 8, StandardCharsets.UTF_8);
        for (LorvevelFotaListener listener : mListenerMap.values()) {
            // Reports the role byte of the reply, not the role that was asked for.
            listener.onVersionReceived(frame[7], version);
        }
    }

    private void transfer(int batteryThrd, boolean isDual) {
        if (isDual) {
            gLogger.e(TAG, "error = updating a pair is not supported");
            notifyFailed(STAGE_TRANSFER, FotaStatus.EXCEPTION);
            return;
        }

        // The left image takes precedence; the right one is used only when the left is null.
        String path = (mLeftFilePath != null) ? mLeftFilePath : mRightFilePath;
        // No header, so the START payload is only size and CRC, as FotaRaceId.START lays out.
        // Progress is reported under STAGE_TRANSFER (0).
        sendImage(path, batteryThrd, new byte[0], STAGE_TRANSFER, 0, 100);
    }

    @Override
    protected void onBatteryLow() {
        for (LorvevelFotaListener listener : mListenerMap.values()) {
            // Runs before onFailed reports BATTERY_LOW.
            listener.notifyBatterLevelLow();
        }
    }
}
