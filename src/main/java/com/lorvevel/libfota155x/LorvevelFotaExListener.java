package com.lorvevel.libfota155x;

/**
 * Progress and outcome of a firmware update run by LorvevelFotaMgrEx.
 */
public interface LorvevelFotaExListener extends LorvevelFotaTransferListener {
    /** progress: 0..100 of the image of the given stage. */
    void onProgressChanged(int stage, int progress);

    /**
     * Called once COMMIT is answered with success, before the device reboots; onDeviceRebooted
     * comes after it.
     */
    void onCompleted();

    /** The whole image is on the device; startCommitProcess() applies it. */
    void onTransferCompleted();

    /** errorEnum is a FotaStatus value. */
    void onFailed(int stageEnum, int errorEnum);

    /** Role handover between agent and partner: phase 0 starts it, any other ends it. */
    void onRhoNotification(int phase);

    void onAgentChannelReceived(boolean isRightSide);

    /** The device came back after the commit. */
    void onDeviceRebooted();
}
