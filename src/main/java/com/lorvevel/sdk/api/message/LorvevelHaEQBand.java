/*
 * Immutable frequency and gain pair for one EQ band, mapped by Gson to the keys freq and gain.
 */
package com.lorvevel.sdk.api.message;

import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * One EQ band: a frequency in Hz and its gain.
 */
public class LorvevelHaEQBand implements Serializable {
    @SerializedName("freq")
    private int freq;
    @SerializedName("gain")
    private int gain;

    private void readObject(ObjectInputStream stream)
        throws IOException, ClassNotFoundException {
        throw new NotSerializableException("com.lorvevel.sdk.api.message.LorvevelHaEQBand");
    }

    private void writeObject(ObjectOutputStream stream)
            throws IOException {
        throw new NotSerializableException("com.lorvevel.sdk.api.message.LorvevelHaEQBand");
    }

    /**
     * Frequency comes first, then gain. Both are ints, so new LorvevelHaEQBand(6, 1000) compiles
     * but stores 6 as the frequency.
     */
    public LorvevelHaEQBand(int freq, int gain) {
        this.freq = freq;
        this.gain = gain;
    }

    public final int getFreq() {
        return freq;
    }

    public final int getGain() {
        return gain;
    }
}
