package com.lorvevel.liblogger;

import java.util.Date;

/**
 * One queued log entry: a text line with its level, or a raw entry (text or bytes) aimed at the
 * printer named by its type.
 */
public class LogInfo {
    public enum LogType {
        TEXT,
        BINARY,
        STRUCTED_LOG,
    }

    private LogType mLogType;
    private int mLogLevel;
    private String mTag;
    private String mText;
    private byte[] mRaw;
    private String mTargetPrinterName;
    /**
     * Stamped when the entry is built, not when a printer handles it.
     */
    private Date mTimeStamp = new Date();

    /**
     * A text line. The new format puts the level letter before the text.
     */
    public LogInfo(int logLevel, String tag, String text, boolean newFormat) {
        mLogType = LogType.TEXT;
        mLogLevel = logLevel;
        mTag = tag;
        // mLogLevel must be set before this line, since getLogLevelText() reads it. For example, a
        // D-level "connected" becomes "[D] connected".
        mText = newFormat ? "[" + getLogLevelText() + "] " + text : text;
    }

    public LogInfo(int logLevel, String tag, String text) {
        this(logLevel, tag, text, false);
    }

    /**
     * A structured line for the printer named targetPrinterName.
     */
    public LogInfo(String tag, String targetPrinterName, String raw) {
        // No level is set here; mLogLevel keeps its default 0, and getRaw() returns null.
        mLogType = LogType.STRUCTED_LOG;
        mTag = tag;
        mTargetPrinterName = targetPrinterName;
        mText = raw;
    }

    /**
     * Bytes for the printer named targetPrinterName.
     */
    public LogInfo(String tag, String targetPrinterName, byte[] raw) {
        mLogType = LogType.BINARY;
        mTag = tag;
        mTargetPrinterName = targetPrinterName;
        // The array is kept as passed, so later changes by the caller show in this entry.
        mRaw = raw;
    }

    public final LogType getLogType() {
        return mLogType;
    }

    public final String getTag() {
        return mTag;
    }

    public final String getText() {
        return mText;
    }

    public final byte[] getRaw() {
        return mRaw;
    }

    public final Date getTimeStamp() {
        return mTimeStamp;
    }

    public final String getTargetPrinterName() {
        return mTargetPrinterName;
    }

    public final String getLogLevelText() {
        switch (mLogLevel) {
            case LorvevelLogger.LOG_LEVEL_V:
                return "V";
            case LorvevelLogger.LOG_LEVEL_D:
                return "D";
            case LorvevelLogger.LOG_LEVEL_I:
                return "I";
            case LorvevelLogger.LOG_LEVEL_W:
                return "W";
            case LorvevelLogger.LOG_LEVEL_E:
                return "E";
            default:
                // Any level outside the five constants prints as "-".
                return "-";
        }
    }
}
