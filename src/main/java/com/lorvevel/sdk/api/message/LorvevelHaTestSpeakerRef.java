/*
 * Wraps one ear's frequency-to-reference map for JSON transfer. With no accessor, the table is
 * reached only through Gson's reflective field access.
 */
package com.lorvevel.sdk.api.message;

import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

/**
 * Speaker reference values of one ear, keyed by frequency in Hz.
 */
public class LorvevelHaTestSpeakerRef implements Serializable {
    @SerializedName("refTable")
    private HashMap<Integer, Integer> refTable;

    private void readObject(ObjectInputStream stream)
        throws IOException, ClassNotFoundException {
        throw new NotSerializableException("com.lorvevel.sdk.api.message.LorvevelHaTestSpeakerRef");
    }

    private void writeObject(ObjectOutputStream stream)
            throws IOException {
        throw new NotSerializableException("com.lorvevel.sdk.api.message.LorvevelHaTestSpeakerRef");
    }

    /**
     * Keeps the caller's HashMap itself, so later changes to that map show in this object. A null
     * map is accepted unchecked.
     */
    public LorvevelHaTestSpeakerRef(HashMap<Integer, Integer> refTable) {
        this.refTable = refTable;
    }
}
