/*
 * Builds the vendor control transfers that set a port's baud rate, line format and flow control.
 * The baud rate is sent as a clock-range selector plus one count byte, 256 minus a rounded divisor
 * of that range's clock. Data bits, stop bits and parity are packed into a line byte.
 * setSerialParams sends both in one request whose request code picks the port, then compares the
 * wanted flow bits with the byte kept in ByteModemRecords and writes only on a change.
 * setLineFormat is a one-request form that gets its values from computePrescaler and
 * computeDivisorByte.
 */
package cn.zenmerel.uartlib.chip;

import android.hardware.usb.UsbConstants;

import cn.zenmerel.uartlib.exception.UartLibException;
import cn.zenmerel.uartlib.util.DebugLog;
import cn.zenmerel.uartlib.records.ByteModemRecords;
import cn.zenmerel.uartlib.transfer.UartPort;

import java.util.Locale;

public class ChipSerialConfig {

    /**
     * Request 0xA4 carries the complement of the bits, so a bit set in modemBits goes out cleared
     * in wValue.
     */
    private static int setModemControl(UartPort port, int modemBits) {
        return vendorWrite(port, 0xA4, ~modemBits, 0);
    }

    private final class ModemBits {
        public static final int BIT_VALUE_64 = 64;
        public static final int BIT_VALUE_32 = 32;
    }

    /**
     * Maps enable bit 0x4 to 0x40 and 0x2 to 0x20, then clears those bits again for matching
     * disable bits; enables 6 with disables 0 gives 0x60. Because busFlags starts at 0, a disable
     * bit only matters when the same bit is also enabled.
     */
    private static int applyFlowControl(UartPort port, int enables, int disables) {
        int busFlags = 0;
        if ((enables & 0x4) == 4) {
            busFlags |= 0x40;
        }
        if ((enables & 0x2) == 2)
            busFlags |= 0x20;
        if ((disables & 0x4) == 4)
            busFlags &= -65;
        if ((disables & 0x2) == 2) {
            busFlags &= -33;
        }

        return setModemControl(port, busFlags);
    }

    public final class FlowBits {
        public static final int FLOW_VALUE_0 = 0;
        public static final int FLOW_VALUE_0_ALT = 0;
        public static final int FLOW_VALUE_64 = 64;
        public static final int FLOW_VALUE_128 = 128;
    }

    /**
     * flowMaskHigh is 0x80, negative as a signed byte. Switching flow on ORs it with flowMaskLow
     * (0x40); switching flow off clears only flowMaskHigh.
     */
    private static byte flowMaskHigh = (byte) FlowBits.FLOW_VALUE_128;
    private static byte flowMaskLow = FlowBits.FLOW_VALUE_64;

    private final class LineControlBits {
        public static final int BIT_VALUE_1 = 1;
        public static final int BIT_VALUE_2 = 2;
        public static final int BIT_VALUE_4 = 4;
        public static final int BIT_VALUE_16 = 16;
        public static final int BIT_VALUE_8 = 8;
        public static final int BIT_VALUE_32768 = 32768;
        public static final int BIT_VALUE_16384 = 16384;
        public static final int BIT_VALUE_8192 = 8192;
        public static final int BIT_VALUE_64 = 64;
        public static final int BIT_VALUE_32 = 32;
        public static final int BIT_VALUE_256 = 256;
        public static final int BIT_VALUE_64_ALT = 64;
        public static final int BIT_VALUE_128 = 128;
        public static final int BIT_VALUE_128_ALT = 128;

    }

    /**
     * Host-to-device vendor request with no data stage and a 200 ms timeout; a negative result
     * means failure.
     */
    public static int vendorWrite(UartPort port, int request, int value, int index) {
        return port.getConnection().controlTransfer(
                UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_OUT, request, value, index, null, 0, 200);
    }

    public static int vendorWriteWithTimeout(UartPort port, int request, int value, int index, int timeout) {
        return port.getConnection().controlTransfer(
                UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_OUT, request, value, index, null, 0, timeout);
    }

    /**
     * Device-to-host vendor request that asks for the whole data array with a 2000 ms timeout; it
     * returns the bytes read or a negative value.
     */
    public static int vendorRead(UartPort port, int request, int value, int index, byte[] data) {
        return port.getConnection().controlTransfer(
                UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_IN, request, value, index, data, data.length, 2000);
    }

    public static int vendorReadWithTimeout(UartPort port, int request, int value, int index, byte[] data, int timeout) {
        return port.getConnection().controlTransfer(
                UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_IN, request, value, index, data, data.length, timeout);
    }


    /**
     * Line settings go in the high byte of wValue, with 0x9C in the low byte. wIndex holds the
     * divisor byte in its high byte and the prescaler ORed with 0x88 in its low byte. Parity 1 to
     * 4 sets 0x08 plus a selector. Stop bits 2 sets 0x04. Data bits 5 to 7 give 0 to 2, and any
     * other value gives 3. Success depends only on the format write; the result of the
     * flow-control write is ignored.
     */
    public static boolean setLineFormat(UartPort port, int serialNumber, int baudRate, int dataBit, int stopBit, int parity, boolean flowControl, ChipType chipType) {
        int line = 0;
        int value = 0;
        switch (parity) {
            case 0:
                break;
            case 1:
                line |= 8;
                break;
            case 2:
                line |= 24;
                break;
            case 3:
                line |= 40;
                break;
            case 4:
                line |= 56;
        }
        if (stopBit == 2) {
            line |= 4;
        }
        switch (dataBit) {
            case 5:
                line |= 0;
                break;
            case 6:
                line |= 1;
                break;
            case 7:
                line |= 2;
                break;
            default:
                line |= 3;
        }
        line |= 0xC0;
        int lineValue = line << 8 | 0x9C;

        int ret;
        byte prescaler = computePrescaler(baudRate);
        int divisorByte = computeDivisorByte(baudRate);
        // Example at 9600: prescaler 2 and divisor byte 0xB2 give 0xB28A.
        value = ((divisorByte & 0xFF) << 8 | (prescaler & 0xFF) | 0x88);

        ret = vendorWrite(port, 0xA1, lineValue, value);

        if (flowControl) {
            applyFlowControl(port, 6, 0);
        }
        return ret >= 0;
    }

    /**
     * Returns 7 for the two listed rates. Otherwise it returns selector 3, 2, 1 or 0 for rates
     * above 23529, above 2941, above 367, or at most 367, or 0 when the quotient byte is 0. A rate
     * of 0 reaches the division and throws ArithmeticException.
     */
    private static byte computePrescaler(int baudRate) {
        long factor;
        byte prescaler;

        // These two rates use prescaler 7 with fixed divisor bytes from
        // computeDivisorByte.
        if ((baudRate == 921600) || (baudRate == 307200)) {
            return 7;
        }


        if (baudRate > 23529) {
            factor = 6000000L;
            prescaler = 3;
        } else if (baudRate > 2941) {
            factor = 750000L;
            prescaler = 2;
        } else if (baudRate > 367) {
            factor = 93750L;
            prescaler = 1;
        } else {
            factor = 11719L;
            prescaler = 0;
        }


        // Integer division truncates; 750000 / 9600 gives 78.
        byte divisor = (byte) (factor / baudRate);

        if ((divisor == 0) || (divisor == 255)) {
            return 0;
        }

        return prescaler;
    }

    /**
     * Uses the same clock ranges as computePrescaler, rounds to the nearer divisor, and returns
     * 256 minus it. At 9600 the divisor is 78, giving 178 (0xB2). At 115200 the divisor is 52,
     * giving 204 (0xCC).
     */
    private static byte computeDivisorByte(int baudRate) {
        long factor;

        if ((baudRate == 921600) || (baudRate == 307200)) {
            if (baudRate == 921600) {
                return (byte) 0xF3;
            } else {
                return (byte) 0xD9;
            }
        }


        if (baudRate > 23529) {
            factor = 6000000L;
        } else if (baudRate > 2941) {
            factor = 750000L;
        } else if (baudRate > 367) {
            factor = 93750L;
        } else {
            factor = 11719L;
        }


        byte divisor = (byte) (factor / baudRate);

        if ((divisor == 0) || (divisor == 255)) {
            return 0;
        }

        // Compares how far divisor d overshoots the rate with how far d+1 undershoots it. At 9600,
        // d=78 is 15 too high and d=79 is 107 too low, so 78 stays.
        if (factor / (0xFF & divisor) - baudRate >
                baudRate - factor / ((0xFF & divisor) + 1)) {
            divisor = (byte) (divisor + 1);
        }

        return (byte) (256 - (0xFF & divisor));
    }

    /**
     * Rejects port numbers below 0, at or above the chip's serial count, or above 3, before
     * anything is sent. A successful format write returns true even when the flow step below
     * throws.
     */
    public static boolean setSerialParams(UartPort port, int serialNumber, int baudRate, int dataBit, int stopBit, int parity, boolean flowControl, ChipType chipType) {
        if (serialNumber < 0 || serialNumber >= chipType.getSerialCount() || serialNumber >= 4) {
            DebugLog.log("serialNumber error");
            return false;
        }

        DebugLog.log(String.format(Locale.getDefault(), "set serial %d :%d %d %d %d " + flowControl,
                serialNumber, baudRate, dataBit, stopBit, parity));
        byte modifier = 0x00;
        byte prescaler = 0;
        int rate = baudRate;
        // The six listed rates use a 12000000 clock with selector 7. At 921600 the divisor is 13,
        // giving factor 0xF3; at 307200 it is 39, giving 0xD9. These match the fixed bytes in
        // computeDivisorByte.
        switch (baudRate) {
            case 256000:
            case 307200:
            case 921600:
            case 2400000:
            case 4000000:
            case 6000000:
                rate = 12000000;
                prescaler = 7;
                break;
            default:
                if (baudRate > 23529) {
                    rate = 6000000;
                    prescaler = 3;
                } else if (baudRate > 2941) {
                    rate = 750000;
                    prescaler = 2;
                } else if (baudRate > 367) {
                    rate = 93750;
                    prescaler = 1;
                } else {
                    rate = 11719;
                    prescaler = 0;
                }
        }
        byte divisor = (byte) (rate / baudRate);

        // A rate above the range clock truncates to 0 and is refused. For example, 8000000 falls
        // in the 6000000 range and fails here with nothing sent.
        if ((divisor == 0) || ((divisor & 0xFF) == 255)) {
            return false;
        }
        byte divisorFix = divisor;
        // Divides by the unsigned divisor and takes the one nearer the rate.
        if (rate / (divisor & 0xFF) - baudRate >
                baudRate - rate / (1 + (divisor & 0xFF))) {
            divisorFix++;
        }

        // Turns the rounded divisor into the count byte; divisor 13 becomes 243.
        byte factor = (byte) (0xFF & (256 - divisorFix));

        modifier = 0x00;
        if (stopBit == 2)
            modifier |= 0x04;
        switch (parity) {
            case 1:
                modifier |= 0x08;
                break;
            case 2:
                modifier |= 0x18;
                break;
            case 3:
                modifier |= 0x28;
                break;
            case 4:
                modifier |= 0x38;
                break;

        }

        switch (dataBit) {
            case 5:
                modifier |= 0x00;
                break;
            case 6:
                modifier |= 0x01;
                break;
            case 7:
                modifier |= 0x02;
                break;
            default:
                modifier |= 0x03;
                break;
        }
        modifier |= ((byte) 0xC0);

        byte cmdInfo = (byte) 0x8c;

        // Example: 115200 at 8N1 gives modifier 0xC3, so value is 0xC38C and wIndex is 0xCC03.
        short value = (short) ((modifier & 0xff) << 8 | (cmdInfo & 0xff) | 0);
        short wIndex = (short) ((factor & 0xff) << 8 | (prescaler & 0xff) | 0);

        // ports 0-1 use requests 0xA1-0xA2, ports 2-3 use 0xB1-0xB2
        int register = 0xA1;
        if (serialNumber <= 1) {
            register = serialNumber + 0xA1;
        } else if (serialNumber <= 3) {
            register = serialNumber - 2 + 0xA1 + 0x10;
        }
        {
            // 设置波特率
            int ret = vendorWriteWithTimeout(port, register, value, wIndex, 2000);
            // A failed format write returns at once, so flow control and the cached modem byte are
            // left untouched.
            if (ret < 0) {
                DebugLog.log("set baudRate fail:" + ret);
                return false;
            }

            //设置流控,之前需要读流控寄存器，因为可能流控状态与现在设置的流控不一致，则需要重新设置流控
            try {
                // getModem can throw UartLibException. The catch below only prints it, so the flow
                // step is skipped and the method still returns true.
                byte modem = ByteModemRecords.getInstance().getModem(port.getDevice(), serialNumber);
                // Switching on ORs 0xC0 into the cached byte, so 0x00 becomes 0xC0. Switching off
                // clears only 0x80, so 0xC0 becomes 0x40.
                byte newModem = flowControl ? (byte) ((flowMaskHigh | flowMaskLow) | modem) : (byte) ((~flowMaskHigh) & modem);
                if (newModem != modem) {
                    // The record is updated after a successful write only, so it stays in step
                    // with the device.
                    ret = RegisterFlags.writeRegister(port, serialNumber, newModem);
                    if (ret < 0) {
                        DebugLog.log("set flow fail:" + ret);
                        return false;
                    }
                    ByteModemRecords.getInstance().setModem(port.getDevice(), serialNumber, newModem);
                } else {
                    DebugLog.log("no need set flow");
                }
            } catch (UartLibException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

}
