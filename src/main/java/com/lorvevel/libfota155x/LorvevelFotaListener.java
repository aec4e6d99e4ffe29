/*
 * Callbacks through which LorvevelFotaMgrEx reports device information and status to each listener
 * added with addListener. A later listener with the same name replaces the earlier one. The
 * manager calls onVersionReceived after each successful version query.
 */
package com.lorvevel.libfota155x;

import com.lorvevel.libfota155x.constant.FotaDualActionEnum;
import com.lorvevel.libfota155x.constant.FotaSingleActionEnum;

/**
 * Information and notifications of LorvevelFotaMgrEx.
 */
public interface LorvevelFotaListener {
    /** agentPartner is an AgentPartnerEnum id. */
    void onVersionReceived(byte agentPartner, String versionNumber);

    void onAgentChannelReceived(boolean isRightSide);

    void onBatteryStatusReceived(byte agentPartner, int levelPercent);

    void onRhoNotification(int phase);

    void onModelNameReceived(String modelName);

    void notifyStateEnum(byte type, String stateStr, int errorCode);

    void notifyError(int errorId, int reason, String errStr);

    void notifyStatus(String notify);

    void notifyCompleted(String notify);

    void notifyInterrupted(String notify);

    /**
     * LorvevelFotaMgrEx calls this when the battery reading is below the threshold of a transfer
     * or a commit, just before onFailed reports BATTERY_LOW.
     */
    void notifyBatterLevelLow();

    void onProgressUpdated(String chipId, int percentage, int currentImageIndex, int imagesCount,
                           int offsetInImage, int sizeOfImage);

    void onAvailableDualActionUpdated(FotaDualActionEnum action);

    void onAvailableSingleActionUpdated(FotaSingleActionEnum action);

    void notifyPartnerTransferComplete();
}
