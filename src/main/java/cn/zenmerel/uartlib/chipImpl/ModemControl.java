/*
 * Drives a chip's per-port modem and flow registers with vendor control transfers. setDtr and
 * setRts read the byte last stored for the device and port in ByteModemRecords and change one bit.
 * They send the whole byte through writeRegister and store it only after the transfer succeeds, so
 * the record follows the last value the chip accepted. setHardwareFlow builds its value on its own
 * and leaves the record alone.
 */
package cn.zenmerel.uartlib.chipImpl;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import cn.zenmerel.uartlib.chipImpl.type.ChipType2;
import cn.zenmerel.uartlib.exception.UartLibException;
import cn.zenmerel.uartlib.util.DebugLog;
import cn.zenmerel.uartlib.records.ByteModemRecords;

public class ModemControl {
    // 芯片各channel对应的功能端口
    private static final byte modemRequest = (byte)0xa4;
    private static final byte flowRequest = (byte)0xa1;
    private static final byte portRequest = (byte)0xa8;
    /**
     * On chips other than CH344Q/L, 0x80 turns flow control on and 0x90 (0x80 | 0x10) turns it
     * off.
     */
    private static final byte flowEnableValue = (byte)0x80;
    /**
     * dtrMask and rtsMask are bits in the per-port modem byte kept in ByteModemRecords: 0x20 for
     * DTR and 0x40 for RTS.
     */
    private static final byte dtrMask = (byte)0x20;
    private static final byte rtsMask = (byte)0x40;
    private static final byte  resetMask = (byte)0x10;
    /**
     * Sends the inverted byte as wValue, with the computed port code as the request, index 0 and a
     * 2000 ms timeout. It returns controlTransfer's result, and -1 without any transfer for ports
     * above 3.
     */
    public static int writeRegister(UsbDeviceConnection usbDeviceConnection, int serialIndex, int value) {
        // Masking drops the sign extension of a byte argument: (byte)0xE0 arrives as a negative
        // int and becomes 0xE0, and the low byte of its inverse is 0x1F.
        int val = 0xff &  value;
        int index;
        if (serialIndex <= 1) {
            // Ports 0 and 1 map to consecutive requests starting at modemRequest; ports 2 and 3
            // continue at modemRequest + 0x10. For example, port 3 gives 0xa4 + 0x10 + 1, which is
            // treated as a signed byte plus int.
            index = (byte) serialIndex + modemRequest;
        } else if (serialIndex <= 3) {
            // Port 2 lands exactly on modemRequest + 0x10, since its index cancels the - 2.
            index = (byte) serialIndex + modemRequest + 0x10 - 2;
        } else {
            return -1;
        }
        return UsbTransfer.vendorWriteWithTimeout(usbDeviceConnection, index, ~val, 0, 2000);
    }

    /**
     * 设置DTR电平
     */
    public static boolean setDtr(UsbDeviceConnection usbDeviceConnection, UsbDevice usbDevice, int serialIndex,boolean value) {
        // Any UartLibException from reading or storing the record is logged and turned into false.
        byte registerValue;
        try {
            registerValue = ByteModemRecords.getInstance().getModem(usbDevice, serialIndex);
            // 根据值修改寄存器状态
            registerValue = (byte) (value ? (registerValue | dtrMask) : (registerValue & ~dtrMask));
        } catch (UartLibException e) {
            DebugLog.log(e.getMessage());
            return false;
        }
        int response = ModemControl.writeRegister(usbDeviceConnection, serialIndex, registerValue);
        // A negative result returns before the record is updated, so the stored byte keeps its old
        // value.
        if (response < 0) {
            return false;
        }
        try {
            // If storing fails, false is returned although the chip already took the new byte.
            ByteModemRecords.getInstance().setModem(usbDevice, serialIndex, registerValue);
        } catch (UartLibException e) {
            DebugLog.log(e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * 设置RTS电平
     */
    public static boolean setRts(UsbDeviceConnection usbDeviceConnection, UsbDevice usbDevice, int serialIndex,boolean value) {
        // Same steps as setDtr but on the RTS bit: a stored 0x20 with value true becomes 0x60 and
        // is sent inverted.
        byte modemValue;
        try {
            modemValue = ByteModemRecords.getInstance().getModem(usbDevice, serialIndex);
            // 根据值修改寄存器状态
            modemValue = (byte) (value ? (modemValue | rtsMask) : (modemValue & ~rtsMask));
        } catch (UartLibException e) {
            DebugLog.log(e.getMessage());
            return false;
        }
        int response = ModemControl.writeRegister(usbDeviceConnection, serialIndex, modemValue);
        if (response < 0) {
            return false;
        }
        try {
            ByteModemRecords.getInstance().setModem(usbDevice, serialIndex, modemValue);
        } catch (UartLibException e) {
            DebugLog.log(e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * 设置硬件流控
     */
    public static boolean setHardwareFlow(UsbDeviceConnection usbDeviceConnection, UsbDevice usbDevice, int serialIndex, boolean haveFlow, ChipType2 chipType) {
        // Builds a two-byte little-endian value. For CH344Q/L it is the port number followed by 1
        // or 0; other chips use 0x80 or 0x90 with a zero high byte.
        byte[] data = new byte[2];
        // 根据值准备要发送的数据
        if (haveFlow) {
            if (chipType == ChipType2.CHIP_CH344Q || chipType == ChipType2.CHIP_CH344L) {
                data[0] = (byte)serialIndex;
                data[1] = 0x01;
            } else {
                data[0] = flowEnableValue;
                data[1] = 0x00;
            }

        } else {
            if (chipType == ChipType2.CHIP_CH344Q || chipType == ChipType2.CHIP_CH344L) {
                data[0] = (byte)serialIndex;
                data[1] = 0x00;

            } else {
                data[0] = (byte) (flowEnableValue | 0x10);
                data[1] = 0x00;
            }

        }

        // Example: CH344 port 2 with flow on gives data {0x02, 0x01}, so the value is 0x0102. Flow
        // off on another chip gives 0x0090.
        int value = data[0] & 0x0ff | data[1] << 8 & 0x0ff00;
        // 发送控制请求
        int result = (chipType == ChipType2.CHIP_CH344Q
                || chipType == ChipType2.CHIP_CH344L
                || serialIndex == 0)
                ? UsbTransfer.vendorWrite(usbDeviceConnection, portRequest, value, 0)
                : UsbTransfer.vendorWrite(usbDeviceConnection, portRequest, 0, value);

        // A transfer with no data stage returns 0 on success, so only a negative result counts as
        // failure.
        return result >= 0;
    }
}
