package com.lorvevel.sdk.api.message;

import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Mix mode parameters of one audio path (A2DP, SCO or VP): the path switch, then DRC, MFA and
 * gain of the left and of the right ear. Gains are kept as int because the control puts them
 * into flow maps and reads them back with an (int) cast.
 */
public class LorvevelHaMixModeParameter implements Serializable {
    /**
     * Switch for the whole audio path. The per-ear switches follow it.
     */
    @SerializedName("onOff")
    private boolean onOff;
    /**
     * DRC and MFA each have their own switch per ear.
     */
    @SerializedName("leftDrcOnOff")
    private boolean leftDrcOnOff;
    @SerializedName("leftMfaOnOff")
    private boolean leftMfaOnOff;
    /**
     * Stored unchecked.
     */
    @SerializedName("leftGain")
    private int leftGain;
    @SerializedName("rightDrcOnOff")
    private boolean rightDrcOnOff;
    @SerializedName("rightMfaOnOff")
    private boolean rightMfaOnOff;
    /**
     * Stored unchecked, like the left gain.
     */
    @SerializedName("rightGain")
    private int rightGain;

    /**
     * Java serialization always throws here; use Gson.
     */
    private void readObject(ObjectInputStream stream)
        throws IOException, ClassNotFoundException {
        throw new NotSerializableException("com.lorvevel.sdk.api.message.LorvevelHaMixModeParameter");
    }

    private void writeObject(ObjectOutputStream stream)
            throws IOException {
        throw new NotSerializableException("com.lorvevel.sdk.api.message.LorvevelHaMixModeParameter");
    }

    /**
     * Seven arguments: the path switch, then the left DRC, MFA and gain, then the same three for
     * the right. The DRC and MFA booleans sit next to each other, so swapping them compiles.
     */
    public LorvevelHaMixModeParameter(boolean onOff, boolean leftDrcOnOff, boolean leftMfaOnOff, int leftGain, boolean rightDrcOnOff, boolean rightMfaOnOff, int rightGain) {
        this.onOff = onOff;
        this.leftDrcOnOff = leftDrcOnOff;
        this.leftMfaOnOff = leftMfaOnOff;
        this.leftGain = leftGain;
        this.rightDrcOnOff = rightDrcOnOff;
        this.rightMfaOnOff = rightMfaOnOff;
        this.rightGain = rightGain;
    }

    public final boolean getOnOff() {
        return onOff;
    }

    public final boolean getLeftDrcOnOff() {
        return leftDrcOnOff;
    }

    public final boolean getLeftMfaOnOff() {
        return leftMfaOnOff;
    }

    public final int getLeftGain() {
        return leftGain;
    }

    public final boolean getRightDrcOnOff() {
        return rightDrcOnOff;
    }

    public final boolean getRightMfaOnOff() {
        return rightMfaOnOff;
    }

    public final int getRightGain() {
        return rightGain;
    }
}
