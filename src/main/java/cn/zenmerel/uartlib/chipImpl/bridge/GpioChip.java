/*
 * Adapts a USB serial bridge chip to the ChipDriver interface. Its serial, write and modem-control
 * paths match the other bridge drivers, but its GPIO pin operations go through GpioPinAccessor
 * with only the connection. The status queries first detect the chip type and require its
 * supportGPIO flag, while the GPIO count and checkConnection use GpioManager with the attached
 * ChipEntity. sendControl always takes the packet type from the second byte, counts errors in the
 * base class and reports changes to the listener. attachChip must run before any method that reads
 * chipInfo.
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
import cn.zenmerel.uartlib.chipImpl.type.ChipTypeDetector;
import cn.zenmerel.uartlib.chipImpl.type.DeviceChipBuilder;
import cn.zenmerel.uartlib.exception.ChipException;
import cn.zenmerel.uartlib.exception.GPIOException;
import cn.zenmerel.uartlib.util.DebugLog;
import cn.zenmerel.uartlib.gpio.GPIO_DIR;
import cn.zenmerel.uartlib.gpio.GPIO_Status;
import cn.zenmerel.uartlib.gpio.GPIO_VALUE;
import cn.zenmerel.uartlib.gpio.GpioPinAccessor;
import cn.zenmerel.uartlib.gpio.GpioManager;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;

/**
 * 通过GpioPinAccessor读写GPIO的串口芯片驱动类
 */
public class GpioChip extends BaseChip implements ChipDriver {

    /**
     * Holds the last decoded 4-bit modem state for each port number and is used to drop repeats.
     * It is created at declaration, so sendControl can use it as soon as the object exists.
     */
    private HashMap<Integer, Byte> lastStatusByPort = new HashMap<>();

    /**
     * Null until attachChip runs. createChip returns a new entity without storing it here.
     */
    private ChipEntity chipInfo;
    /**
     * While this is null, sendControl returns at once, so no errors are counted.
     */
    private IModemStatus modemListener;


    /**
     * These values double as packet type codes, with 2 for overrun, 4 for parity and 8 for modem
     * change. They are also nibble masks, with 1 for CTS, 2 for DSR, 4 for RI and 8 for DCD.
     */
    private static final byte CTS_BIT = 1;
    private static final byte OVERRUN_BIT = 2;
    private static final byte PARITY_BIT = 4;
    private static final byte STATUS_BIT = 8;
    private static final byte LOW_NIBBLE_MASK = 0x0F;


    // 按错误类型返回该端口记录的错误信息
    @Override
    public int mapErrorCode(int port, SerialErrorType er) {
        if (er == null) {
            // A null error type gives -1.
            return -1;
        }
        if (er == SerialErrorType.OVERRUN) {
            return getOverrunErrorCount(port);
        }
        if (er == SerialErrorType.PARITY) {
            return getParityErrorCount(port);
        }
        if (er == SerialErrorType.FRAME) {
            return getFrameErrorCount(port);
        }
        // A type other than overrun, parity or frame gives -2.
        return -2;
    }

    /**
     * The last two arguments are passed through unchanged as length and timeout to the bulk write.
     * attachChip must have run first.
     */
    @Override
    public int transferBytes(UsbDeviceConnection usbDeviceConnection, int port, byte[] bytes, int len, int timeout) throws Exception {
        ChipEntity ce = chipInfo;
        if (ce == null) {
            throw new ChipException("this chip information is null,invoker method getChipInformation firstly?");
        }
        return UsbTransfer.bulkWriteToEndpoint(usbDeviceConnection, ce, port, bytes, len, timeout);
    }

    @Override
    public ChipEntity createChip(UsbDevice device, ChipType2 chipType2) {
        return DeviceChipBuilder.buildChip(device, chipType2);
    }


    @Override
    public ByteBuffer wrapBuffer(byte[] bytes, int len) {
        // The buffer shares the caller's array without copying, and ByteBuffer.wrap throws
        // IndexOutOfBoundsException if len is out of range.
        return ByteBuffer.wrap(bytes, 0, len);
    }

    @Override
    public void sendControl(UsbDeviceConnection usbDeviceConnection, int port, byte[] bytes, int len) {
        if (modemListener != null) {
            // Capping at the array length keeps a len larger than the buffer from reading past its
            // end.
            int bytLen = Math.min(bytes.length, len);
            // Packets shorter than four bytes are dropped, which guarantees bytes[1] and the last
            // byte exist.
            if (bytLen < 4) {
                return;
            }
            // 状态类型取自第二个字节
            byte status = bytes[1];
            // No chip type detection happens here, and the first byte is not checked.
            if (status == STATUS_BIT) {//MODEM STATUS CHANGED
                // The state is the inverted low nibble of the last byte. For example, 0xFE inverts
                // to 0x01, which gives cts=true and dcd, dsr and ri false.
                byte modemStatus = bytes[bytLen - 1];
                modemStatus = (byte) (~modemStatus);
                modemStatus = (byte) (modemStatus & LOW_NIBBLE_MASK);

                Byte lastStatusObj = lastStatusByPort.get(port);
                // The stored Byte is unboxed for the comparison, so a repeated value returns
                // without notifying.
                if (lastStatusObj != null && lastStatusObj == modemStatus) {
                    return;
                }
                // The new state is stored before notifying, so a listener that throws does not
                // cause the same state to be reported again.
                lastStatusByPort.put(port, modemStatus);
                DebugLog.log("---changed!");
                boolean dcd = (modemStatus & STATUS_BIT) != 0;
                boolean dsr = (modemStatus & OVERRUN_BIT) != 0;
                boolean cts = (modemStatus & CTS_BIT) != 0;
                boolean ri = (modemStatus & PARITY_BIT) != 0;

                modemListener.onStatusChanged(port, dcd, dsr, cts, ri);

            } else if (status == OVERRUN_BIT) {//OverRun
                // The count is updated before the callback, so a listener that reads mapErrorCode
                // sees it.
                recordOverrunError(port);
                modemListener.onOverrunError(port);
            } else if (status == PARITY_BIT) {
                recordParityError(port);
                modemListener.onParityError(port);
            } else if (status == 0x44) {//FrameErr
                recordFrameError(port);
                modemListener.onFrameError(port);
            } else {
                 // Unknown types are only logged, with no callback and no counter change.
                 DebugLog.log("unknown status");
            }
        }
    }


    @Override
    public GPIO_VALUE readGpio(UsbDeviceConnection conn, int gpioIndex) throws Exception {
        // Only the connection and index are passed, so this neither reads chipInfo nor checks GPIO
        // support first.
        return GpioPinAccessor.getGpioValue(conn, gpioIndex);
    }

    @Override
    public boolean writeGpio(UsbDeviceConnection connection, int gpioIndex, GPIO_VALUE value) throws Exception {
        return GpioPinAccessor.setGpioValue(connection, gpioIndex, value);
    }

    @Override
    public boolean configureGpio(UsbDeviceConnection connection, int port, boolean enable, GPIO_DIR dir) throws Exception {
        // Like the read and write paths, this skips the supportGPIO check that the status queries
        // apply.
        return GpioPinAccessor.configureGpio(connection, port, enable, dir);
    }

    @Override
    public void setModemStatusListener(IModemStatus modemStatus) {
        this.modemListener = modemStatus;
    }

    @Override
    public void attachChip(ChipEntity chipinfo) {
        chipInfo = chipinfo;
        // chipinfo must be non-null. lastStatusByPort is not cleared here, so states from an
        // earlier chip still suppress matching packets.
        setSerialCount(chipinfo.getSerialEntryCount());
    }

    @Override
    public boolean isSupported() {
        // Returns false unconditionally.
        return false;
    }

    @Override
    public boolean checkConnection(UsbDeviceConnection connection) throws Exception {
        ChipEntity ce = chipInfo;
        if (ce == null) {
            throw new ChipException("this chip information is null,invoker method getChipInformation firstly?");
        }
        // The result is GpioManager's GPIO-support answer for this chip, not a probe of the serial
        // link.
        return GpioManager.isGpioSupported(connection, ce);
    }

    @Override
    public boolean openDevice(UsbDeviceConnection usbDeviceConnection, UsbDevice usbDevice) {
        // Performs no setup and does not touch the connection.
        return true;
    }

    @Override
    public boolean configureSerial(UsbDeviceConnection usbDeviceConnection, UsbDevice usbDevice, int serialIndex, int baudRate, int dataBits, int stopBits, int parity, boolean haveFlow) {
        ChipEntity ce = chipInfo;
        if (ce == null) {
            // A missing chip is logged and reported as false, while the GPIO paths throw instead.
            DebugLog.log("this chip information is null,invoker method getChipInformation firstly?");
            return false;
        }
        return SerialConfigurator.setSerialParams(usbDeviceConnection, usbDevice, serialIndex, baudRate, dataBits, stopBits, parity, haveFlow, ce);
    }

    @Override
    public boolean setDtr(UsbDeviceConnection usbDeviceConnection, UsbDevice usbDevice, int port, boolean value) throws Exception {
        // Uses only the connection and device.
        return ModemControl.setDtr(usbDeviceConnection, usbDevice, port, value);
    }

    @Override
    public GPIO_Status getGpioStatus(UsbDeviceConnection connection, int gpioIndex) throws Exception {
        // chipInfo is not null-checked here, so attachChip must have run. The type is detected
        // again from the connection on each call.
        ChipType2 chipType2 = ChipTypeDetector.getChipType(connection, chipInfo.getDevice());
        if (chipType2 == null) {
            throw new GPIOException("failed to obtain chip detailed type");
        }
        if (!chipType2.supportGPIO) {
            throw new GPIOException("the library doesn't support gpio of the chip");
        }
        return GpioPinAccessor.getGpioStatus(connection, gpioIndex);
    }

    @Override
    public List<GPIO_Status> getAllGpioStatus(UsbDeviceConnection connection) throws Exception {
        ChipEntity ce = chipInfo;
        if (ce == null) {
            throw new ChipException("this chip information is null,invoker method getChipInformation firstly?");
        }

        // The count itself is discarded, but any exception from this call stops the method before
        // type detection.
        getGpioCount(connection);
        ChipType2 chipType2 = ChipTypeDetector.getChipType(connection, chipInfo.getDevice());
        if (chipType2 == null) {
            throw new GPIOException("failed to obtain chip detailed type");
        }
        if (!chipType2.supportGPIO) {
            throw new GPIOException("the library doesn't support gpio of the chip");
        }
        return GpioPinAccessor.listAllGpioStatus(connection);
    }

    @Override
    public boolean setRts(UsbDeviceConnection connection, UsbDevice usbDevice, int port, boolean enable) throws Exception {

        // Works from the connection and device alone, like setDtr.
        return ModemControl.setRts(connection, usbDevice, port, enable);
    }

    /**
     * The GPIO count is read through GpioManager even though other GPIO operations use GpioPinAccessor.
     */
    @Override
    public int getGpioCount(UsbDeviceConnection connection) throws Exception {
        ChipEntity ce = chipInfo;
        if (ce == null) {
            throw new ChipException("this chip information is null,invoker method getChipInformation firstly?");
        }
        // Passing the field here uses the same entity that was null-checked above.
        return GpioManager.getGpioCount(connection, chipInfo);
    }

    @Override
    public boolean setFlowControl(UsbDeviceConnection connection, UsbDevice usbDevice, int portNum, boolean enable) throws Exception {
        // The chip type comes from the attached entity without a null check, so attachChip must
        // come first.
        return ModemControl.setHardwareFlow(connection, usbDevice, portNum, enable, chipInfo.getChipType());
    }
}
