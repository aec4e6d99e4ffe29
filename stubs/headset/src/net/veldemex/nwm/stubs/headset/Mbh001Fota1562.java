// Part of the MBH001 headset stand-in (a device, not the real firmware): the AB1562 firmware
// update, answering the SDK's AB1562 FOTA RACE commands from its own state.
package net.veldemex.nwm.stubs.headset;

import com.lorvevel.libfota1562.constant.Fota1562RaceId;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

import static net.veldemex.nwm.stubs.headset.Mbh001Headset.STATUS_ERROR;
import static net.veldemex.nwm.stubs.headset.Mbh001Headset.STATUS_OK;
import static net.veldemex.nwm.stubs.headset.Mbh001Headset.imageVersion;
import static net.veldemex.nwm.stubs.headset.Mbh001Headset.int32;

/**
 * The AB1562 firmware update of {@link Mbh001Headset}, the commands of Fota1562RaceId. Its flash
 * has no room for a firmware image beside its file system: a firmware image START erases the file
 * system (state 01 01), the firmware's COMMIT reboots into it with the file system still to come
 * (02 22), and a file-system image's COMMIT brings the file system back (00 00) and reboots. Each
 * image is kept as START announces it, taken in order and checked for size, CRC-32 and the header
 * of its kind on CHECK.
 */
final class Mbh001Fota1562 {
    /** A file-system image opens with this text and its version, ending the first line. */
    static final String FILE_SYSTEM_HEADER = "MBH001 file system ";

    private final Mbh001Headset headset;
    /** The file system's version; null while it is erased. */
    private String fileSystemVersion = "1.0.0";
    private byte[] state = {0x00, 0x00};
    // The image START announced, the part received, and the version a checked image carries.
    private byte kind = -1;
    private int size;
    private int crc;
    private final ByteArrayOutputStream image = new ByteArrayOutputStream();
    private String checkedVersion;

    Mbh001Fota1562(Mbh001Headset headset) {
        this.headset = headset;
    }

    /** The reply body of one AB1562 FOTA command; null: not such a command. */
    byte[] answer(int id, byte[] payload) {
        switch (id) {
            case Fota1562RaceId.GET_FOTA_INFO: {
                byte[] version = headset.getFirmwareVersion().getBytes(StandardCharsets.UTF_8);
                byte[] body = new byte[4 + version.length];
                body[0] = STATUS_OK;
                body[1] = 1;
                body[2] = state[0];
                body[3] = state[1];
                System.arraycopy(version, 0, body, 4, version.length);
                return body;
            }
            case Fota1562RaceId.GET_ROFS_VERSION: {
                // A headset has no partner: only the agent answers.
                if (payload.length != 1 || payload[0] != 0 || fileSystemVersion == null) {
                    return new byte[]{STATUS_ERROR};
                }
                byte[] version = fileSystemVersion.getBytes(StandardCharsets.UTF_8);
                byte[] body = new byte[1 + version.length];
                body[0] = STATUS_OK;
                System.arraycopy(version, 0, body, 1, version.length);
                return body;
            }
            case Fota1562RaceId.START:
                endImage();
                if (payload.length != 9 || payload[0] < 0 || payload[0] > 1 || int32(payload, 1) <= 0) {
                    return new byte[]{STATUS_ERROR};
                }
                kind = payload[0];
                size = int32(payload, 1);
                crc = int32(payload, 5);
                if (kind == Fota1562RaceId.IMAGE_FIRMWARE) {
                    fileSystemVersion = null;
                    state = new byte[]{0x01, 0x01};
                }
                return new byte[]{STATUS_OK};
            case Fota1562RaceId.DATA: {
                if (payload.length < 4) {
                    return new byte[]{STATUS_ERROR};
                }
                int offset = int32(payload, 0);
                int length = payload.length - 4;
                boolean taken = kind >= 0 && checkedVersion == null && offset == image.size()
                        && length > 0 && length <= Fota1562RaceId.DATA_CHUNK_SIZE && length <= size - offset;
                if (taken) {
                    image.write(payload, 4, length);
                }
                return new byte[]{taken ? STATUS_OK : STATUS_ERROR, payload[0], payload[1], payload[2], payload[3]};
            }
            case Fota1562RaceId.CHECK: {
                byte[] received = image.toByteArray();
                CRC32 check = new CRC32();
                check.update(received);
                String version = imageVersion(received, kind == Fota1562RaceId.IMAGE_FIRMWARE
                        ? Mbh001Headset.IMAGE_HEADER : FILE_SYSTEM_HEADER);
                if (kind < 0 || received.length != size || (int) check.getValue() != crc || version == null) {
                    return new byte[]{STATUS_ERROR};
                }
                checkedVersion = version;
                return new byte[]{STATUS_OK};
            }
            case Fota1562RaceId.COMMIT: {
                if (checkedVersion == null) {
                    return new byte[]{STATUS_ERROR};
                }
                String firmwareVersion = headset.getFirmwareVersion();
                if (kind == Fota1562RaceId.IMAGE_FIRMWARE) {
                    firmwareVersion = checkedVersion;
                    state = new byte[]{0x02, 0x22};
                } else {
                    fileSystemVersion = checkedVersion;
                    state = new byte[]{0x00, 0x00};
                }
                headset.rebootAfterReply(firmwareVersion);
                endImage();
                return new byte[]{STATUS_OK};
            }
            case Fota1562RaceId.CANCEL:
                endImage();
                return new byte[]{STATUS_OK};
            default:
                return null;
        }
    }

    private void endImage() {
        kind = -1;
        image.reset();
        checkedVersion = null;
    }
}
