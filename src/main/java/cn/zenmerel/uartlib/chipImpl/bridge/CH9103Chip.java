/*
 * Adapts one USB serial bridge chip to the ChipDriver interface. attachChip stores the ChipEntity
 * that later calls read. Writes go to UsbTransfer, serial settings to SerialConfigurator, DTR, RTS
 * and flow control to ModemControl, and GPIO to GpioManager. sendControl decodes incoming status
 * packets into modem-line changes or error counts and reports them to the listener. Methods that
 * read the ChipEntity throw ChipException before attachChip has run, except configureSerial, which
 * logs and returns false, so attachChip must come first.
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
import cn.zenmerel.uartlib.util.DebugLog;
import cn.zenmerel.uartlib.gpio.GPIO_DIR;
import cn.zenmerel.uartlib.gpio.GPIO_Status;
import cn.zenmerel.uartlib.gpio.GPIO_VALUE;
import cn.zenmerel.uartlib.gpio.GpioManager;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;

/**
 * CH9103串口芯片的驱动类
 */
public class CH9103Chip extends BaseChip implements ChipDriver {

    /**
     * Null until attachChip runs. createChip builds an entity but does not store it here, so its
     * result must be passed to attachChip.
     */
    private ChipEntity chipInfo;
    /**
     * While this is null, sendControl ignores every packet, so errors are neither counted nor
     * reported.
     */
    private IModemStatus modemListener;

    /**
     * Holds the last decoded 4-bit modem state for each port number. sendControl uses it to drop
     * repeated states. A port with no entry always gets its first state reported.
     */
    private HashMap<Integer, Byte> lastStatusByPort;

    public CH9103Chip() {
        DebugLog.log("CH9103 serial port created!");
        lastStatusByPort = new HashMap<>();
    }

    /**
     * These values have two jobs. They are compared against the packet type byte, with 2 for
     * overrun, 4 for parity and 8 for modem change. They also mask the modem nibble, where 1 is
     * CTS, 2 is DSR, 4 is RI and 8 is DCD.
     */
    private static final byte CTS_BIT = 1;
    private static final byte OVERRUN_BIT = 2;
    private static final byte PARITY_BIT = 4;
    private static final byte STATUS_BIT = 8;
    private static final byte LOW_NIBBLE_MASK = 0x0F;


    @Override
    public int mapErrorCode(int port, SerialErrorType er) {
        if (er == null) {
            // A null error type gives -1, and a type other than the three handled gives -2, so
            // both stay apart from any count.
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
        ChipEntity ce = chipInfo;
        if (ce == null) {
            throw new ChipException("this chip information is null,invoker method getChipInformation firstly?");
        }
        // The result is GpioManager's GPIO-support answer for this chip and connection, not a
        // probe of the serial link.
        return GpioManager.isGpioSupported(connection, ce);
    }

    @Override
    public ByteBuffer wrapBuffer(byte[] bytes, int len) {
        // The buffer shares the caller's array without copying, with position 0 and limit len.
        // ByteBuffer.wrap throws IndexOutOfBoundsException if len is negative or larger than the
        // array.
        return ByteBuffer.wrap(bytes, 0, len);
    }


    @Override
    public boolean configureSerial(UsbDeviceConnection usbDeviceConnection, UsbDevice usbDevice, int serialIndex, int baudRate, int dataBits, int stopBits, int parity, boolean haveFlow) {
        ChipEntity ce = chipInfo;
        if (ce == null) {
            // Unlike the GPIO methods, a missing chip here is only logged and reported as false.
            DebugLog.log("this chip information is null,invoker method getChipInformation firstly?");
            return false;
        }
        return SerialConfigurator.setSerialParams(usbDeviceConnection, usbDevice, serialIndex, baudRate, dataBits, stopBits, parity, haveFlow, ce);
    }

    @Override
    public boolean setDtr(UsbDeviceConnection usbDeviceConnection, UsbDevice usbDevice, int port, boolean value) {
        // Uses the connection and device only, not chipInfo.
        return ModemControl.setDtr(usbDeviceConnection, usbDevice, port, value);
    }


    @Override
    public void sendControl(UsbDeviceConnection usbDeviceConnection, int port, byte[] bytes, int len) {
        if (modemListener != null) {
            // Capping at the array length keeps a len larger than the buffer from indexing past
            // its end.
            int bytLen = Math.min(bytes.length, len);
            // Four bytes is the minimum accepted, which guarantees bytes[1] and the last byte both
            // exist.
            if (bytLen < 4) {
                //无效的响应
                return;
            }
            // By default the packet type is the first byte. The two chip types below move it to
            // the second byte.
            byte status = bytes[0];
            // The chip type is detected again for each packet from the connection and the attached
            // device, so attachChip must already have run.
            ChipType2 chipType = ChipTypeDetector.getChipType(usbDeviceConnection, this.chipInfo.getDevice());

            if (chipType == ChipType2.CHIP_CH344L) {
                // On CH344L a nonzero first byte drops the whole packet before any decoding.
                if (status != 0x00) {
                    return;
                }
                status = bytes[1];
            } else if (chipType == ChipType2.CHIP_CH344Q) {
                status = bytes[1];
            }


            if (status == STATUS_BIT) {//MODEM STATUS CHANGED
                // Line state is the inverted low nibble of the last valid byte. For example, 0xF5
                // inverts to 0x0A and masks to 0x0A. That gives dcd=true (bit 8), dsr=true (bit
                // 2), cts=false (bit 1), and ri=false (bit 4).
                byte modemStatus = bytes[bytLen - 1];
                modemStatus = (byte) (~modemStatus);
                modemStatus = (byte) (modemStatus & LOW_NIBBLE_MASK);

                Byte lastStatusObj = lastStatusByPort.get(port);
                // The comparison unboxes the stored Byte, so equal values match. For example, two
                // packets in a row ending in 0xF5 give 0x0A twice, and the second returns without
                // notifying.
                if (lastStatusObj != null && lastStatusObj == modemStatus) {
                    return;
                }
                // The new state is stored before the listener runs, so a listener that throws does
                // not cause the same state to be reported again.
                lastStatusByPort.put(port, modemStatus);
                DebugLog.log("---changed!");
                boolean dcd = (modemStatus & STATUS_BIT) != 0;
                boolean dsr = (modemStatus & OVERRUN_BIT) != 0;
                boolean cts = (modemStatus & CTS_BIT) != 0;
                boolean ri = (modemStatus & PARITY_BIT) != 0;

                modemListener.onStatusChanged(port, dcd, dsr, cts, ri);
            } else if (status == OVERRUN_BIT) {//OverRun
                // The error is counted in the base class first, so a listener that reads
                // mapErrorCode sees the updated count.
                recordOverrunError(port);
                modemListener.onOverrunError(port);
            } else if (status == PARITY_BIT) {
                recordParityError(port);
                modemListener.onParityError(port);
            } else if (status == 0x44) {//FrameErr
                recordFrameError(port);
                modemListener.onFrameError(port);
            } else {
                // Unrecognized types are only logged. The listener is not called and no counter
                // changes.
                DebugLog.log("unknown status");
            }
        }
    }

    @Override
    public void setModemStatusListener(IModemStatus modemStatus) {
        this.modemListener = modemStatus;
    }

    @Override
    public GPIO_VALUE readGpio(UsbDeviceConnection conn, int gpioIndex) throws Exception {
        ChipEntity ce = chipInfo;
        if (ce == null) {
            throw new ChipException("this chip information is null,invoker method getChipInformation firstly?");
        }
        // GpioManager returns one bit per pin. For example, v = 0x0005 with index 2 masks to
        // 0x0004, which gives HIGH, and with index 1 masks to 0, which gives LOW.
        short v = GpioManager.getGpioValues(conn, ce);
        v = (short) (v & (1 << gpioIndex));
        if (v != 0) {
            return GPIO_VALUE.HIGH;
        } else {
            return GPIO_VALUE.LOW;
        }
    }

    @Override
    public boolean writeGpio(UsbDeviceConnection connection, int gpioIndex, GPIO_VALUE value) throws Exception {
        ChipEntity ce = chipInfo;
        if (ce == null) {
            throw new ChipException("this chip information is null,invoker method getChipInformation firstly?");
        }
        return GpioManager.setGpioValue(connection, ce, gpioIndex, value);
    }

    @Override
    public boolean configureGpio(UsbDeviceConnection connection, int port, boolean enable, GPIO_DIR dir) throws Exception {
        ChipEntity ce = chipInfo;
        if (ce == null) {
            throw new ChipException("this chip information is null,invoker method getChipInformation firstly?");
        }
        return GpioManager.configureGpio(connection, ce, port, enable, dir);
    }


    /**
     * setSerialCount sizes the per-port error bookkeeping from the chip's serial entry count. It must
     * run before any error is recorded or queried for a port.
     */
    @Override
    public void attachChip(ChipEntity chipinfo) {
        // lastStatusByPort is not cleared here, so states decoded before a new chip is attached
        // still suppress matching packets.
        chipInfo = chipinfo;
        setSerialCount(chipinfo.getSerialEntryCount());
    }

    @Override
    public boolean isSupported() {
        // Returns false unconditionally, whatever chip is attached.
        return false;
    }

    @Override
    public boolean openDevice(UsbDeviceConnection usbDeviceConnection, UsbDevice usbDevice) {
        // Performs no setup and does not touch the connection.
        return true;
    }


    @Override
    public GPIO_Status getGpioStatus(UsbDeviceConnection connection, int gpioIndex) throws Exception {
        ChipEntity ce = chipInfo;
        if (ce == null) {
            throw new ChipException("this chip information is null,invoker method getChipInformation firstly?");
        }
        return GpioManager.getGpioStatus(connection, ce, gpioIndex);
    }

    @Override
    public List<GPIO_Status> getAllGpioStatus(UsbDeviceConnection connection) throws Exception {
        ChipEntity ce = chipInfo;
        if (ce == null) {
            throw new ChipException("this chip information is null,invoker method getChipInformation firstly?");
        }
        // The GPIO count comes from getGpioCount. That call throws under the same no-chip
        // condition.
        int cnt = getGpioCount(connection);
        // The list length comes from the count above.
        return GpioManager.getGpioStatusList(connection, ce, cnt);
    }

    @Override
    public boolean setRts(UsbDeviceConnection connection, UsbDevice usbDevice, int port, boolean enable) {
        // Like setDtr, this uses only the connection and device.
        return ModemControl.setRts(connection, usbDevice, port, enable);
    }

    @Override
    public int getGpioCount(UsbDeviceConnection connection) throws Exception {
        ChipEntity ce = chipInfo;
        if (ce == null) {
            throw new ChipException("this chip information is null,invoker method getChipInformation firstly?");
        }
        return GpioManager.getGpioCount(connection, ce);
    }

    @Override
    public boolean setFlowControl(UsbDeviceConnection connection, UsbDevice usbDevice, int portNum, boolean enable) throws ChipException {
        // The chip type comes from the attached entity, not from detection as in sendControl.
        // chipInfo must be set first, because it is not null-checked here.
        return ModemControl.setHardwareFlow(connection, usbDevice, portNum, enable, chipInfo.getChipType());
    }
}
