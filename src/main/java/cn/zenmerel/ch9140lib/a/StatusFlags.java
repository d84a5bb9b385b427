/*
 * Tests single bits of device status: the isBitNSet methods check bits 7 to 4 of a given byte, and
 * the isStatusBit methods read bits 0 to 2 of the fifth byte of a 7-byte STATUS frame.
 */
package cn.zenmerel.ch9140lib.a;

public class StatusFlags {

    public static boolean isBit7Set(byte status) {
        return (status & 0x80) == 0x80;
    }

    public static boolean isBit6Set(byte status) {
        return (status & 0x40) == 0x40;
    }

    public static boolean isBit5Set(byte status) {
        return (status & 0x20) == 0x20;
    }

    public static boolean isBit4Set(byte status) {
        return (status & 0x10) == 0x10;
    }

    public static boolean isStatusBit0Set(byte[] data) {
        // Null, wrong-length or non-STATUS input yields false rather than an exception.
        if (data == null || data.length != 7 || data[0] != FrameType.STATUS) return false;
        return (data[4] & 0x01) == 0x01;
    }

    public static boolean isStatusBit1Set(byte[] data) {
        if (data == null || data.length != 7 || data[0] != FrameType.STATUS) return false;
        return (data[4] & 0x02) == 0x02;
    }

    public static boolean isStatusBit2Set(byte[] data) {
        if (data == null || data.length != 7 || data[0] != FrameType.STATUS) return false;
        return (data[4] & 0x04) == 0x04;
    }
}
