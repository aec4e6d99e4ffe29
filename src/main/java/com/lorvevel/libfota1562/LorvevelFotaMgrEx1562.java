package com.lorvevel.libfota1562;

import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.liblinker.LorvevelLinker;
import com.lorvevel.liblinker.model.LinkParam;
import com.lorvevel.liblogger.LorvevelLogger;

import java.util.concurrent.ConcurrentHashMap;

/**
 * FOTA manager for AB1562 devices, used by AB1562FotaControl.
 *
 * Stand-in: no file of this project shows the AB1562 FOTA commands, so every call that would talk
 * to the device throws UnsupportedOperationException. AB1562FotaControl catches it and reports
 * FotaStatus.EXCEPTION. The file paths and listeners are kept as given.
 */
public class LorvevelFotaMgrEx1562 {
    private static final String TAG = "LorvevelFotaMgrEx1562";
    LorvevelLogger gLogger = LorvevelLogger.getInstance();
    private final String mAddress;
    private final LorvevelLinker mLorvevelLinker;
    private final LinkParam mLinkParam;
    private final ConcurrentHashMap<String, LorvevelFotaExListener1562> mExListenerMap = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, Lorvevel1562FotaListener> mInfoListenerMap = new ConcurrentHashMap<>();
    private String mRightFilePath;
    private String mLeftFilePath;
    private String mFileSystemPath;

    public LorvevelFotaMgrEx1562(String address, LorvevelLinker linker, LinkParam linkParam) {
        mAddress = address;
        mLorvevelLinker = linker;
        mLinkParam = linkParam;
    }

    public final void addLorvevelFotaListener(String name, LorvevelFotaExListener1562 listener) {
        if (name != null && listener != null) {
            mExListenerMap.putIfAbsent(name, listener);
        }
    }

    public final void addListener(String name, Lorvevel1562FotaListener listener) {
        if (name != null && listener != null) {
            mInfoListenerMap.putIfAbsent(name, listener);
        }
    }

    /**
     * Single device: the firmware image and the optional file-system image. (null, null) clears
     * both.
     */
    public final void setFilePath(String filePath, String fileSystemPath) {
        mRightFilePath = null;
        mLeftFilePath = filePath;
        mFileSystemPath = fileSystemPath;
    }

    public final void setFilePath(String rightFilePath, String leftFilePath, String fileSystemPath) {
        mRightFilePath = rightFilePath;
        mLeftFilePath = leftFilePath;
        mFileSystemPath = fileSystemPath;
    }

    public final void querySingleFotaInfo() {
        throw unsupported("querySingleFotaInfo");
    }

    public final void queryDualFotaInfo() {
        throw unsupported("queryDualFotaInfo");
    }

    public final void getRofsVersion(AgentPartnerEnum target) {
        throw unsupported("getRofsVersion");
    }

    /**
     * The callers always pass true as the last argument; no file shows what it selects.
     */
    public final void start(LinkParam linkParam, int batteryThreshold, boolean isBackground, boolean isDual, boolean lastOption) {
        throw unsupported("start");
    }

    public final void startCommitProcess(int batteryThreshold) {
        throw unsupported("startCommitProcess");
    }

    /**
     * Nothing can have been started, so there is nothing to cancel.
     */
    public final void cancel() {
        gLogger.d(TAG, "function = cancel");
    }

    public final void destroy() {
        mExListenerMap.clear();
        mInfoListenerMap.clear();
    }

    private UnsupportedOperationException unsupported(String command) {
        gLogger.d(TAG, "error = " + command + ": AB1562 FOTA is not available for " + mAddress);
        return new UnsupportedOperationException(command + ": AB1562 FOTA is not available");
    }
}
