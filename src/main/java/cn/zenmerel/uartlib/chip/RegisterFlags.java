/*
 * Drives the DTR and RTS lines by writing a per-port modem byte through a vendor control transfer.
 * The last written byte is kept per device and port in ByteModemRecords, and each set call flips
 * one bit of that cached value.
 */
package cn.zenmerel.uartlib.chip;

import cn.zenmerel.uartlib.util.DebugLog;
import cn.zenmerel.uartlib.records.ByteModemRecords;
import cn.zenmerel.uartlib.exception.UartLibException;
import cn.zenmerel.uartlib.transfer.UartPort;

public class RegisterFlags {
    private static final byte DTR_MASK = 0x20;
    private static final byte RTS_MASK = 0x40;
    private static final byte BASE_ADDR_NEG95 = (byte)-95;
    private static final byte BASE_ADDR_NEG92 = (byte)-92;

    public static int writeRegister(UartPort uartPort, int addr, int data) {
        // Only the low byte is kept; for example, 0x160 becomes 0x60.
        data &= 255;     // 转换为无符号 (0-255)
        int value;
        if (addr <= 1) {
            // Addresses 0 and 1 give -92 and -91, whose low bytes are 0xA4 and 0xA5.
            value = BASE_ADDR_NEG92 + (byte)addr;     // 控制传输request值 0对应0xA4  1对应0xA5
        } else {
            if (addr > 3) {
                // Addresses above 3 return -1, and the set methods treat that as failure.
                return -1;
            }

            // Address 2 gives -76 and address 3 gives -75, whose low bytes are 0xB4 and 0xB5.
            value = (byte)addr - 76 - 2;     // 2对应0xB4  3对应0xB5
        }

        // 取反，写入寄存器数值为取反后的值
        return ChipSerialConfig.vendorWriteWithTimeout(uartPort, value, ~data, 0, 2000);
    }

    public static boolean setDtr(UartPort uartPort, int index, boolean on) {
        boolean success = true;

        byte modem = 0;
        try {
            // A port with no stored modem byte throws, and the call fails without touching the
            // hardware.
            modem = ByteModemRecords.getInstance().getModem(uartPort.getDevice(), index);
        } catch (UartLibException e) {    //没有记录，返回失败
            DebugLog.log(e.getMessage());
            return false;
        }
        if (on) {
            // For example, a stored 0x40 becomes 0x60 when DTR is turned on, and 0x60 goes back to
            // 0x40 when it is turned off.
            modem = (byte) (modem | DTR_MASK);
        } else {
            modem = (byte) (modem & ~DTR_MASK);
        }

        // The port index is also the register address, so an index above 3 fails here.
        success = writeRegister(uartPort, index, modem) >= 0;
        if (!success) {
            return false;
        } else {
            try {
                // The cache is updated only after the hardware write succeeds, so it keeps the
                // last value the device actually accepted.
                ByteModemRecords.getInstance().setModem(uartPort.getDevice(), index, modem);
            } catch (UartLibException e) {
                DebugLog.log(e.getMessage());
                return false;
            }

            return true;
        }
    }

    /**
     * Same sequence as setDtr, applied to bit 0x40.
     */
    public static boolean setRts(UartPort uartPort, int index, boolean on) {
        boolean success = true;

        byte modem = 0;
        try {
            modem = ByteModemRecords.getInstance().getModem(uartPort.getDevice(), index);
        } catch (UartLibException e) {    //没有记录，返回失败
            DebugLog.log(e.getMessage());
            return false;
        }
        if (on) {
            // For example, a stored 0x20 becomes 0x60 when RTS is turned on.
            modem = (byte) (modem | RTS_MASK);
        } else {
            modem = (byte) (modem & ~RTS_MASK);
        }

        success = writeRegister(uartPort, index, modem) >= 0;
        if (!success) {
            return false;
        } else {
            try {
                ByteModemRecords.getInstance().setModem(uartPort.getDevice(), index, modem);
            } catch (UartLibException e) {
                DebugLog.log(e.getMessage());
                return false;
            }

            return true;
        }
    }

}
