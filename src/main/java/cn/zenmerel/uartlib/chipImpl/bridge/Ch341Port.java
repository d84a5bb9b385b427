/*
 * Implements the ChipDriver calls for CH340/CH341 bridges by handing the work to shared helpers:
 * bulk writes go to UsbTransfer, line settings to SerialConfigurator, DTR, RTS and flow control to
 * ModemControl, and chip building to DeviceChipBuilder. attachChip must run before transferBytes,
 * configureSerial or setFlowControl, because they use the stored ChipEntity. Interrupt packets
 * reach sendControl, which decodes the inverted modem-line byte and reports only changes to the
 * registered IModemStatus. The GPIO calls and checkConnection throw, and isSupported answers
 * false.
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
import cn.zenmerel.uartlib.gpio.GPIO_DIR;
import cn.zenmerel.uartlib.gpio.GPIO_Status;
import cn.zenmerel.uartlib.gpio.GPIO_VALUE;
import cn.zenmerel.uartlib.util.DebugLog;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * CH340/CH341的驱动类，GPIO功能尚未支持。芯片的初始化序列由UartPort.open经Ch341Initializer发送。
 */
public class Ch341Port extends BaseChip implements ChipDriver {
    /**
     * Modem line bits of byte 2 of the interrupt packet, which the chip sends inverted.
     */
    private static final int CTS_BIT = 0x01;
    private static final int DSR_BIT = 0x02;
    private static final int RI_BIT = 0x04;
    private static final int DCD_BIT = 0x08;

    /**
     * Set by attachChip; transferBytes and configureSerial refuse to work while it is null.
     */
    private ChipEntity chipInfo;
    /**
     * While this is null, sendControl drops packets without updating lastStatus.
     */
    private IModemStatus modemListener;
    /**
     * Modem lines last delivered; -1 until the first packet, which is always delivered.
     */
    private int lastStatus = -1;

    /**
     * Only logs; all chip state arrives later through attachChip.
     */
    public Ch341Port() {
        DebugLog.log("CH341 serial port created!");
    }

    /**
     * No error counts are kept for this chip.
     */
    @Override
    public int mapErrorCode(int port, SerialErrorType er) {
        // The same value comes back for every port and error type, whatever BaseChip has counted.
        return -2;
    }

    @Override
    public int transferBytes(UsbDeviceConnection usbDeviceConnection, int port, byte[] bytes, int len, int timeout) throws ChipException {
        // Throws when attachChip has not run yet.
        if (chipInfo == null) {
            throw new ChipException("this chip information is null,invoker method getChipInformation firstly?");
        }
        return UsbTransfer.bulkWriteToEndpoint(usbDeviceConnection, chipInfo, port, bytes, len, timeout);
    }

    @Override
    public ChipEntity createChip(UsbDevice device, ChipType2 chipType) {
        // Does not store the result; it has to be passed to attachChip before the transfer calls
        // work.
        return DeviceChipBuilder.buildChip(device, chipType);
    }

    @Override
    public boolean checkConnection(UsbDeviceConnection connection) throws Exception {
        // Always throws for this chip.
        throw new Exception("Not support yet!");
    }

    @Override
    public ByteBuffer wrapBuffer(byte[] bytes, int len) {
        // Wraps the caller's array without copying: position 0 and limit len, so later changes to
        // bytes show through the buffer.
        return ByteBuffer.wrap(bytes, 0, len);
    }

    @Override
    public boolean configureSerial(UsbDeviceConnection usbDeviceConnection, UsbDevice usbDevice, int serialIndex, int baudRate, int dataBit, int stopBit, int parity, boolean haveFlow) {
        // Logs and returns false instead of throwing, unlike transferBytes.
        if (chipInfo == null) {
            DebugLog.log("this chip information is null,invoker method getChipInformation firstly?");
            return false;
        }
        return SerialConfigurator.setSerialParams(usbDeviceConnection, usbDevice, serialIndex, baudRate, dataBit, stopBit, parity, haveFlow, chipInfo);
    }

    @Override
    public boolean setDtr(UsbDeviceConnection usbDeviceConnection, UsbDevice usbDevice, int port, boolean value) {
        // Does not use chipInfo, so it works before attachChip.
        return ModemControl.setDtr(usbDeviceConnection, usbDevice, port, value);
    }

    @Override
    public boolean setRts(UsbDeviceConnection usbDeviceConnection, UsbDevice usbDevice, int port, boolean value) {
        return ModemControl.setRts(usbDeviceConnection, usbDevice, port, value);
    }

    @Override
    public boolean setFlowControl(UsbDeviceConnection connection, UsbDevice usbDevice, int port, boolean enable) {
        // The stored chip type is passed so that ModemControl can choose the flow-control request.
        return ModemControl.setHardwareFlow(connection, usbDevice, port, enable, chipInfo.getChipType());
    }

    /**
     * The interrupt packet carries the modem lines alone, no line errors.
     */
    @Override
    public void sendControl(UsbDeviceConnection usbDeviceConnection, int port, byte[] bytes, int len) {
        // Drops the packet when nobody listens, or when fewer than 4 valid bytes exist; taking the
        // minimum of bytes.length and len guards against a len larger than the array.
        if (modemListener == null || Math.min(bytes.length, len) < 4) {
            return;
        }
        // Example: bytes[2] = 0xF6 is -10 as a byte, so ~ gives 9, and masking with 0x0F keeps 9 =
        // CTS_BIT | DCD_BIT, meaning CTS and DCD are raised. The mask also removes the sign bits
        // from the promotion to int.
        int status = ~bytes[2] & (CTS_BIT | DSR_BIT | RI_BIT | DCD_BIT);
        // A masked value lies in 0 to 15 and so never equals the initial -1, which is why the
        // first packet always gets through.
        if (status == lastStatus) {
            return;
        }
        lastStatus = status;
        // Passed in the IModemStatus order DCD, DSR, CTS, RI.
        modemListener.onStatusChanged(port, (status & DCD_BIT) != 0, (status & DSR_BIT) != 0,
                (status & CTS_BIT) != 0, (status & RI_BIT) != 0);
    }

    @Override
    public void setModemStatusListener(IModemStatus modemStatus) {
        // lastStatus is kept, so a new listener hears only the next change, not the current state.
        this.modemListener = modemStatus;
    }

    @Override
    public void attachChip(ChipEntity chipinfo) {
        chipInfo = chipinfo;
        // Sizes BaseChip's per-port counters to the chip's serial count.
        setSerialCount(chipinfo.getSerialEntryCount());
    }

    @Override
    public boolean isSupported() {
        // This driver reports itself as unsupported regardless of the chip.
        return false;
    }

    @Override
    public boolean openDevice(UsbDeviceConnection usbDeviceConnection, UsbDevice usbDevice) {
        // Returns true without using the connection.
        return true;
    }

    @Override
    public GPIO_VALUE readGpio(UsbDeviceConnection conn, int gpioIndex) throws Exception {
        // Each GPIO call on this driver throws, so callers must catch Exception.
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

    @Override
    public GPIO_Status getGpioStatus(UsbDeviceConnection connection, int i) throws Exception {
        throw new Exception("Not support yet!");
    }

    @Override
    public List<GPIO_Status> getAllGpioStatus(UsbDeviceConnection connection) throws Exception {
        throw new Exception("Not support yet!");
    }

    @Override
    public int getGpioCount(UsbDeviceConnection connection) throws Exception {
        throw new Exception("Not support yet!");
    }
}
