package com.lorvevel.liblinker.host;

/**
 * Link events of a host. Error codes: 2002 connect threw; 3001 invalid parameter, no device or
 * timeout; 3002 not connected; 3010/3011 GATT setup failed; 3020 a GATT task timed out; 3021 a
 * GATT task threw; 3031 the LE Audio connected devices changed.
 */
public interface HostStateListener {
    void onHostConnected();

    void onHostDisconnected();

    void onHostWaitingConnectable();

    void onHostInitialized();

    /**
     * errorState is one of the codes listed on this interface; the other events carry no detail.
     */
    void onHostError(int errorState);
}
