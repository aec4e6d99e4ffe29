/*
 * Holds a left switch and payload, then a right switch and payload, in constructor order. A switch
 * and its payload are independent: a false switch does not clear the payload, and a payload may be
 * null even when its switch is true.
 */
package com.lorvevel.sdk.api.message;

import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Coarse user EQ switch and bands of each ear.
 */
public class LorvevelHaCoarseUserEQSetting implements Serializable {
    @SerializedName("leftOnOff")
    private boolean leftOnOff;
    /**
     * May be null, and getLeftBand returns it unchanged, so callers must check it before reading
     * getBands; the same holds for rightBand.
     */
    @SerializedName("leftBand")
    private LorvevelHaCoarseUserEQPayload leftBand;
    @SerializedName("rightOnOff")
    private boolean rightOnOff;
    @SerializedName("rightBand")
    private LorvevelHaCoarseUserEQPayload rightBand;

    /**
     * These hooks throw NotSerializableException, so this class goes through Gson, not Java object
     * streams.
     */
    private void readObject(ObjectInputStream stream)
        throws IOException, ClassNotFoundException {
        throw new NotSerializableException("com.lorvevel.sdk.api.message.LorvevelHaCoarseUserEQSetting");
    }

    private void writeObject(ObjectOutputStream stream)
            throws IOException {
        throw new NotSerializableException("com.lorvevel.sdk.api.message.LorvevelHaCoarseUserEQSetting");
    }

    public LorvevelHaCoarseUserEQSetting(boolean leftOnOff, LorvevelHaCoarseUserEQPayload leftBand, boolean rightOnOff, LorvevelHaCoarseUserEQPayload rightBand) {
        this.leftOnOff = leftOnOff;
        this.leftBand = leftBand;
        this.rightOnOff = rightOnOff;
        this.rightBand = rightBand;
    }

    public final boolean getLeftOnOff() {
        return leftOnOff;
    }

    public final LorvevelHaCoarseUserEQPayload getLeftBand() {
        return leftBand;
    }

    public final boolean getRightOnOff() {
        return rightOnOff;
    }

    public final LorvevelHaCoarseUserEQPayload getRightBand() {
        return rightBand;
    }
}
