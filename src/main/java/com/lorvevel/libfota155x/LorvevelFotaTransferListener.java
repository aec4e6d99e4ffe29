package com.lorvevel.libfota155x;

/**
 * The transfer callbacks LorvevelFotaMgrBase reports; each manager's listener type extends it.
 */
public interface LorvevelFotaTransferListener {
    /**
     * stageEnum is STAGE_TRANSFER (0) or STAGE_COMMIT (1); errorEnum is a FotaStatus value.
     */
    void onFailed(int stageEnum, int errorEnum);

    void onProgressChanged(int key, int progress);

    void onTransferCompleted();

    void onCompleted();

    void onDeviceRebooted();
}
