package com.lorvevel.libmmi1568;

/**
 * Callbacks that the 1568 LorvevelMmiListenerMgr fans out once a setting has been applied. Each
 * value is the one that was set.
 */
public interface LorvevelMmiListener1568 {
    void notifyGameMicVolume(byte volume);

    void notifyIrOnOff(byte onOff);

    void notifyLeAudioState(byte state);

    void notifySetShareModeStatus(byte status);

    void notifySidetoneLevel(short level);

    void notifySidetoneState(byte state);

    void notifyTouchOnOff(byte onOff);
}
