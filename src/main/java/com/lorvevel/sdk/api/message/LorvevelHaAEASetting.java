/*
 * Carries four values: two switches and two ints, fixed at construction. The NR level range 0..3
 * is not enforced here, so a value such as 5 passes through the constructor unchanged.
 */
package com.lorvevel.sdk.api.message;

import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * AEA setting: AEA and its NR switch, the NR level (0..3) and the detection period.
 */
public class LorvevelHaAEASetting implements Serializable {
    @SerializedName("aeaOnOff")
    private boolean aeaOnOff;
    @SerializedName("aeaNrOnOff")
    private boolean aeaNrOnOff;
    @SerializedName("aeaNrLevel")
    private int aeaNrLevel;
    @SerializedName("aeaDetectionPeriod")
    private int aeaDetectionPeriod;

    /**
     * Reading from or writing to Java object streams always fails here with
     * NotSerializableException; the SerializedName keys exist for Gson JSON mapping.
     */
    private void readObject(ObjectInputStream stream)
        throws IOException, ClassNotFoundException {
        throw new NotSerializableException("com.lorvevel.sdk.api.message.LorvevelHaAEASetting");
    }

    private void writeObject(ObjectOutputStream stream)
            throws IOException {
        throw new NotSerializableException("com.lorvevel.sdk.api.message.LorvevelHaAEASetting");
    }

    /**
     * The booleans come first, then the ints: aeaNrLevel is the third argument and
     * aeaDetectionPeriod the fourth. Both are plain ints and easy to swap by mistake.
     */
    public LorvevelHaAEASetting(boolean aeaOnOff, boolean aeaNrOnOff, int aeaNrLevel, int aeaDetectionPeriod) {
        this.aeaOnOff = aeaOnOff;
        this.aeaNrOnOff = aeaNrOnOff;
        this.aeaNrLevel = aeaNrLevel;
        this.aeaDetectionPeriod = aeaDetectionPeriod;
    }

    public final boolean getAeaOnOff() {
        return aeaOnOff;
    }

    public final boolean getAeaNrOnOff() {
        return aeaNrOnOff;
    }

    public final int getAeaNrLevel() {
        return aeaNrLevel;
    }

    public final int getAeaDetectionPeriod() {
        return aeaDetectionPeriod;
    }
}
