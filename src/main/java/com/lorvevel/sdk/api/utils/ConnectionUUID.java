package com.lorvevel.sdk.api.utils;

import java.util.UUID;

/**
 * UUIDs to link with instead of the default ones: the RACE GATT service with its Tx and Rx
 * characteristics, and the SPP service.
 */
public class ConnectionUUID {
    private UUID mBleServiceUUID;
    private UUID mBleTxUUID;
    private UUID mBleRxUUID;
    private UUID mSppUUID;

    /**
     * Any UUID may be null; nothing here checks. Tx and Rx are characteristics inside the service
     * given as bleServiceUUID.
     */
    public ConnectionUUID(UUID bleServiceUUID, UUID bleTxUUID, UUID bleRxUUID, UUID sppUUID) {
        mBleServiceUUID = bleServiceUUID;
        mBleTxUUID = bleTxUUID;
        mBleRxUUID = bleRxUUID;
        mSppUUID = sppUUID;
    }

    public final UUID getBleServiceUUID() {
        return mBleServiceUUID;
    }

    public final UUID getBleTxUUID() {
        return mBleTxUUID;
    }

    public final UUID getBleRxUUID() {
        return mBleRxUUID;
    }

    public final UUID getSppUUID() {
        return mSppUUID;
    }
}
