/*
 * Drives one CH9140 BLE serial module at a time through the platform's GATT client. openDevice
 * starts a connection, and gattCallback then runs a chain: discover the fff0 service, enable
 * notifications on the read characteristic, then on the config characteristic, then report
 * OnConnectSuccess, all under a timeout posted on the main looper. Serial data goes out through
 * write in MTU-sized packets on the write characteristic. Setting frames go out through sendFrame
 * on the config characteristic, which blocks on lock until a notification answer arrives. init
 * must succeed before the other public calls, and closeGatt clears the connection state that the
 * connection and notification callbacks compare against.
 */
package cn.zenmerel.ch9140lib;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.zenmerel.ch9140lib.a.FrameBuilder;
import cn.zenmerel.ch9140lib.a.FrameType;
import cn.zenmerel.ch9140lib.a.FrameVerifier;
import cn.zenmerel.ch9140lib.a.StatusFlags;
import cn.zenmerel.ch9140lib.callback.CH9140MTUCallback;
import cn.zenmerel.ch9140lib.callback.ConnectStatus;
import cn.zenmerel.ch9140lib.callback.EnumResult;
import cn.zenmerel.ch9140lib.callback.ModemStatus;
import cn.zenmerel.ch9140lib.exception.CH9140LibException;
import cn.zenmerel.ch9140lib.utils.Location;

import java.util.Arrays;
import java.util.UUID;

/**
 * CH9140Lib接口中心
 * <p>
 * 扫描、连接BLE串口模块，设置串口参数及modem线，收发串口数据。一次只连接一个模块。
 */
public class CH9140BluetoothManager {
    // 模块的串口服务
    public static final UUID SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    // 串口数据：模块 -> 手机（通知）
    public static final UUID READ_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    // 串口数据：手机 -> 模块
    public static final UUID WRITE_UUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    // 参数帧、控制帧写入；应答帧及状态帧通知
    public static final UUID CONFIG_UUID = UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb");
    // 客户端特征配置描述符，写入后模块才发通知
    public static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    // 等待写完成及模块应答的毫秒数
    private static final int WAIT_TIMEOUT = 1000;

    /**
     * Volatile so that the double-checked getInstance never hands another thread a partly built
     * object.
     */
    private static volatile CH9140BluetoothManager instance;

    private Application application;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Bound to the main looper in init; openDevice posts the connect timeout on it, so the timeout
     * runs on the main thread.
     */
    private Handler handler;
    /**
     * Non-null only while a scan started by enumDevices is running; stopEnumDevices uses it to
     * stop that scan.
     */
    private ScanCallback scanCallback;

    /**
     * The current connection, or null when there is none; the connection and notification
     * callbacks drop events whose gatt is not this instance.
     */
    private BluetoothGatt bluetoothGatt;
    private BluetoothGattCharacteristic writeCharacteristic;
    /**
     * Set once service discovery finds it; checkConnected treats null as not connected, so the
     * settings calls fail until discovery has run.
     */
    private BluetoothGattCharacteristic configCharacteristic;
    private ConnectStatus connectStatus;
    /**
     * The pending connect timeout; it is cleared by closeGatt, or when the second notification
     * descriptor has been written.
     */
    private Runnable timeoutRunnable;
    private ModemStatus modemStatus;
    private CH9140MTUCallback mtuCallback;
    /**
     * ATT MTU in bytes. 23 is the BLE default, which gives 20-byte payloads in write after the
     * 3-byte ATT header; it is reset on each openDevice and raised only by a successful
     * onMtuChanged.
     */
    private int mtu = 23;

    // writeStatus (-1 while a write is pending) and frameAnswer are awaited on this lock
    private final Object lock = new Object();
    private int writeStatus;
    private byte[] frameAnswer;

    /**
     * 获取CH9140BluetoothManager的单例
     */
    public static CH9140BluetoothManager getInstance() {
        // Double-checked locking: the outer check skips the lock once the instance exists, and the
        // inner check stops two threads that both saw null from creating two managers.
        if (instance == null) {
            synchronized (CH9140BluetoothManager.class) {
                if (instance == null) {
                    instance = new CH9140BluetoothManager();
                }
            }
        }
        return instance;
    }

    /**
     * Throws when the device has no Bluetooth service or adapter; application then stays null, so
     * every later checkInit keeps failing.
     */
    public void init(Application application) throws CH9140LibException {
        BluetoothManager bluetoothManager = (BluetoothManager) application.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null || bluetoothManager.getAdapter() == null) {
            throw new CH9140LibException("Bluetooth not supported");
        }
        this.application = application;
        bluetoothAdapter = bluetoothManager.getAdapter();
        handler = new Handler(Looper.getMainLooper());
    }

    private void checkInit() throws CH9140LibException {
        if (application == null) {
            throw new CH9140LibException("CH9140BluetoothManager not initialized");
        }
    }

    private void checkConnected() throws CH9140LibException {
        if (bluetoothGatt == null || configCharacteristic == null) {
            throw new CH9140LibException("device not connected");
        }
    }

    /**
     * 开始扫描BLE设备，每收到一次广播回调一次
     */
    public void enumDevices(EnumResult enumResult) throws CH9140LibException {
        checkInit();
        // 扫描前需打开位置服务，未打开时调用方可用Location.requestLocationService跳转设置
        if (!Location.isLocationEnable(application)) {
            throw new CH9140LibException("location service disabled");
        }
        // getBluetoothLeScanner returns null while Bluetooth is off.
        BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
        if (scanner == null) {
            throw new CH9140LibException("Bluetooth disabled");
        }
        // Stops any earlier scan first, so this manager keeps only one ScanCallback registered.
        stopEnumDevices();
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                BluetoothDevice device = result.getDevice();
                // Called for every advertisement received, so the same device is reported again
                // and again with a fresh RSSI; getName may be null.
                enumResult.onResult(device, device.getName(), device.getAddress(), result.getRssi());
            }
        };
        scanner.startScan(scanCallback);
    }

    /**
     * 停止扫描
     */
    public void stopEnumDevices() throws CH9140LibException {
        checkInit();
        // No scan is running, so there is nothing to stop and no Bluetooth state check is made.
        if (scanCallback == null) return;
        BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
        if (scanner == null) {
            throw new CH9140LibException("Bluetooth disabled");
        }
        // When the scanner is null, the exception above leaves scanCallback set, so a later call
        // can still stop the scan.
        scanner.stopScan(scanCallback);
        scanCallback = null;
    }

    /**
     * 连接模块：连接、发现服务、打开通知，结果通过connectStatus回调
     *
     * @param timeout 超时时间（毫秒），超时未完成则断开并回调OnConnectTimeout
     */
    public void openDevice(String mac, int timeout, ConnectStatus connectStatus) throws CH9140LibException {
        checkInit();
        if (!BluetoothAdapter.checkBluetoothAddress(mac)) {
            throw new CH9140LibException("invalid mac address: " + mac);
        }
        // Drops any earlier connection, its pending timeout and its characteristics before state
        // for the new one is set.
        closeGatt();
        this.connectStatus = connectStatus;
        // The new link starts at the default MTU until setMTU succeeds.
        mtu = 23;
        connectStatus.OnConnecting();
        // Fires if the chain to OnConnectSuccess has not finished within timeout ms. Because
        // closeGatt nulls bluetoothGatt, later callbacks for that link are ignored, so no
        // OnDisconnect follows a timeout.
        timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                closeGatt();
                connectStatus.OnConnectTimeout(mac);
            }
        };
        handler.postDelayed(timeoutRunnable, timeout);
        // autoConnect false makes a direct connection attempt, and TRANSPORT_LE forces LE on
        // dual-mode devices; the result arrives in gattCallback.onConnectionStateChange.
        bluetoothGatt = bluetoothAdapter.getRemoteDevice(mac).connectGatt(application, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        // Null means no attempt was started; closeGatt also cancels the timeout posted above.
        if (bluetoothGatt == null) {
            closeGatt();
            throw new CH9140LibException("connect failed: " + mac);
        }
    }

    /**
     * 断开模块
     *
     * @param isClearUserData 是否同时清除注册的modem状态及MTU回调
     */
    public void closeDevice(String mac, boolean isClearUserData) throws CH9140LibException {
        checkInit();
        // Only the current connection is closed, and only when its address equals mac; otherwise
        // only the user data is cleared.
        if (bluetoothGatt != null && bluetoothGatt.getDevice().getAddress().equals(mac)) {
            closeGatt();
        }
        if (isClearUserData) {
            modemStatus = null;
            mtuCallback = null;
        }
    }

    // A closed gatt is forgotten first, so its late callbacks are ignored.
    private void closeGatt() {
        if (timeoutRunnable != null) {
            handler.removeCallbacks(timeoutRunnable);
            timeoutRunnable = null;
        }
        // The fields are cleared before disconnect and close, so checkConnected and writePacket
        // fail at once for this link.
        BluetoothGatt gatt = bluetoothGatt;
        bluetoothGatt = null;
        writeCharacteristic = null;
        configCharacteristic = null;
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
    }

    /**
     * Closes before reporting, so the app has no connection by the time OnError arrives.
     */
    private void fail(String message) {
        closeGatt();
        connectStatus.OnError(new CH9140LibException(message));
    }

    private void enableNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Local registration alone is not enough; the result of the CCCD write comes back in
        // onDescriptorWrite, which continues the connect chain.
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCCD_UUID);
        if (descriptor == null || !gatt.setCharacteristicNotification(characteristic, true)) {
            fail("enable notification failed");
            return;
        }
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        // false means the request was not queued, so no onDescriptorWrite would come and the
        // connect would otherwise only end at the timeout.
        if (!gatt.writeDescriptor(descriptor)) {
            fail("enable notification failed");
        }
    }

    /**
     * 设置串口参数
     *
     * @return 模块应答参数帧则返回true
     */
    public boolean setSerialBaud(int baud, int dataBit, int stopBit, int parity) throws CH9140LibException {
        checkConnected();
        // FrameBuilder takes parity before dataBit and stopBit, so the order differs from this
        // method's parameters. The method returns true only when the answer is a long frame; a
        // short answer frame gives false.
        return FrameVerifier.isLongFrame(sendFrame(FrameBuilder.buildConfigFrame(baud, parity, dataBit, stopBit)));
    }

    /**
     * 设置流控、DTR及RTS
     *
     * @return 模块应答控制帧则返回true
     */
    public boolean setSerialModem(boolean flow, int dtr, int rts) throws CH9140LibException {
        checkConnected();
        // buildControlFrame takes rts before dtr. Only a short answer frame counts as success.
        return FrameVerifier.isShortFrame(sendFrame(FrameBuilder.buildControlFrame(flow, rts, dtr)));
    }

    /**
     * 注册modem线状态回调，模块上报状态帧时回调
     */
    public void registerSerialModemNotify(ModemStatus modemStatus) {
        // The listener stays registered across reconnects until closeDevice is called with
        // isClearUserData true.
        this.modemStatus = modemStatus;
    }

    /**
     * 写串口数据，按当前MTU分包
     *
     * @return 写入的字节数，出错返回-1
     */
    public int write(byte[] data, int length) {
        // Example with mtu 23: packetSize is 20, so a length of 45 goes out as bytes 0-19, 20-39
        // and 40-44, each one waiting for its write confirmation. A length of 0 sends nothing and
        // returns 0.
        int packetSize = mtu - 3;
        for (int offset = 0; offset < length; offset += packetSize) {
            // Stops at the first packet that fails or is not confirmed and returns -1, even if
            // earlier packets went out; with no connection, writeCharacteristic is null and the
            // first packet fails.
            if (!writePacket(writeCharacteristic, Arrays.copyOfRange(data, offset, Math.min(length, offset + packetSize)))) {
                return -1;
            }
        }
        return length;
    }

    /**
     * 设置MTU，结果通过mtuCallback回调
     */
    public void setMTU(int mtu, CH9140MTUCallback mtuCallback) throws CH9140LibException {
        checkConnected();
        this.mtuCallback = mtuCallback;
        // false means the request was not sent. On success the new size arrives in onMtuChanged,
        // and mtuCallback stays registered for later changes.
        if (!bluetoothGatt.requestMtu(mtu)) {
            throw new CH9140LibException("request MTU failed");
        }
    }

    // Writes one packet and waits for its onCharacteristicWrite.
    private boolean writePacket(BluetoothGattCharacteristic characteristic, byte[] packet) {
        // Read once into a local, so a concurrent closeGatt cannot null it between the check and
        // the write.
        BluetoothGatt gatt = bluetoothGatt;
        if (gatt == null || characteristic == null) return false;
        synchronized (lock) {
            // -1 marks the write as pending; onCharacteristicWrite replaces it with the GATT
            // status under the same lock. Holding the lock also keeps packets from different
            // callers from interleaving.
            writeStatus = -1;
            characteristic.setValue(packet);
            if (!gatt.writeCharacteristic(characteristic)) return false;
            // wait can return early, so the loop rechecks both the status and the deadline.
            // Math.max keeps each wait at least 1 ms, because wait(0) would block with no limit.
            // If writeStatus is still -1 after WAIT_TIMEOUT, the method returns false.
            long end = System.currentTimeMillis() + WAIT_TIMEOUT;
            try {
                while (writeStatus == -1 && System.currentTimeMillis() < end) {
                    lock.wait(Math.max(1, end - System.currentTimeMillis()));
                }
            } catch (InterruptedException e) {
                return false;
            }
            return writeStatus == BluetoothGatt.GATT_SUCCESS;
        }
    }

    // Writes a config or control frame and returns the module's answer frame, or null.
    private byte[] sendFrame(byte[] frame) {
        synchronized (lock) {
            // Cleared first, so an answer left over from an earlier frame is not taken as the
            // answer to this one.
            frameAnswer = null;
            // writePacket takes the same monitor again, which Java allows for the owning thread;
            // its wait releases the lock so the callback can set writeStatus.
            if (!writePacket(configCharacteristic, frame)) return null;
            long end = System.currentTimeMillis() + WAIT_TIMEOUT;
            try {
                // Gives null if no frame arrives within WAIT_TIMEOUT after the write was
                // confirmed.
                while (frameAnswer == null && System.currentTimeMillis() < end) {
                    lock.wait(Math.max(1, end - System.currentTimeMillis()));
                }
            } catch (InterruptedException e) {
                return null;
            }
            return frameAnswer;
        }
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (gatt != bluetoothGatt) return;
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // The characteristics can only be looked up after discovery completes, so the
                // connected state alone is not reported as success.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                closeGatt();
                // status is the platform's GATT status for the disconnect and is passed on
                // unchanged.
                connectStatus.OnDisconnect(gatt.getDevice().getAddress(), status);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (gatt != bluetoothGatt) return;
            if (status != BluetoothGatt.GATT_SUCCESS) {
                fail("discover services failed: " + status);
                return;
            }
            BluetoothGattService service = gatt.getService(SERVICE_UUID);
            // A device that lacks the service or any of the three characteristics is reported
            // through onInvalidDevice, not OnError.
            if (service == null || service.getCharacteristic(READ_UUID) == null
                    || service.getCharacteristic(WRITE_UUID) == null || service.getCharacteristic(CONFIG_UUID) == null) {
                closeGatt();
                connectStatus.onInvalidDevice(gatt.getDevice().getAddress());
                return;
            }
            writeCharacteristic = service.getCharacteristic(WRITE_UUID);
            configCharacteristic = service.getCharacteristic(CONFIG_UUID);
            // 先打开串口数据通知，其描述符写完后再打开参数通道通知
            enableNotification(gatt, service.getCharacteristic(READ_UUID));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (gatt != bluetoothGatt) return;
            // A failed write of either descriptor ends the attempt through fail.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                fail("enable notification failed: " + status);
            } else if (READ_UUID.equals(descriptor.getCharacteristic().getUuid())) {
                enableNotification(gatt, configCharacteristic);
            } else {
                // The connect is complete only here, once the config notifications are on; the
                // timeout is cancelled before success is reported, so it cannot fire afterwards.
                handler.removeCallbacks(timeoutRunnable);
                timeoutRunnable = null;
                connectStatus.OnConnectSuccess(gatt.getDevice().getAddress());
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // The status of any characteristic write, from any gatt, ends the pending wait;
            // storing it under the lock pairs the store and notifyAll with the waiting
            // writePacket.
            synchronized (lock) {
                writeStatus = status;
                lock.notifyAll();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (gatt != bluetoothGatt) return;
            byte[] value = characteristic.getValue();
            // READ notifications are serial data; every other notification is checked as a
            // config-channel frame.
            if (READ_UUID.equals(characteristic.getUuid())) {
                connectStatus.onSerialReadData(value);
            } else if (FrameVerifier.isLongFrame(value) || FrameVerifier.isShortFrame(value)) {
                synchronized (lock) {
                    frameAnswer = value;
                    lock.notifyAll();
                }
            } else if (value.length == 7 && value[0] == FrameType.STATUS && modemStatus != null) {
                // data[4]: bit4 CTS, bit5 DSR, bit6 RI, bit7 DCD
                byte status = value[4];
                // Passed in the ModemStatus order cts, dcd, dsr, ri, hence the bit order 4, 7, 5,
                // 6; status frames that arrive with no listener registered are dropped.
                modemStatus.onNotify(StatusFlags.isBit4Set(status), StatusFlags.isBit7Set(status),
                        StatusFlags.isBit5Set(status), StatusFlags.isBit6Set(status));
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            // A failed request keeps the previous mtu, so write keeps its packet size; the
            // callback still receives the failing status.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                CH9140BluetoothManager.this.mtu = mtu;
            }
            if (mtuCallback != null) {
                mtuCallback.onMTUChanged(gatt, mtu, status);
            }
        }
    };
}
