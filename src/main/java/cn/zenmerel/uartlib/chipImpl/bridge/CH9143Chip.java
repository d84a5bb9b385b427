/*
 * Adapts one USB serial bridge chip to the ChipDriver interface, with only serial I/O and
 * modem-line control working. attachChip stores the ChipEntity that transferBytes and
 * configureSerial read. Writes go to UsbTransfer, serial settings to SerialConfigurator, and DTR,
 * RTS and flow control to ModemControl. Every GPIO method and checkConnection throw a plain
 * Exception, status packets are not decoded, and mapErrorCode reports no counts, so callers must
 * handle those paths as unavailable.
 */
package cn.zenmerel.uartlib.chipImpl.bridge;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import cn.zenmerel.uartlib.callback.IModemStatus;
import cn.zenmerel.uartlib.chip.ChipEntity;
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

/**
 * CH9143的支持类，GPIO功能尚未支持
 */
public class CH9143Chip extends BaseChip implements ChipDriver {

    /**
     * Null until attachChip runs. createChip does not set it.
     */
    private ChipEntity chipInfo;
    /**
     * Stored by setModemStatusListener but never called, because sendControl does not decode
     * packets.
     */
    private IModemStatus modemListener;

    private HashMap<Integer, Byte> lastStatusByPort;

    public CH9143Chip() {
        DebugLog.log("CH9143 serial port created!");
        lastStatusByPort = new HashMap<>();
    }

    private static final byte BIT_1 = 1;
    private static final byte OVERRUN_BIT = 2;
    private static final byte PARITY_BIT = 4;
    private static final byte STATUS_BIT = 8;
    private static final byte LOW_NIBBLE_MASK = 0x0F;


    @Override
    public int mapErrorCode(int port, SerialErrorType er) {
        // Returns -2 for every input, including null, so there is no -1 case for null as in the
        // other drivers and no counts are reported.
        return -2;
    }

    @Override
    public int transferBytes(UsbDeviceConnection usbDeviceConnection, int port, byte[] bytes, int len, int timeout) throws ChipException {
        // The field is read once into a local, so the null check and the write use the same
        // entity.
        ChipEntity ce = chipInfo;
        if (ce == null) {
            throw new ChipException("this chip information is null,invoker method getChipInformation firstly?");
        }

        return UsbTransfer.bulkWriteToEndpoint(usbDeviceConnection, ce, port, bytes, len, timeout);
    }

    @Override
    public ChipEntity createChip(UsbDevice device, ChipType2 chipType) {
        return DeviceChipBuilder.buildChip(device, chipType);
    }


    @Override
    public boolean checkConnection(UsbDeviceConnection connection) throws Exception {
        // Throws on every call, so callers that test the connection this way must catch Exception.
        throw new Exception("Not support yet!");
    }

    @Override
    public ByteBuffer wrapBuffer(byte[] bytes, int len) {
        // The buffer shares the caller's array without copying, with position 0 and limit len.
        // ByteBuffer.wrap throws IndexOutOfBoundsException if len is out of range.
        return ByteBuffer.wrap(bytes, 0, len);
    }


    @Override
    public boolean configureSerial(UsbDeviceConnection usbDeviceConnection, UsbDevice usbDevice, int serialIndex, int baudRate, int dataBits, int stopBits, int parity, boolean haveFlow) {
        ChipEntity ce = chipInfo;
        // A missing chip is logged and reported as false instead of throwing.
        if (ce == null) {
            DebugLog.log("this chip information is null,invoker method getChipInformation firstly?");
            return false;
        }
        return SerialConfigurator.setSerialParams(usbDeviceConnection, usbDevice, serialIndex, baudRate, dataBits, stopBits, parity, haveFlow, ce);
    }

    @Override
    public boolean setDtr(UsbDeviceConnection usbDeviceConnection, UsbDevice usbDevice, int port, boolean value) throws ChipException {
        // Uses only the connection and device, so this does not depend on attachChip.
        return ModemControl.setDtr(usbDeviceConnection, usbDevice, port, value);
    }


    @Override
    public void sendControl(UsbDeviceConnection usbDeviceConnection, int port, byte[] bytes, int len) {
        if (modemListener != null) {
            // 该芯片的状态数据暂不解析
        }
    }

    @Override
    public void setModemStatusListener(IModemStatus modemStatus) {
        this.modemListener = modemStatus;
    }

    @Override
    public GPIO_VALUE readGpio(UsbDeviceConnection conn, int gpioIndex) throws Exception {
        // Each GPIO method in this class throws a plain Exception, not ChipException or
        // GPIOException, so a catch for the specific types will not see it.
        throw new Exception("Not support yet!");
    }

    @Override
    public boolean writeGpio(UsbDeviceConnection connection, int gpioIndex, GPIO_VALUE value) throws Exception {
        throw new Exception("Not support yet!");
    }

    @Override
    public boolean configureGpio(UsbDeviceConnection connection, int port, boolean enable, GPIO_DIR dir) throws Exception {
        throw new Exception("Not support yet!");
    }


    /**
     * setSerialCount sizes per-port state from the chip's serial entry count. Call this before using
     * any port.
     */
    @Override
    public void attachChip(ChipEntity chipinfo) {
        // The per-port sizing still runs even though no per-port counts are reported by
        // mapErrorCode.
        chipInfo = chipinfo;
        setSerialCount(chipinfo.getSerialEntryCount());
    }

    @Override
    public boolean isSupported() {
        // Returns false unconditionally.
        return false;
    }

    @Override
    public boolean openDevice(UsbDeviceConnection usbDeviceConnection, UsbDevice usbDevice) {
        // Performs no setup and does not touch the connection.
        return true;
    }


    @Override
    public GPIO_Status getGpioStatus(UsbDeviceConnection connection, int i) throws Exception {
        throw new Exception("Not support yet!");

    }

    @Override
    public List<GPIO_Status> getAllGpioStatus(UsbDeviceConnection connection) throws Exception {
        throw new Exception("Not support yet!");
    }

    @Override
    public boolean setRts(UsbDeviceConnection connection, UsbDevice usbDevice, int port, boolean enable) throws ChipException {
        // Like setDtr, this works from the connection and device alone.
        return ModemControl.setRts(connection, usbDevice, port, enable);
    }

    @Override
    public int getGpioCount(UsbDeviceConnection connection) throws Exception {
        throw new Exception("Not support yet!");
    }

    @Override
    public boolean setFlowControl(UsbDeviceConnection connection, UsbDevice usbDevice, int portNum, boolean enable) throws ChipException {
        // The chip type comes from the attached entity. chipInfo is not null-checked here, so
        // attachChip must have run.
        return ModemControl.setHardwareFlow(connection, usbDevice, portNum, enable, chipInfo.getChipType());
    }
}
