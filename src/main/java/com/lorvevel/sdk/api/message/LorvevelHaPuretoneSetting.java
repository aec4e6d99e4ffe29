/*
 * Holds per-ear tone settings that are built in one constructor call and read through final
 * getters. There are no setters, and the left and right values are independent of each other.
 */
package com.lorvevel.sdk.api.message;

import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Pure tone generator of each ear: switch, frequency in Hz and level in dBFS. The levels are kept
 * as int because the control puts them into flow maps and reads them back with an (int) cast.
 */
public class LorvevelHaPuretoneSetting implements Serializable {
    @SerializedName("leftOnOff")
    private boolean leftOnOff;
    @SerializedName("leftFreq")
    private int leftFreq;
    /**
     * The JSON keys differ in capitalisation between ears (leftdbFS here, rightdBFS below). Gson
     * matches keys exactly, so each spelling must stay as written for messages to map onto these
     * fields.
     */
    @SerializedName("leftdbFS")
    private int leftdbFS;
    @SerializedName("rightOnOff")
    private boolean rightOnOff;
    @SerializedName("rightFreq")
    private int rightFreq;
    @SerializedName("rightdBFS")
    private int rightdBFS;

    private void readObject(ObjectInputStream stream)
        throws IOException, ClassNotFoundException {
        throw new NotSerializableException("com.lorvevel.sdk.api.message.LorvevelHaPuretoneSetting");
    }

    private void writeObject(ObjectOutputStream stream)
            throws IOException {
        throw new NotSerializableException("com.lorvevel.sdk.api.message.LorvevelHaPuretoneSetting");
    }

    /**
     * Arguments run left switch, frequency and level, then the same three for the right ear.
     * Frequency and level are both int, so passing them swapped compiles without any error.
     */
    public LorvevelHaPuretoneSetting(boolean leftOnOff, int leftFreq, int leftdbFS, boolean rightOnOff, int rightFreq, int rightdBFS) {
        this.leftOnOff = leftOnOff;
        this.leftFreq = leftFreq;
        this.leftdbFS = leftdbFS;
        this.rightOnOff = rightOnOff;
        this.rightFreq = rightFreq;
        this.rightdBFS = rightdBFS;
    }

    public final boolean getLeftOnOff() {
        return leftOnOff;
    }

    public final int getLeftFreq() {
        return leftFreq;
    }

    public final int getLeftdbFS() {
        return leftdbFS;
    }

    public final boolean getRightOnOff() {
        return rightOnOff;
    }

    public final int getRightFreq() {
        return rightFreq;
    }

    public final int getRightdBFS() {
        return rightdBFS;
    }
}
