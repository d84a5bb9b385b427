/*
 * Routes serial-port operations from the app to one of three backends. USB devices use
 * WCHUARTManager when LocalDeviceBean.getCurrentLib() is 0 and CH934XManager when it is 1; devices
 * whose getDeviceType() is 1 use the Bluetooth CH9140BluetoothManager. The shared state (current
 * local device, current SerialPortBean, port name list and name-to-bean map) lives in the
 * ConfigSaveUtil singleton, and every call re-reads it. The expected order is: enumerate, request
 * permission, openLocalDevice, getLocalDeviceSerialCount to fill the map, and openSerialPort to
 * select a port or start a Bluetooth link. After that, parameter, modem and write calls act on the
 * current selection, and closeSerialPort and closeLocalDevice tear it down. This class only ever
 * sets the current local device to null, so a caller must store it in ConfigSaveUtil before
 * openSerialPort.
 */
package cn.zenmerel.wchuart;

import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.hardware.usb.UsbDevice;

import cn.zenmerel.ch9140lib.CH9140BluetoothManager;
import cn.zenmerel.ch9140lib.callback.CH9140MTUCallback;
import cn.zenmerel.ch9140lib.callback.ConnectStatus;
import cn.zenmerel.ch9140lib.callback.ModemStatus;
import cn.zenmerel.ch9140lib.exception.CH9140LibException;
import cn.zenmerel.ch934xlib.CH934XManager;
import cn.zenmerel.uartlib.WCHUARTManager;
import cn.zenmerel.uartlib.callback.IDataCallback;
import cn.zenmerel.uartlib.callback.IModemStatus;
import cn.zenmerel.uartlib.callback.IUsbStateChange;
import cn.zenmerel.uartlib.exception.ChipException;
import cn.zenmerel.uartlib.exception.NoPermissionException;
import cn.zenmerel.uartlib.exception.UartLibException;
import cn.zenmerel.wchuart.bean.ChipBean;
import cn.zenmerel.wchuart.bean.LocalDeviceBean;
import cn.zenmerel.wchuart.bean.SerialConfigBean;
import cn.zenmerel.wchuart.bean.SerialPortBean;
import cn.zenmerel.wchuart.global.ConfigSaveUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps no per-device fields of its own; backend choice and port selection are decided afresh on
 * each call from what ConfigSaveUtil holds at that moment, so changing the stored beans changes
 * where later calls go.
 */
public class UARTManager {
    /**
     * Lazily created shared instance returned by getInstance.
     */
    private static UARTManager uartManager;

    /**
     * Returns the shared instance, creating it on the first call while holding the class lock.
     */
    public static UARTManager getInstance() {
        if (uartManager == null) {
            synchronized (UARTManager.class) {
                uartManager = new UARTManager();
            }
        }
        return uartManager;
    }

    /**
     * 枚举设备
     */
    public List<LocalDeviceBean> enumUSBSerialDevice() {
        // Builds one combined list, WCHUARTManager's devices first and then CH934XManager's, each
        // wrapped in a LocalDeviceBean with leading argument 0 plus its device name, vendor ID and
        // product ID. If the first library throws, the second is never queried and the list comes
        // back empty. If only the second throws, the first library's entries are still returned.
        LocalDeviceBean localDeviceBean = null;
        List<LocalDeviceBean> localDeviceBeanList = new ArrayList<>();
        try {
            List<UsbDevice> usbDeviceList = WCHUARTManager.getInstance().enumDevice();
            if (usbDeviceList.size() != 0) {
                for (UsbDevice usbDevice : usbDeviceList) {
                    localDeviceBean = new LocalDeviceBean(0, usbDevice, usbDevice.getDeviceName(), usbDevice.getVendorId(), usbDevice.getProductId());
                    localDeviceBeanList.add(localDeviceBean);
                }
            }
            List<UsbDevice> ch934xUsbDeviceList = CH934XManager.getInstance().enumDevice();
            if (ch934xUsbDeviceList.size() != 0) {
                for (UsbDevice usbDevice : ch934xUsbDeviceList) {
                    localDeviceBean = new LocalDeviceBean(0, usbDevice, usbDevice.getDeviceName(), usbDevice.getVendorId(), usbDevice.getProductId());
                    localDeviceBeanList.add(localDeviceBean);
                }
            }
        } catch (cn.zenmerel.uartlib.exception.UartLibException e) {
            e.printStackTrace();
        } catch (cn.zenmerel.ch934xlib.exception.UartLibException e) {
            e.printStackTrace();
        } finally {
            // Returning from finally means the list, possibly partial, is handed back on any
            // thrown exception, including unchecked ones, which are discarded here rather than
            // reaching the caller.
            return localDeviceBeanList;
        }
    }

    /**
     * 停止枚举蓝牙设备
     */
    public void stopEnumBLEDevice() {
        // Failure to stop the Bluetooth scan is only printed; the caller gets no signal.
        try {
            CH9140BluetoothManager.getInstance().stopEnumDevices();
        } catch (CH9140LibException e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置USB串口事件监听（插入和拔出）
     */
    public void setUSBSerialStateListener(USBSerialPlugCallback callback) {
        // A null callback leaves both libraries' listeners as they were. Otherwise the same
        // callback is installed on both USB libraries, so attach and detach events from either
        // reach it.
        if (callback == null) return;
        WCHUARTManager.getInstance().setUsbStateListener(new IUsbStateChange() {
            @Override
            public void usbDeviceDetach(UsbDevice usbDevice) {
                if (callback != null)
                    callback.USBSerialDetach(usbDevice);
            }

            @Override
            public void usbDeviceAttach(UsbDevice usbDevice) {
                if (callback != null)
                    callback.USBSerialAttach(usbDevice);
            }

            // Permission results from the library are not passed on to the callback.
            @Override
            public void usbDevicePermission(UsbDevice usbDevice, boolean b) {

            }
        });
        // Second registration so devices handled by the CH934X library also report plug events; as
        // above, permission results are not forwarded.
        CH934XManager.getInstance().setUsbStateListener(new cn.zenmerel.ch934xlib.callback.IUsbStateChange() {
            @Override
            public void usbDeviceDetach(UsbDevice usbDevice) {
                callback.USBSerialDetach(usbDevice);
            }

            @Override
            public void usbDeviceAttach(UsbDevice usbDevice) {
                callback.USBSerialAttach(usbDevice);
            }

            @Override
            public void usbDevicePermission(UsbDevice usbDevice, boolean b) {

            }
        });
    }

    /**
     * 打开本地设备
     *
     * @return 0：打开失败，-1：无权限，1：打开成功，-2：出错
     */
    public int openLocalDevice(LocalDeviceBean localDeviceBean) {
        // A null bean gives -2. For USB the backend is picked by getCurrentLib(), and any other
        // lib value falls through to -2. For Bluetooth (type 1) it returns 1 without touching
        // hardware; the link is only started later, in openSerialPort.
        if (localDeviceBean == null) return -2;
        if (localDeviceBean.getDeviceType() == 0) {//USB转串口
            if (localDeviceBean.getCurrentLib() == 0) {
                return uartLibOpenDevice(localDeviceBean.getUsbDevice());
            } else if (localDeviceBean.getCurrentLib() == 1) {
                return ch934xLibOpenDevice(localDeviceBean.getUsbDevice());
            }

        } else if (localDeviceBean.getDeviceType() == 1) {//CH9140
            return 1;
        }
        return -2;
    }

    /**
     * 使用UARTLIB库打开本地设备
     *
     * @return 0：打开失败，-1：无权限，1：打开成功，-2：出错
     */
    private int uartLibOpenDevice(UsbDevice usbDevice) {
        // Maps the library's boolean to 1 or 0. NoPermissionException gives -1 so the caller can
        // request permission and retry; every other exception, including Errors caught as
        // Throwable, gives -2.
        try {
            return WCHUARTManager.getInstance().openDevice(usbDevice) ? 1 : 0;
        } catch (cn.zenmerel.uartlib.exception.UartLibException e) {
            e.printStackTrace();
            return -2;
        } catch (NoPermissionException e) {
            e.printStackTrace();
            return -1;
        } catch (ChipException e) {
            e.printStackTrace();
            return -2;
        } catch (Throwable e) {
            return -2;
        }

    }

    /**
     * 使用ch934x库打开设备
     */
    private int ch934xLibOpenDevice(UsbDevice usbDevice) {
        // Same mapping as the other USB library, using that library's own exception types;
        // NoPermissionException is caught before the broader ones so -1 can be told apart.
        try {
            return CH934XManager.getInstance().openDevice(usbDevice) ? 1 : 0;
        } catch (cn.zenmerel.ch934xlib.exception.NoPermissionException e) {
            e.printStackTrace();
            return -1;
        } catch (cn.zenmerel.ch934xlib.exception.ChipException e) {
            e.printStackTrace();
            return -2;
        } catch (cn.zenmerel.ch934xlib.exception.UartLibException e) {
            e.printStackTrace();
            return -2;
        } catch (Throwable e) {
            return -2;
        }
    }

    /**
     * 请求USB设备权限
     */
    public void requestOpenUSBDevicePermission(LocalDeviceBean localDeviceBean, Context context) {
        // Only USB devices (type 0) are handled; Bluetooth beans and null arguments return without
        // doing anything. Exceptions from either library are printed and swallowed, so the caller
        // cannot tell whether the request was made.
        if (localDeviceBean == null || context == null) return;
        if (localDeviceBean.getDeviceType() == 0) {
            try {
                if (localDeviceBean.getCurrentLib() == 0) {
                    WCHUARTManager.getInstance().requestPermission(context, localDeviceBean.getUsbDevice());
                } else if (localDeviceBean.getCurrentLib() == 1) {
                    CH934XManager.getInstance().requestPermission(context, localDeviceBean.getUsbDevice());
                }
            } catch (cn.zenmerel.ch934xlib.exception.UartLibException e) {
                e.printStackTrace();
            } catch (cn.zenmerel.uartlib.exception.UartLibException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 获取本地设别串口个数
     */
    public void getLocalDeviceSerialCount(LocalDeviceBean localDeviceBean) {
        // Rebuilds the shared port name list and name-to-SerialPortBean map that openSerialPort
        // later looks names up in; nothing is returned, so callers read the result from
        // ConfigSaveUtil.
        if (localDeviceBean == null) return;
        if (localDeviceBean.getDeviceType() == 0) {
            //根据枚举设备获取串口数
            if (localDeviceBean.getCurrentLib() == 0) {
                uartLibGetSerialCount(localDeviceBean.getUsbDevice());
            } else if (localDeviceBean.getCurrentLib() == 1) {
                ch934xLibGetSerialCount(localDeviceBean.getUsbDevice());
            }

        } else if (localDeviceBean.getDeviceType() == 1) {
            // The Bluetooth device is treated as a single port. Its name comes from
            // getSerialPortName(0, 1), with second argument 1 where USB ports use 0, and it maps
            // to a default SerialPortBean that holds no UsbDevice.
            ConfigSaveUtil.getInstance().clearSerialNameList();
            ConfigSaveUtil.getInstance().clearSerialPortBeanMap();
            String serialName = ChipBean.getSerialPortName(0, 1);
            ConfigSaveUtil.getInstance().addSerialNameList(serialName);
            ConfigSaveUtil.getInstance().putSerialPortBeanMap(serialName, new SerialPortBean());
        }

    }

    /**
     * 使用UartLib库
     */
    private void uartLibGetSerialCount(UsbDevice usbDevice) {
        // If getSerialCount throws, serialCount stays 0, so the shared list and map are still
        // cleared and end up empty. For example, a count of 2 yields names from
        // getSerialPortName(0, 0) and getSerialPortName(1, 0), bound to SerialPortBean(usbDevice,
        // 0) and SerialPortBean(usbDevice, 1).
        int serialCount = 0;
        try {
            serialCount = WCHUARTManager.getInstance().getSerialCount(usbDevice);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Clearing before refilling keeps ports of a previously opened device from staying
        // selectable.
        ConfigSaveUtil.getInstance().clearSerialNameList();
        ConfigSaveUtil.getInstance().clearSerialPortBeanMap();

        for (int i = 0; i < serialCount; i++) {
            String serialName = ChipBean.getSerialPortName(i, 0);
            ConfigSaveUtil.getInstance().addSerialNameList(serialName);
            ConfigSaveUtil.getInstance().putSerialPortBeanMap(serialName, new SerialPortBean(usbDevice, i));
        }
    }

    /**
     * 使用ch934x库
     */
    private void ch934xLibGetSerialCount(UsbDevice usbDevice) {
        // No exception handling here: anything getSerialCount throws propagates to the caller
        // before the shared list and map are cleared, leaving the previous entries in place.
        int serialCount = CH934XManager.getInstance().getSerialCount(usbDevice);
        ConfigSaveUtil.getInstance().clearSerialNameList();
        ConfigSaveUtil.getInstance().clearSerialPortBeanMap();

        for (int i = 0; i < serialCount; i++) {
            String serialName = ChipBean.getSerialPortName(i, 0);
            ConfigSaveUtil.getInstance().addSerialNameList(serialName);
            ConfigSaveUtil.getInstance().putSerialPortBeanMap(serialName, new SerialPortBean(usbDevice, i));
        }
    }

    /**
     * 注册数据回调
     */
    public void registerUSBSerialDataCallback(LocalDeviceBean localDeviceBean, USBSerialDataCallback callback) {
        // Only USB devices take this callback; Bluetooth data reaches the app through the
        // BLESerialDataCallback given to openSerialPort. A null argument or any other lib value
        // registers nothing.
        if (localDeviceBean == null || callback == null || localDeviceBean.getDeviceType() != 0)
            return;

        if (localDeviceBean.getCurrentLib() == 0) {
            uartLibRegisterDataCallback(localDeviceBean.getUsbDevice(), callback);
        } else if (localDeviceBean.getCurrentLib() == 1) {
            ch934xLibRegisterDataCallback(localDeviceBean.getUsbDevice(), callback);
        }
    }

    /**
     * 使用UARTlib库注册数据回调
     */
    private void uartLibRegisterDataCallback(UsbDevice usbDevice, USBSerialDataCallback callback) {
        try {
            // Forwards each chunk unchanged; the library's serialIndex becomes the callback's
            // serialNumber, matching the index stored in SerialPortBean by
            // getLocalDeviceSerialCount.
            WCHUARTManager.getInstance().registerDataCallback(usbDevice, new IDataCallback() {
                @Override
                public void onData(int serialIndex, byte[] bytes, int length) {
                    if (callback != null)
                        callback.onData(serialIndex, bytes, length);
                }
            });
        } catch (ChipException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 使用ch934xlib库注册数据回调
     */
    private void ch934xLibRegisterDataCallback(UsbDevice usbDevice, USBSerialDataCallback callback) {
        try {
            // Same forwarding for the CH934X library; only its ChipException is caught, so other
            // exceptions reach the caller.
            CH934XManager.getInstance().registerDataCallback(usbDevice, new cn.zenmerel.ch934xlib.callback.IDataCallback() {
                @Override
                public void onData(int serialIndex, byte[] bytes, int length) {
                    if (callback != null)
                        callback.onData(serialIndex, bytes, length);
                }
            });
        } catch (cn.zenmerel.ch934xlib.exception.ChipException e) {
            e.printStackTrace();
        }
    }

    /**
     * 关闭设备
     */
    public void closeLocalDevice(LocalDeviceBean localDeviceBean, Context context) {
        // The USB library is closed first; then the shared state is cleared for every device type.
        // For a Bluetooth device nothing is closed here, because its link is closed in
        // closeSerialPort.
        if (localDeviceBean == null) return;
        if (localDeviceBean.getDeviceType() == 0) {
            if (localDeviceBean.getCurrentLib() == 0) {
                uartLibCloseDevice(localDeviceBean.getUsbDevice(), context);
            } else if (localDeviceBean.getCurrentLib() == 1) {
                ch934xLibCloseDevice(localDeviceBean.getUsbDevice(), context);
            }
        }

        // Clears the name list, current port, port map and current device, so later parameter,
        // modem and write calls return false or -1 until a device is opened and selected again.
        ConfigSaveUtil.getInstance().clearSerialNameList();
        ConfigSaveUtil.getInstance().setCurrentSerialPortBean(null);
        ConfigSaveUtil.getInstance().clearSerialPortBeanMap();
        ConfigSaveUtil.getInstance().setCurrentLocalDeviceBean(null);
    }

    /**
     * 使用uartlib关闭
     */
    private void uartLibCloseDevice(UsbDevice usbDevice, Context context) {
        WCHUARTManager.getInstance().removeDataCallback(usbDevice);
        WCHUARTManager.getInstance().disconnect(usbDevice);
    }

    /**
     * 使用ch934x关闭
     */
    private void ch934xLibCloseDevice(UsbDevice usbDevice, Context context) {
        CH934XManager.getInstance().removeDataCallback(usbDevice);
        CH934XManager.getInstance().disconnect(usbDevice);
    }

    /**
     * 打开某个指定的串口设备
     *
     * @param serialName         串口名
     * @param bleSerialDataCallback 回调
     * @return true：打开中
     */
    public boolean openSerialPort(String serialName, BLESerialDataCallback bleSerialDataCallback) {
        // For USB the device is already open, so opening a port only makes its bean current and
        // returns true. For Bluetooth it starts a connection with timeout 2000 (in the library's
        // units), and true means only that the attempt began; the outcome arrives through
        // bleSerialDataCallback.
        if (serialName == null) return false;
        LocalDeviceBean localDeviceBean = ConfigSaveUtil.getInstance().getCurrentLocalDeviceBean();
        if (localDeviceBean == null) return false;
        boolean status = false;
        if (localDeviceBean.getDeviceType() == 0) {
            SerialPortBean serialPortBean = ConfigSaveUtil.getInstance().getSerialPortBeanMap(serialName);
            // An unknown name returns false and leaves the current port unchanged. The Bluetooth
            // branch never sets the current SerialPortBean; the other calls return false while it
            // is null.
            if (serialPortBean == null) return false;
            ConfigSaveUtil.getInstance().setCurrentSerialPortBean(serialPortBean);
            status = true;
        } else if (localDeviceBean.getDeviceType() == 1) {
            status = ch9140OpenDevice(localDeviceBean.getBluetoothDeviceMac(), 2000, serialName, bleSerialDataCallback);
        }
        return status;

    }

    /**
     * 打开蓝牙串口设备
     *
     * @param mac                   设备mac地址
     * @param timeout               超时时间
     * @return 是否已发起连接
     */
    private boolean ch9140OpenDevice(String mac, int timeout, String serialName, BLESerialDataCallback bleSerialDataCallback) {
        // Without a callback no connection is attempted, since its events would have nowhere to
        // go.
        if (bleSerialDataCallback == null) return false;
        boolean result = false;
        try {
            // Translates library events into BLESerialDataCallback calls. OnConnecting is dropped,
            // OnError and onInvalidDevice both become OnError with the throwable discarded, and
            // OnConnectSuccess adds the serialName so the caller knows which port the link serves.
            CH9140BluetoothManager.getInstance().openDevice(mac, timeout, new ConnectStatus() {
                @Override
                public void OnConnecting() {

                }

                @Override
                public void OnError(Throwable throwable) {
                    bleSerialDataCallback.OnError();
                }

                @Override
                public void OnConnectSuccess(String mac) {
                    bleSerialDataCallback.OnConnectSuccess(mac, serialName);
                }

                @Override
                public void OnConnectTimeout(String mac) {
                    bleSerialDataCallback.OnConnectTimeout(mac);
                }

                @Override
                public void OnDisconnect(String mac, int errorCode) {
                    bleSerialDataCallback.OnDisconnect(mac, errorCode);
                }

                @Override
                public void onSerialReadData(byte[] bytes) {
                    bleSerialDataCallback.OnSerialReadData(bytes);
                }

                @Override
                public void onInvalidDevice(String mac) {
                    bleSerialDataCallback.OnError();
                }
            });
            // Reached only if openDevice returned without throwing; a CH9140LibException leaves
            // result false and is not printed.
            result = true;
        } catch (CH9140LibException e) {
        }
        return result;
    }

    /**
     * 关闭指定的串口设备
     */
    public void closeSerialPort(String serialName) {
        // For Bluetooth the link is closed with isClearUserData false. For either type the current
        // port is then deselected and the named bean's close() is called, so serialName must be
        // present in the port map.
        LocalDeviceBean localDeviceBean = ConfigSaveUtil.getInstance().getCurrentLocalDeviceBean();

        if (localDeviceBean == null) return;
        if (localDeviceBean.getDeviceType() == 1) {
            ch9140LibCloseDevice(localDeviceBean.getBluetoothDeviceMac(), false);
        }
        ConfigSaveUtil.getInstance().setCurrentSerialPortBean(null);
        SerialPortBean serialPortBean = ConfigSaveUtil.getInstance().getSerialPortBeanMap(serialName);
        serialPortBean.close();

    }

    /**
     * Passes the clear flag straight to the library; failures are printed, not reported.
     */
    private void ch9140LibCloseDevice(String mac, boolean isClearUserData) {
        try {
            CH9140BluetoothManager.getInstance().closeDevice(mac, isClearUserData);
        } catch (CH9140LibException e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置串口参数
     *
     * @param baud      波特率
     * @param dataBit   数据位
     * @param stopBit   停止位
     * @param parityBit 校验位
     */
    public boolean setSerialParameter(int baud, int dataBit, int stopBit, int parityBit) {
        // Needs both a current device and a current port. For USB the flow-control flag is taken
        // from the stored SerialConfigBean, so only the four given values change. The Bluetooth
        // call takes no port index because that device has a single port. These values are not
        // written back into SerialConfigBean here.
        LocalDeviceBean localDeviceBean = ConfigSaveUtil.getInstance().getCurrentLocalDeviceBean();
        SerialPortBean serialPortBean = ConfigSaveUtil.getInstance().getCurrentSerialPortBean();

        if (localDeviceBean == null || serialPortBean == null) return false;

        if (localDeviceBean.getDeviceType() == 0) {
            if (localDeviceBean.getCurrentLib() == 0) {
                return uartLibsetSerialParameter(serialPortBean.getUsbDevice(), serialPortBean.getSerialNumber(), baud, dataBit, stopBit, parityBit, serialPortBean.getSerialConfigBean().isFlow());
            } else if (localDeviceBean.getCurrentLib() == 1) {
                return ch934xLibsetSerialParameter(serialPortBean.getUsbDevice(), serialPortBean.getSerialNumber(), baud, dataBit, stopBit, parityBit, serialPortBean.getSerialConfigBean().isFlow());
            }
        } else if (localDeviceBean.getDeviceType() == 1) {
            return ch9140LibsetSerialParameter(baud, dataBit, stopBit, parityBit);
        }

        return false;
    }

    /**
     * 使用uartlib库设置串口参数
     *
     * @param baud         波特率
     * @param dataBit      数据位
     * @param stopBit      停止位
     * @param parityBit    校验位
     * @param isFlow       是否使能流控
     * @return 设置是否成功
     */
    private boolean uartLibsetSerialParameter(UsbDevice usbDevice, int serialNumber, int baud, int dataBit, int stopBit, int parityBit, boolean isFlow) {
        // Any exception, not just the two library ones, is printed and turns into false.
        try {
            return WCHUARTManager.getInstance().setSerialParameter(usbDevice, serialNumber, baud, dataBit, stopBit, parityBit, isFlow);
        } catch (cn.zenmerel.uartlib.exception.UartLibException e) {
            e.printStackTrace();
        } catch (ChipException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 使用ch934x库设置串口参数
     *
     * @param baud         波特率
     * @param dataBit      数据位
     * @param stopBit      停止位
     * @param parityBit    校验位
     * @param isFlow       是否使能流控
     * @return 设置是否成功
     */
    private boolean ch934xLibsetSerialParameter(UsbDevice usbDevice, int serialNumber, int baud, int dataBit, int stopBit, int parityBit, boolean isFlow) {
        // Only the CH934X library's UartLibException and ChipException become false; any other
        // exception propagates.
        try {
            return CH934XManager.getInstance().setSerialParameter(usbDevice, serialNumber, baud, dataBit, stopBit, parityBit, isFlow);
        } catch (cn.zenmerel.ch934xlib.exception.UartLibException e) {
            e.printStackTrace();
        } catch (cn.zenmerel.ch934xlib.exception.ChipException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * 使用ch9140lib库设置串口参数
     *
     * @param baud      波特率
     * @param dataBit   数据位
     * @param stopBit   停止位
     * @param parityBit 校验位
     */
    private boolean ch9140LibsetSerialParameter(int baud, int dataBit, int stopBit, int parityBit) {
        // The Bluetooth library sets baud, data, stop and parity bits in one call; a
        // CH9140LibException gives false.
        try {
            return CH9140BluetoothManager.getInstance().setSerialBaud(baud, dataBit, stopBit, parityBit);
        } catch (CH9140LibException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 设置流控
     *
     * @param isFlow 是否使能流控
     */
    public boolean setSerialFlow(boolean isFlow) {
        // Neither USB library is given a separate flow call here, so the full parameter set is
        // resent. Baud, data, stop and parity come from the stored SerialConfigBean, so that bean
        // must match the port's real settings. Bluetooth instead resends the modem state with the
        // stored DTR and RTS.
        LocalDeviceBean localDeviceBean = ConfigSaveUtil.getInstance().getCurrentLocalDeviceBean();
        SerialPortBean serialPortBean = ConfigSaveUtil.getInstance().getCurrentSerialPortBean();

        if (localDeviceBean == null || serialPortBean == null) return false;

        if (localDeviceBean.getDeviceType() == 0) {
            if (localDeviceBean.getCurrentLib() == 0) {
                return uartLibSetFlow(serialPortBean.getUsbDevice(), serialPortBean.getSerialNumber(), serialPortBean, isFlow);
            } else if (localDeviceBean.getCurrentLib() == 1) {
                return ch934xLibSetFlow(serialPortBean.getUsbDevice(), serialPortBean.getSerialNumber(), serialPortBean, isFlow);
            }
        } else if (localDeviceBean.getDeviceType() == 1) {
            return ch9140LibSetFlow(isFlow, serialPortBean);
        }

        return false;
    }

    /**
     * 使用uartlib库设置流控
     */
    private boolean uartLibSetFlow(UsbDevice usbDevice, int serialNumber, SerialPortBean serialPortBean, boolean isFlow) {
        // With stored 115200/8/1/0 and isFlow true this sends setSerialParameter(device, n,
        // 115200, 8, 1, 0, true); the stored bean's own flow flag is not updated.
        SerialConfigBean serialConfigBean = serialPortBean.getSerialConfigBean();

        try {
            return WCHUARTManager.getInstance().setSerialParameter(usbDevice, serialNumber, serialConfigBean.getBaud(), serialConfigBean.getDataBit(), serialConfigBean.getStopBit(), serialConfigBean.getParityBit(), isFlow);
        } catch (cn.zenmerel.uartlib.exception.UartLibException e) {
            e.printStackTrace();
        } catch (ChipException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * 使用ch934x库设置流控
     */
    private boolean ch934xLibSetFlow(UsbDevice usbDevice, int serialNumber, SerialPortBean serialPortBean, boolean isFlow) {
        // Same resend as the other USB library; exceptions other than the two caught ones
        // propagate.
        SerialConfigBean serialConfigBean = serialPortBean.getSerialConfigBean();

        try {
            return CH934XManager.getInstance().setSerialParameter(usbDevice, serialNumber, serialConfigBean.getBaud(), serialConfigBean.getDataBit(), serialConfigBean.getStopBit(), serialConfigBean.getParityBit(), isFlow);
        } catch (cn.zenmerel.ch934xlib.exception.UartLibException e) {
            e.printStackTrace();
        } catch (cn.zenmerel.ch934xlib.exception.ChipException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 使用ch9140lib库设置流控
     */
    private boolean ch9140LibSetFlow(boolean isFlow, SerialPortBean serialPortBean) {
        // setSerialModem takes flow, DTR and RTS together, so the stored DTR and RTS codes are
        // resent unchanged alongside the new flow flag.
        SerialConfigBean serialConfigBean = serialPortBean.getSerialConfigBean();

        try {
            return CH9140BluetoothManager.getInstance().setSerialModem(isFlow, serialConfigBean.getDTR(), serialConfigBean.getRTS());
        } catch (CH9140LibException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * 设置DTR
     *
     * @param isOpen true：打开，反之则反
     */
    public boolean setDTR(boolean isOpen) {
        // Needs both a current device and a current port. USB libraries take the boolean directly;
        // the Bluetooth path converts it into a code first.
        LocalDeviceBean localDeviceBean = ConfigSaveUtil.getInstance().getCurrentLocalDeviceBean();
        SerialPortBean serialPortBean = ConfigSaveUtil.getInstance().getCurrentSerialPortBean();

        if (localDeviceBean == null || serialPortBean == null) return false;

        if (localDeviceBean.getDeviceType() == 0) {
            if (localDeviceBean.getCurrentLib() == 0) {
                return uartLibSetDTR(serialPortBean.getUsbDevice(), serialPortBean.getSerialNumber(), isOpen);
            } else if (localDeviceBean.getCurrentLib() == 1) {
                return ch934xLibSetDTR(serialPortBean.getUsbDevice(), serialPortBean.getSerialNumber(), isOpen);
            }
        } else if (localDeviceBean.getDeviceType() == 1) {
            // The Bluetooth library takes DTR as a code, 1 for on and 2 for off (0 leaves it as it is).
            if (isOpen) {
                return ch9140LibSetDTR(serialPortBean, 1);
            } else {
                return ch9140LibSetDTR(serialPortBean, 2);
            }
        }

        return false;
    }

    /**
     * 使用uartlib库设置DTR
     */
    private boolean uartLibSetDTR(UsbDevice usbDevice, int serialNumber, boolean isOpen) {
        // Any exception gives false after printing.
        try {
            return WCHUARTManager.getInstance().setDTR(usbDevice, serialNumber, isOpen);
        } catch (cn.zenmerel.uartlib.exception.UartLibException e) {
            e.printStackTrace();
        } catch (ChipException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * 使用ch934x库设置DTR
     */
    private boolean ch934xLibSetDTR(UsbDevice usbDevice, int serialNumber, boolean isOpen) {
        // Only the two CH934X exceptions are caught and turned into false.
        try {
            return CH934XManager.getInstance().setDTR(usbDevice, serialNumber, isOpen);
        } catch (cn.zenmerel.ch934xlib.exception.UartLibException e) {
            e.printStackTrace();
        } catch (cn.zenmerel.ch934xlib.exception.ChipException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 使用ch9140lib库设置DTR
     */
    private boolean ch9140LibSetDTR(SerialPortBean serialPortBean, int dtr) {

        try {
            // Resends the stored flow flag and RTS with the new DTR code so only DTR changes; the
            // stored DTR value itself is not updated here.
            return CH9140BluetoothManager.getInstance().setSerialModem(serialPortBean.getSerialConfigBean().isFlow(), dtr, serialPortBean.getSerialConfigBean().getRTS());
        } catch (CH9140LibException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * 设置RTS
     *
     * @param isOpen true：打开，反之则反
     */
    public boolean setRTS(boolean isOpen) {
        // Same routing as setDTR, applied to RTS.
        LocalDeviceBean localDeviceBean = ConfigSaveUtil.getInstance().getCurrentLocalDeviceBean();
        SerialPortBean serialPortBean = ConfigSaveUtil.getInstance().getCurrentSerialPortBean();

        if (localDeviceBean == null || serialPortBean == null) return false;

        if (localDeviceBean.getDeviceType() == 0) {
            if (localDeviceBean.getCurrentLib() == 0) {
                return uartLibSetRTS(serialPortBean.getUsbDevice(), serialPortBean.getSerialNumber(), isOpen);
            } else if (localDeviceBean.getCurrentLib() == 1) {
                return ch934xLibSetRTS(serialPortBean.getUsbDevice(), serialPortBean.getSerialNumber(), isOpen);
            }
        } else if (localDeviceBean.getDeviceType() == 1) {
            // The Bluetooth library takes RTS as a code, 1 for on and 2 for off (0 leaves it as it is).
            if (isOpen) {
                return ch9140LibSetRTS(serialPortBean, 1);
            } else {
                return ch9140LibSetRTS(serialPortBean, 2);
            }
        }

        return false;
    }

    /**
     * 使用uartlib库设置RTS
     */
    private boolean uartLibSetRTS(UsbDevice usbDevice, int serialNumber, boolean isOpen) {
        // Any exception gives false after printing.
        try {
            return WCHUARTManager.getInstance().setRTS(usbDevice, serialNumber, isOpen);
        } catch (cn.zenmerel.uartlib.exception.UartLibException e) {
            e.printStackTrace();
        } catch (ChipException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * 使用ch934x库设置RTS
     */
    private boolean ch934xLibSetRTS(UsbDevice usbDevice, int serialNumber, boolean isOpen) {
        // Only the two CH934X exceptions are caught and turned into false.
        try {
            return CH934XManager.getInstance().setRTS(usbDevice, serialNumber, isOpen);
        } catch (cn.zenmerel.ch934xlib.exception.UartLibException e) {
            e.printStackTrace();
        } catch (cn.zenmerel.ch934xlib.exception.ChipException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 使用ch9140lib库设置RTS
     */
    private boolean ch9140LibSetRTS(SerialPortBean serialPortBean, int rts) {

        try {
            // Resends the stored flow flag and DTR with the new RTS code so only RTS changes; the
            // stored RTS is not updated here.
            return CH9140BluetoothManager.getInstance().setSerialModem(serialPortBean.getSerialConfigBean().isFlow(), serialPortBean.getSerialConfigBean().getDTR(), rts);
        } catch (CH9140LibException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * 注册modem状态
     *
     * @param serialModemCallback 回调
     */
    public void registerSerialModemNotify(SerialModemCallback serialModemCallback) {
        // Returns silently if the callback, current device or current port is missing. For USB
        // only lib 0 is given a callback; Bluetooth registers for the whole link.
        if (serialModemCallback == null) return;
        LocalDeviceBean localDeviceBean = ConfigSaveUtil.getInstance().getCurrentLocalDeviceBean();
        if (localDeviceBean == null) return;
        SerialPortBean serialPortBean = ConfigSaveUtil.getInstance().getCurrentSerialPortBean();
        if (serialPortBean == null) return;
        if (localDeviceBean.getDeviceType() == 0) {
            if (localDeviceBean.getCurrentLib() == 0) {
                uartLibRegisterSerialModemNotify(serialPortBean.getUsbDevice(), serialModemCallback);
            }
        } else if (localDeviceBean.getDeviceType() == 1) {
            ch9140LibRegisterSerialModemNotify(serialModemCallback);
        }
    }

    /**
     * 使用uartlib注册modem状态
     */
    private void uartLibRegisterSerialModemNotify(UsbDevice usbDevice, SerialModemCallback serialModemCallback) {
        try {
            // The USB device is registered as a whole, so one callback reports changes for every
            // port, identified by serialIndex.
            WCHUARTManager.getInstance().registerModemStatusCallback(usbDevice, new IModemStatus() {
                @Override
                public void onStatusChanged(int serialIndex, boolean cd, boolean dsr, boolean cts, boolean ri) {
                    // The library gives dcd, dsr, cts, ri, while onModem expects cts, dcd, dsr, ri,
                    // so the arguments are reordered here; 0 marks a USB device.
                    serialModemCallback.onModem(0, serialIndex, cts, cd, dsr, ri);
                }

                // Overrun, parity and framing errors reported by the library are not passed to the
                // app.
                @Override
                public void onOverrunError(int serialIndex) {

                }

                @Override
                public void onParityError(int serialIndex) {

                }

                @Override
                public void onFrameError(int serialIndex) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 使用ch934x库注册modem状态
     */
    private void ch934xLibRegisterSerialModemNotify(UsbDevice usbDevice, SerialModemCallback serialModemCallback) {

    }


    /**
     * 使用ch9140lib库注册modem状态
     */
    public void ch9140LibRegisterSerialModemNotify(SerialModemCallback serialModemCallback) {
        // The Bluetooth device has one port, so reports always carry device type 1 and serial
        // number 0. No exception handling wraps this registration.
        CH9140BluetoothManager.getInstance().registerSerialModemNotify(new ModemStatus() {
            @Override
            public void onNotify(boolean cts, boolean dcd, boolean dsr, boolean ri) {
                serialModemCallback.onModem(1, 0, cts, dcd, dsr, ri);
            }
        });


    }

    /**
     * 写数据
     */
    public int writeData(byte[] writeBuffer, int length) {
        // Returns the backend's result, or -1 when no device or port is selected, the type or lib
        // value is unknown, or a USB library throws.
        LocalDeviceBean localDeviceBean = ConfigSaveUtil.getInstance().getCurrentLocalDeviceBean();
        SerialPortBean serialPortBean = ConfigSaveUtil.getInstance().getCurrentSerialPortBean();

        if (localDeviceBean == null || serialPortBean == null) return -1;

        if (localDeviceBean.getDeviceType() == 0) {
            if (localDeviceBean.getCurrentLib() == 0) {
                return uartLibWriteData(serialPortBean.getUsbDevice(), serialPortBean.getSerialNumber(), writeBuffer, length);
            } else if (localDeviceBean.getCurrentLib() == 1) {
                return ch934xLibWriteData(serialPortBean.getUsbDevice(), serialPortBean.getSerialNumber(), writeBuffer, length);
            }
        } else if (localDeviceBean.getDeviceType() == 1) {
            return ch9140LibWriteData(writeBuffer, length);
        }

        return -1;
    }

    /**
     * 使用uartlib写数据
     */
    private int uartLibWriteData(UsbDevice usbDevice, int serialNumber, byte[] writeBuffer, int length) {
        try {
            // 10000 is the write timeout handed to the library. Library exceptions give -1 without
            // printing; other exceptions are printed first.
            return WCHUARTManager.getInstance().writeData(usbDevice, serialNumber, writeBuffer, length, 10000);
        } catch (cn.zenmerel.uartlib.exception.UartLibException e) {
        } catch (ChipException e) {
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * 使用ch934x写数据
     */
    private int ch934xLibWriteData(UsbDevice usbDevice, int serialNumber, byte[] writeBuffer, int length) {
        try {
            // Same timeout as the other USB library; only the two CH934X exceptions are caught and
            // turned into -1.
            return CH934XManager.getInstance().writeData(usbDevice, serialNumber, writeBuffer, length, 10000);
        } catch (cn.zenmerel.ch934xlib.exception.UartLibException e) {
        } catch (cn.zenmerel.ch934xlib.exception.ChipException e) {
        }
        return -1;
    }

    /**
     * 使用ch9140库写数据
     */
    private int ch9140LibWriteData(byte[] writeBuffer, int length) {
        // Writes over the single Bluetooth link with no port index or timeout; the library's
        // return value is passed back unchanged.
        return CH9140BluetoothManager.getInstance().write(writeBuffer, length);
    }

    /**
     * 设置MTU
     */
    public void setMtu(int mtu, BLESerialMTUCallback bleSerialMTUCallback) {
        // Acts on the Bluetooth library whatever the current device is; a null callback means no
        // request is made. If setMTU throws, the callback never fires.
        if (bleSerialMTUCallback == null) return;
        try {
            CH9140BluetoothManager.getInstance().setMTU(mtu, new CH9140MTUCallback() {
                @Override
                public void onMTUChanged(BluetoothGatt gatt, int mtu, int status) {
                    // Only the GATT status is reported: true for GATT_SUCCESS, false otherwise.
                    // The MTU value the stack granted is not passed on.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        bleSerialMTUCallback.onResult(true);
                    } else {
                        bleSerialMTUCallback.onResult(false);
                    }
                }
            });
        } catch (CH9140LibException e) {
            e.printStackTrace();
        }
    }

    /**
     * Receives plug events from both USB libraries once set through setUSBSerialStateListener.
     */
    public interface USBSerialPlugCallback {
        /**
         * USB设备插入
         */
        void USBSerialAttach(UsbDevice usbDevice);

        /**
         * USB设备拔出
         */
        void USBSerialDetach(UsbDevice usbDevice);
    }

    /**
     * serialNumber is the library's port index, the same index held in SerialPortBean for that
     * port.
     */
    public interface USBSerialDataCallback {
        /**
         * 回调数据
         *
         * @param serialNumber 串口序号
         * @param buffer       数据地址
         * @param length       长度
         */
        void onData(int serialNumber, byte[] buffer, int length);
    }

    /**
     * Events for the Bluetooth connection started by openSerialPort. OnError stands for both
     * library errors and an invalid device, and the cause is not passed along.
     */
    public interface BLESerialDataCallback {
        void OnConnectSuccess(String mac, String serialName);

        void OnConnectTimeout(String mac);

        void OnDisconnect(String mac, int errorCode);

        void OnError();

        void OnSerialReadData(byte[] data);
    }

    /**
     * Both the USB (lib 0) and Bluetooth paths report through this interface; Bluetooth reports
     * always use serial number 0.
     */
    public interface SerialModemCallback {
        /**
         * @param deviceType           设备类型（0：usb，1：ble）
         * @param serialNumber         串口序号
         * @param ctsState             清除发送串行字节流
         * @param dcdState             载波检测信号
         * @param dsrState             数据设置ready信号
         * @param riState              铃声指示器信号
         */
        void onModem(int deviceType, int serialNumber, boolean ctsState, boolean dcdState, boolean dsrState, boolean riState);
    }

    /**
     * Receives true only when the MTU change finished with GATT_SUCCESS.
     */
    public interface BLESerialMTUCallback {
        void onResult(boolean status);
    }

}
