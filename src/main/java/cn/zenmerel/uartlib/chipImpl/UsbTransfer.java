/*
 * Wraps UsbDeviceConnection.controlTransfer for vendor requests with or without a data stage, and
 * writes bulk data in endpoint-sized packets. The control helpers return controlTransfer's result
 * unchanged, which is negative on failure. bulkWriteToEndpoint finds the SerialEntry whose id
 * matches the port. It sends whole packets and then one short packet through sendBulk, stopping at
 * the first transfer that does not move its full length.
 */
package cn.zenmerel.uartlib.chipImpl;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import cn.zenmerel.uartlib.chip.ChipEntity;
import cn.zenmerel.uartlib.exception.ChipException;
import cn.zenmerel.uartlib.util.DebugLog;
import cn.zenmerel.uartlib.util.HexUtil;

import java.util.List;

public class UsbTransfer {

    /**
     * Request-type bits for controlTransfer: 0x40 marks a vendor request and 0x80 the
     * device-to-host direction. The two are OR'd together for reads.
     */
    public final class UsbConstants {
        public static final int TYPE_VENDOR = 0x40; // UsbConstants.USB_TYPE_VENDOR;
        public static final int TYPE_IN = 0x80; // UsbConstants.USB_DIR_IN;
        public static final int VALUE_NONE = 0;
        public static final int INDEX_NONE = 0;
    }

    /**
     * Sends a host-to-device vendor request with no data stage and a fixed 200 ms timeout.
     * ModemControl.setHardwareFlow relies on this short timeout.
     */
    public static int vendorWrite(UsbDeviceConnection usbDeviceConnection, int request, int value, int index) {
        return usbDeviceConnection.controlTransfer(
                UsbConstants.TYPE_VENDOR, // USB_TYPE_VENDOR
                request,
                value,
                index,
                null,
                0,
                200);
    }
    /**
     * Same as vendorWrite but with the caller's timeout; ModemControl and SerialConfigurator pass
     * 2000 ms.
     */
    public static int vendorWriteWithTimeout(UsbDeviceConnection usbDeviceConnection, int request, int value, int index, int timeout) {
        return usbDeviceConnection.controlTransfer(
                UsbConstants.TYPE_VENDOR, // USB_TYPE_VENDOR
                request,
                value,
                index,
                null,
                0,
                timeout);
    }
    /**
     * Uses request type 0xC0 to read up to buffer.length bytes with a 2000 ms timeout, returning
     * the count read or a negative value. The buffer must be non-null, since its length is read.
     */
    public static int vendorRead(UsbDeviceConnection usbDeviceConnection, int request, int value, int index, byte[] buffer) {
        return usbDeviceConnection.controlTransfer(
                UsbConstants.TYPE_IN | UsbConstants.TYPE_VENDOR, // USB_TYPE_VENDOR
                request,
                value,
                index,
                buffer,
                buffer.length,
                2000);
    }

    /**
     * Same as vendorRead but with the caller's timeout.
     */
    public static int vendorReadWithTimeout(UsbDeviceConnection usbDeviceConnection, int request, int value, int index, byte[] buffer, int timeout) {
        return usbDeviceConnection.controlTransfer(
                UsbConstants.TYPE_IN | UsbConstants.TYPE_VENDOR, // USB_TYPE_VENDOR
                request,
                value,
                index,
                buffer,
                buffer.length,
                timeout);
    }

    /**
     * 向指定的USB端点写入数据，每次传输最大包的尺寸
     *
     * @param usbDeviceConnection USB设备连接对象，用于与USB设备通信
     * @param chipEntity          芯片实体，包含芯片相关信息和操作方法
     * @param serialIndex         串口索引，指定要写入数据的USB端点
     * @param dataBytes           要发送的数据
     * @param dataLength          数据长度
     * @param timeout             写入操作的超时时间，单位为毫秒
     * @return 写入成功的字节数，如果未找到指定的串口，则返回-1
     * @throws ChipException 如果USB设备未打开
     */
    public static int bulkWriteToEndpoint(UsbDeviceConnection usbDeviceConnection, ChipEntity chipEntity, int serialIndex, byte[] dataBytes, int dataLength, int timeout) throws ChipException {

        // A null connection throws ChipException before any entry is looked up.
        if (usbDeviceConnection == null) {
            throw new ChipException("the device isn't opened");
        }
        List<ChipEntity.SerialEntry> serialEntries = chipEntity.getSerialEntries();
        // The first entry whose serial id equals serialIndex is used. When none matches, the loop
        // ends and -1 is returned.
        for (ChipEntity.SerialEntry serialEntry : serialEntries) {
            if (serialIndex != serialEntry.getSerialId()) {
                continue;
            }

            UsbEndpoint usbEndpoint = serialEntry.getOutEndpoint();
            // 获取USB端点的最大包大小
            int maxPacketSize = usbEndpoint.getMaxPacketSize();
            // 确定本次需要发送的字节数，取数据长度和请求长度的较小值
            int totalBytesToSend = Math.min(dataBytes.length, dataLength);
            // 初始化已发送字节计数器
            int sentBytes = 0;
            // 计算数据被分割成的完整包数量
            int subPackets = totalBytesToSend / maxPacketSize;
            // 创建一个缓冲区以容纳单个包的数据
            byte[] packetBuffer = new byte[maxPacketSize];

            // Example: 150 bytes on a 64-byte endpoint send two full packets, then a 22-byte one.
            // If the second packet fails, 64 is returned. One buffer serves every full packet
            // because bulkTransfer returns only after its transfer ends.
            for (int packetIndex = 0; packetIndex < subPackets; packetIndex++) {
                // 从数据中复制一个完整包的数据到缓冲区
                System.arraycopy(dataBytes, packetIndex * maxPacketSize, packetBuffer, 0, maxPacketSize);
                // 尝试发送完整包数据
                if (sendBulk(usbDeviceConnection, usbEndpoint, packetBuffer, timeout)) {
                    // 成功发送后更新已发送字节计数器
                    sentBytes += maxPacketSize;
                } else {
                    // 发送失败，返回已发送的字节数
                    return sentBytes;
                }
            }
            // 计算剩余字节数，用于发送最后一个可能的不完整包
            int remainingBytes = totalBytesToSend % maxPacketSize;
            // 如果没有剩余字节，说明所有数据已发送完毕
            if (remainingBytes == 0) {
                // When the length is an exact multiple of the packet size, no empty packet
                // follows. A length of 0 returns 0 without any transfer.
                return sentBytes;
            }

            // A buffer sized to the remainder makes sendBulk send exactly those bytes, since it
            // sends the whole array. A negative dataLength yields a negative remainder here and
            // throws NegativeArraySizeException.
            byte[] remainingBuffer = new byte[remainingBytes];
            System.arraycopy(dataBytes,  maxPacketSize * subPackets, remainingBuffer, 0, remainingBytes);
            if (sendBulk(usbDeviceConnection, usbEndpoint, remainingBuffer, timeout)) {
                sentBytes += remainingBytes;
            } else {
                return sentBytes;
            }
            // return the message count
            return sentBytes;
        }
        // -1 means no entry had this port id, which is distinct from 0 bytes sent.
        return -1;
    }

    /**
     * 发送数据到指定的USB端点
     *
     * 此方法尝试通过给定的USB设备连接向特定的端点发送数据如果传输成功，
     * 它将返回true，并记录成功的调试信息；如果传输失败，它将返回false，并记录失败的调试信息。
     *
     * @param usbDeviceConnection USB设备连接，用于执行数据传输
     * @param usbEndpoint         端点，定义数据将被发送到的USB端点
     * @param byteData            要发送的数据字节数组
     * @param timeout             数据传输的超时时间（以毫秒为单位）
     * @return 如果数据传输成功，则返回true；否则，返回false
     */
    public static boolean sendBulk(UsbDeviceConnection usbDeviceConnection, UsbEndpoint usbEndpoint, byte[] byteData, int timeout) {
        // 记录将要发送的数据的十六进制表示，用于调试目的
        DebugLog.log("try send:" + HexUtil.bytesToHex(byteData, byteData.length));
        // 尝试向指定的USB端点发送数据，并返回传输的字节数
        int bulkTransfer = usbDeviceConnection.bulkTransfer(usbEndpoint, byteData, byteData.length, timeout);
        // 检查传输的字节数是否等于要发送的字节数，以确定传输是否成功
        if (bulkTransfer == byteData.length) {
            // 记录传输成功的调试信息
            DebugLog.log("send success");
            // 传输成功，返回true
            return true;
        } else {
            // 记录传输失败的调试信息
            DebugLog.log("send fail");
            // 传输失败，返回false
            return false;
        }
    }

}
