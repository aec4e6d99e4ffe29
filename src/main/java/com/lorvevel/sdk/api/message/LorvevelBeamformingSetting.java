/*
 * Two independent booleans, set once in the constructor and read back through getters, named
 * beamformingOnOff and beamformingModeControlOnOff for Gson. Java stream serialization is refused
 * by the private hooks, which throw NotSerializableException in both directions.
 */
package com.lorvevel.sdk.api.message;

import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Beamforming switch and its mode-control switch (bits 0 and 1 of the device's flag byte).
 */
public class LorvevelBeamformingSetting implements Serializable {
    @SerializedName("beamformingOnOff")
    private boolean beamformingOnOff;
    @SerializedName("beamformingModeControlOnOff")
    private boolean beamformingModeControlOnOff;

    private void readObject(ObjectInputStream stream)
        throws IOException, ClassNotFoundException {
        throw new NotSerializableException("com.lorvevel.sdk.api.message.LorvevelBeamformingSetting");
    }

    private void writeObject(ObjectOutputStream stream)
            throws IOException {
        throw new NotSerializableException("com.lorvevel.sdk.api.message.LorvevelBeamformingSetting");
    }

    /**
     * Arguments are stored in order: the main switch first, then the mode-control switch. Both are
     * booleans, so swapping them compiles and silently flips their meaning.
     */
    public LorvevelBeamformingSetting(boolean beamformingOnOff, boolean beamformingModeControlOnOff) {
        this.beamformingOnOff = beamformingOnOff;
        this.beamformingModeControlOnOff = beamformingModeControlOnOff;
    }

    public final boolean getBeamformingOnOff() {
        return beamformingOnOff;
    }

    public final boolean getbeamformingModeControlOnOff() {
        return beamformingModeControlOnOff;
    }
}
