/*
 * Identifies a USB device by scanning ChipType's values for an entry whose vendor and product IDs
 * both equal the device's.
 */
package cn.zenmerel.uartlib.chip;

import android.hardware.usb.UsbDevice;

//根据厂商ID与产品ID识别芯片类型
public class ChipTypeFinder {

    public static ChipType findChipType(UsbDevice device) {
        for (ChipType chipType : ChipType.values()) {
            if (device.getVendorId() == chipType.getVid()
                    && device.getProductId() == chipType.getPid()) {
                // If two entries share the same ID pair, the first one in enum declaration order
                // is returned.
                return chipType;
            }
        }
        return null;
    }

    public static boolean isSupportedDevice(UsbDevice device) {
        for (ChipType chipType : ChipType.values()) {
            if (device.getVendorId() == chipType.getVid()
                    && device.getProductId() == chipType.getPid()) {
                return true;
            }
        }
        return false;
    }
}
