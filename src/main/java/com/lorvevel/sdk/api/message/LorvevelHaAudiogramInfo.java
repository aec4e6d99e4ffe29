/*
 * Pairs two audiogram arrays with two fog arrays. Every array is stored by reference, not copied,
 * so later changes to an array passed in or returned show through the getters.
 */
package com.lorvevel.sdk.api.message;

import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Audiogram of both ears. The full-on gain (fog) of each ear is left null by the constructor; a
 * compensation calculation needs it set, e.g. by Gson.
 */
public class LorvevelHaAudiogramInfo implements Serializable {
    @SerializedName("leftAudiogram")
    private LorvevelAudiogramPoint[] leftAudiogram;
    @SerializedName("rightAudiogram")
    private LorvevelAudiogramPoint[] rightAudiogram;
    /**
     * Neither fog field has a setter or a constructor argument. A non-null value can arrive only
     * through reflective filling, such as Gson deserializing the leftFog and rightFog keys.
     */
    @SerializedName("leftFog")
    private double[] leftFog;
    @SerializedName("rightFog")
    private double[] rightFog;

    /**
     * Java object streams are refused in both directions with NotSerializableException.
     */
    private void readObject(ObjectInputStream stream)
        throws IOException, ClassNotFoundException {
        throw new NotSerializableException("com.lorvevel.sdk.api.message.LorvevelHaAudiogramInfo");
    }

    private void writeObject(ObjectOutputStream stream)
            throws IOException {
        throw new NotSerializableException("com.lorvevel.sdk.api.message.LorvevelHaAudiogramInfo");
    }

    /**
     * Either audiogram array may be null, and the two may differ in length; nothing here checks
     * either.
     */
    public LorvevelHaAudiogramInfo(LorvevelAudiogramPoint[] leftAudiogram, LorvevelAudiogramPoint[] rightAudiogram) {
        this.leftAudiogram = leftAudiogram;
        this.rightAudiogram = rightAudiogram;
    }

    public final LorvevelAudiogramPoint[] getLeftAudiogram() {
        return leftAudiogram;
    }

    public final LorvevelAudiogramPoint[] getRightAudiogram() {
        return rightAudiogram;
    }

    public final double[] getLeftFog() {
        return leftFog;
    }

    public final double[] getRightFog() {
        return rightFog;
    }
}
