/*
 * Describes one mode by its index, an optional LorvevelHaSpecificModeTable and a status, all fixed
 * at construction and read through final getters.
 */
package com.lorvevel.sdk.api.message;

import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * One HA mode: its index, its table (null when only the index is meant) and its status (1 for
 * the running mode, else 0).
 */
public class LorvevelHaSpecificModeSetting implements Serializable {
    @SerializedName("index")
    private int index;
    /**
     * May be null, since the constructor takes it unchecked, so code reading getTable must handle
     * that case.
     */
    @SerializedName("table")
    private LorvevelHaSpecificModeTable table;
    /**
     * A plain int rather than a boolean, so values other than 0 and 1 are stored as given.
     */
    @SerializedName("status")
    private int status;

    private void readObject(ObjectInputStream stream)
        throws IOException, ClassNotFoundException {
        throw new NotSerializableException("com.lorvevel.sdk.api.message.LorvevelHaSpecificModeSetting");
    }

    private void writeObject(ObjectOutputStream stream)
            throws IOException {
        throw new NotSerializableException("com.lorvevel.sdk.api.message.LorvevelHaSpecificModeSetting");
    }

    public LorvevelHaSpecificModeSetting(int index, LorvevelHaSpecificModeTable table, int status) {
        this.index = index;
        this.table = table;
        this.status = status;
    }

    public final int getIndex() {
        return index;
    }

    public final LorvevelHaSpecificModeTable getTable() {
        return table;
    }

    public final int getStatus() {
        return status;
    }
}
