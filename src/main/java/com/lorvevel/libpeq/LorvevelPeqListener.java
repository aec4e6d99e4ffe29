package com.lorvevel.libpeq;

import com.lorvevel.libpeq.model.PeqUiExtDataStru;

/**
 * PEQ callbacks. OnLoadPeqUiExtData gets null when the device never sent a complete record.
 */
public interface LorvevelPeqListener {
    void OnLoadPeqUiExtData(PeqUiExtDataStru data);
}
