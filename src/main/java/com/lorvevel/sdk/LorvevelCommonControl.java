/*
 * Each public query queues a flow in the SDK's queue. When the SDK offers that flow to execFlow,
 * the matching RACE request goes out with no payload. onResponse checks the reply's status and
 * turns the body after byte 6 into the answer. updateResult then answers the listener and starts
 * the next queued flow.
 */
package com.lorvevel.sdk;

import com.lorvevel.libbase.constant.RaceId;
import com.lorvevel.sdk.LorvevelSDK.FLOW_ENUM;
import com.lorvevel.sdk.api.control.CommonControl;
import com.lorvevel.sdk.api.control.LorvevelDeviceListener;
import com.lorvevel.sdk.api.utils.DeviceType;
import com.lorvevel.sdk.api.utils.LorvevelMessageID;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;

import java.nio.charset.StandardCharsets;

/**
 * The queries of the connection setup, each one RACE request of RaceId's table.
 */
public class LorvevelCommonControl extends RaceControl implements CommonControl {

    public LorvevelCommonControl(LorvevelSDK sdk, LorvevelConnector connector) {
        super("LorvevelCommonControl", sdk, connector);
    }

    @Override
    public final void getChipSettings(LorvevelDeviceListener listener) {
        mLorvevelSDK.addFlow(new FlowObj(FLOW_ENUM.GET_CHIP_SETTING, LorvevelMessageID.GET_CHIP_SETTING, listener));
    }

    @Override
    public final void getNvdmVersion(LorvevelDeviceListener listener) {
        mLorvevelSDK.addFlow(new FlowObj(FLOW_ENUM.GET_NVDM_VERSION, LorvevelMessageID.NVDM_VERSION, listener));
    }

    @Override
    public final void getDeviceType(LorvevelDeviceListener listener) {
        mLorvevelSDK.addFlow(new FlowObj(FLOW_ENUM.GET_DEVICE_TYPE, LorvevelMessageID.DEVICE_TYPE, listener));
    }

    @Override
    public final void getDeviceRole(LorvevelDeviceListener listener) {
        mLorvevelSDK.addFlow(new FlowObj(FLOW_ENUM.GET_DEVICE_ROLE, LorvevelMessageID.DEVICE_ROLE, listener));
    }

    /**
     * Returns false for flows that belong to other controls, so the SDK can offer them to the next
     * control; GET_CHIP_SETTING is carried by the GET_CHIP_NAME request.
     */
    @Override
    final boolean execFlow(FlowObj fo) {
        switch (fo.getFlowEnum()) {
            case GET_CHIP_SETTING:
                sendRequest(fo, RaceId.GET_CHIP_NAME, null);
                return true;
            case GET_NVDM_VERSION:
                sendRequest(fo, RaceId.GET_NVDM_VERSION, null);
                return true;
            case GET_DEVICE_TYPE:
                sendRequest(fo, RaceId.GET_DEVICE_TYPE, null);
                return true;
            case GET_DEVICE_ROLE:
                sendRequest(fo, RaceId.GET_DEVICE_ROLE, null);
                return true;
            default:
                return false;
        }
    }

    /**
     * All four flows are reads, so every answer reaches onRead of the flow's listener and of the
     * global listeners.
     */
    @Override
    final boolean isChangeFlow(FlowObj fo) {
        return false;
    }

    @Override
    final void onResponse(FlowObj fo, byte[] frame) {
        // checkStatus has already answered the flow with STATUS_FAIL; returning here keeps the
        // flow from being answered twice.
        if (!checkStatus(fo, frame)) {
            return;
        }

        Object content;
        if (fo.getFlowEnum() == FLOW_ENUM.GET_CHIP_SETTING) {
            // The chip name is every byte after the status at byte 6; checkStatus ensures at least
            // 7 bytes, so a 7-byte frame yields an empty name.
            content = new String(frame, 7, frame.length - 7, StandardCharsets.US_ASCII);
        } else if (frame.length < 8) {
            updateResult(fo, LorvevelStatusCode.STATUS_FAIL, failMsg(fo, "short reply"));
            return;
        } else if (fo.getFlowEnum() == FLOW_ENUM.GET_DEVICE_TYPE) {
            content = DeviceType.getDeviceType(frame[7]);
        } else {
            // The byte is not masked, so 0x80 is answered as -128.
            content = Byte.valueOf(frame[7]);
        }
        updateResult(fo, LorvevelStatusCode.STATUS_SUCCESS, createMsg(fo, content));
    }
}
