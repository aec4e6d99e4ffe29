package com.lorvevel.libmmi158x.Utility;

import com.lorvevel.libutils.Common.LorvevelGestureInfo;

import java.util.List;

/**
 * Builds the key-map NV values (NV 0xF2D6 for the device's own map, 0xF2EF for the peer map).
 * setParam must come first: it says whether the value goes to the partner through a relay and
 * whether the agent is the right earbud.
 *
 * Stand-in: no file of this project shows the layout of these NV values, so both builders return
 * an empty value.
 */
public class KeyActionUtility {
    /**
     * Static, so the last setParam() applies to every later call, for all devices.
     */
    private static boolean sIsRelay;
    private static boolean sIsAgentRight;

    public static void setParam(boolean isRelay, boolean isAgentRight) {
        sIsRelay = isRelay;
        sIsAgentRight = isAgentRight;
    }

    public static byte[] genKeyStruct(List<LorvevelGestureInfo> gestureSetting) {
        // The list is not read; each call returns a new array.
        return new byte[0];
    }

    public static byte[] genPeerKeyStruct(List<LorvevelGestureInfo> gestureSetting) {
        return new byte[0];
    }
}
