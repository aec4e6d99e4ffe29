/*
 * Carries one int status per ear, set once by the constructor and returned by final getters; Gson
 * maps the two fields by their annotated keys.
 */
package com.lorvevel.sdk.api.message;

import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A status value for each ear (tuning mode, mute).
 */
public class LorvevelHaStatus implements Serializable {
    /**
     * No range is enforced, so each ear may hold any int, and the left and right values need not
     * agree.
     */
    @SerializedName("leftStatus")
    private int leftStatus;
    @SerializedName("rightStatus")
    private int rightStatus;

    /**
     * Java serialization is refused with NotSerializableException for both reading and writing.
     */
    private void readObject(ObjectInputStream stream)
        throws IOException, ClassNotFoundException {
        throw new NotSerializableException("com.lorvevel.sdk.api.message.LorvevelHaStatus");
    }

    private void writeObject(ObjectOutputStream stream)
            throws IOException {
        throw new NotSerializableException("com.lorvevel.sdk.api.message.LorvevelHaStatus");
    }

    public LorvevelHaStatus(int leftStatus, int rightStatus) {
        this.leftStatus = leftStatus;
        this.rightStatus = rightStatus;
    }

    public final int getLeftStatus() {
        return leftStatus;
    }

    public final int getRightStatus() {
        return rightStatus;
    }
}
