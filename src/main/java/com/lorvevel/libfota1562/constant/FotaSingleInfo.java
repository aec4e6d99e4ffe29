package com.lorvevel.libfota1562.constant;

/**
 * FOTA info of a single device. The state is a hex string such as "02 22".
 */
public class FotaSingleInfo {
    /**
     * Both fields are null until something sets them.
     */
    public String agentVersion;
    public String agentFotaState;
}
