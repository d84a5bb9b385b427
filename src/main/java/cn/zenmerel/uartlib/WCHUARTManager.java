/*
 * Keeps one UartPort per opened UsbDevice in the ports map and routes each serial call to it by
 * device. init gets the UsbManager and registers a UsbStateReceiver that reports attach, detach
 * and permission broadcasts back to this object, which forwards them to the app's listener.
 * enumDevice, openDevice and requestPermission throw until init has run, and openDevice also
 * throws until permission has been granted. A detach, like disconnect, removes and closes the
 * device's port and clears its entries in both modem record stores.
 */
package cn.zenmerel.uartlib;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import cn.zenmerel.uartlib.callback.IDataCallback;
import cn.zenmerel.uartlib.callback.IModemStatus;
import cn.zenmerel.uartlib.callback.IUsbStateChange;
import cn.zenmerel.uartlib.chipImpl.type.ChipType2;
import cn.zenmerel.uartlib.chipImpl.type.ChipTypeRegistry;
import cn.zenmerel.uartlib.chipImpl.type.KnownChipIds;
import cn.zenmerel.uartlib.exception.ChipException;
import cn.zenmerel.uartlib.exception.NoPermissionException;
import cn.zenmerel.uartlib.exception.UartLibException;
import cn.zenmerel.uartlib.receiver.UsbStateReceiver;
import cn.zenmerel.uartlib.records.ByteModemRecords;
import cn.zenmerel.uartlib.records.ModemRecords;
import cn.zenmerel.uartlib.transfer.UartPort;
import cn.zenmerel.uartlib.util.UsbDeviceUtils;

import java.util.HashMap;
import java.util.List;

/**
 * UARTLib接口中心：每个打开的设备对应一个UartPort
 */
public final class WCHUARTManager implements IUsbStateChange {
    private static WCHUARTManager instance;
    /**
     * 0 reads through queued UsbRequests; a positive value reads by bulkTransfer with this timeout.
     */
    private static volatile int readTimeout;
    private static boolean debugMode;

    private IUsbStateChange usbStateListener;
    /**
     * Holds an entry only for a device whose UartPort opened; openDevice adds it after open
     * succeeds and disconnect removes it, so a missing entry means the device is not open.
     */
    private HashMap<UsbDevice, UartPort> ports = new HashMap<>();
    private UsbManager usbManager;

    /**
     * Private, so instances come only from getInstance.
     */
    private WCHUARTManager() {
    }

    /**
     * Double-checked creation of the single manager under the class lock.
     */
    public static WCHUARTManager getInstance() {
        if (instance == null) {
            synchronized (WCHUARTManager.class) {
                if (instance == null) {
                    instance = new WCHUARTManager();
                }
            }
        }
        return instance;
    }

    public static int getReadTimeout() {
        return readTimeout;
    }

    public static void setReadTimeout(int readTimeout) {
        WCHUARTManager.readTimeout = readTimeout;
    }

    public static boolean isDebugMode() {
        return debugMode;
    }

    public static void setDebugMode(boolean debugMode) {
        WCHUARTManager.debugMode = debugMode;
    }

    /**
     * 添加新的VID/PID及其芯片类型
     */
    public static void addNewHardwareAndChipType(int vid, int pid, ChipType2 chipType) {
        // Static and independent of usbManager, so it can run before init; the pair goes into both
        // ChipTypeRegistry and KnownChipIds.
        ChipTypeRegistry.registerType(vid, pid, chipType);
        KnownChipIds.addKnownId(vid, pid);
    }

    /**
     * 初始化，注册USB插拔及权限广播
     */
    public void init(Application application) {
        // A non-null usbManager is the sign of init that enumDevice, openDevice and
        // requestPermission check.
        usbManager = (UsbManager) application.getSystemService(Context.USB_SERVICE);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // Permission replies reach the receiver only when they are broadcast with this action.
        intentFilter.addAction("cn.zenmerel.uartlib.permission");
        UsbStateReceiver usbReceiver = new UsbStateReceiver();
        usbReceiver.setStateChangeListener(this);
        // Each call registers one more receiver on the application context.
        application.registerReceiver(usbReceiver, intentFilter);
    }

    /**
     * Returns the attached devices that UsbDeviceUtils accepts as supported, without opening them.
     */
    public List<UsbDevice> enumDevice() throws UartLibException {
        if (usbManager == null) {
            throw new UartLibException("invoke method init() firstly in Application");
        }
        return UsbDeviceUtils.listSupportedDevices(usbManager);
    }

    public void setUsbStateListener(IUsbStateChange usbStateListener) {
        this.usbStateListener = usbStateListener;
    }

    /**
     * Synchronized with disconnect and setSerialParameter, so opening cannot interleave with
     * closing. The checks run in this order: init, then permission; after that, an already-open
     * device returns true without being reopened.
     */
    public synchronized boolean openDevice(UsbDevice usbDevice) throws UartLibException, NoPermissionException, ChipException {
        if (usbManager == null) {
            throw new UartLibException("invoke method init() firstly in Application");
        }
        if (!UsbDeviceUtils.hasDevicePermission(usbManager, usbDevice)) {
            throw new NoPermissionException("No permission: " + usbDevice.getDeviceName());
        }
        if (ports.containsKey(usbDevice)) {
            return true;
        }
        // A fresh port is created for each open and stored only after open succeeds, so a failed
        // open leaves ports unchanged.
        UartPort uartPort = new UartPort(usbManager, usbDevice);
        try {
            uartPort.open();
        } catch (ChipException e) {
            // A failed open closes the connection it opened.
            if (uartPort.getConnection() != null) {
                uartPort.getConnection().close();
            }
            throw e;
        }
        ports.put(usbDevice, uartPort);
        return true;
    }

    public void requestPermission(Context context, UsbDevice usbDevice) throws UartLibException {
        if (usbManager == null) {
            throw new UartLibException("invoke method init() firstly in Application");
        }
        // Asks only when permission is missing; the answer comes later through
        // usbDevicePermission, not from this call.
        if (!UsbDeviceUtils.hasDevicePermission(usbManager, usbDevice)) {
            UsbDeviceUtils.requestDevicePermission(usbManager, context, usbDevice, usbDevice.getDeviceId());
        }
    }

    /**
     * 串口数，设备未打开时为0
     */
    public int getSerialCount(UsbDevice usbDevice) {
        // The count comes from the chip entity the port holds; an unopened device gives 0 rather
        // than an exception.
        UartPort uartPort = ports.get(usbDevice);
        return uartPort == null ? 0 : uartPort.getChip().getSerialEntryCount();
    }

    public void registerDataCallback(UsbDevice usbDevice, IDataCallback callback) throws ChipException {
        getPort(usbDevice).setDataCallback(callback);
    }

    /**
     * Silently ignores an unopened device, unlike registerDataCallback, which throws.
     */
    public void removeDataCallback(UsbDevice usbDevice) {
        UartPort uartPort = ports.get(usbDevice);
        if (uartPort != null) {
            uartPort.setDataCallback(null);
        }
    }

    public void registerModemStatusCallback(UsbDevice usbDevice, IModemStatus callback) throws ChipException {
        getPort(usbDevice).setModemStatusCallback(callback);
    }

    /**
     * The two record stores are cleared even when no port was open, so a detach of an unopened
     * device still drops its records.
     */
    public synchronized void disconnect(UsbDevice usbDevice) {
        UartPort uartPort = ports.remove(usbDevice);
        if (uartPort != null) {
            uartPort.close();
        }
        ByteModemRecords.getInstance().removeDevice(usbDevice);
        ModemRecords.getInstance().removeDevice(usbDevice);
    }

    public synchronized boolean setSerialParameter(UsbDevice usbDevice, int serialNumber, int baudRate, int dataBit, int stopBit, int parity, boolean flowControl) throws UartLibException, ChipException {
        // Synchronized with openDevice and disconnect, so a detach cannot close the port while it
        // is being configured.
        return getConnectedPort(usbDevice).configureSerial(serialNumber, baudRate, dataBit, stopBit, parity, flowControl);
    }

    /**
     * The lookup's UartLibException passes through unchanged; any exception from the port, checked
     * or not, is rethrown as a ChipException that keeps only its message.
     */
    public boolean setDTR(UsbDevice usbDevice, int serialNumber, boolean dtr) throws UartLibException, ChipException {
        UartPort uartPort = getConnectedPort(usbDevice);
        try {
            return uartPort.setDtr(serialNumber, dtr);
        } catch (Exception e) {
            throw new ChipException(e.getMessage());
        }
    }

    public boolean setRTS(UsbDevice usbDevice, int serialNumber, boolean rts) throws UartLibException, ChipException {
        UartPort uartPort = getConnectedPort(usbDevice);
        try {
            return uartPort.setRts(serialNumber, rts);
        } catch (Exception e) {
            throw new ChipException(e.getMessage());
        }
    }

    /**
     * Returns whatever UartPort.writeData reports; exceptions are wrapped as in setDTR.
     */
    public int writeData(UsbDevice usbDevice, int serialNumber, byte[] data, int length, int timeout) throws UartLibException, ChipException {
        UartPort uartPort = getConnectedPort(usbDevice);
        try {
            return uartPort.writeData(serialNumber, data, length, timeout);
        } catch (Exception e) {
            throw new ChipException(e.getMessage());
        }
    }

    /**
     * The same lookup as getConnectedPort, but it throws ChipException, which the callback
     * registration methods declare.
     */
    private UartPort getPort(UsbDevice usbDevice) throws ChipException {
        UartPort uartPort = ports.get(usbDevice);
        if (uartPort == null) {
            throw new ChipException("the device isn't connected");
        }
        return uartPort;
    }

    private UartPort getConnectedPort(UsbDevice usbDevice) throws UartLibException {
        UartPort uartPort = ports.get(usbDevice);
        if (uartPort == null) {
            throw new UartLibException("this usbDevice isn't connected");
        }
        return uartPort;
    }

    @Override
    public void usbDeviceAttach(UsbDevice usbDevice) {
        // Events are dropped when no listener is set.
        if (usbStateListener != null) {
            usbStateListener.usbDeviceAttach(usbDevice);
        }
    }

    @Override
    public void usbDeviceDetach(UsbDevice usbDevice) {
        // The device's port is released before the app hears of the detach.
        disconnect(usbDevice);
        if (usbStateListener != null) {
            usbStateListener.usbDeviceDetach(usbDevice);
        }
    }

    @Override
    public void usbDevicePermission(UsbDevice usbDevice, boolean granted) {
        // granted is passed on exactly as UsbStateReceiver reported it.
        if (usbStateListener != null) {
            usbStateListener.usbDevicePermission(usbDevice, granted);
        }
    }
}
