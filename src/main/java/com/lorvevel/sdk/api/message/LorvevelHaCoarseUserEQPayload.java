/*
 * One ear's overall gain plus its band array, with the array held by reference. Neither the band
 * count nor the frequency order is checked; the constructor takes whatever array it is given, null
 * included.
 */
package com.lorvevel.sdk.api.message;

import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Coarse user EQ of one ear: the overall gain and 16 bands sorted by frequency.
 */
public class LorvevelHaCoarseUserEQPayload implements Serializable {
    @SerializedName("overall")
    private int overall;
    @SerializedName("bands")
    private LorvevelHaEQBand[] bands;

    /**
     * Java object streams are blocked: both hooks throw NotSerializableException.
     */
    private void readObject(ObjectInputStream stream)
        throws IOException, ClassNotFoundException {
        throw new NotSerializableException("com.lorvevel.sdk.api.message.LorvevelHaCoarseUserEQPayload");
    }

    private void writeObject(ObjectOutputStream stream)
            throws IOException {
        throw new NotSerializableException("com.lorvevel.sdk.api.message.LorvevelHaCoarseUserEQPayload");
    }

    public LorvevelHaCoarseUserEQPayload(int overall, LorvevelHaEQBand[] bands) {
        this.overall = overall;
        this.bands = bands;
    }

    public final int getOverall() {
        return overall;
    }

    public final LorvevelHaEQBand[] getBands() {
        return bands;
    }
}
