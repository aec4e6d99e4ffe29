// Stand-in for the MBH001 headset (a device, not the real firmware): a simulated headset that
// answers the app through Robolectric's Bluetooth shadows, for the tests and the start command.
// It keeps its own state and computes every answer from the request and that state.
package net.veldemex.nwm.stubs.headset;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.lorvevel.libbase.constant.RaceId;
import com.lorvevel.libfota155x.constant.FotaRaceId;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.zip.CRC32;

import static org.robolectric.Shadows.shadowOf;

/**
 * A simulated MBH001. {@link #putInReach} registers it with the shadows: it is bonded or bondable,
 * classic discovery and the BLE scan see it, the SDK's RFCOMM socket reaches it (RACE frames) and
 * so do the app's GATT client and the SDK's BLE link (see {@link Mbh001GattServer}). One headset at
 * a time: Robolectric hands every RFCOMM socket out from one place.
 */
public final class Mbh001Headset {
    /** Serial Port Profile, as a SIG short UUID. */
    static final UUID SPP_UUID = Mbh001GattServer.sigUuid(0x1101);
    private static final long TICK_MS = 5;
    private static final long REBOOT_MS = 1000;
    /** From the COMMIT reply to the reboot: the reply goes out before the link drops. */
    private static final long COMMIT_TO_REBOOT_MS = 200;
    static final byte STATUS_OK = 0x00;
    static final byte STATUS_ERROR = (byte) 0xFF;
    private static final int MAX_NAME_BYTES = 30;

    // The app's own RACE commands (RaceRequest.kt); the SDK's own are in RaceId.
    static final int GET_FIRMWARE_REVISION = 0x0005;
    static final int SET_SERIAL_NUMBER = 0x0010;
    static final int GET_SERIAL_NUMBER = 0x0011;
    static final int SET_DEVICE_COLOR = 0x0037;
    static final int GET_DEVICE_COLOR = 0x0038;
    static final int GET_BATTERY_LEVEL = 0x0073;
    static final int GET_CHARGING_COLOR = 0x0080;
    static final int SET_CHARGING_COLOR = 0x0081;
    static final int GET_MUTE_REMINDER_PROMPT = 0x0082;
    static final int SET_MUTE_REMINDER_PROMPT = 0x0083;
    static final int GET_EQ_INFO = 0x0084;
    static final int SET_EQ_PARAM = 0x0085;
    static final int GET_MULTIPOINT = 0x0088;
    static final int SET_MULTIPOINT = 0x0089;
    static final int GET_INTELLIGENT_MIC = 0x008A;
    static final int SET_INTELLIGENT_MIC = 0x008B;
    static final int GET_AUTO_POWER_OFF_TIME = 0x008C;
    static final int SET_AUTO_POWER_OFF_TIME = 0x008D;

    /**
     * A firmware image opens with this text and its version, ending the first line, e.g.
     * "MBH001 firmware 1.0.2\n"; the image bytes follow.
     */
    static final String IMAGE_HEADER = "MBH001 firmware ";

    // State.
    private final String address;
    private String name;
    private String chipName = "AB1585";
    private int deviceType = 0;
    private String firmwareVersion;
    private int batteryLevel = 80;
    private String serialNumber;
    private int chargingColor = 0;
    private boolean muteReminder = true;
    private boolean multipoint = false;
    private boolean intelligentMic = false;
    private int autoPowerOffTime = 2;
    private final byte[] eq = {59, 61, 22, 94, 61, 22, 114, 61, 22, (byte) 146, 61, 22, (byte) 181, 61, 22};
    private int deviceColor = 0;
    final String vendorId = "0000";
    final String productId = "0000";
    final String modelNumber = "MBH001";
    final String manufacturerName = "Veldemex";
    final String hardwareRevision = "1.0";
    private boolean bonded = false;
    private boolean bondable = true;
    private boolean gattAvailable = true;
    private boolean refusingChanges = false;
    private String failingGattStep;
    private boolean ignoringConnects = false;

    // Presence.
    private Context context;
    private Object environment;
    private BluetoothAdapter adapter;
    private BluetoothDevice device;
    private Mbh001GattServer gattServer;
    final Mbh001HearingAid hearingAid = new Mbh001HearingAid(this);
    final Mbh001Fota1562 fota1562 = new Mbh001Fota1562(this);
    private volatile boolean inReach;
    private volatile boolean rebooting;
    private long rebootUntil;
    private String nextFirmwareVersion;
    private Thread loop;

    // Firmware update: the image announced by START, the part received, and the version a
    // checked image carries (null until CHECK passes); after COMMIT, the version to reboot into
    // and when.
    private int updateSize = -1;
    private int updateCrc;
    private final ByteArrayOutputStream updateImage = new ByteArrayOutputStream();
    private String updateVersion;
    private String rebootAfterCommit;
    private long rebootAfterCommitAt;

    // SPP link: the socket the SDK's next connect gets, and whether that connect happened.
    private BluetoothSocket socket;
    private boolean linkUp;
    private final ByteArrayOutputStream rx = new ByteArrayOutputStream();
    /** Indications the headset sends on its own, out with the next SPP write. */
    private final ByteArrayOutputStream pushes = new ByteArrayOutputStream();
    private boolean seenDiscovering;
    private final Set<ScanCallback> answeredScans = new HashSet<>();

    public Mbh001Headset(String address, String name, String firmwareVersion) {
        this.address = address.toUpperCase(Locale.ROOT);
        this.name = name;
        this.firmwareVersion = firmwareVersion;
        this.serialNumber = "SN" + this.address.replace(":", "").substring(6);
    }

    //region Presence

    /** Makes the headset reachable: registered with the shadows, discoverable and connectable. */
    public synchronized void putInReach(Context context) {
        this.context = context.getApplicationContext();
        environment = RuntimeEnvironment.getApplication();
        adapter = this.context.getSystemService(BluetoothManager.class).getAdapter();
        device = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice shadow = shadowOf(device);
        shadow.setName(name);
        shadow.setType(BluetoothDevice.DEVICE_TYPE_DUAL);
        shadow.setCreatedBond(bondable);
        shadow.setBondState(bonded ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE);
        if (gattServer == null) {
            gattServer = new Mbh001GattServer(this);
        }
        shadow.setGattConnectionInterceptor(gattServer::onNewGattConnection);
        syncBondedDevices();
        inReach = true;
        rebooting = false;
        if (socket == null) {
            installSocket();
        }
        if (loop == null) {
            loop = new Thread(this::run, "Mbh001Headset " + address);
            loop.setDaemon(true);
            loop.start();
        }
    }

    /** Takes the headset out of reach: its links drop and nothing finds or reaches it any more. */
    public void goAway() {
        synchronized (this) {
            inReach = false;
            rebooting = false;
        }
        dropLinks();
    }

    /**
     * Restarts the headset: its links drop, it is out of reach for a moment, then it is
     * connectable again and reports the given firmware version. The firmware-update commit
     * ends here.
     */
    public void reboot(String newFirmwareVersion) {
        synchronized (this) {
            nextFirmwareVersion = newFirmwareVersion;
            rebooting = true;
            rebootUntil = now() + REBOOT_MS;
        }
        dropLinks();
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public boolean isInReach() {
        return inReach && !rebooting;
    }

    /** Whether the SDK's SPP link to the headset is up. */
    public synchronized boolean isLinked() {
        return linkUp;
    }

    public boolean isGattConnected() {
        return gattServer != null && gattServer.isConnected();
    }

    private void dropLinks() {
        BluetoothSocket dropped;
        synchronized (this) {
            dropped = socket;
            endLink();
            // A closed socket is what the SDK's next connect gets until the headset is back.
            if (dropped != null) {
                closeQuietly(dropped);
            }
        }
        if (gattServer != null) {
            gattServer.disconnectAll();
        }
    }

    @SuppressWarnings("deprecation")
    private void run() {
        Thread self = Thread.currentThread();
        while (true) {
            String committedVersion = null;
            synchronized (this) {
                // A test that ended (a new or no application) ends the headset too; the field is
                // read, as getApplication() could create an application from this thread.
                if (loop != self || environment != RuntimeEnvironment.application) {
                    if (loop == self) {
                        loop = null;
                    }
                    return;
                }
                if (rebooting && now() >= rebootUntil) {
                    rebooting = false;
                    firmwareVersion = nextFirmwareVersion;
                    installSocket();
                }
                if (rebootAfterCommit != null && now() >= rebootAfterCommitAt) {
                    committedVersion = rebootAfterCommit;
                    rebootAfterCommit = null;
                }
            }
            if (committedVersion != null) {
                reboot(committedVersion);
            }
            if (isInReach()) {
                serveSpp();
                watchDiscovery();
                watchScans();
                syncBondedDevices();
            } else {
                seenDiscovering = false;
                answeredScans.clear();
            }
            if (gattServer != null) {
                gattServer.tick();
            }
            try {
                Thread.sleep(TICK_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Real time in ms: the headset runs beside the app, not on Robolectric's clock. */
    static long now() {
        return System.nanoTime() / 1_000_000;
    }

    /** Classic discovery: while the app discovers, the adapter reports it started and found us. */
    private void watchDiscovery() {
        boolean discovering = adapter.isDiscovering();
        if (discovering && !seenDiscovering) {
            // ACTION_FOUND goes out without EXTRA_CLASS, and no ACTION_DISCOVERY_FINISHED ever
            // follows from the headset. Android's stack puts EXTRA_CLASS on every ACTION_FOUND and
            // broadcasts ACTION_DISCOVERY_FINISHED when discovery ends.
            context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
            context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                    .putExtra(BluetoothDevice.EXTRA_NAME, getName()));
        }
        seenDiscovering = discovering;
    }

    /** BLE: each scan the app runs whose filters let our advertisement through gets it once. */
    private void watchScans() {
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            return;
        }
        Set<ScanCallback> active = new HashSet<>();
        for (ShadowBluetoothLeScanner.ScanParams params : new ArrayList<>(shadowOf(scanner).getActiveScans())) {
            final ScanCallback callback = params.scanCallback();
            if (callback == null) {
                continue;
            }
            active.add(callback);
            final ScanResult result = scanResult();
            if (!answeredScans.contains(callback) && passes(params.scanFilters(), result)) {
                answeredScans.add(callback);
                new Handler(Looper.getMainLooper()).post(() -> callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result));
            }
        }
        answeredScans.retainAll(active);
    }

    private static boolean passes(List<ScanFilter> filters, ScanResult result) {
        if (filters == null || filters.isEmpty()) {
            return true;
        }
        for (ScanFilter filter : filters) {
            if (filter.matches(result)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The advertisement with its scan response: the custom GATT service in the service list, its
     * service data opening with the device colour (0 black, 1 gray: what BTScanner classifies by),
     * and the name.
     */
    @SuppressWarnings("deprecation")
    private ScanResult scanResult() {
        byte[] service = littleEndian(Mbh001GattServer.CUSTOM_SERVICE);
        byte[] nameBytes = getName().getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(new byte[]{2, 0x01, 0x06}, 0, 3);
        record.write(1 + service.length);
        record.write(0x07);
        record.write(service, 0, service.length);
        record.write(2 + service.length);
        record.write(0x21);
        record.write(service, 0, service.length);
        record.write(getDeviceColor());
        record.write(1 + nameBytes.length);
        record.write(0x09);
        record.write(nameBytes, 0, nameBytes.length);
        // The RSSI is fixed at -50, and each scan gets this one result. A real scan with
        // CALLBACK_TYPE_ALL_MATCHES reports every advertisement it hears, each with the strength
        // it measured.
        return new ScanResult(device, ScanRecord.parseFromBytes(record.toByteArray()), -50, SystemClock.elapsedRealtimeNanos());
    }

    private static byte[] littleEndian(UUID uuid) {
        byte[] bytes = new byte[16];
        for (int i = 0; i < 8; i++) {
            bytes[i] = (byte) (uuid.getLeastSignificantBits() >> (8 * i));
            bytes[8 + i] = (byte) (uuid.getMostSignificantBits() >> (8 * i));
        }
        return bytes;
    }

    /** Keeps the adapter's bonded set in step with the bond (also one the app made by createBond). */
    private void syncBondedDevices() {
        Set<BluetoothDevice> current = adapter.getBondedDevices();
        Set<BluetoothDevice> bondedDevices = current == null ? new HashSet<>() : new HashSet<>(current);
        boolean isBonded = device.getBondState() == BluetoothDevice.BOND_BONDED;
        if (current == null || bondedDevices.contains(device) != isBonded) {
            if (isBonded) {
                bondedDevices.add(device);
            } else {
                bondedDevices.remove(device);
            }
            shadowOf(adapter).setBondedDevices(bondedDevices);
        }
    }

    //endregion

    //region SPP

    /** Puts a fresh socket where the SDK's next RFCOMM connect takes it. */
    private synchronized void installSocket() {
        ShadowBluetoothDevice.reset();
        try {
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        linkUp = false;
        rx.reset();
        pushes.reset();
    }

    /** Ends the link from the headset's side: the SDK reads the end of the stream. */
    private void endLink() {
        if (socket != null && linkUp) {
            closeQuietly(shadowOf(socket).getInputStreamFeeder());
            closeQuietly(shadowOf(socket).getOutputStreamSink());
        }
        socket = null;
        linkUp = false;
        rx.reset();
        pushes.reset();
    }

    private void serveSpp() {
        BluetoothSocket served = null;
        try {
            byte[] replies;
            synchronized (this) {
                served = socket;
                if (served == null) {
                    return;
                }
                if (!linkUp) {
                    if (!served.isConnected()) {
                        return;
                    }
                    linkUp = true;
                }
                if (!served.isConnected()) {
                    // The SDK closed the link; the headset stays connectable.
                    endLink();
                    installSocket();
                    return;
                }
                InputStream in = shadowOf(served).getOutputStreamSink();
                int count = in.available();
                if (count > 0) {
                    byte[] data = new byte[count];
                    count = in.read(data);
                    rx.write(data, 0, count);
                }
                byte[] answers = answerFrames(rx);
                pushes.write(answers, 0, answers.length);
                replies = pushes.toByteArray();
                pushes.reset();
            }
            if (replies.length > 0) {
                OutputStream out = shadowOf(served).getInputStreamFeeder();
                out.write(replies);
                out.flush();
            }
        } catch (IOException e) {
            // The link broke; a dropped one (socket changed meanwhile) is left as it is.
            synchronized (this) {
                if (socket == served) {
                    endLink();
                    installSocket();
                }
            }
        }
    }

    /** Takes the whole frames out of the received bytes (SPP's or a GATT link's) and returns the replies to them. */
    byte[] answerFrames(ByteArrayOutputStream rx) {
        byte[] buffer = rx.toByteArray();
        ByteArrayOutputStream replies = new ByteArrayOutputStream();
        int start = 0;
        while (buffer.length - start >= 4) {
            int length = (buffer[start + 2] & 0xFF) | ((buffer[start + 3] & 0xFF) << 8);
            if (buffer[start] != RaceId.RACE_CHANNEL || length < 2) {
                start++;
                continue;
            }
            if (buffer.length - start < 4 + length) {
                break;
            }
            byte type = buffer[start + 1];
            int id = (buffer[start + 4] & 0xFF) | ((buffer[start + 5] & 0xFF) << 8);
            byte[] payload = Arrays.copyOfRange(buffer, start + 6, start + 4 + length);
            start += 4 + length;
            if (type == RaceId.TYPE_CMD || type == RaceId.TYPE_CMD_NO_RESP) {
                byte[] body = answer(id, payload);
                if (type == RaceId.TYPE_CMD) {
                    byte[] frame = frame(id, body);
                    replies.write(frame, 0, frame.length);
                }
            }
        }
        rx.reset();
        rx.write(buffer, start, buffer.length - start);
        return replies.toByteArray();
    }

    /**
     * Sends an indication (05 5D) on the headset's own, with the next SPP write; dropped when no
     * link is up.
     */
    public synchronized void push(int id, byte[] body) {
        if (linkUp) {
            byte[] frame = frame(RaceId.TYPE_INDICATION, id, body);
            pushes.write(frame, 0, frame.length);
        }
    }

    /** A reply frame: 05 5B length id body, length = 2 + body length, both little-endian. */
    static byte[] frame(int id, byte[] body) {
        return frame(RaceId.TYPE_RESP, id, body);
    }

    static byte[] frame(byte type, int id, byte[] body) {
        int length = 2 + body.length;
        byte[] frame = new byte[4 + length];
        frame[0] = RaceId.RACE_CHANNEL;
        frame[1] = type;
        frame[2] = (byte) length;
        frame[3] = (byte) (length >> 8);
        frame[4] = (byte) id;
        frame[5] = (byte) (id >> 8);
        System.arraycopy(body, 0, frame, 6, body.length);
        return frame;
    }

    //endregion

    //region RACE

    /** The reply body of one command, from the command and the state. */
    synchronized byte[] answer(int id, byte[] payload) {
        switch (id) {
            // The SDK's own queries (RaceId): a status byte, then the value.
            case RaceId.GET_CHIP_NAME:
                return ok(chipName.getBytes(StandardCharsets.US_ASCII));
            case RaceId.GET_DEVICE_TYPE:
                return ok((byte) deviceType);
            case RaceId.GET_NVDM_VERSION:
                // This headset keeps no NVDM version.
                return new byte[]{STATUS_ERROR};
            case RaceId.GET_DEVICE_ROLE:
                // A headset on its own is always the agent.
                return ok((byte) 0x40);
            case RaceId.GET_DEVICE_INFO:
                return ok(strings(vendorId, productId, modelNumber, address.replace(":", ""), address, name, firmwareVersion));
            case RaceId.GET_BATTERY:
                return ok((byte) batteryLevel);
            case RaceId.SET_DEVICE_NAME: {
                String newName = new String(payload, StandardCharsets.UTF_8);
                if (refusingChanges || payload.length == 0 || payload.length > MAX_NAME_BYTES
                        || !Arrays.equals(newName.getBytes(StandardCharsets.UTF_8), payload)) {
                    return new byte[]{STATUS_ERROR};
                }
                setName(newName);
                return new byte[]{STATUS_OK};
            }
            case RaceId.GET_TWS_STATUS:
                // Only earbuds have a partner; the agent side is the left one.
                return ok((byte) (deviceType == 1 ? 1 : 0), (byte) 0);
            case RaceId.GET_FEATURE_CAPABILITY:
                return ok();

            // The app's own commands (RaceRequest.kt): Get bodies carry the value, Set bodies a status.
            case GET_FIRMWARE_REVISION:
                return firmwareRevision();
            case GET_BATTERY_LEVEL:
                return new byte[]{(byte) batteryLevel, (byte) (batteryLevel >> 8)};
            case GET_CHARGING_COLOR:
                return new byte[]{(byte) chargingColor};
            case SET_CHARGING_COLOR:
                return set(payload, 5, value -> chargingColor = value);
            case GET_MUTE_REMINDER_PROMPT:
                return new byte[]{(byte) (muteReminder ? 1 : 0)};
            case SET_MUTE_REMINDER_PROMPT:
                return set(payload, 1, value -> muteReminder = value == 1);
            case GET_MULTIPOINT:
                return new byte[]{(byte) (multipoint ? 1 : 0)};
            case SET_MULTIPOINT:
                return set(payload, 1, value -> multipoint = value == 1);
            case GET_INTELLIGENT_MIC:
                return new byte[]{(byte) (intelligentMic ? 1 : 0)};
            case SET_INTELLIGENT_MIC:
                return set(payload, 1, value -> intelligentMic = value == 1);
            case GET_AUTO_POWER_OFF_TIME:
                return new byte[]{(byte) autoPowerOffTime};
            case SET_AUTO_POWER_OFF_TIME:
                return set(payload, 4, value -> autoPowerOffTime = value);
            case GET_EQ_INFO:
                return ok(eq);
            case SET_EQ_PARAM:
                return new byte[]{setEqBand(payload) ? STATUS_OK : STATUS_ERROR};
            case GET_SERIAL_NUMBER:
                return ok(serialNumber.getBytes(StandardCharsets.UTF_8));
            case SET_SERIAL_NUMBER: {
                String newSerial = new String(payload, StandardCharsets.UTF_8);
                if (refusingChanges || payload.length == 0
                        || !Arrays.equals(newSerial.getBytes(StandardCharsets.UTF_8), payload)) {
                    return new byte[]{STATUS_ERROR};
                }
                serialNumber = newSerial;
                return new byte[]{STATUS_OK};
            }
            case GET_DEVICE_COLOR:
                return new byte[]{(byte) deviceColor};
            case SET_DEVICE_COLOR:
                return set(payload, 1, value -> deviceColor = value);
            default: {
                byte[] body = answerFirmwareUpdate(id, payload);
                if (body == null) {
                    body = hearingAid.answer(id, payload);
                }
                if (body == null) {
                    body = fota1562.answer(id, payload);
                }
                return body != null ? body : new byte[]{STATUS_ERROR};
            }
        }
    }

    /**
     * Firmware update (FOTA), the commands of FotaRaceId: the headset keeps the image START
     * announces, takes its chunks in order, checks size and CRC-32 on CHECK and, a moment after
     * answering COMMIT, reboots into the version the image carries (the run loop calls reboot(),
     * which drops the link). Null: not such a command.
     */
    private byte[] answerFirmwareUpdate(int id, byte[] payload) {
        switch (id) {
            case FotaRaceId.GET_FW_VERSION:
                // A headset has no partner: only the agent answers.
                if (payload.length != 1 || payload[0] != 0) {
                    return new byte[]{STATUS_ERROR};
                }
                byte[] version = firmwareVersion.getBytes(StandardCharsets.UTF_8);
                byte[] body = new byte[2 + version.length];
                body[0] = STATUS_OK;
                body[1] = payload[0];
                System.arraycopy(version, 0, body, 2, version.length);
                return body;
            case FotaRaceId.START:
                endUpdate();
                if (payload.length != 8 || int32(payload, 0) <= 0) {
                    return new byte[]{STATUS_ERROR};
                }
                updateSize = int32(payload, 0);
                updateCrc = int32(payload, 4);
                return new byte[]{STATUS_OK};
            case FotaRaceId.DATA: {
                if (payload.length < 4) {
                    return new byte[]{STATUS_ERROR};
                }
                int offset = int32(payload, 0);
                int length = payload.length - 4;
                boolean taken = updateSize > 0 && updateVersion == null && offset == updateImage.size()
                        && length > 0 && length <= FotaRaceId.DATA_CHUNK_SIZE && length <= updateSize - offset;
                if (taken) {
                    updateImage.write(payload, 4, length);
                }
                return new byte[]{taken ? STATUS_OK : STATUS_ERROR, payload[0], payload[1], payload[2], payload[3]};
            }
            case FotaRaceId.CHECK: {
                byte[] image = updateImage.toByteArray();
                CRC32 crc = new CRC32();
                crc.update(image);
                String carried = imageVersion(image, IMAGE_HEADER);
                if (updateSize <= 0 || image.length != updateSize || (int) crc.getValue() != updateCrc
                        || carried == null) {
                    return new byte[]{STATUS_ERROR};
                }
                updateVersion = carried;
                return new byte[]{STATUS_OK};
            }
            case FotaRaceId.COMMIT:
                if (updateVersion == null) {
                    return new byte[]{STATUS_ERROR};
                }
                rebootAfterReply(updateVersion);
                endUpdate();
                return new byte[]{STATUS_OK};
            case FotaRaceId.CANCEL:
                endUpdate();
                return new byte[]{STATUS_OK};
            default:
                return null;
        }
    }

    private void endUpdate() {
        updateSize = -1;
        updateImage.reset();
        updateVersion = null;
    }

    /**
     * Reboots into the given firmware version a moment after the reply being answered has gone
     * out (the run loop calls reboot()); called from answer(), under the headset's lock.
     */
    void rebootAfterReply(String version) {
        rebootAfterCommit = version;
        rebootAfterCommitAt = now() + COMMIT_TO_REBOOT_MS;
    }

    /** The version an image carries on its first line after the header; null if it has none. */
    static String imageVersion(byte[] image, String header) {
        int end = 0;
        while (end < image.length && image[end] != '\n') {
            end++;
        }
        String line = new String(image, 0, end, StandardCharsets.UTF_8);
        if (end == image.length || !line.startsWith(header) || line.length() == header.length()) {
            return null;
        }
        return line.substring(header.length());
    }

    static int int32(byte[] bytes, int offset) {
        return (bytes[offset] & 0xFF) | (bytes[offset + 1] & 0xFF) << 8
                | (bytes[offset + 2] & 0xFF) << 16 | (bytes[offset + 3] & 0xFF) << 24;
    }

    /** "maj.min.patch" (a leading v allowed) as three bytes; 0xFF when the version has no such form. */
    private byte[] firmwareRevision() {
        String[] parts = firmwareVersion.replaceFirst("^[vV]", "").split("\\.");
        if (parts.length < 3) {
            return new byte[]{STATUS_ERROR};
        }
        byte[] body = new byte[3];
        for (int i = 0; i < 3; i++) {
            try {
                int value = Integer.parseInt(parts[i]);
                if (value < 0 || value > (i == 0 ? 127 : 255)) {
                    return new byte[]{STATUS_ERROR};
                }
                body[i] = (byte) value;
            } catch (NumberFormatException e) {
                return new byte[]{STATUS_ERROR};
            }
        }
        return body;
    }

    private interface Setter {
        void apply(int value);
    }

    /** A one-byte Set: a value 0..max is applied (00), anything else is refused (FF). */
    private byte[] set(byte[] payload, int max, Setter setter) {
        if (refusingChanges || payload.length != 1 || (payload[0] & 0xFF) > max) {
            return new byte[]{STATUS_ERROR};
        }
        setter.apply(payload[0] & 0xFF);
        return new byte[]{STATUS_OK};
    }

    /** One EQ band: [0xF0 + band 1..5, frequency 1..200, gain 1..121, Q 1..42]. */
    synchronized boolean setEqBand(byte[] band) {
        if (refusingChanges || band.length != 4) {
            return false;
        }
        int index = (band[0] & 0xFF) - 0xF1;
        int frequency = band[1] & 0xFF;
        int gain = band[2] & 0xFF;
        int q = band[3] & 0xFF;
        if (index < 0 || index > 4 || frequency < 1 || frequency > 200 || gain < 1 || gain > 121 || q < 1 || q > 42) {
            return false;
        }
        eq[index * 3] = band[1];
        eq[index * 3 + 1] = band[2];
        eq[index * 3 + 2] = band[3];
        return true;
    }

    static byte[] ok(byte... value) {
        byte[] body = new byte[1 + value.length];
        body[0] = STATUS_OK;
        System.arraycopy(value, 0, body, 1, value.length);
        return body;
    }

    /** Each string as length(1) | UTF-8 bytes. */
    private static byte[] strings(String... values) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String value : values) {
            byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
            out.write(bytes.length);
            out.write(bytes, 0, bytes.length);
        }
        return out.toByteArray();
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            // Already closed.
        }
    }

    //endregion

    //region State

    public String getAddress() { return address; }
    public synchronized String getName() { return name; }
    public synchronized void setName(String name) {
        this.name = name;
        if (device != null) {
            shadowOf(device).setName(name);
        }
    }
    public synchronized String getFirmwareVersion() { return firmwareVersion; }
    public synchronized void setFirmwareVersion(String firmwareVersion) { this.firmwareVersion = firmwareVersion; }
    public synchronized int getBatteryLevel() { return batteryLevel; }
    public synchronized void setBatteryLevel(int batteryLevel) { this.batteryLevel = batteryLevel; }
    public synchronized String getSerialNumber() { return serialNumber; }
    /** 0..5: green, blue, cyan, magenta, yellow, white. */
    public synchronized int getChargingColor() { return chargingColor; }
    public synchronized void setChargingColor(int chargingColor) { this.chargingColor = chargingColor; }
    public synchronized boolean isMuteReminder() { return muteReminder; }
    public synchronized void setMuteReminder(boolean muteReminder) { this.muteReminder = muteReminder; }
    public synchronized boolean isMultipoint() { return multipoint; }
    public synchronized void setMultipoint(boolean multipoint) { this.multipoint = multipoint; }
    public synchronized boolean isIntelligentMic() { return intelligentMic; }
    /** 0..4: 5, 10, 30, 60 minutes, never. */
    public synchronized int getAutoPowerOffTime() { return autoPowerOffTime; }
    public synchronized void setAutoPowerOffTime(int autoPowerOffTime) { this.autoPowerOffTime = autoPowerOffTime; }
    /** The 15 EQ bytes: five bands of [frequency, gain, Q] indices. */
    public synchronized byte[] getEq() { return eq.clone(); }
    public synchronized void setEq(byte[] eq) { System.arraycopy(eq, 0, this.eq, 0, this.eq.length); }
    public synchronized int getDeviceColor() { return deviceColor; }
    /** The chip name the SDK reads, e.g. "AB1585" or "AB1562". */
    public synchronized void setChipName(String chipName) { this.chipName = chipName; }
    /** 0: a headset on its own; 1: an earbud pair, this one the left agent with its partner. */
    public synchronized void setDeviceType(int deviceType) { this.deviceType = deviceType; }
    public synchronized int getDeviceType() { return deviceType; }

    /** Already bonded with the phone, or only bondable; takes effect with putInReach. */
    public synchronized void setBonded(boolean bonded) { this.bonded = bonded; }
    public synchronized boolean isBonded() {
        return device != null ? device.getBondState() == BluetoothDevice.BOND_BONDED : bonded;
    }
    /** Whether createBond succeeds; takes effect with putInReach. */
    public synchronized void setBondable(boolean bondable) { this.bondable = bondable; }
    /** Whether the GATT server answers a connect. */
    public synchronized void setGattAvailable(boolean gattAvailable) { this.gattAvailable = gattAvailable; }
    synchronized boolean isGattAvailable() { return gattAvailable; }
    /** While set, the headset refuses every change it is asked for (0xFF, or a failed GATT write). */
    public synchronized void setRefusingChanges(boolean refusingChanges) { this.refusingChanges = refusingChanges; }
    synchronized boolean isRefusingChanges() { return refusingChanges; }
    /** The GATT callback (e.g. "onMtuChanged") the headset answers with an error every time; null for none. */
    public synchronized void setFailingGattStep(String step) { this.failingGattStep = step; }
    synchronized boolean isFailingGattStep(String step) { return step.equals(failingGattStep); }
    /** While set, a GATT connect gets no answer at all, as from a headset out of reach before Android gives up. */
    public synchronized void setIgnoringConnects(boolean ignoringConnects) { this.ignoringConnects = ignoringConnects; }
    synchronized boolean isIgnoringConnects() { return ignoringConnects; }

    //endregion
}
