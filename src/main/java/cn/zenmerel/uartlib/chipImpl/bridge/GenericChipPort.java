/*
 * Serves as the default ChipDriver for USB serial bridges and defines the status codes that the
 * CH342 and CH344 ports also compare against. Most operations are passed to shared helpers with
 * the ChipEntity stored by attachChip, which must be called before the chip-dependent methods;
 * until then they throw ChipException, and configureSerial logs and returns false. sendControl
 * reads incoming status packets: modem changes become four line flags reported once per change per
 * port, and overrun, parity and frame errors are counted in BaseChip, where mapErrorCode reads
 * them.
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

public class GenericChipPort extends BaseChip implements ChipDriver {

    private static final byte CTS_BIT = (byte) (0x1 << 0);
    private static final byte DSR_BIT = (byte) (0x1 << 1);
    private static final byte RI_BIT = (byte) (0x1 << 2);
    private static final byte DCD_BIT = (byte) (0x1 << 3);
    /**
     * 0x0F, the four modem line bits left after sendControl inverts the raw byte.
     */
    private static final byte ALL_STATUS_MASK = (byte) (CTS_BIT | DSR_BIT | DCD_BIT | RI_BIT);

    /**
     * Status code for a modem line change; CH342 and CH344 ports compare against these public
     * codes too.
     */
    public static final byte STATUS_MODEM_CHANGE = 0x08;
    /**
     * Matched by exact equality, so 0x44 is never taken for the parity code 0x04 even though it
     * contains that bit.
     */
    public static final byte STATUS_FRAME_ERROR = 0x44;
    public static final byte STATUS_PARITY_ERROR = 0x04;
    public static final byte STATUS_OVERRUN_ERROR = 0x02;

    /**
     * Set only by attachChip; the chip-dependent methods check it before use.
     */
    private ChipEntity chipInfo;
    /**
     * When null, sendControl returns at once, so no error is counted.
     */
    private IModemStatus modemListener;
    /**
     * Last reported modem status keyed by port index, used to drop repeated modem-change packets.
     */
    private HashMap<Integer, Byte> lastStatusMap = new HashMap<>();

    @Override
    public int mapErrorCode(int portIndex, SerialErrorType errType) {
        // -1 signals a null type and -2 an uncounted one; otherwise the port's count from BaseChip
        // is returned.
        if (errType == null) {
            return -1;
        }
        if (errType == SerialErrorType.OVERRUN) {
            return getOverrunErrorCount(portIndex);
        }
        if (errType == SerialErrorType.PARITY) {
            return getParityErrorCount(portIndex);
        }
        if (errType == SerialErrorType.FRAME) {
            return getFrameErrorCount(portIndex);
        }
        return -2;
    }

    @Override
    public int transferBytes(UsbDeviceConnection conn, int portIndex,
                             byte[] dataBuf, int dataLen, int timeoutMillis) throws ChipException {
        if (chipInfo == null) {
            throw new ChipException("this chip information is null,invoker method getChipInformation firstly?");
        }
        // Writes dataLen bytes to the bulk endpoint chipInfo gives for portIndex and returns
        // UsbTransfer's result.
        return UsbTransfer.bulkWriteToEndpoint(conn, chipInfo, portIndex, dataBuf, dataLen, timeoutMillis);
    }

    @Override
    public ChipEntity createChip(UsbDevice device, ChipType2 chipType) {
        // The entity is returned without being stored; pass it to attachChip.
        return DeviceChipBuilder.buildChip(device, chipType);
    }

    @Override
    public boolean isSupported() {
        // This driver reports false.
        return false;
    }

    @Override
    public boolean checkConnection(UsbDeviceConnection connection) throws Exception {
        if (chipInfo == null) {
            throw new ChipException("this chip information is null,invoker method getChipInformation firstly?");
        }
        // Asks over the connection whether the attached chip supports GPIO.
        return GpioManager.isGpioSupported(connection, chipInfo);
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
        // The count comes from getGpioCount, which returns the GPIO count from GpioManager.
        int gpioSize = getGpioCount(conn);
        return GpioManager.getGpioStatusList(conn, chipInfo, gpioSize);
    }

    @Override
    public int getGpioCount(UsbDeviceConnection conn) throws Exception {
        if (chipInfo == null) {
            throw new ChipException("this chip information is null,invoker method getChipInformation firstly?");
        }
        // GpioManager supplies the count for the attached chip; getAllGpioStatus uses it to size
        // its list.
        return GpioManager.getGpioCount(conn, chipInfo);
    }

    @Override
    public boolean setFlowControl(UsbDeviceConnection connection, UsbDevice device, int portIndex, boolean isOpen) throws ChipException {
        // The attached chip's type decides how ModemControl sets hardware flow for the port.
        return ModemControl.setHardwareFlow(connection, device, portIndex, isOpen, chipInfo.getChipType());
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
        // One request returns all pin levels and one bit is tested: pin 1 gives mask 0x0002, so
        // levels 0x0003 read HIGH and 0x0001 read LOW.
        return (GpioManager.getGpioValues(connection, chipInfo) & (short) (1 << pin)) != 0 ? GPIO_VALUE.HIGH : GPIO_VALUE.LOW;
    }

    @Override
    public ByteBuffer wrapBuffer(byte[] buf, int len){
        // Wraps buf without copying, with position 0 and limit len.
        return ByteBuffer.wrap(buf, 0, len);
    }

    @Override
    public void sendControl(UsbDeviceConnection conn, int portIndex, byte[] cmdBuf, int bufLen) {
        if (modemListener == null) {
            return;
        }
        // Bounded by both the array size and the given length; fewer than 4 usable bytes means the
        // packet is ignored.
        int realBufLen = Math.min(cmdBuf.length, bufLen);
        if (realBufLen < 4) {
            return;
        }
        // The status code is in the first byte unless the detected type is a CH344 variant.
        byte realStatus = cmdBuf[0];
        // Detected per packet from the attached chip's device, so attachChip must come before any
        // packet.
        ChipType2 type = ChipTypeDetector.getChipType(conn, chipInfo.getDevice());
        if(type == ChipType2.CHIP_CH344L){
            // CH344L packets with a non-zero first byte are discarded; kept ones, like CH344Q
            // ones, carry the code in the second byte.
            if (cmdBuf[0] != 0) {
                return;
            }
            realStatus = cmdBuf[1];
        }else if(type == ChipType2.CHIP_CH344Q){
            realStatus = cmdBuf[1];
        }
        if (realStatus == STATUS_MODEM_CHANGE) { // modem status change
            // The last valid byte is inverted and masked to bits 0-3. For example, raw 0x09 gives
            // 0x06, which reports DSR and RI.
            byte currentModemStatus = (byte) (~cmdBuf[realBufLen - 1] & ALL_STATUS_MASK);
            // A port seen before with the same status returns here without notifying.
            if (lastStatusMap.containsKey(portIndex)) {
                Byte lastStatus = lastStatusMap.get(portIndex);
                if (lastStatus != null) {
                    if (lastStatus == currentModemStatus) {
                        return;
                    }
                }
            }
            // Saved before notifying, so the next identical packet for this port is dropped.
            lastStatusMap.put(portIndex, currentModemStatus);
            DebugLog.log("---changed!");
            // Flags are given as DCD, DSR, CTS, RI, not in bit order.
            modemListener.onStatusChanged(portIndex,
                    (currentModemStatus & DCD_BIT) != 0,
                    (currentModemStatus & DSR_BIT) != 0,
                    (currentModemStatus & CTS_BIT) != 0,
                    (currentModemStatus & RI_BIT) != 0);
        } else {
            // The error is counted before the listener is notified.
            if (realStatus == STATUS_OVERRUN_ERROR) { // overrun error
                recordOverrunError(portIndex);
                modemListener.onOverrunError(portIndex);
            } else if (realStatus == STATUS_PARITY_ERROR) { // Parity Error
                recordParityError(portIndex);
                modemListener.onParityError(portIndex);
            } else if (realStatus == STATUS_FRAME_ERROR) { // frame error
                recordFrameError(portIndex);
                modemListener.onFrameError(portIndex);
            } else {
                // Unknown codes change no count and reach no listener.
                DebugLog.log("unknown status");
            }
        }
    }

    @Override
    public void setModemStatusListener(IModemStatus listener){
        // Setting null stops all status and error handling in sendControl.
        modemListener = listener;
    }

    @Override
    public void attachChip(ChipEntity chipInfo){
        // Call before the chip-dependent methods; BaseChip's serial count comes from the entity's
        // serial entry count.
        this.chipInfo = chipInfo;
        setSerialCount(chipInfo.getSerialEntryCount());
    }

    @Override
    public boolean setDtr(UsbDeviceConnection connection, UsbDevice device,int portIndex, boolean isSet) {
        // DTR and RTS need only the device and port index, not the attached chip.
        return ModemControl.setDtr(connection, device, portIndex, isSet);
    }

    @Override
    public boolean setRts(UsbDeviceConnection connection, UsbDevice device, int portIndex, boolean isSet) {
        return ModemControl.setRts(connection, device, portIndex, isSet);
    }

    @Override
    public boolean writeGpio(UsbDeviceConnection connection, int pin, GPIO_VALUE value) throws Exception {
        if (chipInfo == null) {
            throw new ChipException("this chip information is null,invoker method getChipInformation firstly?");
        }
        return GpioManager.setGpioValue(connection, chipInfo, pin, value);
    }

    @Override
    public boolean configureSerial(UsbDeviceConnection connection, UsbDevice device, int portIndex, int baud, int dataBits, int stopBits, int parity, boolean haveFlow) {
        // A missing chip is logged and reported as false here, not thrown.
        if (chipInfo == null) {
            DebugLog.log("this chip information is null,invoker method getChipInformation firstly?");
            return false;
        }
        return SerialConfigurator.setSerialParams(connection, device, portIndex, baud, dataBits, stopBits, parity, haveFlow, chipInfo);
    }

    @Override
    public boolean openDevice(UsbDeviceConnection connection, UsbDevice device) {
        // Performs no device work and reports success.
        return true;
    }
}
