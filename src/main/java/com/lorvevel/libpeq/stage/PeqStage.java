package com.lorvevel.libpeq.stage;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.RaceId;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.libpeq.LorvevelPeqListenerMgr;
import com.lorvevel.libpeq.LorvevelPeqMgr;
import com.lorvevel.libpeq.model.MgrPeqData;

/**
 * One PEQ step: genCmd builds its command, and the reply frame (header included) goes to
 * parsePayloadAndCheckCompeted, which sets mIsCompleted or mIsError.
 */
public abstract class PeqStage {
    private static final int RACE_READ_NVKEY = 0x0A00;
    private static final int RACE_WRITE_NVKEY = 0x0A01;

    protected String TAG = "PeqStage";
    protected LorvevelLogger gLogger = LorvevelLogger.getInstance();
    protected int mRaceId;
    protected int mRaceRespType;
    protected boolean mIsCompleted = false;
    protected boolean mIsError = false;
    protected MgrPeqData gMgrPeqData;
    protected LorvevelPeqListenerMgr gLorvevelPeqListenerMgr;

    public PeqStage(LorvevelPeqMgr peqMgr) {
        // Taken once from the manager, so all its stages share the data and the listeners.
        gMgrPeqData = peqMgr.getMgrPeqData();
        gLorvevelPeqListenerMgr = peqMgr.getLorvevelPeqListenerMgr();
    }

    protected abstract RacePacket genCmd();

    /**
     * status is the reply's status byte; the last argument is not used by the stages.
     */
    abstract void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int offset);

    /**
     * Reads an NV key: the payload is the key, low byte first.
     */
    protected final RacePacket genReadNvKeyPacket(byte[] nvKey) {
        // The key bytes are sent as given, so the caller must already have put them low byte
        // first, e.g. with Converter.shortToBytes.
        return new RacePacket(RaceId.TYPE_CMD, RACE_READ_NVKEY, nvKey);
    }

    /**
     * Writes an NV key: the payload is the key, low byte first, followed by the value.
     */
    protected final RacePacket genWriteNvKeyPacket(byte[] nvKey, byte[] value) {
        // A null key or value throws NullPointerException. For example, a 2-byte key and a 5-byte
        // value give a 7-byte payload: the key at 0-1 and the value at 2-6.
        byte[] payload = new byte[nvKey.length + value.length];
        System.arraycopy(nvKey, 0, payload, 0, nvKey.length);
        System.arraycopy(value, 0, payload, nvKey.length, value.length);
        return new RacePacket(RaceId.TYPE_CMD, RACE_WRITE_NVKEY, payload);
    }
}
