/*
 * Holds one discovered device, either USB or BLE, depending on which constructor builds it. The
 * USB constructor looks up the chip model and library group from ChipBean using the vid and pid.
 * The BLE constructor fills only the Bluetooth fields. Fields for the other kind stay at their
 * defaults, so callers should check deviceType before reading them.
 */
package cn.zenmerel.wchuart.bean;

import android.bluetooth.BluetoothDevice;
import android.hardware.usb.UsbDevice;

public class LocalDeviceBean {
    //0:USB设备 1：BLE设备
    private int deviceType;

    /**
     * USB fields. They stay null or zero on a BLE instance.
     */
    private UsbDevice usbDevice;
    private String usbDeviceName;
    private String usbDeviceModel;
    private int usbDeviceVid;
    private int usbDevicePid;

    /**
     * Bluetooth fields. They stay null or zero on a USB instance.
     */
    private BluetoothDevice bluetoothDevice;
    private String bluetoothDeviceName;
    private String bluetoothDeviceMac;
    private int bluetoothDeviceRssi;

    /**
     * Library group from ChipBean.getLocalDeviceLib: 1 for CH348 or CH934X, 0 for other known
     * chips, and -1 for an unknown pair. A BLE instance leaves it at 0.
     */
    private int currentLib;

    public LocalDeviceBean(int deviceType, UsbDevice usbDevice, String usbDeviceName, int usbDeviceVid, int usbDevicePid) {
        this.deviceType = deviceType;
        this.usbDevice = usbDevice;
        this.usbDeviceName = usbDeviceName;
        this.usbDeviceVid = usbDeviceVid;
        this.usbDevicePid = usbDevicePid;
        //根据USB的VID和PID获取相应的设备型号
        this.setUsbDeviceModel(ChipBean.getUSBDeviceModel(usbDeviceVid, usbDevicePid));
        // For an unrecognized vid and pid, the model above is null and this becomes -1. For
        // example, 6790 and 57368 give model CH934X and group 1.
        this.setCurrentLib(ChipBean.getLocalDeviceLib(usbDeviceVid, usbDevicePid));
    }

    /**
     * Sets neither currentLib nor any USB field. The RSSI is the value passed in and changes only
     * through its setter.
     */
    public LocalDeviceBean(int deviceType, BluetoothDevice bluetoothDevice,
                           String bluetoothDeviceName, String bluetoothDeviceMac, int bluetoothDeviceRssi) {
        this.deviceType = deviceType;
        this.bluetoothDevice = bluetoothDevice;
        this.bluetoothDeviceName = bluetoothDeviceName;
        this.bluetoothDeviceMac = bluetoothDeviceMac;
        this.bluetoothDeviceRssi = bluetoothDeviceRssi;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public UsbDevice getUsbDevice() {
        return usbDevice;
    }

    public void setUsbDevice(UsbDevice usbDevice) {
        this.usbDevice = usbDevice;
    }

    public String getUsbDeviceName() {
        return usbDeviceName;
    }

    public void setUsbDeviceName(String usbDeviceName) {
        this.usbDeviceName = usbDeviceName;
    }

    public String getUsbDeviceModel() {
        return usbDeviceModel;
    }

    /**
     * Setting the model does not update currentLib. The two are derived together only in the USB
     * constructor.
     */
    public void setUsbDeviceModel(String usbDeviceModel) {
        this.usbDeviceModel = usbDeviceModel;
    }

    public int getUsbDeviceVid() {
        return usbDeviceVid;
    }

    /**
     * Changing the vid or pid later does not recompute the model or the library group.
     */
    public void setUsbDeviceVid(int usbDeviceVid) {
        this.usbDeviceVid = usbDeviceVid;
    }

    public int getUsbDevicePid() {
        return usbDevicePid;
    }

    public void setUsbDevicePid(int usbDevicePid) {
        this.usbDevicePid = usbDevicePid;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
        this.bluetoothDevice = bluetoothDevice;
    }

    public String getBluetoothDeviceName() {
        return bluetoothDeviceName;
    }

    public void setBluetoothDeviceName(String bluetoothDeviceName) {
        this.bluetoothDeviceName = bluetoothDeviceName;
    }

    public String getBluetoothDeviceMac() {
        return bluetoothDeviceMac;
    }

    public void setBluetoothDeviceMac(String bluetoothDeviceMac) {
        this.bluetoothDeviceMac = bluetoothDeviceMac;
    }

    public int getBluetoothDeviceRssi() {
        return bluetoothDeviceRssi;
    }

    public void setBluetoothDeviceRssi(int bluetoothDeviceRssi) {
        this.bluetoothDeviceRssi = bluetoothDeviceRssi;
    }

    public int getCurrentLib() {
        return currentLib;
    }

    public void setCurrentLib(int currentLib) {
        this.currentLib = currentLib;
    }
}
