package com.lorvevel.libfota1562;

import com.lorvevel.libfota155x.LorvevelFotaTransferListener;

/**
 * Transfer callbacks of LorvevelFotaMgrEx1562. role is the AgentPartnerEnum id of the side the
 * progress belongs to; progress runs 0..100 per side.
 */
public interface LorvevelFotaExListener1562 extends LorvevelFotaTransferListener {
    /**
     * LorvevelFotaMgrEx1562 always reports AGENT's id here, for the firmware and the file-system
     * image alike.
     */
    void onProgressChanged(int role, int progress);

    void onTransferCompleted();

    void onCompleted();

    void onFailed(int stageEnum, int errorEnum);

    void onAgentChannelReceived(boolean isRightSide);

    void onDeviceRebooted();
}
