/*
 * Callbacks through which LorvevelFotaMgrEx1562 reports device information to each listener added
 * with addListener. A null name or listener is ignored, and a name already present keeps its first
 * listener.
 */
package com.lorvevel.libfota1562;

import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libfota1562.constant.FotaDualActionEnum;
import com.lorvevel.libfota1562.constant.FotaDualInfo;
import com.lorvevel.libfota1562.constant.FotaSingleActionEnum;
import com.lorvevel.libfota1562.constant.FotaSingleInfo;

/**
 * Information callbacks of LorvevelFotaMgrEx1562: FOTA info and file-system versions of the
 * device, the actions it offers, and status text.
 */
public interface Lorvevel1562FotaListener {
    void notifyStatus(String status);

    void notifyError(int stageEnum, int errorEnum, String message);

    void notifyCompleted(String message);

    void notifyInterrupted(String message);

    void onBatteryStatusReceived(byte level, int status);

    void onProgressUpdated(String action, int batteryLevel, int offset, int page, int total);

    /**
     * For each listener, queryInfo calls this first with the byte after the status. It then offers
     * RestoreNewFileSystem when that byte and either state byte are non-zero, and then calls
     * onSingleFotaInfoUpdated.
     */
    void onFileSystemTypeReceived(boolean isFileSystemNeeded);

    /**
     * Called after a successful GET_ROFS_VERSION reply, with the side that was asked and the UTF-8
     * text after the status byte.
     */
    void onFileSystemVersionReceived(AgentPartnerEnum type, String version);

    void onDualFotaInfoUpdated(FotaDualInfo info);

    void onSingleFotaInfoUpdated(FotaSingleInfo info);

    void onAvailableDualActionUpdated(FotaDualActionEnum action);

    void onAvailableSingleActionUpdated(FotaSingleActionEnum action);
}
