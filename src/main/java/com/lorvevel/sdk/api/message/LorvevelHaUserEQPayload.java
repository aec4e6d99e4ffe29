/*
 * Bundles one ear's overall EQ gain with its per-band gain map, fixed at construction and read
 * through final getters.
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
 * User EQ of one ear: the overall gain and the 50 band gains keyed by frequency (0, 250, ...
 * 12250 Hz).
 */
public class LorvevelHaUserEQPayload implements Serializable {
    @SerializedName("overall")
    private int overall;
    /**
     * Gson writes the Integer keys as JSON object names, so 250 becomes "250", and parses them
     * back to Integer when reading.
     */
    @SerializedName("bands")
    private HashMap<Integer, Integer> bands;

    private void readObject(ObjectInputStream stream)
        throws IOException, ClassNotFoundException {
        throw new NotSerializableException("com.lorvevel.sdk.api.message.LorvevelHaUserEQPayload");
    }

    private void writeObject(ObjectOutputStream stream)
            throws IOException {
        throw new NotSerializableException("com.lorvevel.sdk.api.message.LorvevelHaUserEQPayload");
    }

    /**
     * The bands map is stored by reference, and getBands returns that same map, so edits through
     * either side change this payload. No check enforces the band count or key spacing.
     */
    public LorvevelHaUserEQPayload(int overall, HashMap<Integer, Integer> bands) {
        this.overall = overall;
        this.bands = bands;
    }

    public final int getOverall() {
        return overall;
    }

    public final HashMap<Integer, Integer> getBands() {
        return bands;
    }
}
