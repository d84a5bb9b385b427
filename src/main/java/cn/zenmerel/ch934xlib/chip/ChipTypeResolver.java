package cn.zenmerel.ch934xlib.chip;

import android.hardware.usb.UsbDevice;

/**
 * find chip by device
 */
public class ChipTypeResolver {

    /**
     * find chip type by device
     *
     * @return null will be returned if device cannot be found
     */
    public static ChipType findChipType(UsbDevice device) {
        // Both vendor and product id must match; the first enum constant in declaration order
        // whose pair matches is returned.
        for (ChipType chipType : ChipType.values()) {
            if (device.getVendorId() == chipType.getVid() && device.getProductId() == chipType.getPid()) {
                return chipType;
            }
        }
        return null;
    }

    /**
     * get the offset of the first port id of target usb device
     */
    public static int getPortOffset(UsbDevice device) {
        // CH934X port ids start at 4; CH348 and unrecognised devices both start at 0.
        ChipType type = findChipType(device);
        if (type != null) {
            if (type == ChipType.CH348) {
                return 0;
            } else if (type == ChipType.CH934X) {
                return 4;
            }
        }
        return 0;
    }

    /**
     * whether the usb device is supported
     *
     * @return if supported return true, else return false
     */
    public static boolean isSupported(UsbDevice device) {
        for (ChipType chipType : ChipType.values()) {
            if (device.getVendorId() == chipType.getVid() && device.getProductId() == chipType.getPid()) {
                return true;
            }
        }
        return false;
    }
}
