/*
 * Wraps the two USB paths the chip code uses: vendor IN control transfers on the default pipe, and
 * bulk OUT writes of short command frames to a control endpoint. Each bulk frame is logged as hex
 * before it is sent. Every call uses a 500 ms timeout and returns the Android transfer result,
 * which is the byte count or a negative value on failure. Both bulk writers also return -1 without
 * sending when the endpoint is null.
 */
package cn.zenmerel.ch934xlib.chip;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import cn.zenmerel.ch934xlib.util.DebugLog;
import cn.zenmerel.ch934xlib.util.HexFormatter;

/**
 * USB transfer helpers: vendor control reads and bulk writes to the control output endpoint.
 * <p>
 * USB 传输辅助类:厂商控制读取以及向控制输出端点的批量写入.
 */
public class ControlTransfer {

    /**
     * Vendor request codes. REQ_SET_MODE goes into the second byte of the mode frame that
     * SerialChipConfig.setUartMode builds.
     */
    public static final class RequestCode {

        public static final int REQ_SET_MODE = 0x97;
        public static final int REQ_SET_GPIO = 0x8A;
        public static final int REQ_GET_PORT = 0x95;
        public static final int REQ_GET_GPIO = 0x85;
        public static final int REQ_SET_FLOW = 0x8C;
        public static final int REQ_GET_FLOW = 0x8B;
        public static final int REQ_SET_BAUD = 0x9A;
        public static final int REQ_GET_MODE = 0x96;
        public static final int REQ_GET_STATUS = 0x8D;
    }

    public static final class TransferFlags {

        /**
         * By the USB standard, bit 7 of bmRequestType marks device-to-host and 0x40 marks a vendor
         * host-to-device request.
         */
        public static final int DIRECTION_IN = 0x80;
        public static final int VENDOR_OUT = 0x40;
        public static final int ZERO_VALUE = 0;
        public static final int ZERO_INDEX = 0;
    }

    /**
     * 控制请求输入方向读取入口.
     */
    public static int vendorControlIn(UsbDeviceConnection connection, int request,
            int value,
            int index,
            byte[] data, int length) {
        // 0xC0: vendor request, device to host
        return connection.controlTransfer(0xC0, request, value, index, data, length, 500);
    }

    /**
     * 写入固定三个字节到控制输出端点.
     */
    public static int bulkWriteThreeBytes(UsbDeviceConnection connection, UsbEndpoint ctrlOut, int value0, int value1,
            int value2) {
        if (ctrlOut == null) {
            return -1;
        }
        // Each int argument is narrowed to its low byte, so 0x151 is sent as 0x51.
        byte[] data = new byte[]{(byte) value0, (byte) value1, (byte) value2};
        DebugLog.log("Ctrl Out：" + HexFormatter.bytesToHex(data, 3));
        return connection.bulkTransfer(ctrlOut, data, 3, 500);
    }

    /**
     * 写入字节数组到控制输出端点并记录日志.
     */
    public static int bulkWriteBytes(UsbDeviceConnection connection, UsbEndpoint ctrlOut, byte[] data) {
        if (ctrlOut == null) {
            return -1;
        }
        // The whole array is logged and sent in one transfer; a null array fails at data.length
        // before anything goes out.
        DebugLog.log("Ctrl Out：" + HexFormatter.bytesToHex(data, data.length));
        return connection.bulkTransfer(ctrlOut, data, data.length, 500);
    }
}
