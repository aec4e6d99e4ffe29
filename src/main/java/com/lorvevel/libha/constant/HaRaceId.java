package com.lorvevel.libha.constant;

/**
 * RACE commands of the hearing aid (HA) of LorvevelHaMgr, shared with the devices that answer it.
 * Framing, types and the leading status byte of each reply are those of
 * com.lorvevel.libbase.constant.RaceId: requests 05 5A, replies 05 5B with the same id, the reply
 * payload starting with a status byte (0 = success; any other value refuses the request and
 * nothing follows it). Layouts give the payload only; "LE" is little-endian.
 *
 * A set answers like the get of the same setting: status, then the value the device now keeps,
 * in the get's layout. Both ears' settings live on the agent (left/right fields), except the
 * audiogram, which each ear keeps for itself: the partner's is reached through RELAY.
 */
public final class HaRaceId {
    /**
     * Hear-through switch. GET request: no payload. SET request: on/off(1).
     * Reply: status(1) | on/off(1).
     */
    public static final int GET_HEAR_THROUGH_SWITCH = 0x3100;
    /**
     * Each SET id is its GET id plus one, and a SET reply has the GET reply's layout: status, then
     * the value now kept.
     */
    public static final int SET_HEAR_THROUGH_SWITCH = 0x3101;

    /**
     * HA level and volume. GET request: no payload.
     * Reply: status(1) | level count(1) | mode count(1) | volume count(1) | level sync(1) |
     * left level(1) | right level(1) | volume sync(1) | left volume(1) | right volume(1).
     * SET request: level sync(1) | left level(1) | right level(1) | volume sync(1) |
     * left volume(1) | right volume(1), an index pair of 0xFF leaving that pair as it is.
     */
    public static final int GET_VOLUME_LEVEL = 0x3102;
    /**
     * Example SET payload 00 FF FF 01 03 03 keeps both levels and sets both volumes to index 3
     * with volume sync on.
     */
    public static final int SET_VOLUME_LEVEL = 0x3103;

    /**
     * Running mode. GET request: no payload. SET request: mode index(1).
     * Reply: status(1) | running mode index(1).
     */
    public static final int GET_MODE_INDEX = 0x3104;
    public static final int SET_MODE_INDEX = 0x3105;

    /**
     * Table of one mode. GET request: mode index(1).
     * SET request: mode index(1) | status(1): 1 = also make it the running mode | table(2).
     * Reply: status(1) | mode index(1) | table(2): flags(1): bit 0 left MFA, bit 1 right MFA,
     * bit 2 left low cut, bit 3 right low cut, bit 4 NR, bit 5 beamforming | NR level(1).
     */
    public static final int GET_MODE_TABLE = 0x3106;
    /**
     * Example: flags 0x31 has bits 0, 4 and 5 set, so left MFA, NR and beamforming are on and the
     * rest are off.
     */
    public static final int SET_MODE_TABLE = 0x3107;

    /**
     * AEA. Value (request of SET, reply of both after the status): flags(1): bit 0 AEA on,
     * bit 1 NR on, bits 2-3 NR level | detection period(1).
     */
    public static final int GET_AEA = 0x3108;
    /**
     * Example: flags 0x0B means AEA on, NR on and NR level 2, since bits 2-3 hold binary 10.
     */
    public static final int SET_AEA = 0x3109;

    /** Wind noise reduction. Value: on/off(1). */
    public static final int GET_WNR = 0x310A;
    public static final int SET_WNR = 0x310B;

    /** Beamforming. Value: flags(1): bit 0 beamforming on, bit 1 mode control on. */
    public static final int GET_BEAMFORMING = 0x310C;
    public static final int SET_BEAMFORMING = 0x310D;

    /** AFC. Value: flags(1): bit 0 left on, bit 1 right on. */
    public static final int GET_AFC = 0x310E;
    public static final int SET_AFC = 0x310F;

    /**
     * INR. Value: left flags(1): bit 0 on, bits 1-4 sensitivity | left intensity(1) |
     * right flags(1) | right intensity(1).
     */
    public static final int GET_INR = 0x3110;
    /**
     * Example: flags 0x0B mean on with sensitivity 5, since bits 1-4 hold binary 0101.
     */
    public static final int SET_INR = 0x3111;

    /**
     * User EQ. Value: left on/off(1) | right on/off(1) | left overall(1) | 50 left gains(1 each,
     * signed, band i at i * 250 Hz) | right overall(1) | 50 right gains.
     */
    public static final int GET_USER_EQ = 0x3112;
    /**
     * The value is 104 bytes: 2 switches, then 51 bytes per ear. Band 49 sits at 12250 Hz.
     */
    public static final int SET_USER_EQ = 0x3113;

    /**
     * Speaker reference table. Request: no payload. Reply: status(1) | 10 left values(1 each,
     * unsigned, at 64, 125, 250, 500, 1000, 2000, 4000, 6000, 8000, 12000 Hz) | 10 right values.
     */
    public static final int GET_SPEAKER_REF_TABLE = 0x3114;

    /**
     * Pure-tone generator. Value: flags(1): bit 0 left on, bit 1 right on | left frequency(2 LE) |
     * left dBFS(1, signed) | right frequency(2 LE) | right dBFS(1).
     */
    public static final int GET_PURETONE = 0x3116;
    /**
     * Frequencies are 2 bytes, low byte first: 1000 Hz is sent as E8 03.
     */
    public static final int SET_PURETONE = 0x3117;

    /**
     * Mix mode. Value: A2DP, SCO and VP, each flags(1) | left gain(1) | right gain(1); flags
     * bit 0 on, then left DRC, right DRC, left MFA, right MFA at bits 3-6 (A2DP) or 1-4 (SCO, VP).
     */
    public static final int GET_MIX_MODE = 0x3118;
    /**
     * Each path takes 3 bytes, so the value is 9 bytes. Only A2DP puts its DRC and MFA bits at
     * 3-6.
     */
    public static final int SET_MIX_MODE = 0x3119;

    /** Tuning mode. Value: flags(1): bit 0 left on, bit 1 right on. */
    public static final int GET_TUNING_MODE = 0x311A;
    public static final int SET_TUNING_MODE = 0x311B;

    /** Test mode. Value: status(1). */
    public static final int GET_TEST_MODE = 0x311C;
    public static final int SET_TEST_MODE = 0x311D;

    /**
     * Back to the factory HA settings. Request: type(1). Reply: status(1) | type(1), that of the
     * request.
     */
    public static final int RESTORE = 0x311F;

    /** Mute. Request: left(1) | right(1). Reply: status(1) | left(1) | right(1). */
    public static final int SET_MUTE = 0x3121;

    /** Howling detection. Value: enable(1) | suppression frame size(2 LE). */
    public static final int GET_HOWLING_DETECTION = 0x3122;
    public static final int SET_HOWLING_DETECTION = 0x3123;

    /** MPO adjustment. Value: bit 0 on, bits 1-7 the adjustment, signed. */
    public static final int GET_MPO_ADJUSTMENT = 0x3124;
    /**
     * Example: byte 0xFD means on with adjustment -2, the signed byte shifted right by one.
     */
    public static final int SET_MPO_ADJUSTMENT = 0x3125;

    /** In-ear detection. Value: on/off(1). */
    public static final int GET_INEAR_DETECTION = 0x3126;
    public static final int SET_INEAR_DETECTION = 0x3127;

    /** Mic control channel. Value: channel(1). */
    public static final int GET_MIC_CONTROL_CHANNEL = 0x3128;
    public static final int SET_MIC_CONTROL_CHANNEL = 0x3129;

    /**
     * Audiogram of the ear that answers (the partner's through RELAY). GET request: no payload.
     * SET request: left index(1) | right index(1) | 7 points; the ear keeps the index of its side.
     * Reply: status(1) | index(1), the compensation index of that ear | 7 points. A point is
     * number(1) | frequency * 100(4 LE) | level * 100(2 LE, signed).
     */
    public static final int GET_AUDIOGRAM = 0x312A;
    /**
     * Example point, 1000 Hz at 25.5 dB: frequency 100000 as A0 86 01 00 and level 2550 as F6 09.
     * A point is 7 bytes, so a reply is 51 bytes.
     */
    public static final int SET_AUDIOGRAM = 0x312B;

    /** Hear-through mode. Value: mode(1). */
    public static final int GET_HEAR_THROUGH_MODE = 0x312C;
    public static final int SET_HEAR_THROUGH_MODE = 0x312D;

    /** Vivid pass-through AFC. Value: on/off(1). */
    public static final int GET_VIVID_PT_AFC = 0x312E;
    public static final int SET_VIVID_PT_AFC = 0x312F;

    /** Vivid pass-through LDNR. Value: on/off(1). */
    public static final int GET_VIVID_PT_LDNR = 0x3130;
    public static final int SET_VIVID_PT_LDNR = 0x3131;

    /**
     * A change made on the device's side, sent on its own as an indication (05 5D).
     * Payload: module id(2 LE), a LorvevelNotifyModuleId value | the new value in the layout of
     * that setting's reply above (e.g. hear-through switch: on/off(1); level or volume: left(1) |
     * right(1)).
     */
    public static final int NOTIFY = 0x3140;

    /**
     * Relay to the partner, the SDK's (as the MMI relay stages use it). Request: the whole inner
     * request frame. The agent answers 05 5B with status(1) (the partner is there or not); the
     * partner's answer follows as an indication (05 5D) of this id whose payload is the whole
     * inner reply frame.
     */
    public static final int RELAY = 0x0D01;

    /** Audiogram points per ear. */
    public static final int AUDIOGRAM_POINTS = 7;

    /**
     * Holds constants only and is never instantiated.
     */
    private HaRaceId() {
    }
}
