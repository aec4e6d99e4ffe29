/*
 * Two per-ear booleans under the Gson keys leftAfcOnOff and rightAfcOnOff, fixed once constructed.
 * Each ear is set independently, so one can be on while the other is off.
 */
package com.lorvevel.sdk.api.message;

import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * AFC switch of each ear.
 */
public class LorvevelHaAfcSetting implements Serializable {
    @SerializedName("leftAfcOnOff")
    private boolean leftAfcOnOff;
    @SerializedName("rightAfcOnOff")
    private boolean rightAfcOnOff;

    /**
     * Both hooks throw NotSerializableException, so Java stream serialization of this class always
     * fails.
     */
    private void readObject(ObjectInputStream stream)
        throws IOException, ClassNotFoundException {
        throw new NotSerializableException("com.lorvevel.sdk.api.message.LorvevelHaAfcSetting");
    }

    private void writeObject(ObjectOutputStream stream)
            throws IOException {
        throw new NotSerializableException("com.lorvevel.sdk.api.message.LorvevelHaAfcSetting");
    }

    /**
     * Left comes before right; swapping the two arguments compiles without error.
     */
    public LorvevelHaAfcSetting(boolean leftAfcOnOff, boolean rightAfcOnOff) {
        this.leftAfcOnOff = leftAfcOnOff;
        this.rightAfcOnOff = rightAfcOnOff;
    }

    public final boolean getLeftAfcOnOff() {
        return leftAfcOnOff;
    }

    public final boolean getRightAfcOnOff() {
        return rightAfcOnOff;
    }
}
