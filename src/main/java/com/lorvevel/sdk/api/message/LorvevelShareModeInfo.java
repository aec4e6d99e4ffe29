/*
 * Wraps one share-mode state, given either directly as an enum constant or as a raw byte that the
 * second constructor maps onto the enum. The class declares Serializable, yet readObject and
 * writeObject both throw NotSerializableException, so Java serialization of an instance fails in
 * either direction. The @SerializedName annotation names the field shareModeState for Gson.
 */
package com.lorvevel.sdk.api.message;

import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class LorvevelShareModeInfo implements Serializable {
    /**
     * Each constant carries an int code and a name equal to its own constant name. The codes 0 to
     * 3 are the bytes the byte constructor maps onto a state of their own.
     */
    public static enum ShareModeState {
        STATE_SET_SUCCESS(-1,"STATE_SET_SUCCESS"),
        STATE_NORMAL(0,"STATE_NORMAL"),
        STATE_PREPARING(1,"STATE_PREPARING"),
        STATE_SHARING(2,"STATE_SHARING"),
        STATE_LEAVING(3,"STATE_LEAVING")
        ;

        private int mValue;
        private String mName;

        ShareModeState(int value, String name) {
            mValue = value;
            mName = name;
        }

        public int getValue() {
            return mValue;
        }
        public String getName() {
            return mName;
        }
    }

    @SerializedName("shareModeState")
    private ShareModeState shareModeState;

    private void readObject(ObjectInputStream stream)
        throws IOException, ClassNotFoundException {
        throw new NotSerializableException("com.lorvevel.sdk.api.message.LorvevelShareModeInfo");
    }

    private void writeObject(ObjectOutputStream stream)
            throws IOException {
        throw new NotSerializableException("com.lorvevel.sdk.api.message.LorvevelShareModeInfo");
    }
    public LorvevelShareModeInfo(ShareModeState shareModeState) {
        this.shareModeState = shareModeState;
    }

    /**
     * Bytes 0 to 3 select NORMAL, PREPARING, SHARING and LEAVING in that order. Every other byte
     * lands on STATE_SET_SUCCESS, so (byte) 7 and (byte) -1, which is its own code, both give
     * STATE_SET_SUCCESS.
     */
    public LorvevelShareModeInfo(byte shareModeState) {

        switch (shareModeState){
            case 0:
                this.shareModeState = ShareModeState.STATE_NORMAL;
                break;
            case 1:
                this.shareModeState = ShareModeState.STATE_PREPARING;
                break;
            case 2:
                this.shareModeState = ShareModeState.STATE_SHARING;
                break;
            case 3:
                this.shareModeState = ShareModeState.STATE_LEAVING;
                break;
            default:
                this.shareModeState = ShareModeState.STATE_SET_SUCCESS;
        }

    }

    public final ShareModeState getShareModeState() {
        return shareModeState;
    }
}
