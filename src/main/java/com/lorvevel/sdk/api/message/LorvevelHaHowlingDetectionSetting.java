/*
 * A switch plus an int frame size. The size is kept even when enable is false, and no range check
 * applies to it.
 */
package com.lorvevel.sdk.api.message;

import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Howling detection switch and its suppression frame size.
 */
public class LorvevelHaHowlingDetectionSetting implements Serializable {
    @SerializedName("enable")
    private boolean enable;
    @SerializedName("suppressionFrameSize")
    private int suppressionFrameSize;

    /**
     * Deserializing through ObjectInputStream, or writing through ObjectOutputStream, always
     * throws NotSerializableException.
     */
    private void readObject(ObjectInputStream stream)
        throws IOException, ClassNotFoundException {
        throw new NotSerializableException("com.lorvevel.sdk.api.message.LorvevelHaHowlingDetectionSetting");
    }

    private void writeObject(ObjectOutputStream stream)
            throws IOException {
        throw new NotSerializableException("com.lorvevel.sdk.api.message.LorvevelHaHowlingDetectionSetting");
    }

    /**
     * Both values are stored as given; a zero or negative frame size is accepted here.
     */
    public LorvevelHaHowlingDetectionSetting(boolean enable, int suppressionFrameSize) {
        this.enable = enable;
        this.suppressionFrameSize = suppressionFrameSize;
    }

    public final boolean getEnable() {
        return enable;
    }

    public final int getSuppressionFrameSize() {
        return suppressionFrameSize;
    }
}
