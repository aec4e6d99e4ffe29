package com.lorvevel.sdk.api.ota;

import com.lorvevel.sdk.api.device.LorvevelDevice;
import com.lorvevel.sdk.api.utils.FotaStatus;

/**
 * Firmware update of the connected device: read its versions, transfer an image, apply it.
 */
public interface LorvevelFOTAControl {
    /**
     * Status and progress (0..100) of an update.
     */
    interface LorvevelFOTAStatusListener {
        /**
         * Failure statuses are the FotaStatus codes from 0x100 on. Progress is 0..100.
         */
        void onFotaStatusChanged(FotaStatus newStatus);

        void onFotaProgressChanged(int progress);
    }

    LorvevelDevice getDevice();

    FotaStatus getOTAStatus();

    int getCurrentProgress();

    /**
     * Gives the ROFS versions of the chosen target, with the partner's version or null.
     */
    RofsInfo requestROFSVersion(FotaSettings.FotaTargetEnum fotaTargetEnum);

    /** Null when the device does not answer in time. */
    FotaInfo requestDFUInfo();

    FotaInfo requestDFUInfo(FotaSettings.FotaTargetEnum fotaTarget);

    void preTransferInit();

    boolean startDataTransfer(FotaSettings fotaSettings, LorvevelFOTAStatusListener listener);

    void postTransferCleanup();

    boolean stopDataTransfer();

    /**
     * Asks the device to take the transferred image and reboot; batteryLevelThrd is the lowest
     * battery level in percent to do it with.
     */
    boolean applyNewFirmware(int batteryLevelThrd);

    void registerOTAStatusListener(LorvevelFOTAStatusListener listener);

    void unregisterOTAStatusListener(LorvevelFOTAStatusListener listener);

    void destroy();
}
