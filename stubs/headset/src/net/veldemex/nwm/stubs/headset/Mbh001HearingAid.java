// Part of the MBH001 headset stand-in (a device, not the real firmware): its hearing-aid state,
// answering the SDK's hearing-aid RACE commands from that state.
package net.veldemex.nwm.stubs.headset;

import com.lorvevel.libha.constant.HaRaceId;
import com.lorvevel.sdk.api.utils.LorvevelNotifyModuleId;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import static net.veldemex.nwm.stubs.headset.Mbh001Headset.STATUS_ERROR;
import static net.veldemex.nwm.stubs.headset.Mbh001Headset.STATUS_OK;
import static net.veldemex.nwm.stubs.headset.Mbh001Headset.ok;

/**
 * The hearing-aid side of {@link Mbh001Headset}, the commands of HaRaceId. Each setting is kept
 * as the value its get answers; a set stores its payload there (a value of the same length) and
 * answers like the get. The headset is the left ear; as an earbud pair (device type 1) the right
 * one is its partner, which keeps its own audiogram and is reached through the relay.
 */
public final class Mbh001HearingAid {
    private static final int MODES = 4;

    private final Mbh001Headset headset;
    /** The value of each setting, by the id of its get. */
    private final Map<Integer, byte[]> values = new HashMap<>();
    private final byte[][] modeTables = new byte[MODES][2];
    /** Calibration: left then right, at the ten frequencies of GET_SPEAKER_REF_TABLE. */
    private final byte[] speakerRefTable = {90, 92, 94, 95, 96, 96, 94, 92, 88, 80, 91, 92, 94, 95, 96, 95, 94, 91, 88, 81};
    /** Each ear's audiogram: its index, then the points (left: this one; right: the partner). */
    private final byte[] leftAudiogram = new byte[1 + 7 * HaRaceId.AUDIOGRAM_POINTS];
    private final byte[] rightAudiogram = new byte[1 + 7 * HaRaceId.AUDIOGRAM_POINTS];
    private boolean partnerAnswering = true;

    Mbh001HearingAid(Mbh001Headset headset) {
        this.headset = headset;
        restore();
    }

    /** The hearing aid of the headset. */
    public static Mbh001HearingAid of(Mbh001Headset headset) {
        return headset.hearingAid;
    }

    /** While false, the partner takes relayed commands but never answers (e.g. out of range). */
    public void setPartnerAnswering(boolean partnerAnswering) {
        synchronized (headset) {
            this.partnerAnswering = partnerAnswering;
        }
    }

    /** The wearer switches hear-through on the headset itself: kept, and told to the app. */
    public void switchHearThrough(int onOff) {
        synchronized (headset) {
            values.put(HaRaceId.GET_HEAR_THROUGH_SWITCH, new byte[]{(byte) onOff});
            int module = LorvevelNotifyModuleId.NOTIFY_HEAR_THROUGH_SWITCH.getValue();
            headset.push(HaRaceId.NOTIFY, new byte[]{(byte) module, (byte) (module >> 8), (byte) onOff});
        }
    }

    /** The factory settings. */
    private void restore() {
        values.clear();
        values.put(HaRaceId.GET_HEAR_THROUGH_SWITCH, new byte[]{0});
        // level, mode and volume counts; level sync, left and right level; the same for volume
        values.put(HaRaceId.GET_VOLUME_LEVEL, new byte[]{4, MODES, 16, 1, 1, 1, 1, 8, 8});
        values.put(HaRaceId.GET_MODE_INDEX, new byte[]{0});
        values.put(HaRaceId.GET_AEA, new byte[]{0, 10});
        values.put(HaRaceId.GET_WNR, new byte[]{0});
        values.put(HaRaceId.GET_BEAMFORMING, new byte[]{0});
        values.put(HaRaceId.GET_AFC, new byte[]{3});
        values.put(HaRaceId.GET_INR, new byte[]{0, 0, 0, 0});
        values.put(HaRaceId.GET_USER_EQ, new byte[2 + 2 * 51]);
        values.put(HaRaceId.GET_PURETONE, new byte[]{0, (byte) 0xE8, 0x03, -20, (byte) 0xE8, 0x03, -20});
        values.put(HaRaceId.GET_MIX_MODE, new byte[9]);
        values.put(HaRaceId.GET_TUNING_MODE, new byte[]{0});
        values.put(HaRaceId.GET_TEST_MODE, new byte[]{0});
        values.put(HaRaceId.SET_MUTE - 1, new byte[]{0, 0});
        values.put(HaRaceId.GET_HOWLING_DETECTION, new byte[]{0, 0x40, 0});
        values.put(HaRaceId.GET_MPO_ADJUSTMENT, new byte[]{0});
        values.put(HaRaceId.GET_INEAR_DETECTION, new byte[]{1});
        values.put(HaRaceId.GET_MIC_CONTROL_CHANNEL, new byte[]{0});
        values.put(HaRaceId.GET_HEAR_THROUGH_MODE, new byte[]{0});
        values.put(HaRaceId.GET_VIVID_PT_AFC, new byte[]{0});
        values.put(HaRaceId.GET_VIVID_PT_LDNR, new byte[]{0});
        for (byte[] table : modeTables) {
            Arrays.fill(table, (byte) 0);
        }
    }

    /** The reply body of one hearing-aid command; null: not such a command. */
    byte[] answer(int id, byte[] payload) {
        boolean refusing = headset.isRefusingChanges();
        switch (id) {
            case HaRaceId.RELAY:
                return relay(payload);
            case HaRaceId.SET_VOLUME_LEVEL: {
                byte[] value = values.get(HaRaceId.GET_VOLUME_LEVEL);
                if (refusing || payload.length != 6) {
                    return new byte[]{STATUS_ERROR};
                }
                // sync switches always; an index pair unless it is 0xFF 0xFF
                for (int i = 0; i < 6; i += 3) {
                    value[3 + i] = payload[i];
                    if (payload[i + 1] != (byte) 0xFF || payload[i + 2] != (byte) 0xFF) {
                        value[4 + i] = payload[i + 1];
                        value[5 + i] = payload[i + 2];
                    }
                }
                return ok(value);
            }
            case HaRaceId.GET_MODE_TABLE:
            case HaRaceId.SET_MODE_TABLE: {
                boolean isSet = id == HaRaceId.SET_MODE_TABLE;
                int index = payload.length > 0 ? payload[0] & 0xFF : MODES;
                if (index >= MODES || payload.length != (isSet ? 4 : 1) || (isSet && refusing)) {
                    return new byte[]{STATUS_ERROR};
                }
                if (isSet) {
                    System.arraycopy(payload, 2, modeTables[index], 0, 2);
                    if (payload[1] == 1) {
                        values.put(HaRaceId.GET_MODE_INDEX, new byte[]{(byte) index});
                    }
                }
                return ok(new byte[]{(byte) index, modeTables[index][0], modeTables[index][1]});
            }
            case HaRaceId.GET_SPEAKER_REF_TABLE:
                return ok(speakerRefTable);
            case HaRaceId.RESTORE:
                if (refusing || payload.length != 1) {
                    return new byte[]{STATUS_ERROR};
                }
                restore();
                return ok(payload);
            case HaRaceId.GET_AUDIOGRAM:
            case HaRaceId.SET_AUDIOGRAM:
                return audiogram(id, payload, leftAudiogram, 0);
            default: {
                // a get (even id) or its set (the next id) of a kept value
                byte[] value = values.get(id & ~1);
                if (value == null || (id & 0xFF00) != (HaRaceId.GET_HEAR_THROUGH_SWITCH & 0xFF00)) {
                    return null;
                }
                if ((id & 1) == 1) {
                    if (refusing || payload.length != value.length) {
                        return new byte[]{STATUS_ERROR};
                    }
                    value = payload.clone();
                    values.put(id & ~1, value);
                }
                return ok(value);
            }
        }
    }

    /** An ear's audiogram: read, or set from left index | right index | points (it keeps its side's index). */
    private byte[] audiogram(int id, byte[] payload, byte[] kept, int side) {
        if (id == HaRaceId.SET_AUDIOGRAM) {
            if (headset.isRefusingChanges() || payload.length != 1 + kept.length) {
                return new byte[]{STATUS_ERROR};
            }
            kept[0] = payload[side];
            System.arraycopy(payload, 2, kept, 1, kept.length - 1);
        }
        return ok(kept);
    }

    /**
     * A command for the partner, as a whole frame: the agent answers whether the partner is there;
     * the partner's answer follows as an indication carrying its reply frame.
     */
    private byte[] relay(byte[] inner) {
        int id = inner.length >= 6 ? (inner[4] & 0xFF) | (inner[5] & 0xFF) << 8 : -1;
        if (headset.getDeviceType() != 1 || (id != HaRaceId.GET_AUDIOGRAM && id != HaRaceId.SET_AUDIOGRAM)) {
            return new byte[]{STATUS_ERROR};
        }
        byte[] body = audiogram(id, Arrays.copyOfRange(inner, 6, inner.length), rightAudiogram, 1);
        if (partnerAnswering) {
            headset.push(HaRaceId.RELAY, Mbh001Headset.frame(id, body));
        }
        return new byte[]{STATUS_OK};
    }
}
