/*
 * Serial driver for a USB bridge whose bulk packets carry a two-byte little-endian length header.
 * transferBytes splits caller data into endpoint-sized packets with that header, and wrapBuffer
 * strips it into a reusable buffer sized when the chip is attached. sendControl turns status
 * packets into modem-line and line-error callbacks. A per-port cache makes an unchanged modem
 * state report only once, and error counts go to the base class, where mapErrorCode reads them
 * back. Serial setup, DTR/RTS and flow control go to shared helpers. attachChip must run before
 * writing, configuring, reading or setting flow control, because those paths use the attached
 * ChipEntity.
 */
package cn.zenmerel.uartlib.chipImpl.bridge;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import cn.zenmerel.uartlib.callback.IModemStatus;
import cn.zenmerel.uartlib.chip.ChipEntity;
import cn.zenmerel.uartlib.chip.ChipEntity.SerialEntry;
import cn.zenmerel.uartlib.chipImpl.ChipDriver;
import cn.zenmerel.uartlib.chipImpl.ModemControl;
import cn.zenmerel.uartlib.chipImpl.SerialConfigurator;
import cn.zenmerel.uartlib.chipImpl.SerialErrorType;
import cn.zenmerel.uartlib.chipImpl.UsbTransfer;
import cn.zenmerel.uartlib.chipImpl.type.ChipType2;
import cn.zenmerel.uartlib.chipImpl.type.DeviceChipBuilder;
import cn.zenmerel.uartlib.exception.ChipException;
import cn.zenmerel.uartlib.util.DebugLog;
import cn.zenmerel.uartlib.gpio.GPIO_DIR;
import cn.zenmerel.uartlib.gpio.GPIO_Status;
import cn.zenmerel.uartlib.gpio.GPIO_VALUE;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;

public class CH347Chip extends BaseChip implements ChipDriver {

    /**
     * Keeps only the four modem-line bits of the inverted status byte; the *_BIT constants select
     * single bits within that nibble.
     */
    private static final byte LOW_NIBBLE_MASK = 0x0F;

    private ChipEntity chipInfo;
    private byte[] receiveBuffer;
    private IModemStatus modemListener;
    /**
     * Last modem nibble reported per serial number, which sendControl uses to suppress repeat
     * notifications; entries are never removed, so a port's first status report always fires a
     * callback.
     */
    private HashMap<Integer, Byte> statusCache;

    /**
     * Bit positions inside the decoded nibble; onStatusChanged receives them in the order DCD,
     * DSR, CTS, RI, not in bit order.
     */
    private static final byte CTS_BIT = 1;
    private static final byte DSR_BIT = 2;
    private static final byte RI_BIT = 4;
    private static final byte DCD_BIT = 8;


    public CH347Chip() {
        DebugLog.logDebug("CH347 serial port created!");

        statusCache = new HashMap<>();
    }


    @Override
    public boolean isSupported() {
        // CH347 always return true!
        return true;
    }

    @Override
    public boolean openDevice(UsbDeviceConnection connection, UsbDevice device) {
        return true;
    }

    @Override
    public boolean configureSerial(UsbDeviceConnection connection, UsbDevice device,
                                   int serialIndex, int baudRate,
                                   int dataBits, int stopBits,
                                   int parity, boolean haveFlow) {
        // Returns false rather than throwing when attachChip has not run, unlike transferBytes,
        // which throws ChipException.
        if (chipInfo == null) {
            DebugLog.logDebug("this chip information is null,invoker method getChipInformation firstly?");
            return false;
        }
        return SerialConfigurator.setSerialParams(connection, device, serialIndex, baudRate, dataBits
                , stopBits, parity, haveFlow, chipInfo);
    }

    @Override
    public int transferBytes(UsbDeviceConnection connection, int serialNumber, byte[] data, int length, int timeout)
            throws ChipException {
        if (chipInfo == null) {
            throw new ChipException("this chip information is null,invoker method getChipInformation firstly?");
        }

        return writePort(connection, chipInfo, serialNumber, data, length, timeout);
    }

    @Override
    public boolean setDtr(UsbDeviceConnection connection, UsbDevice device, int serialNumber, boolean value)
            throws ChipException {
        return ModemControl.setDtr(connection, device, serialNumber, value);
    }

    @Override
    public boolean setRts(UsbDeviceConnection connection, UsbDevice device, int serialNumber, boolean value)
            throws ChipException {
        return ModemControl.setRts(connection, device, serialNumber, value);
    }

    @Override
    public ChipEntity createChip(UsbDevice device, ChipType2 type) {
        return DeviceChipBuilder.buildChip(device, type);
    }

    @Override
    public boolean writeGpio(UsbDeviceConnection connection, int index, GPIO_VALUE value) throws Exception {
        throw new Exception("Not support yet!");
    }

    @Override
    public GPIO_VALUE readGpio(UsbDeviceConnection connection, int index) throws Exception {
        throw new Exception("Not support yet!");
    }

    @Override
    public GPIO_Status getGpioStatus(UsbDeviceConnection connection, int index) throws Exception {
        throw new Exception("Not support yet!");
    }

    @Override
    public List<GPIO_Status> getAllGpioStatus(UsbDeviceConnection connection) throws Exception {
        throw new Exception("Not support yet!");
    }

    @Override
    public boolean configureGpio(UsbDeviceConnection connection, int index, boolean enableFunc, GPIO_DIR direction) throws Exception {
        throw new Exception("Not support yet!");
    }

    @Override
    public int getGpioCount(UsbDeviceConnection connection) throws Exception {
        throw new Exception("Not support yet!");
    }

    @Override
    public boolean checkConnection(UsbDeviceConnection connection) throws Exception {
        throw new Exception("Not support yet!");
    }

    /**
     * Counts are raised by sendControl through the record* calls; a null type gives -1 and a type
     * other than the three handled gives -2, so a negative result means no count, not zero errors.
     */
    @Override
    public int mapErrorCode(int serialNumber, SerialErrorType errorType) {
        if (errorType == null) {
            return -1;
        }

        if (errorType == SerialErrorType.OVERRUN) {
            return getOverrunErrorCount(serialNumber);
        } else if (errorType == SerialErrorType.PARITY) {
            return getParityErrorCount(serialNumber);
        } else if (errorType == SerialErrorType.FRAME) {
            return getFrameErrorCount(serialNumber);
        } else {
            return -2;
        }
    }

    /**
     * Must run before transferBytes, configureSerial, readPacket and setFlowControl, which read
     * chipInfo or receiveBuffer; calling it again allocates a new receiveBuffer, so buffers
     * returned earlier keep the old array.
     */
    @Override
    public void attachChip(ChipEntity chipInfo) {
        this.chipInfo = chipInfo;
        this.receiveBuffer = new byte[chipInfo.getMaxPacketSize()];

        setSerialCount(chipInfo.getSerialEntryCount());
    }

    @Override
    public void sendControl(UsbDeviceConnection connection, int serialNumber, byte[] data, int length) {

        if (modemListener == null) {
            return;
        }


        // Clamping to data.length keeps data[len - 1] in bounds when length exceeds the array;
        // packets shorter than 4 bytes produce no callback.
        int len = Math.min(data.length, length);

        if (len < 4) {
            return;
        }

        // Here the status code sits in the second byte: 0x08 carries modem lines, 0x02, 0x04 and
        // 0x44 lead to the overrun, parity and frame callbacks, and any other value is only
        // logged.
        byte status = data[1];

        if (status == 0x08) {
            // modem line states arrive inverted in the low nibble of the last byte
            byte modemFlag = (byte) (~data[len - 1] & LOW_NIBBLE_MASK);

            if (statusCache.containsKey(serialNumber)) {
                Byte lastFlag = statusCache.get(serialNumber);

                // The cached Byte is unboxed for the comparison; an equal value means nothing
                // changed, so no callback is sent.
                if (lastFlag != null && lastFlag == modemFlag) {
                    return;
                }
            }

            statusCache.put(serialNumber, modemFlag);

            DebugLog.logDebug("---changed!");
            modemListener.onStatusChanged(serialNumber, (modemFlag & DCD_BIT) != 0
                    , (modemFlag & DSR_BIT) != 0
                    , (modemFlag & CTS_BIT) != 0
                    , (modemFlag & RI_BIT) != 0);
        } else if (status == 0x02) {
            // Error statuses are not deduplicated: each such packet bumps the counter read by
            // mapErrorCode and fires its callback.
            recordOverrunError(serialNumber);

            modemListener.onOverrunError(serialNumber);
        } else if (status == 0x04) {
            recordParityError(serialNumber);

            modemListener.onParityError(serialNumber);
        } else if (status == 0x44) {
            recordFrameError(serialNumber);
            modemListener.onFrameError(serialNumber);
        } else {
            DebugLog.logDebug("unknown status");
        }
    }

    /**
     * Returns null whenever readPacket rejects the packet, so callers must handle null.
     */
    @Override
    public ByteBuffer wrapBuffer(byte[] data, int length) {
        // The 2-byte length header is stripped.
        return readPacket(data, length);
    }

    @Override
    public void setModemStatusListener(IModemStatus listener) {
        this.modemListener = listener;
    }

    /**
     * Copies one length-prefixed payload into receiveBuffer; returns null if fewer than 2 bytes
     * arrived, the header claims more bytes than arrived, attachChip has not run, or the payload
     * is larger than the chip's max packet size.
     */
    public ByteBuffer readPacket(byte[] data, int length) {

        int packSize = Math.min(data.length, length);

        if (packSize < 2) {
            return null;
        }

        // the first two bytes hold the payload length, low byte first
        int pLen = (data[0] & 0xff) + (data[1] & 0xff) * 256;


        // Bytes past pLen + 2 are ignored, so a transfer holding more than one frame yields only
        // the first.
        if (packSize < pLen + 2) {
            return null;
        }

        if (receiveBuffer == null) {
            return null;
        }

        if (pLen > receiveBuffer.length) {
            return null;
        }

        System.arraycopy(data, 2, receiveBuffer, 0, pLen);

        // The buffer shares receiveBuffer, so the next readPacket call overwrites its contents;
        // consume or copy it first. Its position is 0 and its limit is pLen.
        return ByteBuffer.wrap(receiveBuffer, 0, pLen);
    }

    @Override
    public boolean setFlowControl(UsbDeviceConnection connection, UsbDevice device, int serialNumber, boolean enable) throws ChipException {

        // chipInfo is read with no null check here, so attachChip must have run first.
        return ModemControl.setHardwareFlow(connection, device, serialNumber, enable, chipInfo.getChipType());
    }


    /**
     * 向指定端口写入数据
     *
     * @param connection    USB设备连接对象
     * @param entity        chip的实体对象
     * @param portNumber    端口号
     * @param data          要写入的数据
     * @param writeLength 要写入的数据长度
     * @param timeout       超时时间
     * @return 实际写入成功的字节数
     */
    private static int writePort(UsbDeviceConnection connection, ChipEntity entity,
                                 int portNumber, byte[] data, int writeLength, int timeout) {
        // Finds the port whose serial id equals portNumber; an unknown port returns -2 before
        // anything is sent.
        SerialEntry serialEntry = null;
        List<SerialEntry> serialPorts = entity.getSerialEntries();
        for (SerialEntry sPort : serialPorts) {
            if (sPort.getSerialId() == portNumber) {
                serialEntry = sPort;
                break;
            }
        }
        if (serialEntry == null) {
            return -2;
        }

        if (writeLength == 0) {
            return 0;
        }

        int written = 0;

        UsbEndpoint outEndpoint = serialEntry.getOutEndpoint();

        int packetLength = outEndpoint.getMaxPacketSize();

        // Each packet spends two bytes on the length header, so a 64-byte endpoint carries 62
        // payload bytes per packet.
        int realLength = packetLength - 2;

        byte[] tempBuffer = new byte[packetLength];

        int dataLength = data.length;

        // Never reads past the end of data, even when writeLength is larger.
        int allLength = Math.min(dataLength, writeLength);

        // Example with 62-byte payloads and 150 bytes to send: num = 2 full packets (124 bytes),
        // then a final packet of 150 % 62 = 26 bytes with header 0x1A, 0x00.
        int num = allLength / realLength;

        for (int i = 0; i < num; i++) {
            // The header holds the payload length, low byte first, the same layout readPacket
            // decodes.
            tempBuffer[0] = (byte) (realLength & 0xff);
            tempBuffer[1] = (byte) ((realLength & 0xff00) >> 8);
            System.arraycopy(data, i * realLength, tempBuffer, 2, realLength);

            if (UsbTransfer.sendBulk(connection, outEndpoint, tempBuffer, timeout)) {
                written += realLength;
            } else {
                // On a failed transfer the loop stops and returns only the bytes already sent, so
                // a short count signals partial delivery.
                return written;
            }
        }

        int lastLength = allLength % realLength;
        if (lastLength == 0) {
            return written;
        }

        // The header gives the shorter length, which tells the receiver how many bytes of the
        // packet-sized buffer are payload.
        tempBuffer[0] = (byte) (lastLength & 0xff);
        tempBuffer[1] = (byte) ((lastLength & 0xff00) >> 8);
        System.arraycopy(data, num * realLength, tempBuffer, 2, lastLength);

        if (UsbTransfer.sendBulk(connection, outEndpoint, tempBuffer, timeout)) {
            written += lastLength;
        }

        // If the final transfer fails, the bytes from the full packets are still reported as
        // written.
        return written;
    }
}
