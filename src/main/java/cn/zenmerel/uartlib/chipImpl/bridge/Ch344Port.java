/*
 * Drives a CH344 USB serial bridge as a ChipDriver by passing serial setup, bulk writes, GPIO and
 * modem control to shared helpers, with the ChipEntity given to attachChip supplying endpoints and
 * chip type. Until attachChip runs, the chip-dependent methods throw ChipException, except
 * configureSerial, which logs and returns false. sendControl decodes status packets: modem-change
 * packets become four line flags reported once per change per port, and error codes are added to
 * BaseChip's per-port counts, which mapErrorCode later returns.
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

public class Ch344Port extends BaseChip implements ChipDriver {
    private static final byte CTS_BIT = (byte) (0x1 << 0);
    private static final byte DSR_BIT = (byte) (0x1 << 1);
    private static final byte RI_BIT = (byte) (0x1 << 2);
    private static final byte DCD_BIT = (byte) (0x1 << 3);
    /**
     * Keeps bits 0-3 (0x0F), the four modem lines, after sendControl inverts the raw byte.
     */
    private static final byte ALL_STATUS_MASK = (byte) (CTS_BIT | DSR_BIT | DCD_BIT | RI_BIT);
    /**
     * While null, sendControl ignores all packets, so errors arriving then are not counted.
     */
    private IModemStatus modemListener;
    /**
     * Per-port record of the last modem status reported, used to drop repeats; the first value for
     * a port is reported.
     */
    private HashMap<Integer, Byte> lastStatusMap;
    /**
     * Stored by attachChip and needed by every GPIO, transfer and serial configuration call.
     */
    private ChipEntity chipInfo;

    public Ch344Port() {
        DebugLog.log("CH344 serial port created!");
        lastStatusMap = new HashMap<>();
    }

    @Override
    public boolean openDevice(UsbDeviceConnection connection, UsbDevice device) {
        // Performs no device work and reports success.
        return true;
    }

    @Override
    public int mapErrorCode(int index, SerialErrorType type) {
        // -1 means no type was given and -2 an uncounted type; the three known types return
        // BaseChip's count for the port.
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
    public int transferBytes(UsbDeviceConnection connection, int portIndex,
                             byte[] data, int len, int timeout) throws ChipException {
        if (chipInfo == null) {
            throw new ChipException("this chip information is null,invoker method getChipInformation firstly?");
        }
        // Sends len bytes from data to the bulk endpoint of portIndex taken from chipInfo and
        // returns UsbTransfer's result.
        return UsbTransfer.bulkWriteToEndpoint(connection, chipInfo, portIndex, data, len, timeout);
    }

    @Override
    public ChipEntity createChip(UsbDevice device, ChipType2 type) {
        // Only builds the entity; the driver uses it after attachChip is called with it.
        return DeviceChipBuilder.buildChip(device, type);
    }

    @Override
    public boolean checkConnection(UsbDeviceConnection connection) throws Exception {
        if (chipInfo == null) {
            throw new ChipException("this chip information is null,invoker method getChipInformation firstly?");
        }
        // Reports whether the attached chip supports GPIO, asking over the given connection.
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
        // All pin levels are read together and one bit is tested; pin 2 gives mask 0x0004, so
        // levels 0x0006 read HIGH and 0x0003 read LOW.
        return (GpioManager.getGpioValues(connection, chipInfo) & (short) (1 << pin)) != 0 ? GPIO_VALUE.HIGH : GPIO_VALUE.LOW;
    }

    @Override
    public ByteBuffer wrapBuffer(byte[] buf, int len){
        // The returned buffer shares buf, covering bytes 0 to len-1 through its position and
        // limit.
        return ByteBuffer.wrap(buf, 0, len);
    }

    @Override
    public void sendControl(UsbDeviceConnection conn,int index, byte[] data, int length) {
        if (modemListener == null) {
            return;
        }
        // The usable length is the smaller of the array size and the given length; a packet with
        // fewer than 4 usable bytes is ignored.
        int len = Math.min(data.length, length);
        if (len < 4) {
            return;
        }
        byte realStatus = data[0];
        // The type is detected per packet from the attached chip's device, so packets must not
        // arrive before attachChip.
        ChipType2 type = ChipTypeDetector.getChipType(conn, chipInfo.getDevice());
        // Both CH344 variants read the status code from the second byte, and here a CH344L packet
        // is kept whatever its first byte is; other types use the first byte.
        if(type == ChipType2.CHIP_CH344L){
            realStatus = data[1];
        }else if(type==ChipType2.CHIP_CH344Q){
            realStatus = data[1];
        }
        if (realStatus == GenericChipPort.STATUS_MODEM_CHANGE) { // modem status change
            // The last valid byte is inverted and masked to bits 0-3. For example, raw 0x07 gives
            // 0x08, which reports only DCD.
            byte currentModemStatus = (byte) (~data[len - 1] & ALL_STATUS_MASK);
            if (lastStatusMap.containsKey(index)) {
                Byte lastStatus = lastStatusMap.get(index);
                if (lastStatus != null) {
                    // Equal to the stored value, so nothing is reported and the map is left as it
                    // is.
                    if (lastStatus == currentModemStatus) {
                        return;
                    }
                }
            }
            // Updated before the listener runs, so a repeated packet for this port is dropped next
            // time.
            lastStatusMap.put(index, currentModemStatus);
            DebugLog.log("---changed!");
            // Flags go to the listener in the order DCD, DSR, CTS, RI.
            modemListener.onStatusChanged(index,
                    (currentModemStatus & DCD_BIT) != 0,
                    (currentModemStatus & DSR_BIT) != 0,
                    (currentModemStatus & CTS_BIT) != 0,
                    (currentModemStatus & RI_BIT) != 0);
        } else {
            // Errors are counted in BaseChip before the listener runs. 68 (0x44) is the frame
            // code.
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
                // Unknown codes are logged only; counts and listener are untouched.
                DebugLog.log("unknown status");
            }
        }
    }

    @Override
    public void setModemStatusListener(IModemStatus listener){
        // A null listener turns off status and error handling in sendControl.
        modemListener = listener;
    }

    @Override
    public void attachChip(ChipEntity chipInfo){
        this.chipInfo = chipInfo;
        // Sets BaseChip's serial count from the entity's serial entry count; call this before any
        // chip-dependent method.
        setSerialCount(chipInfo.getSerialEntryCount());
    }

    @Override
    public boolean configureSerial(UsbDeviceConnection conn, UsbDevice device, int index, int baud,
                                   int dataBits, int stopBits, int parity, boolean haveFlow) {
        // Unlike the GPIO and transfer methods, a missing chip makes this return false rather than
        // throw.
        if (chipInfo == null) {
            DebugLog.log("this chip information is null,invoker method getChipInformation firstly?");
            return false;
        }
        return SerialConfigurator.setSerialParams(conn, device, index, baud, dataBits, stopBits, parity, haveFlow, chipInfo);
    }

    @Override
    public boolean setDtr(UsbDeviceConnection connection, UsbDevice device,int index, boolean shouldSet) {
       // Only the device and port index are used, so this works without an attached chip.
       return ModemControl.setDtr(connection, device, index, shouldSet);
    }

    @Override
    public boolean setRts(UsbDeviceConnection connection, UsbDevice device,int index, boolean shouldSet) {
        return ModemControl.setRts(connection, device, index, shouldSet);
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
        // The GPIO count from getGpioCount sizes the returned list.
        int gpioSize = getGpioCount(conn);
        return GpioManager.getGpioStatusList(conn, chipInfo, gpioSize);
    }

    @Override
    public int getGpioCount(UsbDeviceConnection conn) throws Exception {
        if (chipInfo == null) {
            throw new ChipException("this chip information is null,invoker method getChipInformation firstly?");
        }
        // The count comes from GpioManager for the attached chip; getAllGpioStatus sizes its list
        // with it.
        return GpioManager.getGpioCount(conn, chipInfo);
    }

    @Override
    public boolean setFlowControl(UsbDeviceConnection conn, UsbDevice device, int portIndex, boolean isOpen) throws ChipException {
        // The attached chip's type tells ModemControl how to switch hardware flow for the port.
        return ModemControl.setHardwareFlow(conn, device, portIndex, isOpen,chipInfo.getChipType());
    }
}
