/*
 * Asks the device for the current PEQ group index and stores it in the shared PEQ data. genCmd
 * sends race id 2305 with a two-byte module id of 0. parsePayloadAndCheckCompeted marks the stage
 * complete only after a response passes its checks for race id, length, status byte and module id.
 */
package com.lorvevel.libpeq.stage;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.RaceId;
import com.lorvevel.libpeq.LorvevelPeqMgr;
import com.lorvevel.libutils.Converter;

public class PeqStageGetPeqGrpIdx extends PeqStage {
    final short MODULE_ID = 0;

    public PeqStageGetPeqGrpIdx(LorvevelPeqMgr container) {
        super(container);
        TAG = "PeqStageGetPeqGrpIdx";
        mRaceId = 2305;

        mRaceRespType = RaceId.TYPE_RESP;
    }

    @Override
    protected final RacePacket genCmd() {
        RacePacket packet = new RacePacket(RaceId.TYPE_CMD, mRaceId);
        // The payload is just the two bytes that Converter.shortToBytes gives for module 0, in
        // that order.
        byte[] moduleId = Converter.shortToBytes(MODULE_ID);

        byte[] payload = new byte[]{
                moduleId[0], moduleId[1]
        };
        packet.setPayload(payload);
        return packet;
    }

    @Override
    protected final void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int offset){
        gLogger.d(TAG, "rx packet: "+Converter.byte2HexStr(packet));
        if(raceId != 2305){
            return;
        }
        // Byte 9 holds the index, so a packet needs at least 10 bytes. A failed check returns
        // without setting mIsCompleted or mIsError, so the stage stays incomplete.
        if(packet.length < 10){
            // module id, status or group index missing
            return;
        }
        if(packet[8] != 0){
            // error response
            return;
        }
        // The status is read from byte 8 of the raw packet, not from the status argument. The
        // module id comes from bytes 6 and 7, with the byte at 7 passed first.
        short moduleId = Converter.bytesToShort(packet[7], packet[6]);
        gLogger.d(TAG, "module id = " + moduleId);
        if(moduleId!=MODULE_ID){
            // invalid module id
            return;
        }
        // The group index is stored as a single raw byte.
        gMgrPeqData.mPEQIdx = packet[9];
        mIsCompleted = true;
    }
}
