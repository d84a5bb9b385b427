/*
 * Acts as the single entry point that apps call to find, open, configure and exchange data with
 * supported USB serial chips. A lazily created singleton keeps a map from each UsbDevice to its
 * opened UsbChipDevice. Almost every public method looks the device up in that map, throws if it
 * is absent, and otherwise delegates to that UsbChipDevice. init must run first: it gets the
 * UsbManager that enumDevice, requestPermission and openDevice need, and registers a
 * UsbEventReceiver that reports attach, detach and permission results back through the
 * IUsbStateChange methods. Per-device state in the mode, GPIO and modem managers is cleared
 * together with the map entry on both disconnect and detach.
 */
package cn.zenmerel.ch934xlib;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import cn.zenmerel.ch934xlib.manager.ModemManager;
import cn.zenmerel.ch934xlib.manager.ModeManager;
import cn.zenmerel.ch934xlib.manager.GpioManager;
import cn.zenmerel.ch934xlib.callback.IDataCallback;
import cn.zenmerel.ch934xlib.callback.IUsbStateChange;
import cn.zenmerel.ch934xlib.chip.ChipDetector;
import cn.zenmerel.ch934xlib.chip.ChipEntity;
import cn.zenmerel.ch934xlib.chip.ChipType;
import cn.zenmerel.ch934xlib.chip.Mode;
import cn.zenmerel.ch934xlib.chip.ChipTypeResolver;
import cn.zenmerel.ch934xlib.constants.Constants;
import cn.zenmerel.ch934xlib.exception.ChipException;
import cn.zenmerel.ch934xlib.exception.NoPermissionException;
import cn.zenmerel.ch934xlib.exception.UartLibException;
import cn.zenmerel.ch934xlib.receiver.UsbEventReceiver;
import cn.zenmerel.ch934xlib.util.DebugLog;
import cn.zenmerel.ch934xlib.util.UsbUtils;
import cn.zenmerel.ch934xlib.gpio.GPIO_DIR;
import cn.zenmerel.ch934xlib.gpio.GPIO_VALUE;
import cn.zenmerel.ch934xlib.transfer.UsbChipDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * CH934XLib接口中心
 * <p>
 * 该类包含对硬件支持的所有方法接口
 */
public final class CH934XManager implements IUsbStateChange {
    /**
     * Volatile, so the second null check in getInstance sees an instance fully built by another
     * thread.
     */
    private static volatile CH934XManager instance;
    /**
     * Static and shared by every caller; it stays 0 until setReadTimeout is called.
     */
    private static volatile int readTimeout;
    /**
     * Static flag, set and read only through setDebugMode and isDebugMode.
     */
    private static boolean debugMode;

    /**
     * USB设备插拔，权限变化监听器
     */
    private IUsbStateChange usbStateListener;
    /**
     * Holds an entry only for a device whose open() returned without throwing. The entry is
     * removed by disconnect or onDeviceRemoved, so presence in this map is what the public methods
     * treat as "connected".
     */
    private HashMap<UsbDevice, UsbChipDevice> connections;
    /**
     * Created in registerUsbReceiver and needed later by unregisterUsbReceiver, which passes this
     * same object to unregisterReceiver.
     */
    private UsbEventReceiver usbReceiver;
    /**
     * Null until init runs; enumDevice, requestPermission and openDevice check it and throw
     * UartLibException while it is null.
     */
    private UsbManager usbManager;
    /**
     * Each permission request takes the next value, so requests get distinct codes 110, 111, 112
     * and so on.
     */
    private AtomicInteger requestCodeCounter;

    private CH934XManager() {
        connections = new HashMap<>();
        requestCodeCounter = new AtomicInteger(110);
    }

    /**
     * 注册usb事件接收者对象，负责处理插拔及权限相关事件
     *
     * @param context 上下文
     */
    private void registerUsbReceiver(Context context) {
        // Listens for plug, unplug and the library's own permission-result action, so one receiver
        // covers all three IUsbStateChange callbacks.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        intentFilter.addAction(Constants.PERMISSION_ACTION);
        usbReceiver = new UsbEventReceiver();
        context.registerReceiver(usbReceiver, intentFilter);
        // The receiver forwards events to this manager, which does its own cleanup and then passes
        // them on to usbStateListener.
        usbReceiver.setStateListener(this);
    }

    /**
     * 检查当前芯片是否支持
     *
     * @param usbDevice usb设备
     * @throws UartLibException 不支持将抛出异常
     */
    private void checkChipSupported(UsbDevice usbDevice) throws UartLibException {
        // GPIO methods call this before checking the connection, so a CH348 gets the unsupported
        // message even when it is not connected. A null chip type is not CH348, so it passes this
        // check.
        if (getChipType(usbDevice) == ChipType.CH348) {
            throw new UartLibException("CH348 not support yet!");
        }
    }

    /**
     * 注销USB事件监听
     *
     * @param context 上下文
     */
    private void unregisterUsbReceiver(Context context) {
        // Uses the receiver object stored by registerUsbReceiver.
        context.unregisterReceiver(usbReceiver);
    }

    /**
     * 设备被移除后内部释放资源
     */
    private void onDeviceRemoved(UsbDevice device) {
        DebugLog.log("\u8bbe\u5907\u79fb\u9664\uff1a" + device.getDeviceName());
        // Handles physical removal, so unlike disconnect it does not reset DTR, RTS or flow
        // control on the hardware first. It only drops cached state and closes the handle.
        ModeManager.getInstance().removeDevice(device);
        GpioManager.getInstance().removeDevice(device);
        ModemManager.getInstance().removeDevice(device);
        // The device may never have been opened; in that case there is nothing to close and the
        // map is left as it was.
        UsbChipDevice usbChipDevice = connections.get(device);
        if (usbChipDevice != null) {
            usbChipDevice.close();
            connections.remove(device);
        }
    }

    /**
     * 获取CH934XManager的单例
     */
    public static CH934XManager getInstance() {
        // Double-checked locking: the lock is taken only while no instance exists yet, and the
        // second check stops two threads from each creating one.
        if (instance == null) {
            synchronized (CH934XManager.class) {
                if (instance == null) {
                    instance = new CH934XManager();
                }
            }
        }
        return instance;
    }

    public static int getReadTimeout() {
        return readTimeout;
    }

    public static boolean isDebugMode() {
        return debugMode;
    }

    public static void setDebugMode(boolean debugMode) {
        CH934XManager.debugMode = debugMode;
    }

    public static void setReadTimeout(int readTimeout) {
        CH934XManager.readTimeout = readTimeout;
    }

    /**
     * 释放所有资源
     */
    public void close(Context context) {
        // getConnectedDevices returns a new list, so disconnect can remove map entries while this
        // loop runs.
        ArrayList<UsbDevice> connectedDevices = getConnectedDevices();
        for (UsbDevice usbDevice : connectedDevices) {
            disconnect(usbDevice);
        }
        // Runs after every device is disconnected, so no attach, detach or permission events
        // arrive during the teardown.
        unregisterUsbReceiver(context);
    }

    /**
     * 断开连接设备
     *
     * @param usbDevice 被断开的usb设备
     */
    public void disconnect(UsbDevice usbDevice) {
        DebugLog.log("\u4e3b\u52a8\u65ad\u5f00\u8fde\u63a5 " + usbDevice.getDeviceName());
        // This is 0 for a device that is not in the map, which skips the per-port loop. Only the
        // manager cleanup then runs.
        int serialCount = getSerialCount(usbDevice);
        for (int port = 0; port < serialCount; port++) {
            boolean hardFlow = false;
            try {
                // If the mode lookup fails, the error is logged and hardFlow stays false, so
                // hardware flow control is left as it was on that port.
                hardFlow = ModeManager.getInstance().isFlowControl(usbDevice, port);
            } catch (UartLibException e) {
                DebugLog.log(e.getMessage());
            }
            // Hardware flow control is turned off before DTR and RTS are driven low.
            if (hardFlow) {
                UsbChipDevice usbChipDevice = connections.get(usbDevice);
                if (usbChipDevice != null) {
                    usbChipDevice.setHardFlow(port, false);
                }
            }
            // Each port is handled separately: a failure on one port is printed and the loop goes
            // on to the next port.
            try {
                setDTR(usbDevice, port, false);
                setRTS(usbDevice, port, false);
            } catch (UartLibException | ChipException e) {
                e.printStackTrace();
            }
        }
        // Cleanup happens only after the port loop, because setDTR and setRTS look the device up
        // in connections and would throw once it is removed.
        ModemManager.getInstance().removeDevice(usbDevice);
        ModeManager.getInstance().removeDevice(usbDevice);
        GpioManager.getInstance().removeDevice(usbDevice);
        // Closes the handle and removes the entry last, so isConnected returns false afterwards
        // and a later openDevice builds a new UsbChipDevice.
        UsbChipDevice usbChipDevice = connections.get(usbDevice);
        if (usbChipDevice != null) {
            usbChipDevice.close();
            connections.remove(usbDevice);
        }
    }

    /**
     * 断开所有连接设备。
     */
    public void disconnectAll() {
        // disconnect() removes entries from the map, so iterate over a copy
        ArrayList<UsbDevice> connectedDevices = new ArrayList<>(connections.keySet());
        for (UsbDevice usbDevice : connectedDevices) {
            disconnect(usbDevice);
        }
    }

    /**
     * 某通道使能或禁止GPIO
     *
     * @param usbDevice 目标USB设备
     * @param port      串口索引
     * @param enable    使能或禁止
     * @return 是否成功
     * @throws UartLibException 未连接时会抛出异常
     */
    public boolean enableGPIO(UsbDevice usbDevice, int port, boolean enable) throws UartLibException {
        // Order of checks: chip support, then connection, then the device call.
        checkChipSupported(usbDevice);
        UsbChipDevice usbChipDevice = connections.get(usbDevice);
        if (usbChipDevice == null) {
            throw new UartLibException("this usbDevice isn't connected");
        }
        return usbChipDevice.setGpioMode(port, enable);
    }

    /**
     * 枚举所有设备
     *
     * @return 所有USB设备
     * @throws UartLibException 未初始化时会抛出异常
     */
    public ArrayList<UsbDevice> enumDevice() throws UartLibException {
        // Throws until init has stored the UsbManager.
        if (usbManager == null) {
            throw new UartLibException("invoke method init() firstly in Application");
        }
        return UsbUtils.findSupportedDevices(usbManager);
    }

    /**
     * 获取设备芯片类型
     *
     * @param usbDevice ch934x USB设备
     * @return 芯片类型
     */
    public ChipType getChipType(UsbDevice usbDevice) {
        // openDevice treats a null result here as an unknown chip.
        return ChipTypeResolver.findChipType(usbDevice);
    }

    /**
     * 获取所有连接设备
     *
     * @return 返回所有处于连接状态的USB
     */
    public ArrayList<UsbDevice> getConnectedDevices() {
        // Copied into a new list so callers can disconnect devices while iterating without
        // changing the map under them.
        Set<UsbDevice> usbDevices = connections.keySet();
        ArrayList<UsbDevice> result = new ArrayList<>(usbDevices);
        DebugLog.log("\u5f53\u524d\u8fde\u63a5\u8bbe\u5907\u6570\u76ee\uff1a" + result.size());
        return result;
    }

    /**
     * 根据usb端口获取串口模式
     *
     * @param usbDevice 当前USB设备
     * @param port      串口索引
     * @return 串口模式
     * @throws UartLibException 未连接时抛出
     */
    public Mode getCurrentMode(UsbDevice usbDevice, int port) throws UartLibException {
        // A connection is required, but the mode is read from ModeManager's per-device state, not
        // from the chip.
        UsbChipDevice usbChipDevice = connections.get(usbDevice);
        if (usbChipDevice == null) {
            throw new UartLibException("this usbDevice isn't connected");
        }
        return ModeManager.getInstance().getMode(usbDevice, port);
    }

    /**
     * GPIO输出状态
     *
     * @param usbDevice 目标USB设备
     * @return GPIO输出状态
     * @throws UartLibException 未连接时会抛出异常
     */
    public boolean getGPIOValue(UsbDevice usbDevice) throws UartLibException {
        // The result is one boolean from readGpioValues, with no pin argument.
        checkChipSupported(usbDevice);
        UsbChipDevice usbChipDevice = connections.get(usbDevice);
        if (usbChipDevice == null) {
            throw new UartLibException("this usbDevice isn't connected");
        }
        return usbChipDevice.readGpioValues();
    }

    /**
     * 获得串口数量
     *
     * @param usbDevice 当前USB设备
     * @return 端口数量
     */
    public int getSerialCount(UsbDevice usbDevice) {
        // Returns 0 when the device is not connected, and disconnect relies on that to skip its
        // port loop.
        int result;
        UsbChipDevice usbChipDevice = connections.get(usbDevice);
        if (usbChipDevice == null) {
            result = 0;
        } else {
            result = usbChipDevice.getSerialCount();
        }
        return result;
    }

    /**
     * 初始化Application
     *
     * @param application 需要传递Application
     */
    public void init(Application application) {
        // Must run before enumDevice, requestPermission or openDevice, all of which throw while
        // usbManager is null. Because the receiver is registered here, close(Context) has to be
        // called later to unregister it.
        usbManager = (UsbManager) application.getSystemService(Context.USB_SERVICE);
        // 注册USB事件广播
        registerUsbReceiver(application);
    }

    /**
     * USB是否处于连接状态
     *
     * @param usbDevice 当前USB设备
     * @return 是否连接
     */
    public boolean isConnected(UsbDevice usbDevice) {
        // True only when the device has a map entry and that UsbChipDevice reports itself open. An
        // entry that is no longer open counts as not connected.
        boolean isConnected = false;
        UsbChipDevice usbChipDevice = connections.get(usbDevice);
        if (usbChipDevice != null) {
            isConnected = usbChipDevice.isOpen();
        }
        return isConnected;
    }

    /**
     * 初始化并打开USB设备
     *
     * @param usbDevice 被打开USB设备
     * @return 是否成功
     * @throws UartLibException 未初始化时抛出异常
     * @throws NoPermissionException 权限不足
     * @throws ChipException 芯片不支持
     */
    public synchronized boolean openDevice(UsbDevice usbDevice) throws UartLibException, NoPermissionException, ChipException {
        // Checks run in a fixed order: init, permission, known chip type, valid interface layout.
        // Only after all of them pass is an existing open connection reused.
        if (this.usbManager == null) {
            throw new UartLibException("invoke method init() firstly in Application");
        } else if (!UsbUtils.hasUsbPermission(usbManager, usbDevice)) {
            throw new NoPermissionException("No permission: " + usbDevice.toString());
        }
        // 芯片检测及接口解析
        ChipType chipType = ChipTypeResolver.findChipType(usbDevice);
        // A device the resolver does not recognise is rejected before any interface parsing.
        if (chipType == null) {
            throw new ChipException("chip is unknown ");
        }

        // Null means the device's interfaces do not match what ChipDetector expects for this chip
        // type.
        ChipEntity chipEntity = ChipDetector.getChipInfo(usbManager, usbDevice, chipType);
        if (chipEntity == null) {
            throw new ChipException("the chip contains incorrect interface");
        }
        // 打开驱动
        if (isConnected(usbDevice)) {
            // Calling this again on an open device returns true without creating a second
            // UsbChipDevice.
            return true;
        }
        // Runs both when there is no entry and when an entry exists but is no longer open; in the
        // second case the put below replaces the old entry.
        UsbChipDevice usbChipDevice = new UsbChipDevice(usbManager, usbDevice, chipEntity);
        // The device is added to connections only after open() returns. If open() throws, the map
        // is unchanged, isConnected stays false and the connection that it opened is closed.
        try {
            usbChipDevice.open();
        } catch (ChipException e) {
            if (usbChipDevice.getConnection() != null) {
                usbChipDevice.getConnection().close();
            }
            throw e;
        }
        // The method is synchronized on this manager, so two threads opening the same device
        // cannot both get past the isConnected check and each add an entry.
        connections.put(usbDevice, usbChipDevice);
        return true;
    }

    /**
     * 查询缓存中GPIO方向
     *
     * @param usbDevice 目标USB设备
     * @param pin       引脚
     * @return GPIO方向
     * @throws UartLibException 未连接时会抛出异常
     */
    public GPIO_DIR queryGPIODirFromCache(UsbDevice usbDevice, int pin) throws UartLibException {
        // A connection is required even though the direction is read from GpioManager.
        checkChipSupported(usbDevice);
        UsbChipDevice usbChipDevice = connections.get(usbDevice);
        if (usbChipDevice == null) {
            throw new UartLibException("this usbDevice isn't connected");
        }
        // The second argument is the pin divided by 3 using integer division, so pin 7 gives 2,
        // pin 2 gives 0 and pin 3 gives 1.
        return GpioManager.getInstance().getGpioDir(usbDevice, pin / 3, pin);
    }

    /**
     * 查询缓存中GPIO输出
     *
     * @param usbDevice 目标USB设备
     * @return GPIO输出
     * @throws UartLibException 未连接时会抛出异常
     */
    public GPIO_VALUE queryGPIOValueFromCache(UsbDevice usbDevice, int pin) throws UartLibException {
        // Same check order as the other GPIO methods.
        checkChipSupported(usbDevice);
        UsbChipDevice usbChipDevice = connections.get(usbDevice);
        if (usbChipDevice == null) {
            throw new UartLibException("this usbDevice isn't connected");
        }
        // Unlike queryGPIODirFromCache, this goes to the UsbChipDevice with the pin unchanged.
        return usbChipDevice.readGpio(pin);
    }

    /**
     * 读取串口发来的数据。
     *
     * @param usbDevice 当前USB设备
     * @param port      串口索引
     * @return 数据
     * @throws ChipException 连接异常将抛出
     */
    public byte[] readData(UsbDevice usbDevice, int port) throws ChipException {
        // Reports a missing connection as ChipException, whereas most other methods in this class
        // throw UartLibException.
        UsbChipDevice usbChipDevice = connections.get(usbDevice);
        if (usbChipDevice == null) {
            throw new ChipException("this device isn't connected");
        }
        return usbChipDevice.readBuffer(port);
    }

    /**
     * 注册数据接收到直接回调方法
     *
     * @param usbDevice 当前USB设备
     * @param callback  回调对象
     * @throws ChipException 连接异常将抛出
     */
    public void registerDataCallback(UsbDevice usbDevice, IDataCallback callback) throws ChipException {
        // The callback is stored on this device's UsbChipDevice, so it applies only to that
        // device.
        UsbChipDevice usbChipDevice = connections.get(usbDevice);
        if (usbChipDevice == null) {
            throw new ChipException("the device isn't connected");
        }
        usbChipDevice.setDataCallback(callback);
        DebugLog.log("register data callback");
    }

    /**
     * 删除数据接收直接回调对象
     *
     * @param usbDevice 当前USB设备
     */
    public void removeDataCallback(UsbDevice usbDevice) {
        // Does nothing if the device is not connected, whereas registerDataCallback throws in that
        // case.
        UsbChipDevice usbChipDevice = connections.get(usbDevice);
        if (usbChipDevice != null) {
            usbChipDevice.setDataCallback(null);
            DebugLog.log("remove data callback");
        }
    }

    /**
     * 请求USB权限
     *
     * @param context   Context实例
     * @param usbDevice 当前USB设备
     * @throws UartLibException 未初始化时会抛出
     */
    public void requestPermission(Context context, UsbDevice usbDevice) throws UartLibException {
        // Needs init first, as openDevice does.
        if (usbManager == null) {
            throw new UartLibException("invoke method init() firstly in Application");
        }
        UsbUtils.findSupportedDevices(usbManager);
        if (!UsbUtils.hasUsbPermission(usbManager, usbDevice)) {
            // A request is sent only when permission is missing. Each request takes a new code
            // from the counter, and the result comes back as a broadcast that usbDevicePermission
            // receives.
            int requestCode = requestCodeCounter.getAndIncrement();
            UsbUtils.requestUsbPermission(usbManager, context, usbDevice, requestCode);
        }
    }

    /**
     * 设置DTR
     *
     * @param usbDevice 当前USB设备
     * @param port      某通道
     * @param isEnable  DTR状态
     * @return 是否成功
     * @throws UartLibException 未连接时抛出
     * @throws ChipException    输入参数错误时抛出
     */
    public boolean setDTR(UsbDevice usbDevice, int port, boolean isEnable) throws UartLibException, ChipException {
        // disconnect calls this for each port with false to drive DTR low before closing.
        UsbChipDevice usbChipDevice = connections.get(usbDevice);
        if (usbChipDevice == null) {
            throw new UartLibException("this usbDevice isn't connected");
        }
        return usbChipDevice.setDTR(port, isEnable);
    }

    /**
     * 设置GPIO方向
     *
     * @param usbDevice 目标USB设备
     * @param pin       引脚
     * @param direction 方向值
     * @return 是否成功
     * @throws UartLibException 未连接时会抛出异常
     */
    public boolean setGPIODir(UsbDevice usbDevice, int pin, GPIO_DIR direction) throws UartLibException {
        // The pin is passed through unchanged, while queryGPIODirFromCache also derives pin / 3.
        checkChipSupported(usbDevice);
        UsbChipDevice usbChipDevice = connections.get(usbDevice);
        if (usbChipDevice == null) {
            throw new UartLibException("this usbDevice isn't connected");
        }
        return usbChipDevice.setGpioDirection(pin, direction);
    }

    /**
     * 设置GPIO输出
     *
     * @param usbDevice 目标USB设备
     * @param pin       GPIO索引
     * @param value     电平值
     * @return 是否成功
     * @throws UartLibException 未连接时会抛出异常
     */
    public boolean setGPIOValue(UsbDevice usbDevice, int pin, GPIO_VALUE value) throws UartLibException {
        // Same check order as setGPIODir: chip support, then connection.
        checkChipSupported(usbDevice);
        UsbChipDevice usbChipDevice = connections.get(usbDevice);
        if (usbChipDevice == null) {
            throw new UartLibException("this usbDevice isn't connected");
        }
        return usbChipDevice.setGpioValue(pin, value);
    }

    /**
     * 设置RTS
     *
     * @param usbDevice 当前USB设备
     * @param port      对应串口索引，0、1……等
     * @param isEnable  RTS状态
     * @return 是否成功
     * @throws UartLibException 未连接时抛出
     * @throws ChipException    输入参数错误时抛出
     */
    public boolean setRTS(UsbDevice usbDevice, int port, boolean isEnable) throws UartLibException, ChipException {
        // disconnect calls this with false right after setDTR for each port.
        UsbChipDevice usbChipDevice = connections.get(usbDevice);
        if (usbChipDevice == null) {
            throw new UartLibException("this usbDevice isn't connected");
        }
        return usbChipDevice.setRTS(port, isEnable);
    }

    /**
     * 设置串口参数
     *
     * @param usbDevice 当前USB设备
     * @param port      对应串口索引，即端口号，0、1……等
     * @param baudRate  波特率，比如9600、115200等等
     * @param stopBits  停止位
     * @param dataBits  数据位
     * @param parity    校验方式
     * @param flowControl 是否开启硬件流控
     * @return 是否成功
     * @throws UartLibException 未连接时抛出
     * @throws ChipException    输入参数错误时抛出
     */
    public synchronized boolean setSerialParameter(UsbDevice usbDevice, int port, int baudRate, int dataBits, int stopBits, int parity, boolean flowControl) throws UartLibException, ChipException {
        // Synchronized on this manager, like openDevice. Arguments go through in the order
        // baudRate, dataBits, stopBits, parity, so for example 115200, 8, 1 means 115200 baud, 8
        // data bits and 1 stop bit.
        UsbChipDevice usbChipDevice = connections.get(usbDevice);
        if (usbChipDevice == null) {
            throw new UartLibException("this usbDevice isn't connected");
        }
        // The flowControl choice set here is what disconnect later reads back through
        // ModeManager.isFlowControl to decide whether to turn hardware flow off.
        return usbChipDevice.setSerialConfig(port, baudRate, dataBits, stopBits, parity, flowControl);
    }

    /**
     * 设置USB插拔，权限变化监听器
     *
     * @param usbStateListener usb状态监听器
     * @see IUsbStateChange
     */
    public void setUsbStateListener(IUsbStateChange usbStateListener) {
        // Null is allowed; each callback below checks for it and then only does the internal work.
        this.usbStateListener = usbStateListener;
    }

    @Override
    public void usbDeviceAttach(UsbDevice usbDevice) {
        DebugLog.log(String.format(Locale.getDefault(), "\u8bbe\u5907%s\u63d2\u5165", usbDevice.getDeviceName()));
        if (usbStateListener != null) {
            usbStateListener.usbDeviceAttach(usbDevice);
        }
    }

    @Override
    public void usbDeviceDetach(UsbDevice usbDevice) {
        DebugLog.log(String.format(Locale.getDefault(), "\u8bbe\u5907%s\u79fb\u9664", usbDevice.getDeviceName()));
        // Cleanup runs before the listener is told, so inside its usbDeviceDetach callback the
        // device already reports not connected.
        onDeviceRemoved(usbDevice);
        if (usbStateListener != null) {
            usbStateListener.usbDeviceDetach(usbDevice);
        }
    }

    @Override
    public void usbDevicePermission(UsbDevice usbDevice, boolean granted) {
        DebugLog.log(String.format(Locale.getDefault(), "\u8bbe\u5907%s\u8bf7\u6c42\u6743\u9650\u7ed3\u679c\uff1a" + granted, usbDevice.getDeviceName()));
        if (usbStateListener != null) {
            usbStateListener.usbDevicePermission(usbDevice, granted);
        }
    }

    /**
     * 同步写入数据。
     *
     * @param usbDevice 当前USB设备
     * @param port      对应串口索引，即端口号，0、1……等
     * @param data      数据
     * @param length    数据长度
     * @param timeout   每包传输超时（毫秒）
     * @return 写入结果
     * @throws UartLibException 未连接时抛出
     * @throws ChipException    输入参数错误时抛出
     */
    public int writeData(UsbDevice usbDevice, int port, byte[] data, int length, int timeout) throws UartLibException, ChipException {
        // Throws before any write when the device has no map entry.
        UsbChipDevice usbChipDevice = connections.get(usbDevice);
        if (usbChipDevice == null) {
            throw new UartLibException("this usbDevice isn't connected");
        }
        // Each packet waits up to 2000 ms for the port's send buffer to empty, then goes out with
        // timeout as its transfer timeout.
        return usbChipDevice.writeData(port, data, length, 2000, timeout);
    }
}
