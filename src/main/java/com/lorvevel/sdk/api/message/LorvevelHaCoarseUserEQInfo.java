/*
 * Wraps one LorvevelHaCoarseUserEQSetting under the JSON key coarseUserEQ and adds no fields of
 * its own. It is the type HAControl.setHaCoarseUserEQInfo takes.
 */
package com.lorvevel.sdk.api.message;

import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Coarse (16-band) user EQ of both ears.
 */
public class LorvevelHaCoarseUserEQInfo implements Serializable {
    @SerializedName("coarseUserEQ")
    private LorvevelHaCoarseUserEQSetting coarseUserEQ;

    /**
     * Throws so that Java stream deserialization of this wrapper never succeeds.
     */
    private void readObject(ObjectInputStream stream)
        throws IOException, ClassNotFoundException {
        throw new NotSerializableException("com.lorvevel.sdk.api.message.LorvevelHaCoarseUserEQInfo");
    }

    private void writeObject(ObjectOutputStream stream)
            throws IOException {
        throw new NotSerializableException("com.lorvevel.sdk.api.message.LorvevelHaCoarseUserEQInfo");
    }

    public LorvevelHaCoarseUserEQInfo(LorvevelHaCoarseUserEQSetting coarseUserEQ) {
        this.coarseUserEQ = coarseUserEQ;
    }

    public final LorvevelHaCoarseUserEQSetting getCoarseUserEQ() {
        return coarseUserEQ;
    }
}
