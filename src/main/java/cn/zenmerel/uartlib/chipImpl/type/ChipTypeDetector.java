/*
 * Works out which serial chip a USB device carries. It checks a vendor/product registration first,
 * then a per-device cache, and last sends vendor read requests to the device. detectChipType sends
 * the first request and decodes the reply by its length and byte values, handing off to
 * typeFromProbeByte (which may send a second request) or to typeFromVersionByte. Only successful
 * detections are cached, keyed by UsbDevice, so a failed detection is tried again on the next
 * getChipType call.
 */
package cn.zenmerel.uartlib.chipImpl.type;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import java.util.concurrent.ConcurrentHashMap;

import cn.zenmerel.uartlib.chipImpl.UsbTransfer;
import cn.zenmerel.uartlib.util.DebugLog;
import cn.zenmerel.uartlib.util.HexUtil;

public class ChipTypeDetector {
    /**
     * Shared across all callers and threads. An entry stays until removeCachedType is called for
     * that device.
     */
    private static ConcurrentHashMap<UsbDevice, ChipType2> typeCache = new ConcurrentHashMap<>();
    /**
     * These are the request codes for the first and second vendor read. The second is sent only
     * from typeFromProbeByte.
     */
    private static final int CHIP_TYPE_CMD_1 = 0x5f;
    private static final byte CHIP_TYPE_CMD_2 = (byte) 0xA9;

    /**
     * Decodes the version byte: its top five bits (mask 0xf8) pick a family and its low two bits
     * pick the variant. For example, 0x29 gives family 0x28 and variant 1, which is CH343K. data1
     * and data2 do not affect the result. Returns null for family 0x08, for any unlisted family,
     * and for family 0x38 with variant 2 or 3.
     */
    static ChipType2 typeFromVersionByte(byte data1, byte data2, byte version) {
        ChipType2 type = null;

        int typeID = version & 0xff;
        typeID = typeID & 0xf8;
        if (typeID == 0x08) {
            // no type is reported for this ID
        } else if (typeID == 0x10) {
            typeID = version & 0x03;
            type = typeID == 0 ? ChipType2.CHIP_CH344L : ChipType2.CHIP_CH344Q;
        } else if (typeID == 0x18) {
            type = ChipType2.CHIP_CH347T;
        } else if (typeID == 0x20) {
            typeID = version & 0x03;
            type = typeID == 0 ? ChipType2.CHIP_CH342F : typeID == 1 ? ChipType2.CHIP_CH342GJ : ChipType2.CHIP_CH342K;
        } else if (typeID == 0x28) {
            typeID = version & 0x03;
            type = typeID == 0 ? ChipType2.CHIP_CH343GP : typeID == 1 ? ChipType2.CHIP_CH343K : typeID == 2 ? ChipType2.CHIP_CH343J : ChipType2.CHIP_CH343G_AUTOBAUD;
        } else if (typeID == 0x30) {
            typeID = version & 0x03;
            type = typeID == 0 ? ChipType2.CHIP_CH9101U : typeID == 1 ? ChipType2.CHIP_CH9101H : ChipType2.CHIP_CH9101RY;
        } else if (typeID == 0x38) {
            typeID = version & 0x03;
            if (typeID == 0) {
                type = ChipType2.CHIP_CH9102F;
            } else if (typeID == 1) {
                type = ChipType2.CHIP_CH9102X;
            }
        } else if (typeID == 0x40) {
            // Families 0x40 and 0x48 decode the same way: only variant 3 maps to a type.
            typeID = version & 0x03;
            type = typeID == 3 ? ChipType2.CHIP_CH9103M : null;
        } else if (typeID == 0x48) {
            typeID = version & 0x03;
            type = typeID == 3 ? ChipType2.CHIP_CH9103M : null;
        }

        return type;
    }

    /**
     * Maps the second byte of a two-byte first reply to a type. Values 0x08 and 0x09 trigger a
     * second vendor read, whose first three bytes are matched against fixed patterns. A short
     * reply, a reply with no matching pattern, or an unlisted probe byte all yield null.
     */
    static ChipType2 typeFromProbeByte(UsbDeviceConnection connection, byte data) {
        ChipType2 type = null;
        int temp = data & 0xff;
        if (temp == 0x01) {
            type = ChipType2.CHIP_CH343K;
        } else if (temp == 0x02) {
            type = ChipType2.CHIP_CH343J;
        } else if (temp == 0x08) {
            byte[] buf = new byte[8];
            int ret = UsbTransfer.vendorReadWithTimeout(connection, CHIP_TYPE_CMD_2, 0x00, 0x00, buf, 200);
            // Only non-negative lengths are logged. At least three bytes are needed to check the
            // patterns below.
            if (ret >= 0) {
                DebugLog.log("try get chip type #2:" + HexUtil.bytesToHex(buf, ret));
            }
            if (ret >= 0x03) {
                temp = buf[0] & 0xff;
                final int temp2 = buf[1] & 0xff;
                if (temp == 0xa0 && temp2 == 0xc0) {
                    return ChipType2.CHIP_CH343GP;
                }

                temp = buf[0] & 0xff;
                final int temp3 = buf[1] & 0xff;
                final int temp4 = buf[2] & 0xff;
                if (temp == 0xe0 && temp3 == 0xb7 && temp4 == 0x40) {
                    return ChipType2.CHIP_CH9102F;
                }

                temp = buf[0];
                type = (temp & 0xff) == 0x6c && (buf[1] & 0xff) == 0x88 && (buf[2] & 0xff) == 0x0c || (buf[0] & 0xff) == 0x0c && (buf[1] & 0xff) == 0xe7 && (buf[2] & 0xff) == 0x40 ? ChipType2.CHIP_CH9101UH : null;
            }


        } else if (temp == 0x09) {
            byte[] buf = new byte[8];
            int ret = UsbTransfer.vendorReadWithTimeout(connection, CHIP_TYPE_CMD_2, 0x00, 0x00, buf, 200);
            if (ret >= 0) {
                DebugLog.log("try get chip type #2:" + HexUtil.bytesToHex(buf, ret));
            }
            if (ret >= 3) {
                temp = buf[0] & 0xff;
                final int temp2 = buf[1] & 0xff;
                final int temp3 = buf[2] & 0xff;
                if (temp == 0xe0 && temp2 == 0x6b && temp3 == 0x48) {
                    return ChipType2.CHIP_CH9102X;
                }
                temp = buf[0];
                if ((temp & 0xff) == 0x48 && (buf[1] & 0xff) == 0x94 && (buf[2] & 0xff) == 0x0c) {
                    type = ChipType2.CHIP_CH9101N;
                }
            }
        } else if (temp == 0x0a) {
            type = ChipType2.CHIP_CH9101RY;
        } else if (temp == 0x18) {
            type = ChipType2.CHIP_CH343G_AUTOBAUD;
        } else if (temp == 0x41) {
            type = ChipType2.CHIP_CH342K;
        } else if (temp == 0x48) {
            type = ChipType2.CHIP_CH342F;
        } else if (temp == 0x4b) {
            type = ChipType2.CHIP_CH9103M;
        }

        return type;
    }

    /**
     * A registered vendor/product pair wins over both the cache and detection, so no request is
     * sent for it. A null result is not cached.
     */
    public static ChipType2 getChipType(UsbDeviceConnection connection, UsbDevice device) {
        ChipType2 type;
        if ((type = findTypeByVendorProduct(device)) != null) {
            return type;
        }

        type = typeCache.get(device);
        if (type != null) {
            return type;
        }

        type = detectChipType(connection, device);
        if (type != null) {
            typeCache.put(device, type);
        }

        return type;
    }

    public static void removeCachedType(UsbDevice device) {
        typeCache.remove(device);
    }

    /**
     * Like getChipType but never talks to the device: returns the registered or cached type, or
     * null if the device has not yet been detected successfully.
     */
    public static ChipType2 getCachedChipType(UsbDevice device) {
        ChipType2 type = null;
        if ((type = findTypeByVendorProduct(device)) != null) {
            return type;
        }

        return typeCache.get(device);
    }

    /**
     * Recognises one specific vendor/product pair as CH9143 without any transfer. Otherwise it
     * reads up to 8 bytes with request 0x5f and returns null when fewer than two bytes arrive. A
     * first byte below 0x40 means CH341 whatever follows.
     */
    public static ChipType2 detectChipType(UsbDeviceConnection connection, UsbDevice device) {
        if (device.getVendorId() == 0x1a86 && device.getProductId() == 0x55d6) {
            return ChipType2.CHIP_CH9143;
        }
        byte[] buf = new byte[8];
        int ret;
        ChipType2 type = null;
        byte data1, data2, data3;
        ret = UsbTransfer.vendorReadWithTimeout(connection, CHIP_TYPE_CMD_1, 0x00, 0x00, buf, 200);
        if (ret <= 1) {
            return null;
        }

        DebugLog.log("try get chip type #1:" + HexUtil.bytesToHex(buf, ret));
        // buf starts zeroed, so data3 is 0 when only two bytes arrived. It is used only for three-
        // or five-byte replies.
        data1 = buf[0];
        data2 = buf[1];
        data3 = buf[2];
        if ((data1 & 0xff) >= 0x40) {
            if (ret == 2) {
                if (data2 == 0x00) {
                    type = ChipType2.CHIP_CH341;
                } else if ((data2 & 0xff) == 0xc0) {
                    type = ChipType2.CHIP_CH344L;
                } else if ((data2 & 0xff) == 0xc1) {
                    type = ChipType2.CHIP_CH344Q;
                } else {
                    type = typeFromProbeByte(connection, data2);
                }
            } else if (ret == 3 || ret == 5) {
                int typeID = data3 & 0xff;
                typeID = typeID & 0xf8;
                if (typeID == 0x40 && ret == 5) {
                    type = ChipType2.CHIP_CH9104L;
                } else if (typeID == 0x30 && ret == 5) {
                    type = ChipType2.CHIP_CH344L;
                } else {
                    type = typeFromVersionByte(data1, data2, data3);
                }
            }
            return type;
        } else {
            return ChipType2.CHIP_CH341;
        }
    }

    private static ChipType2 findTypeByVendorProduct(UsbDevice device) {
        return ChipTypeRegistry.findType(device.getVendorId(), device.getProductId());
    }
}
