package com.lorvevel.libha.model;

import com.lorvevel.sdk.api.message.LorvevelHaMixModeParameter;

/**
 * Mix mode parameters of one audio path as LorvevelHaMgr takes them. It holds the same seven
 * values, in the same order, as the API message it extends.
 */
public class HaMixModeParameter extends LorvevelHaMixModeParameter {
    /**
     * Arguments go one side at a time: left DRC, left MFA, left gain, then the right ones. The
     * SET_MIX_MODE wire order differs.
     */
    public HaMixModeParameter(boolean onOff, boolean leftDrcOnOff, boolean leftMfaOnOff, int leftGain,
                              boolean rightDrcOnOff, boolean rightMfaOnOff, int rightGain) {
        super(onOff, leftDrcOnOff, leftMfaOnOff, leftGain, rightDrcOnOff, rightMfaOnOff, rightGain);
    }
}
