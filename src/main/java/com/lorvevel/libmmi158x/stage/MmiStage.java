package com.lorvevel.libmmi158x.stage;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.RaceId;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.libmmi158x.LorvevelMmiListenerMgr;
import com.lorvevel.libmmi158x.LorvevelMmiMgr158x;

import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * One step of a 158x MMI job: genRacePackets() queues its command packets; each response whose id
 * and type match (mRaceId/mRaceRespType, or for a relay the inner mRelayRaceId) goes to
 * parsePayloadAndCheckCompeted() with the whole frame, which records the result in
 * mIsRespSuccess/mStatusCode and in the packet's status.
 */
public abstract class MmiStage {
    /** Outer RACE id of a command relayed to the partner. */
    public static final int RACE_RELAY_PASS_TO_DST = 0x0D01;

    protected String TAG = "MmiStage";
    protected LorvevelMmiMgr158x mMmiMgr;
    protected LorvevelLogger gLogger;
    protected LorvevelMmiListenerMgr gLorvevelMmiListenerMgr;
    protected boolean gIsAgentRight;

    protected int mRaceId;
    /**
     * The plain response type by default; a stage may set another.
     */
    protected int mRaceRespType = RaceId.TYPE_RESP;
    protected int mRelayRaceId;
    protected int mRelayRaceRespType = RaceId.TYPE_RESP;
    protected boolean mIsRelay = false;

    protected Queue<RacePacket> mCmdPacketQueue = new ConcurrentLinkedQueue<>();
    /**
     * A plain HashMap, unlike the concurrent queue above, so access from more than one thread
     * needs outside locking.
     */
    protected Map<String, RacePacket> mCmdPacketMap = new HashMap<>();

    protected boolean mIsRespSuccess = false;
    /**
     * -1 until a reply is parsed, unlike the 1568 stage, which starts at 0.
     */
    protected int mStatusCode = -1;

    public MmiStage(LorvevelMmiMgr158x mmiMgr) {
        mMmiMgr = mmiMgr;
        gLogger = mmiMgr.getLogger();
        gLorvevelMmiListenerMgr = mmiMgr.getListenerMgr();
        // Copied at construction, along with the logger and listener manager.
        gIsAgentRight = mmiMgr.isAgentRight();
    }

    public abstract void genRacePackets();

    public abstract void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int packetSn);

    /**
     * The packet wrapped for the partner: a 0x0D01 command whose payload is the whole inner frame.
     */
    protected final RacePacket createWrappedRelayPacket(RacePacket inner) {
        // The outer packet is always TYPE_CMD. The inner packet's type and id travel inside its
        // payload.
        return new RacePacket(RaceId.TYPE_CMD, RACE_RELAY_PASS_TO_DST, inner.getRaw());
    }
}
