/*
 * Callbacks that report an SPP link's connection lifecycle, its errors by code and the bytes it
 * receives.
 */
package com.lorvevel.liblinker.physical.spp;

/**
 * Events of an SPP link.
 */
public interface SppListener {
    void onSppConnected();

    void onSppInitialized();

    void onSppDisconnected();

    void onSppError(int code);

    void onSppDataReceived(byte[] data);

    void onSppWaitingReady();

    void onSppReadyToReconnect();
}
