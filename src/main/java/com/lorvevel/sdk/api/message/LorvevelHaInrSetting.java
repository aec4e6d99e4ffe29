/*
 * Six values, three per ear, in left-then-right order. The documented ranges are not checked:
 * sensitivity 0..15 and intensity 0..3. So a sensitivity of 16 or an intensity of 7 passes through
 * unchanged, and only the device receiving the values can reject them.
 */
package com.lorvevel.sdk.api.message;

import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * INR setting of each ear: switch, sensitivity (0..15) and intensity (0..3).
 */
public class LorvevelHaInrSetting implements Serializable {
    @SerializedName("leftInrOnOff")
    private boolean leftInrOnOff;
    @SerializedName("leftInrSensitivity")
    private int leftInrSensitivity;
    @SerializedName("leftInrIntensity")
    private int leftInrIntensity;
    @SerializedName("rightInrOnOff")
    private boolean rightInrOnOff;
    @SerializedName("rightInrSensitivity")
    private int rightInrSensitivity;
    @SerializedName("rightInrIntensity")
    private int rightInrIntensity;

    /**
     * Java object streams cannot read or write this class; each hook throws
     * NotSerializableException.
     */
    private void readObject(ObjectInputStream stream)
        throws IOException, ClassNotFoundException {
        throw new NotSerializableException("com.lorvevel.sdk.api.message.LorvevelHaInrSetting");
    }

    private void writeObject(ObjectOutputStream stream)
            throws IOException {
        throw new NotSerializableException("com.lorvevel.sdk.api.message.LorvevelHaInrSetting");
    }

    /**
     * Per ear, the order is switch, sensitivity, intensity, and the right ear repeats it.
     * Sensitivity and intensity are both ints, so swapping them compiles but puts, say, 12 where
     * 0..3 is expected.
     */
    public LorvevelHaInrSetting(boolean leftInrOnOff, int leftInrSensitivity, int leftInrIntensity, boolean rightInrOnOff, int rightInrSensitivity, int rightInrIntensity) {
        this.leftInrOnOff = leftInrOnOff;
        this.leftInrSensitivity = leftInrSensitivity;
        this.leftInrIntensity = leftInrIntensity;
        this.rightInrOnOff = rightInrOnOff;
        this.rightInrSensitivity = rightInrSensitivity;
        this.rightInrIntensity = rightInrIntensity;
    }

    public final boolean getLeftInrOnOff() {
        return leftInrOnOff;
    }

    public final int getLeftInrSensitivity() {
        return leftInrSensitivity;
    }

    public final int getLeftInrIntensity() {
        return leftInrIntensity;
    }

    public final boolean getRightInrOnOff() {
        return rightInrOnOff;
    }

    public final int getRightInrSensitivity() {
        return rightInrSensitivity;
    }

    public final int getRightInrIntensity() {
        return rightInrIntensity;
    }
}
