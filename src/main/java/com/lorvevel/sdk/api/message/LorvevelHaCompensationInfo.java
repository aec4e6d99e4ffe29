/*
 * Bundles five values: two audiogram arrays, two int indices and a LorvevelHaUserEQSetting.
 * HAControl.saveHearingAidCompensation takes it as input. The arrays and the EQ object are held by
 * reference, so changes made to them after construction show through the getters.
 */
package com.lorvevel.sdk.api.message;

import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Result of a compensation calculation: the audiograms it came from, the index chosen for each
 * ear and the user EQ that compensates them.
 */
public class LorvevelHaCompensationInfo implements Serializable {
    @SerializedName("leftAudiogram")
    private LorvevelAudiogramPoint[] leftAudiogram;
    @SerializedName("rightAudiogram")
    private LorvevelAudiogramPoint[] rightAudiogram;
    /**
     * Plain int with no range check here; the same is true of rightIndex.
     */
    @SerializedName("leftIndex")
    private int leftIndex;
    @SerializedName("rightIndex")
    private int rightIndex;
    @SerializedName("userEQ")
    private LorvevelHaUserEQSetting userEQ;

    /**
     * Java stream serialization is refused with NotSerializableException in both directions.
     */
    private void readObject(ObjectInputStream stream)
        throws IOException, ClassNotFoundException {
        throw new NotSerializableException("com.lorvevel.sdk.api.message.LorvevelHaCompensationInfo");
    }

    private void writeObject(ObjectOutputStream stream)
            throws IOException {
        throw new NotSerializableException("com.lorvevel.sdk.api.message.LorvevelHaCompensationInfo");
    }

    /**
     * Argument order is left audiogram, right audiogram, left index, right index, user EQ. The two
     * indices are both ints and swap without a compile error.
     */
    public LorvevelHaCompensationInfo(LorvevelAudiogramPoint[] leftAudiogram, LorvevelAudiogramPoint[] rightAudiogram, int leftIndex, int rightIndex, LorvevelHaUserEQSetting userEQ) {
        this.leftAudiogram = leftAudiogram;
        this.rightAudiogram = rightAudiogram;
        this.leftIndex = leftIndex;
        this.rightIndex = rightIndex;
        this.userEQ = userEQ;
    }

    public final LorvevelAudiogramPoint[] getLeftAudiogram() {
        return leftAudiogram;
    }

    public final LorvevelAudiogramPoint[] getRightAudiogram() {
        return rightAudiogram;
    }

    public final int getLeftIndex() {
        return leftIndex;
    }

    public final int getRightIndex() {
        return rightIndex;
    }

    public final LorvevelHaUserEQSetting getUserEQ() {
        return userEQ;
    }
}
