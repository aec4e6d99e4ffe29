package com.lorvevel.libmmi1568.stage;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.libmmi1568.LorvevelMmiListenerMgr;
import com.lorvevel.libmmi1568.LorvevelMmiMgr1568;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * One AB1568 MMI step. genRacePackets queues the command packets, also keyed by TAG; the reply
 * frame (header included) goes to parsePayloadAndCheckCompeted, which sets each packet's status
 * and the stage result.
 */
public abstract class MmiStage {
    protected String TAG = "MmiStage";
    protected LorvevelLogger gLogger = LorvevelLogger.getInstance();
    protected LorvevelMmiListenerMgr gLorvevelMmiListenerMgr;
    protected int mRaceId;
    protected int mRaceRespType;
    protected Queue<RacePacket> mCmdPacketQueue = new ConcurrentLinkedQueue<>();
    protected Map<String, RacePacket> mCmdPacketMap = new ConcurrentHashMap<>();
    /**
     * Stays false until a reply is parsed as successful.
     */
    protected boolean mIsRespSuccess = false;
    /**
     * 0 before any reply is parsed.
     */
    protected int mStatusCode = 0;

    public MmiStage(LorvevelMmiMgr1568 mmiMgr) {
        // mmiMgr must not be null. Its listener manager is taken once, here.
        gLorvevelMmiListenerMgr = mmiMgr.getLorvevelMmiListenerMgr();
    }

    public abstract void genRacePackets();

    /**
     * status is the reply's status byte; the last argument is not used by the stages.
     */
    public abstract void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int packetSn);
}
