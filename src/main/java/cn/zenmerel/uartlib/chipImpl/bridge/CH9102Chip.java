/*
 * Driver that passes bulk writes, serial parameters, DTR/RTS, flow control and GPIO access to
 * shared helpers, using the ChipEntity saved by attachChip. Without that call the transfer and
 * GPIO methods throw ChipException and configureSerial returns false. Received data is wrapped
 * without stripping anything. Control packets go through sendControl, which looks up the chip type
 * to find the status byte. It then raises modem-line callbacks only when a port's line state
 * changes, and raises error callbacks every time while counting them for mapErrorCode.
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

public class CH9102Chip extends BaseChip implements ChipDriver {

    /**
     * Keeps the low four bits of the inverted status byte; the *_BIT constants each select one
     * modem line within it.
     */
    private static final byte LOW_NIBBLE_MASK = 0x0F;

    /**
     * Bit positions inside the decoded nibble; onStatusChanged gets them in the order DCD, DSR,
     * CTS, RI, not in bit order.
     */
    private static final byte CTS_BIT = 1;
    private static final byte DSR_BIT = 2;
    private static final byte RI_BIT = 4;
    private static final byte DCD_BIT = 8;

    private ChipEntity chipInfo;
    private IModemStatus modemListener;
    /**
     * Last reported modem nibble per serial number, used to suppress repeats; entries are never
     * removed, so each port's first report always triggers a callback.
     */
    private HashMap<Integer, Byte> statusCache;


    public CH9102Chip() {
        DebugLog.logDebug("CH9102 serial port created!");

        statusCache = new HashMap<>();
    }


    @Override
    public int transferBytes(UsbDeviceConnection connection, int serialNumber, byte[] data
            , int length, int timeout) throws ChipException {
        if (chipInfo == null) {
            throw new ChipException("this chip information is null,invoker method getChipInformation firstly?");
        }

        // The bytes, port and attached chip info go to UsbTransfer unchanged; no header or
        // splitting happens in this class.
        return UsbTransfer.bulkWriteToEndpoint(connection, chipInfo, serialNumber, data, length, timeout);
    }

    @Override
    public ChipEntity createChip(UsbDevice device, ChipType2 type) {
        return DeviceChipBuilder.buildChip(device, type);
    }

    @Override
    public GPIO_VALUE readGpio(UsbDeviceConnection connection, int index) throws Exception {
        if (chipInfo == null) {
            throw new ChipException("this chip information is null,invoker method getChipInformation firstly?");
        }

        int gpioValues = GpioManager.getGpioValues(connection, chipInfo);

        // Tests bit index of the combined GPIO value, e.g. a value of 0b1000 with index 3 gives
        // HIGH; each call re-reads every pin.
        return ((gpioValues & (short) (1 << index)) != 0) ?
                GPIO_VALUE.HIGH : GPIO_VALUE.LOW;
    }

    /**
     * sendControl raises these counts through the record* calls; null gives -1 and any type
     * outside the three handled gives -2, so a negative result is not a count.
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

    @Override
    public boolean isSupported() {
        return false;
    }

    @Override
    public boolean openDevice(UsbDeviceConnection connection, UsbDevice device) {
        return true;
    }

    /**
     * Signals a missing attachChip by returning false, not by throwing.
     */
    @Override
    public boolean configureSerial(UsbDeviceConnection connection, UsbDevice device, int serialIndex, int baudRate, int dataBits, int stopBits, int parity, boolean haveFlow) {
        if (chipInfo == null) {
            DebugLog.logDebug("this chip information is null,invoker method getChipInformation firstly?");
            return false;
        }

        return SerialConfigurator.setSerialParams(connection, device, serialIndex, baudRate
                , dataBits, stopBits, parity, haveFlow, chipInfo);
    }

    @Override
    public boolean setDtr(UsbDeviceConnection connection, UsbDevice device, int serialNumber, boolean value) {
        return ModemControl.setDtr(connection, device, serialNumber, value);
    }

    @Override
    public boolean setRts(UsbDeviceConnection connection, UsbDevice device, int serialNumber, boolean value) {
        return ModemControl.setRts(connection, device, serialNumber, value);
    }

    /**
     * Must run before transfers, serial setup, GPIO calls, setFlowControl and sendControl, which
     * all read chipInfo.
     */
    @Override
    public void attachChip(ChipEntity chipInfo) {
        this.chipInfo = chipInfo;

        setSerialCount(chipInfo.getSerialEntryCount());
    }

    @Override
    public void sendControl(UsbDeviceConnection connection, int serialNumber, byte[] data, int length) {

        if (modemListener == null) {
            return;
        }

        // Clamping to data.length keeps data[len - 1] inside the array when length is too large;
        // fewer than 4 bytes means no callback.
        int len = Math.min(data.length, length);

        if (len < 4) {
            return;
        }

        // The first byte holds the status code unless the chip type below redirects it to data[1].
        byte status = data[0];

        // Looked up on every control packet through chipInfo, so attachChip has to precede the
        // first packet.
        ChipType2 chipType = ChipTypeDetector.getChipType(connection, chipInfo.getDevice());

        // CH344 variants carry the status code in the second byte
        if (chipType == ChipType2.CHIP_CH344L) {

            // For CHIP_CH344L a nonzero first byte ends processing with no callback, while
            // CHIP_CH344Q always takes the second byte.
            if (status == 0x0) {
                status = data[1];
            } else {
                return;
            }

        } else if (chipType == ChipType2.CHIP_CH344Q) {
            status = data[1];
        }


        if (status == 0x08) {
            // modem line states arrive inverted in the low nibble of the last byte
            byte modemFlag = (byte) (~data[len - 1] & LOW_NIBBLE_MASK);

            if (statusCache.containsKey(serialNumber)) {
                Byte lastFlag = statusCache.get(serialNumber);

                // Matching unboxed values mean no line changed, so neither the cache nor the
                // listener is touched.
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
            // Error statuses bypass the cache: every packet raises the counter that mapErrorCode
            // reads and fires its callback.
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

    @Override
    public ByteBuffer wrapBuffer(byte[] data, int length) {
        // length is the view length over data starting at 0, and it must not exceed data.length.
        return ByteBuffer.wrap(data, 0, length);
    }

    @Override
    public void setModemStatusListener(IModemStatus listener) {
        this.modemListener = listener;
    }

    @Override
    public boolean checkConnection(UsbDeviceConnection connection) throws Exception {
        if (chipInfo == null) {
            throw new ChipException("this chip information is null,invoker method getChipInformation firstly?");
        }

        // Returns GpioManager's GPIO-support result for the attached chip.
        return GpioManager.isGpioSupported(connection, chipInfo);
    }

    @Override
    public boolean writeGpio(UsbDeviceConnection connection, int index, GPIO_VALUE value) throws Exception {
        if (chipInfo == null) {
            throw new ChipException("this chip information is null,invoker method getChipInformation firstly?");
        }

        return GpioManager.setGpioValue(connection, chipInfo, index, value);
    }

    @Override
    public boolean configureGpio(UsbDeviceConnection connection, int index, boolean enableFunc, GPIO_DIR direction) throws Exception {
        if (chipInfo == null) {
            throw new ChipException("this chip information is null,invoker method getChipInformation firstly?");
        }

        return GpioManager.configureGpio(connection, chipInfo, index, enableFunc, direction);
    }

    @Override
    public GPIO_Status getGpioStatus(UsbDeviceConnection connection, int index) throws Exception {
        if (chipInfo == null) {
            throw new ChipException("this chip information is null,invoker method getChipInformation firstly?");
        }

        return GpioManager.getGpioStatus(connection, chipInfo, index);
    }

    @Override
    public List<GPIO_Status> getAllGpioStatus(UsbDeviceConnection connection) throws Exception {
        if (chipInfo == null) {
            throw new ChipException("this chip information is null,invoker method getChipInformation firstly?");
        }

        // The GPIO count from getGpioCount sets how many status entries come back.
        int gpioCount = getGpioCount(connection);


        return GpioManager.getGpioStatusList(connection, chipInfo, gpioCount);
    }

    @Override
    public int getGpioCount(UsbDeviceConnection connection) throws Exception {
        if (chipInfo == null) {
            throw new ChipException("this chip information is null,invoker method getChipInformation firstly?");
        }

        return GpioManager.getGpioCount(connection, chipInfo);
    }

    @Override
    public boolean setFlowControl(UsbDeviceConnection connection, UsbDevice device, int serialNumber, boolean enable) throws ChipException {


        // chipInfo is read without a null check, so attachChip must already have run.
        return ModemControl.setHardwareFlow(connection, device, serialNumber, enable, chipInfo.getChipType());

    }
}
