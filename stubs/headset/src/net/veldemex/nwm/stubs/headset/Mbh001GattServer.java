// Stand-in for the MBH001 headset's GATT server (part of the simulated headset, not real
// firmware): the device-information, battery and custom services the app's GattClient uses, and
// the RACE service the SDK's BLE link uses, answered from the state of Mbh001Headset through
// Robolectric's BluetoothGatt shadow.
package net.veldemex.nwm.stubs.headset;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.lorvevel.liblinker.constant.UuidTable;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * Each connectGatt to the headset gets the four services, and its callbacks pass through here:
 * a read is answered from the headset's state at the time of the read, a write is applied to it
 * (a 4-byte EQ write updates one band of the 15-byte model). On the RACE service, the bytes
 * written to Tx are gathered into frames, each command is answered as over SPP, and the replies
 * go out as Rx notifications of at most MTU - 3 bytes once the client has enabled them (CCCD).
 * The connection itself is reported a moment later, and every callback at the next tick, from the
 * headset's own thread, as Android's stack calls back after the call returned; a closed client
 * gets none.
 */
final class Mbh001GattServer {
    private static final long CONNECT_DELAY_MS = 50;
    private static final int GATT_ERROR = 133;
    /** The headset keeps BLE's default ATT MTU: a request for more is answered with this. */
    private static final int MAX_MTU = 23;

    /** A SIG UUID from its 16-bit number: 0000xxxx-0000-1000-8000-00805F9B34FB. */
    static UUID sigUuid(int shortUuid) {
        return new UUID(0x1000L | ((long) shortUuid << 32), 0x800000805F9B34FBL);
    }

    // The numbers GattClient.kt uses.
    static final UUID DEVICE_INFORMATION_SERVICE = sigUuid(0x180A);
    static final UUID BATTERY_SERVICE = sigUuid(0x180F);
    static final UUID CUSTOM_SERVICE = new UUID(7937430828957385536L, -5829340261747367946L);
    static final UUID MODEL_NUMBER = sigUuid(0x2A24);
    static final UUID MANUFACTURER_NAME = sigUuid(0x2A29);
    static final UUID HARDWARE_REVISION = sigUuid(0x2A27);
    static final UUID SERIAL_NUMBER = sigUuid(0x2A25);
    static final UUID FIRMWARE_REVISION = sigUuid(0x2A26);
    static final UUID BATTERY_LEVEL = sigUuid(0x2A19);
    static final UUID CHARGING_COLOR = new UUID(1599044951636397530L, -7800035335675425746L);
    static final UUID MUTE_REMINDER_PROMPT = new UUID(-2833545374956762044L, -7945550068352625966L);
    static final UUID EQ_SETTINGS = new UUID(-5100828072075507199L, -9217811845531598670L);
    static final UUID MULTIPOINT = new UUID(5844305755494631475L, -8298008863014305852L);
    static final UUID INTELLIGENT_MIC = new UUID(4107440418531524740L, -8560860326030584790L);
    static final UUID AUTO_POWER_OFF_TIME = new UUID(-965943919813246314L, -7433846662652989603L);

    private final Mbh001Headset headset;
    /** Connections asked for, with the time they are answered. */
    private final List<BluetoothGatt> pending = new ArrayList<>();
    private final List<Long> pendingDue = new ArrayList<>();
    private final List<BluetoothGatt> gatts = new ArrayList<>();
    /** Callbacks held for the next tick, in the order the calls came. */
    private final List<Runnable> callbacks = new ArrayList<>();

    Mbh001GattServer(Mbh001Headset headset) {
        this.headset = headset;
    }

    /** Called by the device shadow inside connectGatt, on the app's thread. */
    void onNewGattConnection(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService race = raceService();
        shadow.setGattCallback(new Callback(shadow.getGattCallback(), race));
        shadow.addDiscoverableService(service(DEVICE_INFORMATION_SERVICE, BluetoothGattCharacteristic.PROPERTY_READ,
                MODEL_NUMBER, MANUFACTURER_NAME, HARDWARE_REVISION, SERIAL_NUMBER, FIRMWARE_REVISION));
        shadow.addDiscoverableService(service(BATTERY_SERVICE, BluetoothGattCharacteristic.PROPERTY_READ, BATTERY_LEVEL));
        shadow.addDiscoverableService(service(CUSTOM_SERVICE,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                CHARGING_COLOR, MUTE_REMINDER_PROMPT, EQ_SETTINGS, MULTIPOINT, INTELLIGENT_MIC, AUTO_POWER_OFF_TIME));
        shadow.addDiscoverableService(race);
        shadow.allowCharacteristicNotification(race.getCharacteristic(UuidTable.RACE_RX_UUID));
        synchronized (this) {
            pending.add(gatt);
            pendingDue.add(Mbh001Headset.now() + CONNECT_DELAY_MS);
        }
    }

    /**
     * Answers the connections that are due (connected when the headset answers, else failed), then
     * passes on the callbacks held.
     */
    void tick() {
        List<BluetoothGatt> due = new ArrayList<>();
        List<Runnable> held;
        synchronized (this) {
            long now = Mbh001Headset.now();
            for (int i = pending.size() - 1; i >= 0; i--) {
                if (pendingDue.get(i) <= now) {
                    due.add(pending.remove(i));
                    pendingDue.remove(i);
                }
            }
        }
        for (BluetoothGatt gatt : due) {
            if (headset.isIgnoringConnects()) {
                continue;
            }
            if (headset.isInReach() && headset.isGattAvailable()) {
                synchronized (this) {
                    gatts.add(gatt);
                }
                shadowOf(gatt).notifyConnection(headset.getAddress());
            } else {
                // An unreachable headset fails the connect CONNECT_DELAY_MS after it was asked
                // for. Android's stack gives up on a direct connect only after many seconds.
                shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, GATT_ERROR, BluetoothProfile.STATE_DISCONNECTED);
            }
        }
        synchronized (this) {
            held = new ArrayList<>(callbacks);
            callbacks.clear();
        }
        for (Runnable callback : held) {
            callback.run();
        }
    }

    /** Holds a callback to the client for the next tick. */
    private synchronized void later(BluetoothGatt gatt, Runnable callback) {
        callbacks.add(() -> {
            if (!shadowOf(gatt).isClosed()) {
                callback.run();
            }
        });
    }

    synchronized boolean isConnected() {
        for (BluetoothGatt gatt : gatts) {
            if (shadowOf(gatt).isConnected()) {
                return true;
            }
        }
        return false;
    }

    /** The headset's side of the links goes down. */
    void disconnectAll() {
        List<BluetoothGatt> connected;
        synchronized (this) {
            connected = new ArrayList<>(gatts);
            gatts.clear();
        }
        for (BluetoothGatt gatt : connected) {
            if (shadowOf(gatt).isConnected()) {
                shadowOf(gatt).notifyDisconnection(headset.getAddress());
            }
        }
    }

    @SuppressWarnings("deprecation")
    private static BluetoothGattService service(UUID uuid, int properties, UUID... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID characteristicUuid : characteristics) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(characteristicUuid, properties,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            // A value must be there for the shadow to pass a read on; the callback replaces it.
            characteristic.setValue(new byte[0]);
            service.addCharacteristic(characteristic);
        }
        return service;
    }

    /** The SDK's RACE service: Tx, written by the phone, and Rx, notified by the headset. */
    private static BluetoothGattService raceService() {
        BluetoothGattService service = service(UuidTable.RACE_SERVICE_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE,
                UuidTable.RACE_TX_UUID);
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(UuidTable.RACE_RX_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        rx.addDescriptor(new BluetoothGattDescriptor(UuidTable.SPEC_GATT_DESCRIPTOR_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(rx);
        return service;
    }

    /** The value a read gets, from the headset's state. */
    private byte[] read(UUID uuid) {
        if (MODEL_NUMBER.equals(uuid)) {
            return headset.modelNumber.getBytes(StandardCharsets.UTF_8);
        } else if (MANUFACTURER_NAME.equals(uuid)) {
            return headset.manufacturerName.getBytes(StandardCharsets.UTF_8);
        } else if (HARDWARE_REVISION.equals(uuid)) {
            return headset.hardwareRevision.getBytes(StandardCharsets.UTF_8);
        } else if (SERIAL_NUMBER.equals(uuid)) {
            return headset.getSerialNumber().getBytes(StandardCharsets.UTF_8);
        } else if (FIRMWARE_REVISION.equals(uuid)) {
            return headset.getFirmwareVersion().getBytes(StandardCharsets.UTF_8);
        } else if (BATTERY_LEVEL.equals(uuid)) {
            return new byte[]{(byte) headset.getBatteryLevel()};
        } else if (EQ_SETTINGS.equals(uuid)) {
            return headset.getEq();
        }
        // The custom one-byte values read as the RACE Get of the same setting answers.
        return headset.answer(raceId(uuid, false), new byte[]{0});
    }

    /** Applies a write; the GATT status of the result. */
    private int write(UUID uuid, byte[] value) {
        boolean applied = EQ_SETTINGS.equals(uuid)
                ? headset.setEqBand(value)
                : headset.answer(raceId(uuid, true), value)[0] == 0;
        return applied ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_FAILURE;
    }

    /** The RACE command of the same setting. */
    private static int raceId(UUID uuid, boolean set) {
        if (CHARGING_COLOR.equals(uuid)) {
            return set ? Mbh001Headset.SET_CHARGING_COLOR : Mbh001Headset.GET_CHARGING_COLOR;
        } else if (MUTE_REMINDER_PROMPT.equals(uuid)) {
            return set ? Mbh001Headset.SET_MUTE_REMINDER_PROMPT : Mbh001Headset.GET_MUTE_REMINDER_PROMPT;
        } else if (MULTIPOINT.equals(uuid)) {
            return set ? Mbh001Headset.SET_MULTIPOINT : Mbh001Headset.GET_MULTIPOINT;
        } else if (INTELLIGENT_MIC.equals(uuid)) {
            return set ? Mbh001Headset.SET_INTELLIGENT_MIC : Mbh001Headset.GET_INTELLIGENT_MIC;
        }
        return set ? Mbh001Headset.SET_AUTO_POWER_OFF_TIME : Mbh001Headset.GET_AUTO_POWER_OFF_TIME;
    }

    /**
     * Passes the shadow's callbacks on to the app's at the next tick, with reads and writes served
     * by the headset; keeps the RACE link of this connection.
     */
    private final class Callback extends BluetoothGattCallback {
        private final BluetoothGattCallback app;
        private final BluetoothGattCharacteristic raceTx;
        private final BluetoothGattCharacteristic raceRx;
        /** Tx bytes not yet a whole frame. */
        private final ByteArrayOutputStream received = new ByteArrayOutputStream();
        private int mtu = MAX_MTU;
        private boolean notifying;

        Callback(BluetoothGattCallback app, BluetoothGattService race) {
            this.app = app;
            raceTx = race.getCharacteristic(UuidTable.RACE_TX_UUID);
            raceRx = race.getCharacteristic(UuidTable.RACE_RX_UUID);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            later(gatt, () -> app.onConnectionStateChange(gatt, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            later(gatt, () -> app.onServicesDiscovered(gatt, status("onServicesDiscovered", status)));
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            int agreed = Math.min(mtu, MAX_MTU);
            later(gatt, () -> {
                this.mtu = agreed;
                app.onMtuChanged(gatt, agreed, status("onMtuChanged", status));
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            byte[] value = descriptor.getValue().clone();
            later(gatt, () -> {
                if (descriptor.getCharacteristic() == raceRx) {
                    notifying = Arrays.equals(value, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                }
                app.onDescriptorWrite(gatt, descriptor, status("onDescriptorWrite", status));
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            later(gatt, () -> app.onCharacteristicRead(gatt, characteristic, read(characteristic.getUuid()), status));
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            later(gatt, () -> {
                characteristic.setValue(read(characteristic.getUuid()));
                app.onCharacteristicRead(gatt, characteristic, status);
            });
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // The value written is the one of the call; the app may set another before the callback.
            byte[] value = characteristic.getValue().clone();
            if (characteristic == raceTx) {
                later(gatt, () -> {
                    // The shadow's status is dropped, so a Tx write reports success unless this
                    // step is set to fail. Android passes on the status the write really ended
                    // with.
                    app.onCharacteristicWrite(gatt, characteristic, status("onCharacteristicWrite", BluetoothGatt.GATT_SUCCESS));
                    receiveRace(gatt, value);
                });
            } else {
                later(gatt, () -> app.onCharacteristicWrite(gatt, characteristic, write(characteristic.getUuid(), value)));
            }
        }

        /** The status of a step: an error while the headset fails it. */
        private int status(String step, int status) {
            return headset.isFailingGattStep(step) ? GATT_ERROR : status;
        }

        /** Takes Tx bytes; the replies to the frames they complete go out as Rx notifications. */
        @SuppressWarnings("deprecation")
        private void receiveRace(BluetoothGatt gatt, byte[] value) {
            received.write(value, 0, value.length);
            byte[] replies = headset.answerFrames(received);
            for (int start = 0; start < replies.length; start += mtu - 3) {
                byte[] part = Arrays.copyOfRange(replies, start, Math.min(replies.length, start + mtu - 3));
                later(gatt, () -> {
                    if (notifying && shadowOf(gatt).isConnected()) {
                        // As Android's stack does: the value is also set for callers of the old API.
                        raceRx.setValue(part);
                        app.onCharacteristicChanged(gatt, raceRx, part);
                    }
                });
            }
        }
    }
}
