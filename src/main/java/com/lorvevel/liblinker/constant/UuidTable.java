package com.lorvevel.liblinker.constant;

import java.util.UUID;

/**
 * UUIDs of the links: the standard serial port profile and client characteristic configuration
 * descriptor, and this SDK's own RACE-over-GATT service with its Tx (phone to device) and Rx
 * (device to phone, notified) characteristics.
 */
public class UuidTable {
    /** Serial Port Profile, the default RFCOMM service of an SPP link. */
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /** Client Characteristic Configuration descriptor (0x2902). */
    public static final UUID SPEC_GATT_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

    /**
     * These are the RACE service and characteristics that GattLinkParam's one-argument constructor
     * uses.
     */
    public static final UUID RACE_SERVICE_UUID = UUID.fromString("8342A547-40B1-4A0D-9286-71292BC3C13A");
    public static final UUID RACE_TX_UUID = UUID.fromString("B9032962-FEDE-4653-8D9A-DE25451BAB78");
    public static final UUID RACE_RX_UUID = UUID.fromString("090F908D-C77C-47E6-9C89-B4B37F044DF6");
}
