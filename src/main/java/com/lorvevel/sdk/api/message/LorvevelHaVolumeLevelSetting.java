/*
 * Collects the level and volume indices of both ears, two sync switches and three device-reported
 * max counts. The counts are fixed by a constructor, and the indices are set in left/right pairs
 * through setLevelIndex and setVolumeIndex. Each switch has its own setter. Any pair that is never
 * set keeps -1 from the field initialisers.
 */
package com.lorvevel.sdk.api.message;

import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * HA level and volume of each ear with their sync switches, plus the level, mode and volume counts
 * the device supports. An index of -1 means "not given": a new setting holds -1 everywhere, and a
 * pair left at -1 is not changed when the setting is written.
 */
public class LorvevelHaVolumeLevelSetting implements Serializable {
    /**
     * The three max counts have neither getters nor setters, so they are set only by the
     * three-argument constructor and reach outside code only through Gson's field access.
     */
    @SerializedName("levelMaxCount")
    private int levelMaxCount = -1;
    @SerializedName("modeMaxCount")
    private int modeMaxCount = -1;
    @SerializedName("volumeMaxCount")
    private int volumeMaxCount = -1;
    @SerializedName("leftLevelIndex")
    private int leftLevelIndex = -1;
    @SerializedName("rightLevelIndex")
    private int rightLevelIndex = -1;
    @SerializedName("leftVolumeIndex")
    private int leftVolumeIndex = -1;
    @SerializedName("rightVolumeIndex")
    private int rightVolumeIndex = -1;
    /**
     * Unlike the indices, these switches have no -1 sentinel, so an unset switch reads false and
     * cannot be told apart from one that was set off.
     */
    @SerializedName("levelSyncSwitchOnOff")
    private boolean levelSyncSwitchOnOff;
    @SerializedName("volumeSyncSwitchOnOff")
    private boolean volumeSyncSwitchOnOff;

    private void readObject(ObjectInputStream stream)
        throws IOException, ClassNotFoundException {
        throw new NotSerializableException("com.lorvevel.sdk.api.message.LorvevelHaVolumeLevelSetting");
    }

    private void writeObject(ObjectOutputStream stream)
            throws IOException {
        throw new NotSerializableException("com.lorvevel.sdk.api.message.LorvevelHaVolumeLevelSetting");
    }

    /**
     * Gson uses a no-arg constructor when one exists, so keys missing from the JSON keep their
     * initial -1 rather than becoming 0.
     */
    public LorvevelHaVolumeLevelSetting() {
    }

    /**
     * Field initialisers run before this body, so every index stays -1. For example, new
     * LorvevelHaVolumeLevelSetting(5, 3, 10) followed by setVolumeIndex(2, 2) leaves both level
     * indices at -1.
     */
    public LorvevelHaVolumeLevelSetting(int levelMaxCount, int modeMaxCount, int volumeMaxCount) {
        this.levelMaxCount = levelMaxCount;
        this.modeMaxCount = modeMaxCount;
        this.volumeMaxCount = volumeMaxCount;
    }

    public final void setLevelIndex(int leftLevelIndex, int rightLevelIndex) {
        this.leftLevelIndex = leftLevelIndex;
        this.rightLevelIndex = rightLevelIndex;
    }

    public final void setVolumeIndex(int leftVolumeIndex, int rightVolumeIndex) {
        this.leftVolumeIndex = leftVolumeIndex;
        this.rightVolumeIndex = rightVolumeIndex;
    }

    public final void setLevelSyncSwitchOnOff(boolean levelSyncSwitchOnOff) {
        this.levelSyncSwitchOnOff = levelSyncSwitchOnOff;
    }

    public final void setVolumeSyncSwitchOnOff(boolean volumeSyncSwitchOnOff) {
        this.volumeSyncSwitchOnOff = volumeSyncSwitchOnOff;
    }

    public final int getLeftLevelIndex() {
        return leftLevelIndex;
    }

    public final int getRightLevelIndex() {
        return rightLevelIndex;
    }

    public final int getLeftVolumeIndex() {
        return leftVolumeIndex;
    }

    public final int getRightVolumeIndex() {
        return rightVolumeIndex;
    }

    public final boolean getLevelSyncSwitchOnOff() {
        return levelSyncSwitchOnOff;
    }

    public final boolean getVolumeSyncSwitchOnOff() {
        return volumeSyncSwitchOnOff;
    }
}
