/*
 * Six requests each queue a flow, and any arguments travel in the flow's parameter map under the
 * two key constants. execFlow turns each flow into one RACE request: setDeviceName sends the name
 * as UTF-8, and a custom command is sent exactly as the caller built it. onResponse builds the
 * answer object from the reply and reports it through updateResult. The TWS status reply also sets
 * the SDK's agent-side flag. Only setDeviceName answers through onChanged.
 */
package com.lorvevel.sdk;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.RaceId;
import com.lorvevel.sdk.LorvevelSDK.FLOW_ENUM;
import com.lorvevel.sdk.api.control.DeviceControl;
import com.lorvevel.sdk.api.control.LorvevelDeviceListener;
import com.lorvevel.sdk.api.device.LorvevelDevice;
import com.lorvevel.sdk.api.message.LorvevelBatteryInfo;
import com.lorvevel.sdk.api.message.LorvevelCmdSettings;
import com.lorvevel.sdk.api.utils.LorvevelMessageID;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Device requests of the connected device, each one RACE request of RaceId's table (a custom
 * command: the frame the application gives).
 */
public class LorvevelDeviceControl extends RaceControl implements DeviceControl {
    /**
     * Map key that setDeviceName writes and that both execFlow and onResponse read back for
     * SET_DEVICE_NAME.
     */
    private final String KEY_DEVICE_NAME = "KEY_DEVICE_NAME";
    /**
     * Map key that carries the LorvevelCmdSettings from sendCustomCommand to execFlow.
     */
    private final String KEY_CUSTOM_CMD = "KEY_CUSTOM_CMD";
    /**
     * The number of length-prefixed strings parseDeviceInfo reads, matching the seven arguments of
     * setDeviceInfo.
     */
    private static final int DEVICE_INFO_FIELD_COUNT = 7;

    public LorvevelDeviceControl(LorvevelSDK sdk, LorvevelConnector connector) {
        super("LorvevelDeviceControl", sdk, connector);
    }

    @Override
    public final void getBatteryInfo(LorvevelDeviceListener listener) {
        mLorvevelSDK.addFlow(new FlowObj(FLOW_ENUM.GET_BATTERY_INFO, LorvevelMessageID.BATTERY_STATUS, listener));
    }

    @Override
    public final void getDeviceInfo(LorvevelDeviceListener listener) {
        mLorvevelSDK.addFlow(new FlowObj(FLOW_ENUM.GET_DEVICE_INFO, LorvevelMessageID.DEVICE_INFO, listener));
    }

    @Override
    public final void setDeviceName(String name, LorvevelDeviceListener listener) {
        // The map is read only when the flow runs, which may be after earlier queued flows finish.
        HashMap<String, Object> kv = new HashMap<>();
        kv.put(KEY_DEVICE_NAME, name);
        mLorvevelSDK.addFlow(new FlowObj(FLOW_ENUM.SET_DEVICE_NAME, LorvevelMessageID.DEVICE_NAME, kv, listener));
    }

    @Override
    public final void sendCustomCommand(LorvevelCmdSettings cmdSettings, LorvevelDeviceListener listener) {
        HashMap<String, Object> kv = new HashMap<>();
        kv.put(KEY_CUSTOM_CMD, cmdSettings);
        mLorvevelSDK.addFlow(new FlowObj(FLOW_ENUM.SEND_CUSTOM_CMD, LorvevelMessageID.SEND_CUSTOM_CMD, kv, listener));
    }

    @Override
    public final void getAudioFeatureCapability(LorvevelDeviceListener listener) {
        mLorvevelSDK.addFlow(new FlowObj(FLOW_ENUM.GET_AUDIO_FEATURE_CAPABILITY, LorvevelMessageID.LORVEVEL_FEATURE_CAPABILITIES, listener));
    }

    @Override
    public final void getTwsConnectStatus(LorvevelDeviceListener listener) {
        mLorvevelSDK.addFlow(new FlowObj(FLOW_ENUM.GET_TWS_CONNECT_STATUS, LorvevelMessageID.TWS_STATUS, listener));
    }

    @Override
    final boolean execFlow(FlowObj fo) {
        switch (fo.getFlowEnum()) {
            case GET_BATTERY_INFO:
                sendRequest(fo, RaceId.GET_BATTERY, null);
                return true;
            case GET_DEVICE_INFO:
                sendRequest(fo, RaceId.GET_DEVICE_INFO, null);
                return true;
            case SET_DEVICE_NAME: {
                // A null name sends the request with no payload.
                String name = (String) fo.getParameter().get(KEY_DEVICE_NAME);
                sendRequest(fo, RaceId.SET_DEVICE_NAME, name == null ? null : name.getBytes(StandardCharsets.UTF_8));
                return true;
            }
            case SEND_CUSTOM_CMD: {
                LorvevelCmdSettings cmd = (LorvevelCmdSettings) fo.getParameter().get(KEY_CUSTOM_CMD);
                // The awaited reply id comes from the caller's own frame and the reply type from
                // the settings, so onHostPacketReceived matches replies to this command.
                sendRequest(fo, cmd.getCommand(), RacePacket.getRaceId(cmd.getCommand()), cmd.getRespType());
                return true;
            }
            case GET_AUDIO_FEATURE_CAPABILITY:
                sendRequest(fo, RaceId.GET_FEATURE_CAPABILITY, null);
                return true;
            case GET_TWS_CONNECT_STATUS:
                sendRequest(fo, RaceId.GET_TWS_STATUS, null);
                return true;
            default:
                return false;
        }
    }

    @Override
    final boolean isChangeFlow(FlowObj fo) {
        // As the only set request here, its answers go to onChanged; every other flow answers
        // through onRead.
        return fo.getFlowEnum() == FLOW_ENUM.SET_DEVICE_NAME;
    }

    @Override
    final void onResponse(FlowObj fo, byte[] frame) {
        // A custom command hands back the whole reply, whatever its body.
        if (fo.getFlowEnum() == FLOW_ENUM.SEND_CUSTOM_CMD) {
            updateResult(fo, LorvevelStatusCode.STATUS_SUCCESS, createMsg(fo, frame));
            return;
        }
        // Every flow except a custom command must carry the success status at byte 6.
        if (!checkStatus(fo, frame)) {
            return;
        }

        Object content;
        switch (fo.getFlowEnum()) {
            case GET_BATTERY_INFO:
                // The battery level sits at byte 7, so at least 8 bytes are needed.
                if (frame.length < 8) {
                    updateResult(fo, LorvevelStatusCode.STATUS_FAIL, failMsg(fo, "short reply"));
                    return;
                }
                // Masking keeps the level in 0..255, so byte 0xFF gives 255 rather than -1.
                content = new LorvevelBatteryInfo(frame[7] & 0xFF);
                break;
            case GET_DEVICE_INFO:
                content = parseDeviceInfo(frame);
                if (content == null) {
                    updateResult(fo, LorvevelStatusCode.STATUS_FAIL, failMsg(fo, "malformed reply"));
                    return;
                }
                break;
            case SET_DEVICE_NAME:
                // The answer echoes the name the caller asked for; it is not read from the reply.
                content = fo.getParameter().get(KEY_DEVICE_NAME);
                break;
            case GET_TWS_CONNECT_STATUS:
                // Bytes 7 and 8 are both read, so at least 9 bytes are needed.
                if (frame.length < 9) {
                    updateResult(fo, LorvevelStatusCode.STATUS_FAIL, failMsg(fo, "short reply"));
                    return;
                }
                // This shared flag is what isAgentRightSideDevice returns; it is true only when
                // byte 8 is exactly 1.
                mLorvevelSDK.gIsAgentRight = (frame[8] == 1);
                // Any nonzero value at byte 7 means the partner is connected.
                content = Boolean.valueOf(frame[7] != 0);
                break;
            case GET_AUDIO_FEATURE_CAPABILITY:
            default:
                // Answers with the body after the status; a 10-byte frame, for example, gives
                // bytes 7 to 9, three bytes in all.
                content = Arrays.copyOfRange(frame, 7, frame.length);
                break;
        }
        updateResult(fo, LorvevelStatusCode.STATUS_SUCCESS, createMsg(fo, content));
    }

    /**
     * The seven length-prefixed strings after the status, as a list holding one LorvevelDevice;
     * null when they don't fit the frame.
     */
    private LinkedList<LorvevelDevice> parseDeviceInfo(byte[] frame) {
        String[] fields = new String[DEVICE_INFO_FIELD_COUNT];
        // Fields start right after the status byte at index 6.
        int offset = 7;
        for (int i = 0; i < DEVICE_INFO_FIELD_COUNT; i++) {
            // Each field needs its length byte to lie inside the frame.
            if (offset >= frame.length) {
                return null;
            }
            // The length is read unsigned, so it runs from 0 to 255.
            int length = frame[offset] & 0xFF;
            offset++;
            // For example, with a 20-byte frame, offset 18 and length 5, the sum 23 exceeds 20, so
            // the reply counts as malformed; bytes after the seventh field are ignored.
            if (offset + length > frame.length) {
                return null;
            }
            fields[i] = new String(frame, offset, length, StandardCharsets.UTF_8);
            offset += length;
        }

        LorvevelDevice device = new LorvevelDevice();
        // The address and protocol are copied from the connector's current device, not from the
        // reply.
        device.setTargetAddr(mLorvevelConnector.getDevice().getTargetAddr());
        device.setPreferredProtocol(mLorvevelConnector.getDevice().getPreferredProtocol());
        device.setDeviceInfo(fields[0], fields[1], fields[2], fields[3], fields[4], fields[5], fields[6]);
        LinkedList<LorvevelDevice> list = new LinkedList<>();
        list.add(device);
        return list;
    }
}
