package com.lorvevel.libmmi158x.model;

import com.lorvevel.libutils.Common.LorvevelGestureInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The gesture settings that the next key-map write sends. The list is shared; callers fill it
 * before the key-map stages run.
 */
public class KeyActionInfo {
    /**
     * One list per process, shared by every device. Nothing here clears it between writes.
     */
    private static final List<LorvevelGestureInfo> sToSetGestureSetting = new ArrayList<>();

    public static List<LorvevelGestureInfo> getToSetGestureSetting() {
        return sToSetGestureSetting;
    }
}
