// Part of the MBH001 headset stand-in (a device, not the real firmware): its hearing-aid state,
// answering the SDK's hearing-aid RACE commands from that state.
package net.veldemex.nwm.stubs.headset;

/** The hearing-aid side of {@link Mbh001Headset}. */
final class Mbh001HearingAid {
    private final Mbh001Headset headset;

    Mbh001HearingAid(Mbh001Headset headset) {
        this.headset = headset;
    }

    /** The reply body of one hearing-aid command; null: not such a command. */
    byte[] answer(int id, byte[] payload) {
        return null;
    }
}
