/*
 * Runs hearing-aid RACE commands for one device and turns each reply into listener callbacks.
 * Every public device call builds one or more Command objects (id, payload, relay flag, reply
 * handler) and queues them as a single job on a one-thread executor. run sends them in order
 * through request, which records the awaited id under mRespLock and waits up to
 * RESPONSE_TIMEOUT_MS, while mHostDataListener, on the link's thread, matches incoming frames
 * against that id, stores the payload and wakes the job thread. abortRequest and release raise a
 * generation counter so that queued and running jobs drop out without callbacks. The EQ maths
 * methods only compute and never touch the device.
 */
package com.lorvevel.libha;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libbase.constant.RaceId;
import com.lorvevel.libha.constant.HaRaceId;
import com.lorvevel.libha.model.HaMixModeParameter;
import com.lorvevel.liblinker.host.AbstractHost;
import com.lorvevel.liblinker.host.HostDataListener;
import com.lorvevel.liblinker.host.TxScheduler;
import com.lorvevel.liblinker.model.LinkParam;
import com.lorvevel.liblogger.LorvevelLogger;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Hearing-aid manager of one device, used by LorvevelHaControl: the HA commands of HaRaceId and
 * the HA EQ and prescription maths. Each device call is a job of one or more commands, run in
 * order on a thread of the manager, each waiting for its reply; every reply goes to the
 * listeners' notify… callback of its setting. A missing reply ends the job with
 * onResponseTimeout; a refused command (status != 0) ends it with onStopped when
 * setMgrStopWhenFail(true) is set, else only that command's callback is skipped.
 */
public class LorvevelHaMgr {
    /**
     * Also used as the job thread's name and as the key under which the host listener is added and
     * removed.
     */
    private static final String TAG = "LorvevelHaMgr";
    /**
     * Measured per command from the moment it is sent, so a job of n commands may wait up to n
     * times this.
     */
    static final int RESPONSE_TIMEOUT_MS = 5000;
    /** The 50 user EQ bands: band i at i * 250 Hz. */
    private static final int EQ_BANDS = 50;
    /**
     * With EQ_BANDS this puts the bands at 0, 250, ... 12250 Hz.
     */
    private static final int EQ_BAND_HZ = 250;

    LorvevelLogger gLogger = LorvevelLogger.getInstance();
    private final String mAddress;
    private final AbstractHost mHost;
    /**
     * Every callback loop iterates these values; the concurrent map lets addListener run while the
     * job thread is iterating.
     */
    private final ConcurrentHashMap<String, LorvevelHaListener> mNameListenerMap = new ConcurrentHashMap<>();
    /**
     * Volatile because it is written by callers and read on the job thread in fail.
     */
    private volatile boolean mIsStopWhenFail = false;
    /**
     * Null until setHaEQUtilsFreqs is called; coarseFreqs then falls back to a 16-point default.
     */
    private double[] mLeftEQUtilsFreqs;
    /**
     * A single thread, so jobs and device-data callbacks run one at a time in queue order; daemon
     * so that it does not keep the JVM alive.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, TAG);
        thread.setDaemon(true);
        return thread;
    });

    // the reply awaited by the job thread; jobs of an older generation were aborted
    private final Object mRespLock = new Object();
    /**
     * Raised by abortRequest; each job compares it with the value it captured when it was queued.
     */
    private int mGeneration = 0;
    /**
     * Id of the reply awaited, or -1 when none is awaited, in which case the host listener takes
     * no reply frame.
     */
    private int mRespRaceId = -1;
    /**
     * Selects which frame shapes the host listener accepts as the awaited reply.
     */
    private boolean mIsRespRelayed;
    /**
     * Null until the matching reply arrives; written by the host listener and read by the job
     * thread, both under mRespLock.
     */
    private byte[] mRespPayload;

    /** Hands one reply (the bytes after its status) to a listener. */
    private interface Reply {
        /**
         * A handler that reads past the end of data throws IndexOutOfBoundsException, which run
         * reports as "answered too short".
         */
        void hand(LorvevelHaListener listener, byte role, byte[] data);
    }

    /** One command of a job; a relayed one goes to the partner. */
    private static final class Command {
        final int mRaceId;
        /**
         * Null for a get, so the frame carries no payload.
         */
        final byte[] mPayload;
        final boolean mIsRelayed;
        /**
         * Null means the status is checked but nothing is handed to the listeners, as for the
         * SET_AUDIOGRAM commands.
         */
        final Reply mReply;

        Command(int raceId, byte[] payload, boolean isRelayed, Reply reply) {
            mRaceId = raceId;
            mPayload = payload;
            mIsRelayed = isRelayed;
            mReply = reply;
        }
    }

    public LorvevelHaMgr(String address, AbstractHost host, LinkParam linkParam) {
        mAddress = address;
        mHost = host;
        // With a null host no listener is added, and every request later counts as unsent, so each
        // command is reported as refused.
        if (mHost != null) {
            mHost.addHostDataListener(TAG, mHostDataListener);
        }
    }

    /**
     * The first listener for a name wins, as in the other listener managers of the SDK.
     */
    public final void addListener(String name, LorvevelHaListener listener) {
        // A null name or listener is ignored without notice.
        if (name == null || listener == null) {
            return;
        }
        // A second listener under a name already present is dropped and does not replace the
        // first.
        mNameListenerMap.putIfAbsent(name, listener);
    }

    public final void setMgrStopWhenFail(boolean isStopWhenFail) {
        // Read in fail at each failure, so a change also affects a job that is already running.
        mIsStopWhenFail = isStopWhenFail;
    }

    /**
     * Drops the queued jobs and the running one, unanswered.
     */
    public final void abortRequest() {
        gLogger.d(TAG, "function = abortRequest()");
        synchronized (mRespLock) {
            // Every job captured an older generation, so each queued job and the running one see
            // the mismatch and leave; clearing mRespRaceId makes the host listener ignore a late
            // reply, and notifyAll wakes a request that is waiting so it returns at once.
            mGeneration++;
            mRespRaceId = -1;
            mRespLock.notifyAll();
        }
    }

    /**
     * Drops every job and leaves the device; the manager is not used again.
     */
    public final void release() {
        gLogger.d(TAG, "function = release()");
        abortRequest();
        // Interrupts the job thread; after this, execute on the executor throws
        // RejectedExecutionException, so later device calls fail on the caller's thread.
        mExecutor.shutdownNow();
        if (mHost != null) {
            // Same key as the one used in the constructor.
            mHost.removeHostDataListener(TAG);
        }
    }

    public final void getHearThroughSwitchOnOff() {
        run(get(HaRaceId.GET_HEAR_THROUGH_SWITCH, (l, role, d) -> l.notifyHearThroughSwitch(role, d[0])));
    }

    public final void setHearThroughSwitchOnOff(int onOff) {
        // Only the low 8 bits of onOff are sent; the reply goes to the same callback as the get,
        // so listeners see the value the device now reports.
        run(set(HaRaceId.SET_HEAR_THROUGH_SWITCH, bytes(onOff), (l, role, d) -> l.notifyHearThroughSwitch(role, d[0])));
    }

    public final void getHaVolumeLevelSetting() {
        // Shares its reply handler with the set, so both report through the same five callbacks.
        run(get(HaRaceId.GET_VOLUME_LEVEL, mVolumeLevelReply));
    }

    /**
     * An index of -1 goes out as 0xFF: that pair is left as it is.
     */
    public final void setHaVolumeLevelSetting(int leftLevelIndex, int rightLevelIndex, int leftVolumeIndex, int rightVolumeIndex, boolean levelSyncSwitch, boolean volumeSyncSwitch) {
        // Example: level sync on, levels 2 and 3, volume sync off, volumes -1 and -1 give the
        // payload 01 02 03 00 FF FF.
        run(set(HaRaceId.SET_VOLUME_LEVEL, bytes(bit(levelSyncSwitch, 0), leftLevelIndex, rightLevelIndex,
                bit(volumeSyncSwitch, 0), leftVolumeIndex, rightVolumeIndex), mVolumeLevelReply));
    }

    public final void getHaRunningModeIndex() {
        run(get(HaRaceId.GET_MODE_INDEX, mModeIndexReply));
    }

    public final void getHaSpecificModeTable(int[] indexes) {
        // A null array throws on the caller's thread; an empty one queues a job with no commands
        // and no callbacks.
        Command[] commands = new Command[indexes.length];
        for (int i = 0; i < indexes.length; i++) {
            // One GET_MODE_TABLE per index within one job, so a timeout on one index skips the
            // indexes after it.
            commands[i] = new Command(HaRaceId.GET_MODE_TABLE, bytes(indexes[i]), false, mModeTableReply);
        }
        run(commands);
    }

    public final void setHaModeIndex(int index) {
        run(set(HaRaceId.SET_MODE_INDEX, bytes(index), mModeIndexReply));
    }

    public final void setHaSpecificModeTable(int index, int status, boolean leftMfaOnOff, boolean rightMfaOnOff, boolean leftLowCutOnOff, boolean rightLowCutOnOff, boolean nrOnOff, int nrLevel, boolean beamformingOnOff) {
        // Example: left MFA and NR on, the rest off, gives 0x01 | 0x10 = 0x11.
        int flags = bit(leftMfaOnOff, 0) | bit(rightMfaOnOff, 1) | bit(leftLowCutOnOff, 2) | bit(rightLowCutOnOff, 3)
                | bit(nrOnOff, 4) | bit(beamformingOnOff, 5);
        // Four bytes: index, status, flags, nrLevel, each cut to its low 8 bits.
        run(set(HaRaceId.SET_MODE_TABLE, bytes(index, status, flags, nrLevel), mModeTableReply));
    }

    public final void getAeaSetting() {
        run(get(HaRaceId.GET_AEA, (l, role, d) -> l.notifyHaAeaSetting(role, d)));
    }

    public final void setAeaSetting(boolean aeaOnOff, boolean aeaNrOnOff, int aeaNrLevel, int aeaDetectionPeriod) {
        // The NR level keeps only 2 bits, at bits 2-3: AEA on, NR on, level 2 gives 1 | 2 | 8 =
        // 0x0B, and a level of 5 goes out as 1.
        run(set(HaRaceId.SET_AEA, bytes(bit(aeaOnOff, 0) | bit(aeaNrOnOff, 1) | (aeaNrLevel & 3) << 2, aeaDetectionPeriod),
                (l, role, d) -> l.notifyHaAeaSetting(role, d)));
    }

    public final void getWnrOnOff() {
        run(get(HaRaceId.GET_WNR, (l, role, d) -> l.notifyHaWnrSwitch(role, d[0])));
    }

    public final void setWnrOnOff(int onOff) {
        run(set(HaRaceId.SET_WNR, bytes(onOff), (l, role, d) -> l.notifyHaWnrSwitch(role, d[0])));
    }

    public final void getBeamformingSetting() {
        run(get(HaRaceId.GET_BEAMFORMING, (l, role, d) -> l.notifyHaBeamformingSetting(role, d)));
    }

    public final void setBeamformingSetting(boolean beamformingOnOff, boolean beamformingModeControlOnOff) {
        run(set(HaRaceId.SET_BEAMFORMING, bytes(bit(beamformingOnOff, 0) | bit(beamformingModeControlOnOff, 1)),
                (l, role, d) -> l.notifyHaBeamformingSetting(role, d)));
    }

    public final void getAfcSetting() {
        run(get(HaRaceId.GET_AFC, (l, role, d) -> l.notifyHaAfcSetting(role, d)));
    }

    public final void setAfcSetting(boolean leftOnOff, boolean rightOnOff) {
        // Left at bit 0, right at bit 1: both on gives 0x03.
        run(set(HaRaceId.SET_AFC, bytes(bit(leftOnOff, 0) | bit(rightOnOff, 1)), (l, role, d) -> l.notifyHaAfcSetting(role, d)));
    }

    public final void getInrSetting() {
        run(get(HaRaceId.GET_INR, (l, role, d) -> l.notifyHaInrSetting(role, d)));
    }

    public final void setInrSetting(boolean leftOnOff, int leftSensitivity, int leftIntensity, boolean rightOnOff, int rightSensitivity, int rightIntensity) {
        // Each ear's sensitivity keeps 4 bits, at bits 1-4, above its on bit: on with sensitivity
        // 3 gives 0x07; the intensity is a whole byte.
        run(set(HaRaceId.SET_INR, bytes(bit(leftOnOff, 0) | (leftSensitivity & 0xf) << 1, leftIntensity,
                bit(rightOnOff, 0) | (rightSensitivity & 0xf) << 1, rightIntensity), (l, role, d) -> l.notifyHaInrSetting(role, d)));
    }

    public final void getUserEQSetting() {
        run(get(HaRaceId.GET_USER_EQ, mUserEQReply));
    }

    public final void setUserEQSetting(boolean leftOnOff, int leftOverall, HashMap<Integer, Integer> leftBands, boolean rightOnOff, int rightOverall, HashMap<Integer, Integer> rightBands) {
        // The payload layout is built in userEQ.
        run(userEQ(leftOnOff, leftOverall, leftBands, rightOnOff, rightOverall, rightBands));
    }

    public final void getSpeakerRefTable() {
        run(get(HaRaceId.GET_SPEAKER_REF_TABLE, (l, role, d) -> l.notifyHaSpeakerRefTable(role, d)));
    }

    public final void getPuretoneGenerator() {
        run(get(HaRaceId.GET_PURETONE, (l, role, d) -> l.notifyHaPuretoneGenerator(role, d)));
    }

    public final void setPuretoneGenerator(boolean leftOnOff, int leftFreq, int leftDbfs, boolean rightOnOff, int rightFreq, int rightDbfs) {
        // Each frequency goes out as two bytes, low byte first: 1000 Hz becomes E8 03, in a 7-byte
        // payload.
        run(set(HaRaceId.SET_PURETONE, bytes(bit(leftOnOff, 0) | bit(rightOnOff, 1), leftFreq, leftFreq >> 8, leftDbfs,
                rightFreq, rightFreq >> 8, rightDbfs), (l, role, d) -> l.notifyHaPuretoneGenerator(role, d)));
    }

    public final void getMixModeSetting() {
        run(get(HaRaceId.GET_MIX_MODE, (l, role, d) -> l.notifyHaMixModeSetting(role, d)));
    }

    /**
     * The A2DP flags keep their DRC and MFA bits at 3-6, SCO's and VP's at 1-4.
     */
    public final void setMixModeSetting(HaMixModeParameter a2dpParam, HaMixModeParameter scoParam, HaMixModeParameter vpParam) {
        // All three parameters must be non-null; a null one throws NullPointerException on the
        // caller's thread before anything is queued.
        HaMixModeParameter[] params = {a2dpParam, scoParam, vpParam};
        byte[] payload = new byte[9];
        for (int i = 0; i < 3; i++) {
            // Example: a left DRC on sets bit 3 (0x08) in the A2DP byte, but bit 1 (0x02) in the
            // SCO or VP byte.
            int shift = (i == 0) ? 3 : 1;
            payload[i * 3] = (byte) (bit(params[i].getOnOff(), 0) | bit(params[i].getLeftDrcOnOff(), shift)
                    | bit(params[i].getRightDrcOnOff(), shift + 1) | bit(params[i].getLeftMfaOnOff(), shift + 2)
                    | bit(params[i].getRightMfaOnOff(), shift + 3));
            // Gains are cut to their low 8 bits; each mode takes three bytes: flags, left gain,
            // right gain.
            payload[i * 3 + 1] = (byte) params[i].getLeftGain();
            payload[i * 3 + 2] = (byte) params[i].getRightGain();
        }
        run(set(HaRaceId.SET_MIX_MODE, payload, (l, role, d) -> l.notifyHaMixModeSetting(role, d)));
    }

    public final void getTuningModeStatus() {
        run(get(HaRaceId.GET_TUNING_MODE, (l, role, d) -> l.notifyHaTuningModeStatus(role, d[0])));
    }

    public final void setTuningModeStatus(int leftStatus, int rightStatus) {
        // Any nonzero status counts as on: left at bit 0, right at bit 1.
        run(set(HaRaceId.SET_TUNING_MODE, bytes(bit(leftStatus != 0, 0) | bit(rightStatus != 0, 1)),
                (l, role, d) -> l.notifyHaTuningModeStatus(role, d[0])));
    }

    public final void getTestModeStatus() {
        run(get(HaRaceId.GET_TEST_MODE, (l, role, d) -> l.notifyHaTestModeSwitch(role, d[0])));
    }

    public final void setTestModeStatus(int status) {
        run(set(HaRaceId.SET_TEST_MODE, bytes(status), (l, role, d) -> l.notifyHaTestModeSwitch(role, d[0])));
    }

    public final void restoreHaSetting(int type) {
        run(set(HaRaceId.RESTORE, bytes(type), (l, role, d) -> l.notifyHaRestoreSetting(role, d[0])));
    }

    public final void setMuteStatus(int leftStatus, int rightStatus) {
        // The reply's first two bytes go out as the left and right status.
        run(set(HaRaceId.SET_MUTE, bytes(leftStatus, rightStatus), (l, role, d) -> l.notifyHaMute(role, d[0], d[1])));
    }

    public final void getHowlingDetectionSetting() {
        run(get(HaRaceId.GET_HOWLING_DETECTION, (l, role, d) -> l.notifyHaHowlingDetectionSetting(role, d)));
    }

    public final void setHowlingDetectionSetting(boolean enable, int frameSize) {
        // The frame size is sent as two bytes, low byte first: 512 becomes 00 02.
        run(set(HaRaceId.SET_HOWLING_DETECTION, bytes(bit(enable, 0), frameSize, frameSize >> 8),
                (l, role, d) -> l.notifyHaHowlingDetectionSetting(role, d)));
    }

    public final void getMpoAdjustmentSetting() {
        run(get(HaRaceId.GET_MPO_ADJUSTMENT, (l, role, d) -> l.notifyHaMpoAdjustment(role, d)));
    }

    public final void setMpoAdjustmentSetting(boolean onOff, int adjustmentValue) {
        // adjustmentValue sits above the on bit without a mask, so only its low 7 bits survive the
        // byte cast: on with 5 gives 0x0B.
        run(set(HaRaceId.SET_MPO_ADJUSTMENT, bytes(bit(onOff, 0) | adjustmentValue << 1), (l, role, d) -> l.notifyHaMpoAdjustment(role, d)));
    }

    public final void getInearDetectionOnOff() {
        run(get(HaRaceId.GET_INEAR_DETECTION, (l, role, d) -> l.notifyHaInearDetectionSwitch(role, d[0])));
    }

    public final void setInearDetectionOnOff(int onOff) {
        run(set(HaRaceId.SET_INEAR_DETECTION, bytes(onOff), (l, role, d) -> l.notifyHaInearDetectionSwitch(role, d[0])));
    }

    public final void getMicControlChannel() {
        run(get(HaRaceId.GET_MIC_CONTROL_CHANNEL, (l, role, d) -> l.notifyHaMicControlChannel(role, d[0])));
    }

    public final void setMicControlChannel(int channel) {
        run(set(HaRaceId.SET_MIC_CONTROL_CHANNEL, bytes(channel), (l, role, d) -> l.notifyHaMicControlChannel(role, d[0])));
    }

    /**
     * The agent's audiogram, then the partner's.
     */
    public final void getHaAudiogramInfo() {
        // The second command is relayed and has no payload; both share one handler, so the role
        // tells agent from partner, and a timeout on the agent leaves the partner unasked.
        run(get(HaRaceId.GET_AUDIOGRAM, mAudiogramReply),
                new Command(HaRaceId.GET_AUDIOGRAM, null, true, mAudiogramReply));
    }

    /**
     * Saves each ear's audiogram (points by frequency, with both indexes) on that ear, then the
     * user EQ; the listeners get the user EQ the device then keeps.
     */
    public final void saveHaCompensationInfo(HashMap<Integer, Integer> agentAudiogram, HashMap<Integer, Integer> partnerAudiogram, int leftIndex, int rightIndex, boolean leftOnOff, int leftOverall, HashMap<Integer, Integer> leftBands, boolean rightOnOff, int rightOverall, HashMap<Integer, Integer> rightBands) {
        // Neither SET_AUDIOGRAM has a reply handler, so only their failures are reported; the
        // agent's map goes direct, the partner's map is relayed, and the last command is one
        // SET_USER_EQ.
        run(new Command(HaRaceId.SET_AUDIOGRAM, audiogram(leftIndex, rightIndex, agentAudiogram), false, null),
                new Command(HaRaceId.SET_AUDIOGRAM, audiogram(leftIndex, rightIndex, partnerAudiogram), true, null),
                userEQ(leftOnOff, leftOverall, leftBands, rightOnOff, rightOverall, rightBands));
    }

    public final void getHearThroughMode() {
        run(get(HaRaceId.GET_HEAR_THROUGH_MODE, (l, role, d) -> l.notifyHearThroughMode(role, d[0])));
    }

    public final void setHearThroughMode(int mode) {
        run(set(HaRaceId.SET_HEAR_THROUGH_MODE, bytes(mode), (l, role, d) -> l.notifyHearThroughMode(role, d[0])));
    }

    public final void getVividPtAfcSetting() {
        run(get(HaRaceId.GET_VIVID_PT_AFC, (l, role, d) -> l.notifyVividPtAfcSetting(role, d[0])));
    }

    public final void setVividPtAfcSetting(int onOff) {
        run(set(HaRaceId.SET_VIVID_PT_AFC, bytes(onOff), (l, role, d) -> l.notifyVividPtAfcSetting(role, d[0])));
    }

    public final void getVividPtLdnrSetting() {
        run(get(HaRaceId.GET_VIVID_PT_LDNR, (l, role, d) -> l.notifyVividPtLdnrSetting(role, d[0])));
    }

    public final void setVividPtLdnrSetting(int onOff) {
        run(set(HaRaceId.SET_VIVID_PT_LDNR, bytes(onOff), (l, role, d) -> l.notifyVividPtLdnrSetting(role, d[0])));
    }

    // HA EQ maths. A gain curve is a map from frequency (Hz) to gain (dB).

    /** Rule: the 50-band curve read at the 16 coarse frequencies (see setHaEQUtilsFreqs). */
    public final HashMap<Integer, Integer> convertGain50to16(HashMap<Integer, Integer> gain50) {
        // Without coarse frequencies set, the curve is read at 0, 750, ... 11250 Hz.
        return resample(gain50, coarseFreqs());
    }

    /** Rule: the 16-band curve read at the 50 band frequencies. */
    public final HashMap<Integer, Integer> convertGain16to50(HashMap<Integer, Integer> gain16) {
        return resample(gain16, bandFreqs());
    }

    /** Rule: the 7 audiogram-point gains read at the 50 band frequencies. */
    public final HashMap<Integer, Integer> convertGain7to50(HashMap<Integer, Integer> gain7) {
        return resample(gain7, bandFreqs());
    }

    /**
     * Returns {Integer index, double[] gain per audiogram point}. Rule: half-gain, each point's
     * gain half its hearing level, at most the full-on gain (fog) of that point; the index is
     * the hearing-loss grade of the mean level: 0 up to 25 dB, 1 up to 40, 2 up to 60, 3 up to
     * 80, 4 above.
     */
    public final Object[] calHaCompensationInfo(double[] fog, int[] hearingLevel) {
        // fog must be at least as long as hearingLevel. Example: levels {30, 50} and fog {20, 20}
        // give gains {15, 20} and a mean of 40, so index 1; an empty hearingLevel gives a NaN
        // mean, which fails every test and yields index 4.
        double[] gains = new double[hearingLevel.length];
        double sum = 0;
        for (int i = 0; i < hearingLevel.length; i++) {
            gains[i] = Math.min(hearingLevel[i] / 2.0, fog[i]);
            sum += hearingLevel[i];
        }
        double mean = sum / hearingLevel.length;
        int index = (mean <= 25) ? 0 : (mean <= 40) ? 1 : (mean <= 60) ? 2 : (mean <= 80) ? 3 : 4;
        return new Object[] {index, gains};
    }

    /**
     * The 16 coarse EQ frequencies of each ear. The conversions are not told the ear, so they
     * use the left ones; without any, every third band (0, 750, ... 11250 Hz).
     */
    public final void setHaEQUtilsFreqs(double[] leftFreqs, double[] rightFreqs) {
        // The array is stored as given, not copied, so later changes by the caller show in the
        // conversions; null brings back the default.
        mLeftEQUtilsFreqs = leftFreqs;
    }

    /**
     * Rule: row i is the prescription gain of every band raised by againLevel[i] dB, rounded.
     */
    public final int[][] calculateHlcWithFakePrescription(int[] againLevel, double[] inputGain) {
        // Example: againLevel {0, 5} and inputGain {10.4, 12.6} give {{10, 13}, {15, 18}}.
        int[][] hlc = new int[againLevel.length][inputGain.length];
        for (int i = 0; i < againLevel.length; i++) {
            for (int j = 0; j < inputGain.length; j++) {
                hlc[i][j] = (int) Math.round(inputGain[j] + againLevel[i]);
            }
        }
        return hlc;
    }

    /** Rule: each band's gain plus the leak (the gain lost to it) of that band. */
    public final int[] transformHlcToNvKeyData(int[] inputGain, int[] leak) {
        // leak must be at least as long as inputGain.
        int[] data = new int[inputGain.length];
        for (int i = 0; i < inputGain.length; i++) {
            data[i] = inputGain[i] + leak[i];
        }
        return data;
    }

    private int[] coarseFreqs() {
        double[] freqs = mLeftEQUtilsFreqs;
        int[] coarse = new int[(freqs != null) ? freqs.length : 16];
        for (int i = 0; i < coarse.length; i++) {
            // Given frequencies are rounded to whole Hz; the default is i * 750, so i = 15 gives
            // 11250.
            coarse[i] = (freqs != null) ? (int) Math.round(freqs[i]) : i * 3 * EQ_BAND_HZ;
        }
        return coarse;
    }

    private static int[] bandFreqs() {
        int[] freqs = new int[EQ_BANDS];
        for (int i = 0; i < EQ_BANDS; i++) {
            // Band 0 is 0 Hz and band 49 is 12250 Hz.
            freqs[i] = i * EQ_BAND_HZ;
        }
        return freqs;
    }

    /**
     * The curve read at each frequency: straight lines between its points, flat beyond the first
     * and the last, rounded; null for a curve without points.
     */
    private static HashMap<Integer, Integer> resample(Map<Integer, Integer> curve, int[] freqs) {
        if (curve == null || curve.isEmpty()) {
            return null;
        }
        // Sorting by frequency lets floorEntry and ceilingEntry find the points on either side;
        // the result is keyed by the requested frequencies.
        TreeMap<Integer, Integer> points = new TreeMap<>(curve);
        HashMap<Integer, Integer> result = new HashMap<>();
        for (int freq : freqs) {
            Map.Entry<Integer, Integer> below = points.floorEntry(freq);
            Map.Entry<Integer, Integer> above = points.ceilingEntry(freq);
            double gain;
            // The points coincide when freq is exactly a point; one side is missing when freq lies
            // before the first point or past the last, and then the nearest end value is used.
            if (below == null || above == null || below.getKey().equals(above.getKey())) {
                gain = (below != null ? below : above).getValue();
            } else {
                // Example: points 250 -> 10 and 1000 -> 25 read at 500 give 10 + 15 * 250 / 750 =
                // 15.
                gain = below.getValue() + (double) (above.getValue() - below.getValue())
                        * (freq - below.getKey()) / (above.getKey() - below.getKey());
            }
            result.put(freq, (int) Math.round(gain));
        }
        return result;
    }

    // commands and their replies

    private final Reply mVolumeLevelReply = (l, role, d) -> {
        // Reads nine bytes: three max counts, level sync, two level indexes, volume sync, two
        // volume indexes; a shorter reply throws midway, after earlier callbacks have already run.
        l.notifyHaLevelModeMaxCount(role, Arrays.copyOfRange(d, 0, 3));
        l.notifyHaLevelSyncSwitch(role, d[3]);
        l.notifyHaLevelIndex(role, Arrays.copyOfRange(d, 4, 6));
        l.notifyHaVolumeSyncSwitch(role, d[6]);
        l.notifyHaVolumeIndex(role, Arrays.copyOfRange(d, 7, 9));
    };

    private final Reply mModeIndexReply = (l, role, d) -> l.notifyHaModeIndex(role, d[0]);

    /**
     * The mode index byte, then two bytes of table.
     */
    private final Reply mModeTableReply = (l, role, d) -> l.notifyHaSpecificModeTable(role, d[0], Arrays.copyOfRange(d, 1, 3));

    private final Reply mUserEQReply = (l, role, d) -> {
        // Hands 102 bytes after the two switch bytes: for each ear an overall byte and then 50
        // band bytes, with the gains reported before the switches.
        l.notifyHaUserEQGain(role, Arrays.copyOfRange(d, 2, 2 + 2 * (1 + EQ_BANDS)));
        l.notifyHaUserEQSwitch(role, d[0], d[1]);
    };

    private final Reply mAudiogramReply = (l, role, d) ->
            l.notifyHaAudiogram(role, d[0], Arrays.copyOfRange(d, 1, 1 + 7 * HaRaceId.AUDIOGRAM_POINTS));

    private static Command get(int raceId, Reply reply) {
        return new Command(raceId, null, false, reply);
    }

    private static Command set(int raceId, byte[] payload, Reply reply) {
        return new Command(raceId, payload, false, reply);
    }

    private Command userEQ(boolean leftOnOff, int leftOverall, HashMap<Integer, Integer> leftBands, boolean rightOnOff, int rightOverall, HashMap<Integer, Integer> rightBands) {
        // 104 bytes: [0] left on, [1] right on, [2] left overall, [3..52] left bands, [53] right
        // overall, [54..103] right bands.
        byte[] payload = new byte[2 + 2 * (1 + EQ_BANDS)];
        payload[0] = (byte) bit(leftOnOff, 0);
        payload[1] = (byte) bit(rightOnOff, 0);
        payload[2] = (byte) leftOverall;
        payload[3 + EQ_BANDS] = (byte) rightOverall;
        for (int i = 0; i < EQ_BANDS; i++) {
            // Bands are looked up by their frequency in Hz, and a missing band sends 0; a null map
            // throws on the caller's thread.
            payload[3 + i] = (byte) leftBands.getOrDefault(i * EQ_BAND_HZ, 0).intValue();
            payload[4 + EQ_BANDS + i] = (byte) rightBands.getOrDefault(i * EQ_BAND_HZ, 0).intValue();
        }
        return set(HaRaceId.SET_USER_EQ, payload, mUserEQReply);
    }

    /** Both indexes, then the points in rising frequency, numbered from 0. */
    private static byte[] audiogram(int leftIndex, int rightIndex, HashMap<Integer, Integer> levels) {
        // Slots with no point stay zero.
        byte[] payload = new byte[2 + 7 * HaRaceId.AUDIOGRAM_POINTS];
        payload[0] = (byte) leftIndex;
        payload[1] = (byte) rightIndex;
        int number = 0;
        // TreeMap orders the points by frequency; points beyond AUDIOGRAM_POINTS are dropped.
        for (Map.Entry<Integer, Integer> point : new TreeMap<>(levels).entrySet()) {
            if (number == HaRaceId.AUDIOGRAM_POINTS) {
                break;
            }
            // Both values are scaled by 100; the frequency is sent in 4 bytes and the level in 2,
            // low byte first. Example: 1000 Hz at 30 gives 100000 (A0 86 01 00) and 3000 (B8 0B).
            int freq = point.getKey() * 100;
            int level = point.getValue() * 100;
            System.arraycopy(bytes(number, freq, freq >> 8, freq >> 16, freq >> 24, level, level >> 8), 0,
                    payload, 2 + 7 * number, 7);
            number++;
        }
        return payload;
    }

    private static int bit(boolean onOff, int position) {
        return onOff ? 1 << position : 0;
    }

    /** The low 8 bits of each value. */
    private static byte[] bytes(int... values) {
        byte[] payload = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // The cast keeps the low 8 bits: -1 becomes 0xFF and 256 becomes 0x00.
            payload[i] = (byte) values[i];
        }
        return payload;
    }

    /**
     * Queues a job: the commands in order, each reply to the listeners, until one fails (see the
     * class comment) or the job is aborted.
     */
    private void run(final Command... commands) {
        final int generation;
        synchronized (mRespLock) {
            // Captured when the job is queued, not when it starts, so a job queued before
            // abortRequest is dropped even if it runs afterwards.
            generation = mGeneration;
        }
        mExecutor.execute(() -> {
            for (Command command : commands) {
                // Blocks the job thread until the reply arrives, the timeout passes or an abort
                // occurs.
                byte[] reply = request(command, generation);
                synchronized (mRespLock) {
                    // Checked after each reply, so an abort during the wait produces no callback,
                    // not even a timeout.
                    if (generation != mGeneration) {
                        return;
                    }
                }
                // Null here means the deadline passed, or the wait was interrupted, with no reply.
                if (reply == null) {
                    gLogger.e(TAG, "error = response timeout: " + Integer.toHexString(command.mRaceId));
                    for (LorvevelHaListener listener : mNameListenerMap.values()) {
                        listener.onResponseTimeout();
                    }
                    return;
                }
                // An empty reply is either an unsent frame from request or a reply without a
                // status byte; both are handled as a refusal, not as a timeout.
                if (reply.length == 0 || reply[0] != RaceId.STATUS_SUCCESS) {
                    if (fail(command, "failed")) {
                        return;
                    }
                    // The job goes on with its next command.
                    continue;
                }
                if (command.mReply != null) {
                    // The role comes from the relay flag of the command, not from the reply frame.
                    byte role = (command.mIsRelayed ? AgentPartnerEnum.PARTNER : AgentPartnerEnum.AGENT).getId();
                    byte[] data = Arrays.copyOfRange(reply, 1, reply.length);
                    try {
                        for (LorvevelHaListener listener : mNameListenerMap.values()) {
                            command.mReply.hand(listener, role, data);
                        }
                    } catch (IndexOutOfBoundsException e) {
                        if (fail(command, "answered too short")) {
                            return;
                        }
                    }
                }
            }
        });
    }

    /**
     * Reports a command that failed; returns whether the job ends with it (setMgrStopWhenFail).
     */
    private boolean fail(Command command, String reason) {
        // Example message: "command <id in hex> failed on the partner".
        String message = "command " + Integer.toHexString(command.mRaceId) + " " + reason
                + (command.mIsRelayed ? " on the partner" : "");
        gLogger.e(TAG, "error = " + message);
        // While stop-when-fail is off, a failure is only logged.
        if (!mIsStopWhenFail) {
            return false;
        }
        for (LorvevelHaListener listener : mNameListenerMap.values()) {
            listener.onStopped(message);
        }
        return true;
    }

    /**
     * The reply payload (status first), or null on timeout or abort.
     */
    private byte[] request(Command command, int generation) {
        byte[] frame = new RacePacket(RaceId.TYPE_CMD, command.mRaceId, command.mPayload).getRaw();
        if (command.mIsRelayed) {
            // The whole inner frame becomes the payload of a RELAY command.
            frame = new RacePacket(RaceId.TYPE_CMD, HaRaceId.RELAY, frame).getRaw();
        }
        synchronized (mRespLock) {
            if (generation != mGeneration) {
                return null;
            }
            // The awaited state is set before sending, so a reply that arrives at once is still
            // matched.
            mRespRaceId = command.mRaceId;
            mIsRespRelayed = command.mIsRelayed;
            mRespPayload = null;
        }
        if (mHost == null || !mHost.send(frame)) {
            gLogger.e(TAG, "error = not sent to " + mAddress + ": " + Integer.toHexString(command.mRaceId));
            return new byte[0];
        }

        // The deadline is fixed once, so spurious wakeups or unrelated notifyAll calls do not
        // extend the wait.
        long deadline = System.currentTimeMillis() + RESPONSE_TIMEOUT_MS;
        synchronized (mRespLock) {
            try {
                // The wait ends on a payload, on an abort or at the deadline.
                while (mRespPayload == null && generation == mGeneration) {
                    long remaining = deadline - System.currentTimeMillis();
                    if (remaining <= 0) {
                        break;
                    }
                    mRespLock.wait(remaining);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag and falls through with whatever payload is present,
                // often null.
                Thread.currentThread().interrupt();
            }
            // Cleared so that a reply arriving after the timeout is ignored.
            mRespRaceId = -1;
            return mRespPayload;
        }
    }

    private final HostDataListener mHostDataListener = new HostDataListener() {
        @Override
        public void onHostScheduleTimeout(TxScheduler.ITxScheduledData dataInfo) {
        }

        @Override
        public boolean onHostPacketReceived(byte[] data) {
            // Frames shorter than the 6 bytes before the payload are not taken.
            if (data.length < 6) {
                return false;
            }
            int raceId = RacePacket.getRaceId(data);
            // NOTIFY indications are handled before the awaited reply is checked, so they are
            // delivered even when no job is waiting; the module id is little-endian in bytes 6-7.
            if (data[1] == RaceId.TYPE_INDICATION && raceId == HaRaceId.NOTIFY && data.length >= 8) {
                final int moduleId = (data[6] & 0xFF) | (data[7] & 0xFF) << 8;
                final byte[] value = Arrays.copyOfRange(data, 8, data.length);
                gLogger.d(TAG, "state = device data of module " + Integer.toHexString(moduleId));
                // Posted to the executor, so these callbacks share the job thread and wait behind
                // any running job, including its reply timeouts.
                mExecutor.execute(() -> {
                    for (LorvevelHaListener listener : mNameListenerMap.values()) {
                        listener.notifyUpdateDeviceData(moduleId, value);
                    }
                });
                return true;
            }
            synchronized (mRespLock) {
                // Returning false leaves the frame untaken.
                if (mRespRaceId < 0) {
                    return false;
                }
                byte[] payload;
                if (!mIsRespRelayed) {
                    // A direct command's reply must be a response with the same id.
                    if (data[1] != RaceId.TYPE_RESP || raceId != mRespRaceId) {
                        return false;
                    }
                    payload = Arrays.copyOfRange(data, 6, data.length);
                } else if (raceId != HaRaceId.RELAY) {
                    return false;
                } else if (data[1] == RaceId.TYPE_RESP) {
                    // The agent's answer to the relay: on success the partner's answer follows.
                    if (data.length > 6 && data[6] == RaceId.STATUS_SUCCESS) {
                        // Taken but not stored: the wait goes on for the partner's answer, under
                        // the same deadline.
                        return true;
                    }
                    // A failed agent status ends the wait with that status as the payload, so run
                    // reports a refusal.
                    payload = Arrays.copyOfRange(data, 6, data.length);
                } else if (data[1] == RaceId.TYPE_INDICATION && data.length >= 12 && data[7] == RaceId.TYPE_RESP
                        && RacePacket.getRaceId(Arrays.copyOfRange(data, 6, data.length)) == mRespRaceId) {
                    // The inner payload starts 6 bytes into the inner frame, at 12.
                    payload = Arrays.copyOfRange(data, 12, data.length);
                } else {
                    return false;
                }
                mRespPayload = payload;
                // Cleared so that a duplicate frame is not taken as a second reply.
                mRespRaceId = -1;
                mRespLock.notifyAll();
                return true;
            }
        }
    };
}
