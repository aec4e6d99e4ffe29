/*
 * Holds one wind gain, a double set by the constructor and read back through getGain; no method
 * changes it afterwards. Java serialization is blocked both ways, since readObject and writeObject
 * each throw NotSerializableException despite the Serializable declaration.
 */
package com.lorvevel.sdk.api.message;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class LorvevelWindInfo implements Serializable {

    private  double mWindGain;
    public LorvevelWindInfo(double windGain) {
        mWindGain = windGain;
    }

    public final double getGain() {
        return mWindGain;
    }

    private void readObject(ObjectInputStream stream)
        throws IOException, ClassNotFoundException {
        throw new NotSerializableException("com.lorvevel.sdk.api.message.LorvevelWindInfo");
    }

    private void writeObject(ObjectOutputStream stream)
            throws IOException {
        throw new NotSerializableException("com.lorvevel.sdk.api.message.LorvevelWindInfo");
    }
}
