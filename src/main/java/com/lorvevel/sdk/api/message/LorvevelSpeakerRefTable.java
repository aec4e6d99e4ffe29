/*
 * Pairs the left and right LorvevelHaTestSpeakerRef objects. Both are fixed at construction and
 * have no getters, so they are reached only through Gson's reflective field mapping.
 */
package com.lorvevel.sdk.api.message;

import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Speaker reference values of both ears, as read from the device.
 */
public class LorvevelSpeakerRefTable implements Serializable {
    @SerializedName("leftRef")
    private LorvevelHaTestSpeakerRef leftRef;
    @SerializedName("rightRef")
    private LorvevelHaTestSpeakerRef rightRef;

    /**
     * Java serialization always fails here with NotSerializableException, whether reading or
     * writing.
     */
    private void readObject(ObjectInputStream stream)
        throws IOException, ClassNotFoundException {
        throw new NotSerializableException("com.lorvevel.sdk.api.message.LorvevelSpeakerRefTable");
    }

    private void writeObject(ObjectOutputStream stream)
            throws IOException {
        throw new NotSerializableException("com.lorvevel.sdk.api.message.LorvevelSpeakerRefTable");
    }

    /**
     * Either reference may be null. Both are stored as passed, so this table shares state with any
     * LorvevelHaTestSpeakerRef objects the caller still holds.
     */
    public LorvevelSpeakerRefTable(LorvevelHaTestSpeakerRef leftRef, LorvevelHaTestSpeakerRef rightRef) {
        this.leftRef = leftRef;
        this.rightRef = rightRef;
    }
}
