/*
 * Combines a switch and a LorvevelHaUserEQPayload for each ear. The payloads are fixed by the
 * constructor, while setLeftOnOff and setRightOnOff update the switches on the same object
 * afterwards.
 */
package com.lorvevel.sdk.api.message;

import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * User EQ switch and 50-band gains of each ear. The switches can be changed afterwards, because the
 * device reports the gains and the switches in two separate replies.
 */
public class LorvevelHaUserEQSetting implements Serializable {
    @SerializedName("leftOnOff")
    private boolean leftOnOff;
    /**
     * Either payload may be null, as the constructor accepts it unchecked. An ear's switch is
     * stored apart from its payload, so turning it off leaves the gains in place.
     */
    @SerializedName("leftBand")
    private LorvevelHaUserEQPayload leftBand;
    @SerializedName("rightOnOff")
    private boolean rightOnOff;
    @SerializedName("rightBand")
    private LorvevelHaUserEQPayload rightBand;

    /**
     * Java serialization throws NotSerializableException in both directions; Gson maps the fields
     * instead.
     */
    private void readObject(ObjectInputStream stream)
        throws IOException, ClassNotFoundException {
        throw new NotSerializableException("com.lorvevel.sdk.api.message.LorvevelHaUserEQSetting");
    }

    private void writeObject(ObjectOutputStream stream)
            throws IOException {
        throw new NotSerializableException("com.lorvevel.sdk.api.message.LorvevelHaUserEQSetting");
    }

    public LorvevelHaUserEQSetting(boolean leftOnOff, LorvevelHaUserEQPayload leftBand, boolean rightOnOff, LorvevelHaUserEQPayload rightBand) {
        this.leftOnOff = leftOnOff;
        this.leftBand = leftBand;
        this.rightOnOff = rightOnOff;
        this.rightBand = rightBand;
    }

    /**
     * Changes only the switch; the left payload is untouched, so a later getLeftBand still returns
     * the same gains.
     */
    public final void setLeftOnOff(boolean leftOnOff) {
        this.leftOnOff = leftOnOff;
    }

    public final void setRightOnOff(boolean rightOnOff) {
        this.rightOnOff = rightOnOff;
    }

    public final boolean getLeftOnOff() {
        return leftOnOff;
    }

    public final LorvevelHaUserEQPayload getLeftBand() {
        return leftBand;
    }

    public final boolean getRightOnOff() {
        return rightOnOff;
    }

    public final LorvevelHaUserEQPayload getRightBand() {
        return rightBand;
    }
}
