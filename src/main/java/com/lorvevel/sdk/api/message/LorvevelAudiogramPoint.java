/*
 * Immutable pair of ints that Gson maps to the JSON keys freq and level; neither value is
 * range-checked.
 */
package com.lorvevel.sdk.api.message;

import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * One audiogram point: a frequency in Hz and a hearing level in dB.
 */
public class LorvevelAudiogramPoint implements Serializable {
    @SerializedName("freq")
    private int freq;
    @SerializedName("level")
    private int level;

    /**
     * ObjectInputStream and ObjectOutputStream call these private hooks, and each throws
     * NotSerializableException. So implementing Serializable does not make this class storable
     * through Java object streams.
     */
    private void readObject(ObjectInputStream stream)
        throws IOException, ClassNotFoundException {
        throw new NotSerializableException("com.lorvevel.sdk.api.message.LorvevelAudiogramPoint");
    }

    private void writeObject(ObjectOutputStream stream)
            throws IOException {
        throw new NotSerializableException("com.lorvevel.sdk.api.message.LorvevelAudiogramPoint");
    }

    public LorvevelAudiogramPoint(int freq, int level) {
        this.freq = freq;
        this.level = level;
    }

    public final int getFreq() {
        return freq;
    }

    public final int getLevel() {
        return level;
    }
}
