// Stand-in for the BLE serial module that cn.zenmerel.ch9140lib talks to, on Robolectric's Bluetooth
// shadows: it advertises with an RSSI, offers the module's GATT service (or, for a device that isn't a module, another
// service only), keeps the serial settings and control lines the config and control frames write and answers each
// frame with its own, echoes written serial data back as notifications (TX wired to RX) and reports modem line
// changes in a status frame. Notifications go out only on characteristics whose CCCD the host has switched on.
package cn.zenmerel.stubs.ble;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import cn.zenmerel.ch9140lib.CH9140BluetoothManager;
import cn.zenmerel.ch9140lib.a.FrameType;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class BleSerialModule {
    // Device Information: the only service of a device that isn't a module
    private static final UUID DEVICE_INFO_UUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");

    public final BluetoothDevice device;
    private final boolean isModule;
    private BluetoothGatt gatt;
    private BluetoothGattCallback host;
    private BluetoothGattService service;
    private final Set<UUID> notifying = new HashSet<>();

    // serial settings and control lines, as the last valid config and control frames set them
    public int baud = 9600;
    public int parity;
    public int dataBits = 8;
    public int stopBits = 1;
    public boolean flow;
    public boolean rts;
    public boolean dtr;

    private BleSerialModule(BluetoothDevice device, boolean isModule) {
        this.device = device;
        this.isModule = isModule;
    }

    /**
     * Puts a device in radio range; isModule false gives a BLE device without the module's service.
     */
    public static BleSerialModule attach(String mac, String name, boolean isModule) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        BleSerialModule module = new BleSerialModule(device, isModule);
        shadowOf(device).setGattConnectionInterceptor(module::connect);
        return module;
    }

    /**
     * Sends one advertisement received with this RSSI to the scans running now.
     */
    public void advertise(int rssi) {
        ScanResult result = new ScanResult(device, null, rssi, SystemClock.elapsedRealtimeNanos());
        for (ScanCallback callback : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /**
     * The module's modem input lines change: it reports them in a status frame (data[4]: bit4 CTS, bit5 DSR,
     * bit6 RI, bit7 DCD).
     */
    public void raiseModemLines(boolean cts, boolean dcd, boolean dsr, boolean ri) {
        int lines = (cts ? 0x10 : 0) | (dsr ? 0x20 : 0) | (ri ? 0x40 : 0) | (dcd ? 0x80 : 0);
        notifyHost(CH9140BluetoothManager.CONFIG_UUID, frame(FrameType.STATUS, (byte) lines, (byte) 0));
    }

    // A host called connectGatt: the link comes up a moment later, as over the air.
    private void connect(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        this.gatt = gatt;
        host = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(relay);
        notifying.clear();
        if (isModule) {
            service = new BluetoothGattService(CH9140BluetoothManager.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(characteristic(CH9140BluetoothManager.READ_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY));
            service.addCharacteristic(characteristic(CH9140BluetoothManager.WRITE_UUID,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE));
            service.addCharacteristic(characteristic(CH9140BluetoothManager.CONFIG_UUID,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY));
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                shadowGatt.allowCharacteristicNotification(characteristic);
            }
        } else {
            service = new BluetoothGattService(DEVICE_INFO_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        }
        shadowGatt.addDiscoverableService(service);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!shadowGatt.isClosed()) shadowGatt.notifyConnection(device.getAddress());
        });
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CH9140BluetoothManager.CCCD_UUID,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        return characteristic;
    }

    // The module's side of each write the host makes; everything else passes through to the host's callback.
    private final BluetoothGattCallback relay = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            host.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            host.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            host.onMtuChanged(gatt, mtu, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            UUID uuid = descriptor.getCharacteristic().getUuid();
            if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                notifying.add(uuid);
            } else {
                notifying.remove(uuid);
            }
            host.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue().clone();
            host.onCharacteristicWrite(gatt, characteristic, status);
            if (CH9140BluetoothManager.WRITE_UUID.equals(characteristic.getUuid())) {
                notifyHost(CH9140BluetoothManager.READ_UUID, value);
            } else if (CH9140BluetoothManager.CONFIG_UUID.equals(characteristic.getUuid()) && isValidFrame(value)) {
                onFrame(value);
            }
        }
    };

    private void onFrame(byte[] frame) {
        ByteBuffer buffer = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN);
        if (frame[0] == FrameType.CONFIG && frame.length == 12) {
            baud = buffer.getInt(4);
            parity = frame[8];
            dataBits = frame[9];
            stopBits = frame[10];
            byte[] payload = ByteBuffer.allocate(7).order(ByteOrder.LITTLE_ENDIAN)
                    .putInt(baud).put((byte) parity).put((byte) dataBits).put((byte) stopBits).array();
            notifyHost(CH9140BluetoothManager.CONFIG_UUID, frame(FrameType.CONFIG, payload));
        } else if (frame[0] == FrameType.CONTROL && frame.length == 8) {
            flow = frame[4] != 0;
            // a line's code: 0 leaves it as it is, 1 sets it, 2 clears it
            rts = frame[5] == 0 ? rts : frame[5] == 1;
            dtr = frame[6] == 0 ? dtr : frame[6] == 1;
            notifyHost(CH9140BluetoothManager.CONFIG_UUID, frame(FrameType.CONTROL, (byte) (flow ? 1 : 0), frame[5], frame[6]));
        }
    }

    // Frames: type, 0x00, length of what follows, 0x00, payload, checksum (low byte of the sum from index 3).
    private static byte[] frame(byte type, byte... payload) {
        byte[] frame = new byte[payload.length + 5];
        frame[0] = type;
        frame[2] = (byte) (payload.length + 2);
        System.arraycopy(payload, 0, frame, 4, payload.length);
        frame[frame.length - 1] = checksum(frame);
        return frame;
    }

    private static boolean isValidFrame(byte[] frame) {
        return frame.length >= 5 && frame[1] == 0 && (frame[2] & 0xFF) == frame.length - 3
                && frame[frame.length - 1] == checksum(frame);
    }

    private static byte checksum(byte[] frame) {
        int sum = 0;
        for (int i = 3; i < frame.length - 1; i++) {
            sum += frame[i] & 0xFF;
        }
        return (byte) sum;
    }

    private void notifyHost(UUID uuid, byte[] value) {
        if (gatt == null || !notifying.contains(uuid) || shadowOf(gatt).isClosed()) return;
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
        characteristic.setValue(value);
        host.onCharacteristicChanged(gatt, characteristic, value);
    }
}
