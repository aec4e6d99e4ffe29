/*
 * Holds one mode's per-ear MFA and low-cut switches, noise reduction on/off with its level, and a
 * beamforming switch. All are fixed by an eight-argument constructor and read through final
 * getters. The index it carries has no getter, so it travels only through Gson's field-based JSON
 * mapping.
 */
package com.lorvevel.sdk.api.message;

import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Switches of one HA mode: MFA and low cut of each ear, NR with its level, and beamforming.
 */
public class LorvevelHaSpecificModeTable implements Serializable {
    /**
     * Set by a separate constructor from the index of a LorvevelHaSpecificModeSetting that holds
     * this table, and no check links the two, so they can differ.
     */
    @SerializedName("index")
    private int index;
    @SerializedName("leftMFAOnOff")
    private boolean leftMFAOnOff;
    @SerializedName("rightMFAOnOff")
    private boolean rightMFAOnOff;
    @SerializedName("leftLowCutOnOff")
    private boolean leftLowCutOnOff;
    @SerializedName("rightLowCutOnOff")
    private boolean rightLowCutOnOff;
    @SerializedName("nrOnOff")
    private boolean nrOnOff;
    /**
     * Kept independently of nrOnOff, with no range check; a false switch leaves the level as
     * given.
     */
    @SerializedName("nrLevel")
    private int nrLevel;
    @SerializedName("beamformingOnOff")
    private boolean beamformingOnOff;

    private void readObject(ObjectInputStream stream)
        throws IOException, ClassNotFoundException {
        throw new NotSerializableException("com.lorvevel.sdk.api.message.LorvevelHaSpecificModeTable");
    }

    private void writeObject(ObjectOutputStream stream)
            throws IOException {
        throw new NotSerializableException("com.lorvevel.sdk.api.message.LorvevelHaSpecificModeTable");
    }

    /**
     * Six of the eight parameters are booleans, in the order left MFA, right MFA, left low cut,
     * right low cut, NR, then beamforming after nrLevel. A mix-up among them compiles without
     * error.
     */
    public LorvevelHaSpecificModeTable(int index, boolean leftMFAOnOff, boolean rightMFAOnOff, boolean leftLowCutOnOff, boolean rightLowCutOnOff, boolean nrOnOff, int nrLevel, boolean beamformingOnOff) {
        this.index = index;
        this.leftMFAOnOff = leftMFAOnOff;
        this.rightMFAOnOff = rightMFAOnOff;
        this.leftLowCutOnOff = leftLowCutOnOff;
        this.rightLowCutOnOff = rightLowCutOnOff;
        this.nrOnOff = nrOnOff;
        this.nrLevel = nrLevel;
        this.beamformingOnOff = beamformingOnOff;
    }

    public final boolean getLeftMFAOnOff() {
        return leftMFAOnOff;
    }

    public final boolean getRightMFAOnOff() {
        return rightMFAOnOff;
    }

    public final boolean getLeftLowCutOnOff() {
        return leftLowCutOnOff;
    }

    public final boolean getRightLowCutOnOff() {
        return rightLowCutOnOff;
    }

    public final boolean getNROnOff() {
        return nrOnOff;
    }

    public final int getNRLevel() {
        return nrLevel;
    }

    public final boolean getBeamformingOnOff() {
        return beamformingOnOff;
    }
}
