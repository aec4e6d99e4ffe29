package com.lorvevel.sdk.api.message;

/**
 * A custom RACE command: the whole frame to send (05 5A length id payload) and the RACE type of
 * the reply to wait for, whose id is the command's.
 */
public class LorvevelCmdSettings {
    /**
     * Holds the full frame including header and length, not just the payload.
     */
    private byte[] mCommand;
    /**
     * A reply counts as the answer only if it has this type and the command's id.
     */
    private byte mRespType;

    public LorvevelCmdSettings() {
    }

    public final byte[] getCommand() {
        return mCommand;
    }

    public final void setCommand(byte[] command) {
        mCommand = command;
    }

    public final byte getRespType() {
        return mRespType;
    }

    public final void setRespType(byte respType) {
        mRespType = respType;
    }
}
