package com.lorvevel.liblinker.statemachine;

/**
 * Events of a LorvevelStateMachine for its host.
 */
public interface LorvevelStateListener {
    void onMtuChanged(int newMtu);

    void onDataReceived(byte[] data);

    void onConnected();

    void onInitialized();

    void onDisconnected();

    void onFailed(int errCode);

    void onWaitingConnectable();
}
