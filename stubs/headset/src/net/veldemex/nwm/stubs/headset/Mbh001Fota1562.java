// Part of the MBH001 headset stand-in (a device, not the real firmware): the AB1562 firmware
// update, answering the SDK's AB1562 FOTA RACE commands from its own state.
package net.veldemex.nwm.stubs.headset;

/** The AB1562 firmware update of {@link Mbh001Headset}. */
final class Mbh001Fota1562 {
    private final Mbh001Headset headset;

    Mbh001Fota1562(Mbh001Headset headset) {
        this.headset = headset;
    }

    /** The reply body of one AB1562 FOTA command; null: not such a command. */
    byte[] answer(int id, byte[] payload) {
        return null;
    }
}
