/*
 * Pairs an on/off switch with a signed MPO adjustment value; both are fixed at construction and
 * exposed through final getters.
 */
package com.lorvevel.sdk.api.message;

import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * MPO adjustment switch and its signed adjustment value.
 */
public class LorvevelHaMpoAdjustmentSetting implements Serializable {
    @SerializedName("onOff")
    private boolean onOff;
    /**
     * Stored as given with no range check. It is independent of onOff, so a false switch does not
     * clear it.
     */
    @SerializedName("adjustmentValue")
    private int adjustmentValue;

    /**
     * Java serialization of this class always throws NotSerializableException naming the class.
     * Gson does not use these hooks, because it reads and writes the fields by reflection.
     */
    private void readObject(ObjectInputStream stream)
        throws IOException, ClassNotFoundException {
        throw new NotSerializableException("com.lorvevel.sdk.api.message.LorvevelHaMpoAdjustmentSetting");
    }

    private void writeObject(ObjectOutputStream stream)
            throws IOException {
        throw new NotSerializableException("com.lorvevel.sdk.api.message.LorvevelHaMpoAdjustmentSetting");
    }

    public LorvevelHaMpoAdjustmentSetting(boolean onOff, int adjustmentValue) {
        this.onOff = onOff;
        this.adjustmentValue = adjustmentValue;
    }

    public final boolean getOnOff() {
        return onOff;
    }

    public final int getAdjustmentValue() {
        return adjustmentValue;
    }
}
