package com.lorvevel.sdk.api.control;

import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;

/**
 * Answer to one request: reads (get) arrive in onRead, changes (set) in onChanged. Called on a
 * thread of the SDK, not on the main thread.
 */
public interface LorvevelDeviceListener {
    /**
     * Gets report here and sets report in onChanged, so a listener used for both must handle both.
     */
    void onRead(LorvevelStatusCode code, LorvevelBaseMsg msg);

    void onChanged(LorvevelStatusCode code, LorvevelBaseMsg msg);
}
