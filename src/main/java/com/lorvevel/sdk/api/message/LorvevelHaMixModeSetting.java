/*
 * Holds three LorvevelHaMixModeParameter references, one per audio path, set only by the
 * constructor and read through final getters. Gson maps the fields to and from JSON by their
 * annotated keys, while Java serialization is refused.
 */
package com.lorvevel.sdk.api.message;

import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Mix mode parameters of the three audio paths.
 */
public class LorvevelHaMixModeSetting implements Serializable {
    /**
     * The annotation fixes the JSON key, so renaming the field keeps the wire name. Any of the
     * three may be null, since the constructor stores its arguments unchecked.
     */
    @SerializedName("a2dpParam")
    private LorvevelHaMixModeParameter a2dpParam;
    @SerializedName("scoParam")
    private LorvevelHaMixModeParameter scoParam;
    @SerializedName("vpParam")
    private LorvevelHaMixModeParameter vpParam;

    /**
     * Both hooks throw NotSerializableException, so writing this object to an ObjectOutputStream,
     * or reading one back, always fails even though the class implements Serializable.
     */
    private void readObject(ObjectInputStream stream)
        throws IOException, ClassNotFoundException {
        throw new NotSerializableException("com.lorvevel.sdk.api.message.LorvevelHaMixModeSetting");
    }

    private void writeObject(ObjectOutputStream stream)
            throws IOException {
        throw new NotSerializableException("com.lorvevel.sdk.api.message.LorvevelHaMixModeSetting");
    }

    public LorvevelHaMixModeSetting(LorvevelHaMixModeParameter a2dpParam, LorvevelHaMixModeParameter scoParam, LorvevelHaMixModeParameter vpParam) {
        this.a2dpParam = a2dpParam;
        this.scoParam = scoParam;
        this.vpParam = vpParam;
    }

    public final LorvevelHaMixModeParameter getA2dpParam() {
        return a2dpParam;
    }

    public final LorvevelHaMixModeParameter getScoParam() {
        return scoParam;
    }

    public final LorvevelHaMixModeParameter getVpParam() {
        return vpParam;
    }
}
