package com.lorvevel.liblinker.model;

import com.lorvevel.liblinker.constant.UuidTable;

import java.util.UUID;

/**
 * A GATT link: the RACE service with its Tx and Rx characteristics, the transport to connect
 * over, and the connection priority to ask for once connected.
 */
public class GattLinkParam extends LinkParam {
    /**
     * Values are those of BluetoothDevice.TRANSPORT_AUTO, TRANSPORT_BREDR and TRANSPORT_LE.
     */
    public enum TransportEnum {
        AUTO(0),
        BR_EDR(1),
        LE(2),
        ;

        private int mValue;

        TransportEnum(int value) {
            mValue = value;
        }

        public final int getValue() {
            return mValue;
        }
    }

    private UUID mServiceUUID;
    private UUID mTxUUID;
    private UUID mRxUUID;
    /**
     * Always LE here; nothing in this class changes it.
     */
    private TransportEnum mTargetTransport = TransportEnum.LE;
    /** 0 (balanced) asks for no change. */
    private int mConnPriority = 0;
    private byte[] mScanRecord;

    public GattLinkParam(String linkAddress) {
        // The RACE service and characteristics of UuidTable are the defaults.
        this(linkAddress, UuidTable.RACE_SERVICE_UUID, UuidTable.RACE_TX_UUID, UuidTable.RACE_RX_UUID);
    }

    public GattLinkParam(String linkAddress, UUID serviceUUID, UUID txUUID, UUID rxUUID) {
        // The link type is always GATT_LE, whatever transport the connection uses.
        super(linkAddress, LinkType.GATT_LE);
        mServiceUUID = serviceUUID;
        mTxUUID = txUUID;
        mRxUUID = rxUUID;
    }

    public final UUID getServiceUUID() {
        return mServiceUUID;
    }

    public final UUID getTxUUID() {
        return mTxUUID;
    }

    public final UUID getRxUUID() {
        return mRxUUID;
    }

    public final TransportEnum getTargetTransport() {
        return mTargetTransport;
    }

    public final void setConnectionPriority(int priority) {
        // The value is stored as given with no range check; 0 asks for no change.
        mConnPriority = priority;
    }

    public final int getConnPriority() {
        return mConnPriority;
    }

    /**
     * The advertisement the device is recognised by when it comes back under another address;
     * null matches by address only.
     */
    public final byte[] getScanRecord() {
        return mScanRecord;
    }
}
