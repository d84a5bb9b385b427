/*
 * Turns an open USB connection into a ChipEntity. openChip asks ChipTypeDetector for the chip
 * type, then picks a ChipDriver for that type with selectChipDriver. The driver builds the entity,
 * and openChip records the detected type on it. A null type, a null driver or a null entity each
 * end in a null return, so callers must check for null.
 */
package cn.zenmerel.uartlib.chipImpl;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import cn.zenmerel.uartlib.chip.ChipEntity;
import cn.zenmerel.uartlib.chipImpl.bridge.CH347Chip;
import cn.zenmerel.uartlib.chipImpl.bridge.CH9101Chip;
import cn.zenmerel.uartlib.chipImpl.bridge.CH9102Chip;
import cn.zenmerel.uartlib.chipImpl.bridge.CH9103Chip;
import cn.zenmerel.uartlib.chipImpl.bridge.CH9143Chip;
import cn.zenmerel.uartlib.chipImpl.bridge.Ch341Port;
import cn.zenmerel.uartlib.chipImpl.bridge.Ch342Port;
import cn.zenmerel.uartlib.chipImpl.bridge.Ch344Port;
import cn.zenmerel.uartlib.chipImpl.bridge.GenericChipPort;
import cn.zenmerel.uartlib.chipImpl.bridge.GpioChip;
import cn.zenmerel.uartlib.chipImpl.type.ChipType2;
import cn.zenmerel.uartlib.chipImpl.type.ChipTypeDetector;
import cn.zenmerel.uartlib.util.DebugLog;

public class ChipFactory {
    /**
     * 根据提供的USB设备连接和设备信息，尝试打开并初始化一个芯片
     *
     * @param usbDeviceConnection USB设备连接对象，用于与USB设备通信
     * @param usbDevice           USB设备对象，代表连接的USB设备
     * @return 返回初始化后的ChipEntity对象，如果无法确定芯片类型或没有对应的驱动则返回null
     */
    public static ChipEntity openChip(UsbDeviceConnection usbDeviceConnection, UsbDevice usbDevice) {

        // When the type can't be detected, this is logged and null is returned before any driver
        // is chosen.
        ChipType2 chipType = ChipTypeDetector.getChipType(usbDeviceConnection, usbDevice);
        if (chipType == null) {
            DebugLog.log("get chipType null!");
            return null;
        }
        DebugLog.log("get chipType:" + chipType.getDescription());

        ChipDriver chipDriver = null;
        // If selection throws, the stack trace is printed and chipDriver stays null, so the check
        // below returns null.
        try {
            chipDriver = selectChipDriver(chipType);
        } catch (Exception e) {
            e.printStackTrace();

        }
        if (chipDriver == null) {
            return null;
        }
        // setChipType stores the detected type on the entity. SerialConfigurator.setSerialParams
        // reads it back with getChipType to choose its baud-rate formula.
        ChipEntity chipEntity = chipDriver.createChip(usbDevice, chipType);
        if (chipEntity != null) {
            chipEntity.setChipType(chipType);
        }
        return chipEntity;
    }

    /**
     * Compares the type against constants with == and returns a new driver instance on each call.
     * Several variants share one driver class: for example CH342F, CH342GJ and CH342K all get
     * Ch342Port, and the four CH343 variants get GenericChipPort. A type not listed here yields
     * null, which openChip treats as unsupported.
     */
    public static ChipDriver selectChipDriver(ChipType2 chipType) {
        if (chipType == ChipType2.CHIP_CH342F
                || chipType == ChipType2.CHIP_CH342GJ
                || chipType == ChipType2.CHIP_CH342K) {
            return new Ch342Port();
        } else if (chipType == ChipType2.CHIP_CH343J
                || chipType == ChipType2.CHIP_CH343G_AUTOBAUD
                || chipType == ChipType2.CHIP_CH343GP
                || chipType == ChipType2.CHIP_CH343K) {
            return new GenericChipPort();
        } else if (chipType == ChipType2.CHIP_CH344L
                || chipType == ChipType2.CHIP_CH344Q) {
            return new Ch344Port();
        } else if (chipType == ChipType2.CHIP_CH347T) {
            return new CH347Chip();
        } else if (chipType == ChipType2.CHIP_CH9101U
                || chipType == ChipType2.CHIP_CH9101H
                || chipType == ChipType2.CHIP_CH9101UH
                || chipType == ChipType2.CHIP_CH9101RY
                || chipType == ChipType2.CHIP_CH9101N) {
            return new CH9101Chip();
        } else if (chipType == ChipType2.CHIP_CH9102F
                || chipType == ChipType2.CHIP_CH9102X) {
            return new CH9102Chip();
        } else if (chipType == ChipType2.CHIP_CH9103M) {
            return new CH9103Chip();
        } else if (chipType == ChipType2.CHIP_CH9104L) {
            return new GpioChip();
        } else if (chipType == ChipType2.CHIP_CH341) {
            return new Ch341Port();
        }else if (chipType == ChipType2.CHIP_CH9143) {
            return new CH9143Chip();
        } else {
            return null;
        }
    }

}
