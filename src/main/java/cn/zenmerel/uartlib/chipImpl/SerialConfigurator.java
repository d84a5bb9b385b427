/*
 * Programs one serial port's line settings with two vendor control transfers. The first is a
 * packed line-control and baud-divisor write on a per-port request code. The second sets or clears
 * flow bits in the port's modem byte from ByteModemRecords and sends it through
 * ModemControl.writeRegister. The chip type stored in the ChipEntity picks the baud formula. The
 * record is read only after the first transfer succeeds and is stored only after the second does.
 */
package cn.zenmerel.uartlib.chipImpl;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import cn.zenmerel.uartlib.chip.ChipEntity;
import cn.zenmerel.uartlib.chipImpl.type.ChipType2;
import cn.zenmerel.uartlib.exception.UartLibException;
import cn.zenmerel.uartlib.util.DebugLog;
import cn.zenmerel.uartlib.records.ByteModemRecords;

import java.util.Locale;

public class SerialConfigurator {

    /**
     * Bits in the per-port modem byte: with flow on, both 0x80 and 0x40 are set. 0x40 is the same
     * bit ModemControl.setRts uses for RTS.
     */
    private static byte flowControlBit = (byte) 0x80;
    private static byte hardwareFlowBit = 0x40;
    /**
     * 配置串口
     *
     * @param usbDeviceConnection 设备
     * @param usbDevice           设备
     * @param serialIndex         串口索引
     * @param baudRate            波特率
     * @param dataBits            数据位
     * @param stopBits            停止位
     * @param parity              校验
     * @param haveFlow            流控
     * @return 是否成功
     */
    public static boolean setSerialParams(UsbDeviceConnection usbDeviceConnection, UsbDevice usbDevice, int serialIndex, int baudRate, int dataBits, int stopBits, int parity, boolean haveFlow, ChipEntity chipEntity) {
        // The request codes below cover only ports 0 to 3, so the index must also be below 4,
        // whatever the entry count.
        if ((serialIndex < 0) || (serialIndex >= chipEntity.getSerialEntryCount()) || (serialIndex >= 4)) {
            DebugLog.log("serialNumber error");
            return false;
        } else {
            DebugLog.log(String.format(Locale.getDefault(), "set serial %d :%d %d %d %d " + haveFlow, serialIndex, baudRate, dataBits, stopBits, parity));
        }

        ChipType2 chipType2 = chipEntity.getChipType();
        int baudFactor;
        int baudDivisor;
        // For CH347T, CH344Q and CH9104L at 2,000,000 baud or more, the factor is baudRate / 200.
        // Example: 3,000,000 gives factor 15000 and divisor 15000 >> 8 = 58, and only their low
        // bytes (0x98, 0x3A) are sent.
        if ((chipType2 == ChipType2.CHIP_CH347T
                || chipType2 == ChipType2.CHIP_CH344Q
                || chipType2 == ChipType2.CHIP_CH9104L
        ) && baudRate >= 2000000) {
            baudFactor = baudRate / 200;
            baudDivisor = baudFactor >> 8;
        } else {
            int adjust;
            long baudFreq;
            // The listed rates use a 12 MHz clock with adjust 7. Any other rate takes the fastest
            // of four clocks. Each threshold sits near that clock / 255 (6,000,000 / 255 ≈ 23529),
            // so the quotient stays at or below 255 for rates above it.
            switch (baudRate) {
                case 6000000:
                case 4000000:
                case 2400000:
                case 921600:
                case 307200:
                case 256000: {
                    baudFreq = 12000000L;
                    adjust = 7;
                    break;
                }
                default: {
                    if (baudRate > 23529) {
                        baudFreq = 6000000L;
                        adjust = 3;
                    } else if (baudRate > 2941) {
                        baudFreq = 750000L;
                        adjust = 2;
                    } else if (baudRate > 367) {
                        baudFreq = 93750L;
                        adjust = 1;
                    } else {
                        baudFreq = 11719L;
                        adjust = 0;
                    }
                    break;
                }
            }
            // A quotient that truncates to 0, such as 8,000,000 against 6,000,000, or one equal to
            // 255 cannot be programmed, so false is returned. A baudRate of 0 makes this long
            // division throw ArithmeticException.
            byte baudDiv = (byte) (baudFreq / baudRate);
            if ((baudDiv == 0) || (baudDiv & 0xff) == 0xff) {
                return false;
            }
            // 取误差较小的分频值，寄存器中写入其补数
            baudFactor = 256 - ((baudFreq / (baudDiv & 0xff) - baudRate > baudRate - baudFreq / ((baudDiv & 0xff) + 1) ? (byte) (baudDiv + 1) : baudDiv) & 0xff);
            baudDivisor = (byte) adjust;

        }
        // 设置停止位
        int lcr = 0;
        // Any stopBits other than 2 gives one stop bit.
        if (stopBits == 2) {
            lcr |= 0x04;
        }

        // 设置校验位
        switch (parity) {
            default:
                break; // No action needed
            case 1: // Odd
                lcr |= 0x08;
                break;
            case 2: // Even
                lcr |= 0x18;
                break;
            case 3: // Mark
                lcr |= 0x28;
                break;
            case 4: // Space
                lcr |= 0x38;
                break;

        }

        // 设置数据位
        switch (dataBits) {
            case 5:
                // No action needed for 5-bit data
                break;
            case 6:
                lcr |= 0x01;
                break;
            case 7:
                lcr |= 0x02;
                break;
            default:
                lcr |= 0x03;
                break;
        }
        lcr |= 0xC0; // Enable RX and TX
        // wValue holds 0x8c in its low byte and lcr in its high byte. wIndex holds the divisor low
        // and the factor high. For 115200 8N1, lcr is 0xC3, so the low 16 bits are 0xC38C and
        // 0xCC03.
        short lcrAndLcr2 = (short) (0x8c & 0xff);
        short baudFactorAndBaudDivisor = (short) (baudDivisor&0xff);
        lcrAndLcr2 |=  (short) (((lcr)&0xff) << 8);
        baudFactorAndBaudDivisor |= (short) (((baudFactor)&0xff) << 8);
        // Ports 0 and 1 use 0xA1 and 0xA2. Ports 2 and 3 use 0xB1 and 0xB2.
        int controlRequest = 0xA1;
        if (serialIndex <= 1) {
            controlRequest += serialIndex;
        } else if (serialIndex <= 3) {
            controlRequest +=0x10 + (serialIndex -2);
        }
        int vendorWriteIoResult = UsbTransfer.vendorWriteWithTimeout(
                usbDeviceConnection,
                controlRequest,
                lcrAndLcr2,
                baudFactorAndBaudDivisor,
                2000
        );

        // When this write fails, the modem byte and record are left untouched.
        if (vendorWriteIoResult < 0) {
            DebugLog.log("set baudRate fail:" + vendorWriteIoResult);
            return false;
        }
        byte registerValue;
        boolean haveHardwareFlow;
        // Disabling clears 0x80, but clears 0x40 only if the record says flow was on before. So a
        // stored 0x40 with the flow flag false stays 0x40.
        try {
            registerValue = ByteModemRecords.getInstance().getModem(usbDevice, serialIndex);
            haveHardwareFlow = ByteModemRecords.getInstance().getFlow(usbDevice, serialIndex);
            // 根据值修改寄存器状态
            if (haveFlow) {
                registerValue = (byte) (registerValue | hardwareFlowBit | flowControlBit);
            } else {
                registerValue = (byte) (registerValue & ~flowControlBit);
                if (haveHardwareFlow) {
                    registerValue = (byte) (registerValue & ~hardwareFlowBit);
                }

            }

        } catch (UartLibException e) {
            e.printStackTrace();
            return true;
        }
        // writeRegister sends the inverted byte on the port's modem request code.
        int setModemResponse = ModemControl.writeRegister(usbDeviceConnection, serialIndex, registerValue);
        if (setModemResponse < 0) {
            DebugLog.log("set flow fail:" + setModemResponse);
            return false;
        }
        // A failure to store the record is only printed; the chip already holds the new byte, so
        // true is returned.
        try {
            ByteModemRecords.getInstance().setModem(usbDevice, serialIndex, registerValue);
            ByteModemRecords.getInstance().setFlow(usbDevice, serialIndex, haveFlow);
        } catch (UartLibException e) {
            e.printStackTrace();
        }
        return true;
    }

}
