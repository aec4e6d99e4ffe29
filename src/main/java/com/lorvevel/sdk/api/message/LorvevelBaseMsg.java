package com.lorvevel.sdk.api.message;

import com.lorvevel.sdk.api.utils.LorvevelMessageID;

/**
 * One answer or notification: its message id and content, and whether the device pushed it on
 * its own.
 */
public class LorvevelBaseMsg {
    /**
     * Starts at UNKNOWN rather than null because toString calls getCmdName on it. Passing null to
     * setMessageId makes toString throw.
     */
    private LorvevelMessageID mMsgID = LorvevelMessageID.UNKNOWN;
    private Object mMsgContent;
    private boolean mIsPush = false;

    public LorvevelBaseMsg() {
    }

    public final void setMessageId(LorvevelMessageID msgID) {
        mMsgID = msgID;
    }

    public final LorvevelMessageID getMsgID() {
        return mMsgID;
    }

    /**
     * Any type may be stored. Readers must cast it to the type that matches the message id.
     */
    public final void setMsgContent(Object content) {
        mMsgContent = content;
    }

    public final Object getMsgContent() {
        return mMsgContent;
    }

    public final void setPush(boolean isPush) {
        mIsPush = isPush;
    }

    /**
     * Prints only the command name and the push flag, never the content.
     */
    @Override
    public String toString() {
        return "LorvevelBaseMsg{" + mMsgID.getCmdName() + ", push=" + mIsPush + "}";
    }
}
