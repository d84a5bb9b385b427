/*
 * Drives a CH342 USB serial bridge as a ChipDriver. Serial setup, bulk writes, GPIO and modem line
 * control are passed to shared helpers together with the ChipEntity that attachChip stores, while
 * per-port error counts live in BaseChip. attachChip must run first: until then most
 * chip-dependent methods throw ChipException, and configureSerial logs and returns false. Status
 * packets enter through sendControl, which picks the status byte by the detected chip type,
 * reports each modem line change once per port, and counts and reports overrun, parity and frame
 * errors.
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
 * USB entry to control CH342 peripheral function
 */
public class Ch342Port extends BaseChip implements ChipDriver {
    private static final byte CTS_BIT = (byte) (0x1 << 0); // bit0
    private static final byte DSR_BIT = (byte) (0x1 << 1); // bit1
    private static final byte RI_BIT = (byte) (0x1 << 2); // bit2
    private static final byte DCD_BIT = (byte) (0x1 << 3); // bit3
    /**
     * Keeps the low four bits, 0x0F, so only the four modem lines survive after sendControl
     * inverts the raw byte.
     */
    private static final byte ALL_STATUS_MASK = (byte) (CTS_BIT | DSR_BIT | DCD_BIT | RI_BIT); // bit0-bit3
    /**
     * Target of every event from sendControl; while it is null, sendControl returns before doing
     * anything, so errors arriving then are not counted either.
     */
    private IModemStatus modemListener;
    /**
     * Last reported modem status per port index; a port with no entry has its first modem-change
     * packet reported, and later packets with the same value are dropped.
     */
    private HashMap<Integer, Byte> lastStatusMap;
    /**
     * Set only by attachChip; the transfer, GPIO and serial configuration methods check it before
     * use.
     */
    private ChipEntity chipInfo;

    public Ch342Port() {
        DebugLog.log("CH342 serial port created!");
        lastStatusMap = new HashMap<>();
    }

    @Override
    public boolean openDevice(UsbDeviceConnection connection, UsbDevice device) {
        // Sends nothing to the device and reports success whatever connection is given.
        return true;
    }

    @Override
    public int mapErrorCode(int index, SerialErrorType type) {
        // A null type gives -1 and any type other than the three counted ones gives -2, so neither
        // can be mistaken for a count read from BaseChip.
        if (type == null) {
            return -1;
        }
        if (type == SerialErrorType.OVERRUN) {
            return getOverrunErrorCount(index);
        }
        if (type == SerialErrorType.PARITY) {
            return getParityErrorCount(index);
        }
        if (type == SerialErrorType.FRAME) {
            return getFrameErrorCount(index);
        }
        return -2;
    }

    @Override
    public int transferBytes(UsbDeviceConnection connection, int portIndex, byte[] data, int len, int timeout) throws ChipException {
        if (chipInfo == null) {
            throw new ChipException("this chip information is null,invoker method getChipInformation firstly?");
        }
        // Writes len bytes of data to the bulk endpoint that chipInfo gives for portIndex and
        // returns the result UsbTransfer reports.
        return UsbTransfer.bulkWriteToEndpoint(connection, chipInfo, portIndex, data, len, timeout);
    }

    @Override
    public ChipEntity createChip(UsbDevice device, ChipType2 type) {
        // The built entity is returned but not stored here; attachChip must still be called with
        // it.
        return DeviceChipBuilder.buildChip(device, type);
    }

    @Override
    public boolean checkConnection(UsbDeviceConnection connection) throws Exception {
        if (chipInfo == null) {
            throw new ChipException("this chip information is null,invoker method getChipInformation firstly?");
        }
        return GpioManager.isGpioSupported(connection, chipInfo);
    }

    @Override
    public boolean writeGpio(UsbDeviceConnection connection, int pin, GPIO_VALUE value) throws Exception {
        if (chipInfo == null) {
            throw new ChipException("this chip information is null,invoker method getChipInformation firstly?");
        }
        return GpioManager.setGpioValue(connection, chipInfo, pin, value);
    }

    @Override
    public boolean configureGpio(UsbDeviceConnection connection, int pin, boolean isOut, GPIO_DIR value) throws Exception {
        if (chipInfo == null) {
            throw new ChipException("this chip information is null,invoker method getChipInformation firstly?");
        }
        return GpioManager.configureGpio(connection, chipInfo, pin, isOut, value);
    }

    @Override
    public GPIO_VALUE readGpio(UsbDeviceConnection connection, int pin) throws Exception {
        if (chipInfo == null) {
            throw new ChipException("this chip information is null,invoker method getChipInformation firstly?");
        }
        // Reads all pin levels in one request and tests a single bit: for pin 3 the mask is
        // 0x0008, so levels 0x000A give HIGH and 0x0004 give LOW.
        return (GpioManager.getGpioValues(connection, chipInfo) & (short) (1 << pin)) != 0 ? GPIO_VALUE.HIGH : GPIO_VALUE.LOW;
    }

    @Override
    public ByteBuffer wrapBuffer(byte[] buf, int length) {
        // The buffer is backed by buf itself, with position 0 and limit length, so later writes
        // into buf show through it.
        return ByteBuffer.wrap(buf, 0, length);
    }

    @Override
    public void sendControl(UsbDeviceConnection connection, int index, byte[] data, int length) {
        if (modemListener == null) {
            return;
        }
        // The smaller of the array size and the stated length bounds every index below; fewer than
        // 4 usable bytes drops the packet.
        int len = Math.min(data.length, length);
        if (len < 4) {
            return;
        }
        byte realStatus = data[0];
        // The chip type is looked up for every packet from the attached device, so attachChip must
        // have run before packets arrive.
        ChipType2 type = ChipTypeDetector.getChipType(connection, chipInfo.getDevice());
        if (type == ChipType2.CHIP_CH344L) {
            // On a CH344L a packet with a non-zero first byte is ignored; otherwise the status
            // code sits in the second byte, as on a CH344Q.
            if (data[0] != 0) {
                return;
            }
            realStatus = data[1];
        } else if (type == ChipType2.CHIP_CH344Q) {
            realStatus = data[1];
        }
        if (realStatus == GenericChipPort.STATUS_MODEM_CHANGE) { // modem status change
            // Modem bits come from the last usable byte and are inverted, so a cleared bit reads
            // as an active line; for example raw 0x0E gives 0x01, CTS only.
            byte currentModemStatus = (byte) (~data[len - 1] & ALL_STATUS_MASK);
            if (lastStatusMap.containsKey(index)) {
                Byte lastStatus = lastStatusMap.get(index);
                if (lastStatus != null) {
                    // The boxed Byte is unboxed before comparing, so equal values match by value.
                    if (lastStatus == currentModemStatus) {
                        return;
                    }
                }
            }
            // Storing the value before notifying means the next identical packet for this port is
            // suppressed.
            lastStatusMap.put(index, currentModemStatus);
            DebugLog.log("---changed!");
            // The flags are passed as DCD, DSR, CTS, RI, which is not their bit order.
            modemListener.onStatusChanged(index,
                    (currentModemStatus & DCD_BIT) != 0,
                    (currentModemStatus & DSR_BIT) != 0,
                    (currentModemStatus & CTS_BIT) != 0,
                    (currentModemStatus & RI_BIT) != 0);
        } else {
            // Each error is counted in BaseChip before the listener hears of it.
            if (realStatus == GenericChipPort.STATUS_OVERRUN_ERROR) { // overrun error
                recordOverrunError(index);
                modemListener.onOverrunError(index);
            } else if (realStatus == GenericChipPort.STATUS_PARITY_ERROR) { // Parity Error
                recordParityError(index);
                modemListener.onParityError(index);
            } else if (realStatus == GenericChipPort.STATUS_FRAME_ERROR) { // frame error
                recordFrameError(index);
                modemListener.onFrameError(index);
            } else {
                // Unrecognised codes are only logged; no count changes and the listener is not
                // called.
                DebugLog.log("unknown status");
            }
        }
    }

    @Override
    public void setModemStatusListener(IModemStatus listener) {
        // Setting null switches off all status and error handling in sendControl.
        modemListener = listener;
    }

    @Override
    public boolean configureSerial(UsbDeviceConnection connection, UsbDevice device, int portIndex, int baud, int dataBits, int stopBits, int parity, boolean haveFlow) {
        // Logs and returns false here, where the other chip-dependent methods throw.
        if (chipInfo == null) {
            DebugLog.log("this chip information is null,invoker method getChipInformation firstly?");
            return false;
        }
        return SerialConfigurator.setSerialParams(connection, device, portIndex, baud, dataBits, stopBits, parity, haveFlow, chipInfo);
    }

    @Override
    public boolean setDtr(UsbDeviceConnection connection, UsbDevice device,int portIndex, boolean isSet) {
        // DTR and RTS use only the device and port index, not the attached chip.
        return ModemControl.setDtr(connection, device, portIndex, isSet);
    }

    @Override
    public boolean setRts(UsbDeviceConnection connection, UsbDevice device,int portIndex, boolean isSet) {
       return ModemControl.setRts(connection, device, portIndex, isSet);
    }

    @Override
    public boolean setFlowControl(UsbDeviceConnection connection, UsbDevice device, int portIndex, boolean isOpen) throws ChipException {
       // The attached chip's type is passed on to choose how ModemControl switches hardware flow
       // control.
       return ModemControl.setHardwareFlow(connection, device, portIndex, isOpen, chipInfo.getChipType());
    }

    @Override
    public boolean isSupported() {
        // This driver reports false.
        return false;
    }

    @Override
    public GPIO_Status getGpioStatus(UsbDeviceConnection conn, int gpioPinIndex) throws Exception {
        if (chipInfo == null) {
            throw new ChipException("this chip information is null,invoker method getChipInformation firstly?");
        }
        return GpioManager.getGpioStatus(conn, chipInfo, gpioPinIndex);
    }

    @Override
    public List<GPIO_Status> getAllGpioStatus(UsbDeviceConnection conn) throws Exception {
        if (chipInfo == null) {
            throw new ChipException("this chip information is null,invoker method getChipInformation firstly?");
        }
        // getGpioCount returns the GPIO count from GpioManager, and that count
        // sizes the status list.
        int gpioSize = getGpioCount(conn);
        return GpioManager.getGpioStatusList(conn, chipInfo, gpioSize);
    }

    @Override
    public int getGpioCount(UsbDeviceConnection conn) throws Exception {
        if (chipInfo == null) {
            throw new ChipException("this chip information is null,invoker method getChipInformation firstly?");
        }
        return GpioManager.getGpioCount(conn, chipInfo);
    }

    @Override
    public void attachChip(ChipEntity chipInfo) {
        // Must be called before the chip-dependent methods; BaseChip's serial count is set from
        // the entity's serial entry count.
        this.chipInfo = chipInfo;
        setSerialCount(chipInfo.getSerialEntryCount());
    }
}
