// Stand-in for the MBH001 headset's GATT server (part of the simulated headset, not real
// firmware): the device-information, battery and custom services the app's GattClient uses,
// answered from the state of Mbh001Headset through Robolectric's BluetoothGatt shadow.
package net.veldemex.nwm.stubs.headset;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * Each connectGatt to the headset gets the three services, and its callbacks pass through here:
 * a read is answered from the headset's state at the time of the read, a write is applied to it
 * (a 4-byte EQ write updates one band of the 15-byte model). The connection itself is reported a
 * moment later from the headset's own thread, as a radio would.
 */
final class Mbh001GattServer {
    private static final long CONNECT_DELAY_MS = 50;
    private static final int GATT_ERROR = 133;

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

    Mbh001GattServer(Mbh001Headset headset) {
        this.headset = headset;
    }

    /** Called by the device shadow inside connectGatt, on the app's thread. */
    void onNewGattConnection(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.setGattCallback(new Callback(shadow.getGattCallback()));
        shadow.addDiscoverableService(service(DEVICE_INFORMATION_SERVICE, BluetoothGattCharacteristic.PROPERTY_READ,
                MODEL_NUMBER, MANUFACTURER_NAME, HARDWARE_REVISION, SERIAL_NUMBER, FIRMWARE_REVISION));
        shadow.addDiscoverableService(service(BATTERY_SERVICE, BluetoothGattCharacteristic.PROPERTY_READ, BATTERY_LEVEL));
        shadow.addDiscoverableService(service(CUSTOM_SERVICE,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                CHARGING_COLOR, MUTE_REMINDER_PROMPT, EQ_SETTINGS, MULTIPOINT, INTELLIGENT_MIC, AUTO_POWER_OFF_TIME));
        synchronized (this) {
            pending.add(gatt);
            pendingDue.add(Mbh001Headset.now() + CONNECT_DELAY_MS);
        }
    }

    /** Answers the connections that are due: connected when the headset answers, else failed. */
    void tick() {
        List<BluetoothGatt> due = new ArrayList<>();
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
            if (headset.isInReach() && headset.isGattAvailable()) {
                synchronized (this) {
                    gatts.add(gatt);
                }
                shadowOf(gatt).notifyConnection(headset.getAddress());
            } else {
                shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, GATT_ERROR, BluetoothProfile.STATE_DISCONNECTED);
            }
        }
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

    /** Passes the shadow's callbacks on to the app's, with reads and writes served by the headset. */
    private final class Callback extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Callback(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            app.onCharacteristicRead(gatt, characteristic, read(characteristic.getUuid()), status);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            characteristic.setValue(read(characteristic.getUuid()));
            app.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            app.onCharacteristicWrite(gatt, characteristic, write(characteristic.getUuid(), characteristic.getValue()));
        }
    }
}
