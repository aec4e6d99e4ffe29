package com.lorvevel.liblinker.host;

public interface HostDataListener {
    /**
     * Called for each listener when a scheduled tx item times out.
     */
    void onHostScheduleTimeout(TxScheduler.ITxScheduledData dataInfo);

    /**
     * Callback method to get event packet data from remote device.
     *
     * @param data    Receive Data
     */
    boolean onHostPacketReceived(byte[] data);
}
