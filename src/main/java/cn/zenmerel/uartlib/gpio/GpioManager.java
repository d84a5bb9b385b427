/*
 * Reads and writes the GPIO pins of USB serial chips through vendor control transfers, translating
 * between a chip-neutral numbering, where bit i of a 16-bit mask is pin i, and the chip's raw
 * per-port bytes A, B and C. Each device operation first takes the chip type from ChipEntity;
 * CH344Q and CH344L are handed to Ch344Gpio, and the other types go through readAllStatus, which
 * folds the enable, direction and level bytes into three logical masks. Writes go the other way:
 * setGpioValue and configureGpio read the current state and change one pin's bit, then a private
 * writer re-reads the raw bytes, maps logical bits back onto port bits and sends them in two
 * transfers. Each pin's port-bit table is repeated in readAllStatus, getGpioValues and both
 * writers, so a layout change must be made in all four.
 */
package cn.zenmerel.uartlib.gpio;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import cn.zenmerel.uartlib.chip.ChipEntity;
import cn.zenmerel.uartlib.chipImpl.UsbTransfer;
import cn.zenmerel.uartlib.chipImpl.type.ChipType2;
import cn.zenmerel.uartlib.exception.GPIOException;
import cn.zenmerel.uartlib.util.DebugLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * GPIO管理类
 */
public class GpioManager {
    private static int REG_PORT_CONFIG = 0x5f;
    /**
     * Request writeGpioValue uses for ports A and B: value carries port A's select byte and new
     * level byte, index the same for port B.
     */
    private static int REG_GPIO_ENABLE_WRITE = 0xab;
    /**
     * Returns direction for ports A, B and C in bytes 0–2 and pin levels in bytes 3–5, which is
     * how every reader in this class unpacks the 8-byte buffer.
     */
    private static int REG_GPIO_INFO_READ = 0xa9;

    /**
     * Returns the enable bytes for ports A, B and C in bytes 0–2 of the buffer.
     */
    private static int REG_GPIO_ENABLE_READ = 0xad;
    /**
     * Request writeGpioEnableAndDir uses for ports A and B: in both value and index the low byte
     * is enable and the high byte is direction.
     */
    private static int REG_GPIO_WRITE_1 = 0xaa;
    /**
     * Port C write shared by both writers: value has direction in the low byte and level in the
     * high byte, and index has enable in its low byte.
     */
    private static int REG_GPIO_WRITE_2 = 0xac;

    private static ConcurrentHashMap<UsbDevice, GPIO_All_Status> gpioByDevice = new ConcurrentHashMap<>();

    /**
     * 根据芯片信息支持不同的GPIO支持方案
     */
    private static GPIO_All_Status readAllStatus(UsbDeviceConnection connection, ChipEntity chipEntity) throws GPIOException {
        // Decodes the chip's raw registers into one GPIO_All_Status whose enable, direction and
        // value shorts use bit i for pin i; getGpioStatusList, setGpioValue, configureGpio and
        // getGpioStatus all read pins through this numbering. A set direction bit means output and
        // a set value bit means high.
        ChipType2 chipType2 = chipEntity.getChipType();
        GPIO_All_Status gpioAllStatus;
        if (chipType2 == ChipType2.CHIP_CH344Q || chipType2 == ChipType2.CHIP_CH344L) {
            gpioAllStatus = Ch344Gpio.readAllStatus(connection);
        } else {
            // The logical masks start at 0, so a pin with no mapping below, or a chip type with no
            // branch, reads as disabled, input and low.
            short gpioEnable = 0;
            short gpioDir = 0;
            short gpioVal = 0;
            // One buffer serves both reads, and the second read overwrites it, so the enable bytes
            // have to be copied out before the info read.
            byte[] bytes = new byte[8];
            byte gpioEnableA;
            byte gpioEnableB;
            byte gpioEnableC;
            byte gpioDirA;
            byte gpioDirB;
            byte gpioDirC;
            byte gpioValA;
            byte gpioValB;
            byte gpioValC;
            //GPIO Enable Read byte
            int result = UsbTransfer.vendorRead(connection, REG_GPIO_ENABLE_READ, 0, 0, bytes);
            // A negative transfer result means failure; here it becomes a GPIOException, while the
            // private writers return false for the same condition.
            if (result < 0) {
                throw new GPIOException("failed to obtain chip GPIO enable status");
            }

            gpioEnableA = bytes[0];
            gpioEnableB = bytes[1];
            gpioEnableC = bytes[2];

            // This read must come after the enable bytes are saved, because it refills the same
            // array.
            result = UsbTransfer.vendorRead(connection, REG_GPIO_INFO_READ, 0, 0, bytes);
            if (result < 0) {
                throw new GPIOException("failed to obtain chip GPIO information");
            }

            // Bytes 0–2 of this reply are the per-port direction bytes and bytes 3–5 the per-port
            // levels.
            gpioDirA = bytes[0];
            gpioDirB = bytes[1];
            gpioDirC = bytes[2];

            gpioValA = bytes[3];
            gpioValB = bytes[4];
            gpioValC = bytes[5];

            //初始化各类芯片的映射
            if (chipType2 == ChipType2.CHIP_CH9101UH || chipType2 == ChipType2.CHIP_CH9101U || chipType2 == ChipType2.CHIP_CH9101H) {
                //ENABLE映射
                if ((gpioEnableC & bitMask(2)) != 0) {
                    // For CH9101UH, CH9101U and CH9101H, pins 0 and 1 sit on port C bits 2 and 3,
                    // pins 2, 3 and 4 on port A bits 3, 2 and 5, and pin 6 on port B bit 4;
                    // logical bit 5 is never set. Example: enable bytes A=0x08, B=0x00, C=0x04
                    // give gpioEnable 0x0005, meaning pins 0 and 2 are enabled.
                    gpioEnable |= bitMask(0);
                }
                if ((gpioEnableC & bitMask(3)) != 0) {
                    gpioEnable |= bitMask(1);
                }
                if ((gpioEnableA & bitMask(3)) != 0) {
                    gpioEnable |= bitMask(2);
                }
                if ((gpioEnableA & bitMask(2)) != 0) {
                    gpioEnable |= bitMask(3);
                }
                if ((gpioEnableA & bitMask(5)) != 0) {
                    gpioEnable |= bitMask(4);
                }
                if ((gpioEnableB & bitMask(4)) != 0) {
                    gpioEnable |= bitMask(6);
                }
                //DIR映射
                if ((gpioDirC & bitMask(2)) != 0) {
                    // Direction and value use the same pin-to-bit table as enable, so the three
                    // logical masks stay aligned bit for bit and a pin's three flags always come
                    // from the same port bit.
                    gpioDir |= bitMask(0);
                }
                if ((gpioDirC & bitMask(3)) != 0) {
                    gpioDir |= bitMask(1);
                }
                if ((gpioDirA & bitMask(3)) != 0) {
                    gpioDir |= bitMask(2);
                }
                if ((gpioDirA & bitMask(2)) != 0) {
                    gpioDir |= bitMask(3);
                }
                if ((gpioDirA & bitMask(5)) != 0) {
                    gpioDir |= bitMask(4);
                }
                if ((gpioDirB & bitMask(4)) != 0) {
                    gpioDir |= bitMask(6);
                }
                //VAL映射
                if ((gpioValC & bitMask(2)) != 0) {
                    gpioVal |= bitMask(0);
                }
                if ((gpioValC & bitMask(3)) != 0) {
                    gpioVal |= bitMask(1);
                }
                if ((gpioValA & bitMask(3)) != 0) {
                    gpioVal |= bitMask(2);
                }
                if ((gpioValA & bitMask(2)) != 0) {
                    gpioVal |= bitMask(3);
                }
                if ((gpioValA & bitMask(5)) != 0) {
                    gpioVal |= bitMask(4);
                }
                if ((gpioValB & bitMask(4)) != 0) {
                    gpioVal |= bitMask(6);
                }
            } else if (chipType2 == ChipType2.CHIP_CH9101RY) {
                //ENABLE映射
                if ((gpioEnableA & bitMask(3)) != 0) {
                    // For CH9101RY, pin 0 comes from port A bit 3, pin 1 from C bit 3, pin 2 from
                    // C bit 2 and pin 3 from B bit 4; only the low four logical bits can be set.
                    gpioEnable |= bitMask(0);
                }
                if ((gpioEnableC & bitMask(3)) != 0) {
                    gpioEnable |= bitMask(1);
                }
                if ((gpioEnableC & bitMask(2)) != 0) {
                    gpioEnable |= bitMask(2);
                }
                if ((gpioEnableB & bitMask(4)) != 0) {
                    gpioEnable |= bitMask(3);
                }
                //DIR映射
                if ((gpioDirA & bitMask(3)) != 0) {
                    gpioDir |= bitMask(0);
                }
                if ((gpioDirC & bitMask(3)) != 0) {
                    gpioDir |= bitMask(1);
                }
                if ((gpioDirC & bitMask(2)) != 0) {
                    gpioDir |= bitMask(2);
                }
                if ((gpioDirB & bitMask(4)) != 0) {
                    gpioDir |= bitMask(3);
                }
                //VAL映射
                if ((gpioValA & bitMask(3)) != 0) {
                    gpioVal |= bitMask(0);
                }
                if ((gpioValC & bitMask(3)) != 0) {
                    gpioVal |= bitMask(1);
                }
                if ((gpioValC & bitMask(2)) != 0) {
                    gpioVal |= bitMask(2);
                }
                if ((gpioValB & bitMask(4)) != 0) {
                    gpioVal |= bitMask(3);
                }
            } else if (chipType2 == ChipType2.CHIP_CH9102F) {
                //ENABLE映射
                if ((gpioEnableB & bitMask(1)) != 0) {
                    // CH9102F has all its pins on port B: pins 0 to 4 come from B bits 1, 7, 4, 6
                    // and 3. Example: a B enable byte of 0x12 (bits 1 and 4) yields gpioEnable
                    // 0x0005.
                    gpioEnable |= bitMask(0);
                }
                if ((gpioEnableB & bitMask(7)) != 0) {
                    // Testing bit 7 works even when the byte is negative, because promotion to int
                    // sign-extends and keeps bit 7 set.
                    gpioEnable |= bitMask(1);
                }
                if ((gpioEnableB & bitMask(4)) != 0) {
                    gpioEnable |= bitMask(2);
                }
                if ((gpioEnableB & bitMask(6)) != 0) {
                    gpioEnable |= bitMask(3);
                }
                if ((gpioEnableB & bitMask(3)) != 0) {
                    gpioEnable |= bitMask(4);
                }
                //DIR映射
                if ((gpioDirB & bitMask(1)) != 0) {
                    gpioDir |= bitMask(0);
                }
                if ((gpioDirB & bitMask(7)) != 0) {
                    gpioDir |= bitMask(1);
                }
                if ((gpioDirB & bitMask(4)) != 0) {
                    gpioDir |= bitMask(2);
                }
                if ((gpioDirB & bitMask(6)) != 0) {
                    gpioDir |= bitMask(3);
                }
                if ((gpioDirB & bitMask(3)) != 0) {
                    gpioDir |= bitMask(4);
                }
                //VAL映射
                if ((gpioValB & bitMask(1)) != 0) {
                    gpioVal |= bitMask(0);
                }
                if ((gpioValB & bitMask(7)) != 0) {
                    gpioVal |= bitMask(1);
                }
                if ((gpioValB & bitMask(4)) != 0) {
                    gpioVal |= bitMask(2);
                }
                if ((gpioValB & bitMask(6)) != 0) {
                    gpioVal |= bitMask(3);
                }
                if ((gpioValB & bitMask(3)) != 0) {
                    gpioVal |= bitMask(4);
                }
            } else if (chipType2 == ChipType2.CHIP_CH9102X) {
                //ENABLE映射
                if ((gpioEnableB & bitMask(3)) != 0) {
                    // For CH9102X, pins 0 to 3 come from port B bits 3, 5, 1 and 7, pin 5 from C
                    // bit 0 and pin 6 from B bit 2; logical bit 4 is never set.
                    gpioEnable |= bitMask(0);
                }
                if ((gpioEnableB & bitMask(5)) != 0) {
                    gpioEnable |= bitMask(1);
                }
                if ((gpioEnableB & bitMask(1)) != 0) {
                    gpioEnable |= bitMask(2);
                }
                if ((gpioEnableB & bitMask(7)) != 0) {
                    gpioEnable |= bitMask(3);
                }
                if ((gpioEnableC & bitMask(0)) != 0) {
                    gpioEnable |= bitMask(5);
                }
                if ((gpioEnableB & bitMask(2)) != 0) {
                    gpioEnable |= bitMask(6);
                }
                //DIR映射
                if ((gpioDirB & bitMask(3)) != 0) {
                    gpioDir |= bitMask(0);
                }
                if ((gpioDirB & bitMask(5)) != 0) {
                    gpioDir |= bitMask(1);
                }
                if ((gpioDirB & bitMask(1)) != 0) {
                    gpioDir |= bitMask(2);
                }
                if ((gpioDirB & bitMask(7)) != 0) {
                    gpioDir |= bitMask(3);
                }
                if ((gpioDirC & bitMask(0)) != 0) {
                    gpioDir |= bitMask(5);
                }
                if ((gpioDirB & bitMask(2)) != 0) {
                    gpioDir |= bitMask(6);
                }
                //VAL映射
                if ((gpioValB & bitMask(3)) != 0) {
                    gpioVal |= bitMask(0);
                }
                if ((gpioValB & bitMask(5)) != 0) {
                    gpioVal |= bitMask(1);
                }
                if ((gpioValB & bitMask(1)) != 0) {
                    gpioVal |= bitMask(2);
                }
                if ((gpioValB & bitMask(7)) != 0) {
                    gpioVal |= bitMask(3);
                }
                if ((gpioValC & bitMask(0)) != 0) {
                    gpioVal |= bitMask(5);
                }
                if ((gpioValB & bitMask(2)) != 0) {
                    gpioVal |= bitMask(6);
                }
            } else if (chipType2 == ChipType2.CHIP_CH9103M) {
                //ENABLE映射
                if ((gpioEnableA & bitMask(3)) != 0) {
                    // CH9103M maps twelve pins across all three ports: A bits 3 and 2 give pins 0
                    // and 1, C bit 2 pin 2, B bit 6 pin 3, A bits 0 and 6 pins 4 and 5, B bits 3
                    // and 5 pins 6 and 7, C bit 0 pin 8, B bit 2 pin 9, A bit 5 pin 10 and B bit 4
                    // pin 11.
                    gpioEnable |= bitMask(0);
                }
                if ((gpioEnableA & bitMask(2)) != 0) {
                    gpioEnable |= bitMask(1);
                }
                if ((gpioEnableC & bitMask(2)) != 0) {
                    gpioEnable |= bitMask(2);
                }
                if ((gpioEnableB & bitMask(6)) != 0) {
                    gpioEnable |= bitMask(3);
                }
                if ((gpioEnableA & bitMask(0)) != 0) {
                    gpioEnable |= bitMask(4);
                }
                if ((gpioEnableA & bitMask(6)) != 0) {
                    gpioEnable |= bitMask(5);
                }
                if ((gpioEnableB & bitMask(3)) != 0) {
                    gpioEnable |= bitMask(6);
                }
                if ((gpioEnableB & bitMask(5)) != 0) {
                    gpioEnable |= bitMask(7);
                }
                if ((gpioEnableC & bitMask(0)) != 0) {
                    gpioEnable |= bitMask(8);
                }
                if ((gpioEnableB & bitMask(2)) != 0) {
                    gpioEnable |= bitMask(9);
                }
                if ((gpioEnableA & bitMask(5)) != 0) {
                    gpioEnable |= bitMask(10);
                }
                if ((gpioEnableB & bitMask(4)) != 0) {
                    gpioEnable |= bitMask(11);
                }
                //DIR映射
                if ((gpioDirA & bitMask(3)) != 0) {
                    gpioDir |= bitMask(0);
                }
                if ((gpioDirA & bitMask(2)) != 0) {
                    gpioDir |= bitMask(1);
                }
                if ((gpioDirC & bitMask(2)) != 0) {
                    gpioDir |= bitMask(2);
                }
                if ((gpioDirB & bitMask(6)) != 0) {
                    gpioDir |= bitMask(3);
                }
                if ((gpioDirA & bitMask(0)) != 0) {
                    gpioDir |= bitMask(4);
                }
                if ((gpioDirA & bitMask(6)) != 0) {
                    gpioDir |= bitMask(5);
                }
                if ((gpioDirB & bitMask(3)) != 0) {
                    gpioDir |= bitMask(6);
                }
                if ((gpioDirB & bitMask(5)) != 0) {
                    gpioDir |= bitMask(7);
                }
                if ((gpioDirC & bitMask(0)) != 0) {
                    gpioDir |= bitMask(8);
                }
                if ((gpioDirB & bitMask(2)) != 0) {
                    gpioDir |= bitMask(9);
                }
                if ((gpioDirA & bitMask(5)) != 0) {
                    gpioDir |= bitMask(10);
                }
                if ((gpioDirB & bitMask(4)) != 0) {
                    gpioDir |= bitMask(11);
                }
                //VAL映射
                if ((gpioValA & bitMask(3)) != 0) {
                    gpioVal |= bitMask(0);
                }
                if ((gpioValA & bitMask(2)) != 0) {
                    gpioVal |= bitMask(1);
                }
                if ((gpioValC & bitMask(2)) != 0) {
                    gpioVal |= bitMask(2);
                }
                if ((gpioValB & bitMask(6)) != 0) {
                    gpioVal |= bitMask(3);
                }
                if ((gpioValA & bitMask(0)) != 0) {
                    gpioVal |= bitMask(4);
                }
                if ((gpioValA & bitMask(6)) != 0) {
                    gpioVal |= bitMask(5);
                }
                if ((gpioValB & bitMask(3)) != 0) {
                    gpioVal |= bitMask(6);
                }
                if ((gpioValB & bitMask(5)) != 0) {
                    gpioVal |= bitMask(7);
                }
                if ((gpioValC & bitMask(0)) != 0) {
                    gpioVal |= bitMask(8);
                }
                if ((gpioValB & bitMask(2)) != 0) {
                    gpioVal |= bitMask(9);
                }
                if ((gpioValA & bitMask(5)) != 0) {
                    gpioVal |= bitMask(10);
                }
                if ((gpioValB & bitMask(4)) != 0) {
                    gpioVal |= bitMask(11);
                }
            }
            // Every non-CH344 type ends here; a type matching none of the branches yields three
            // zero masks rather than an error.
            gpioAllStatus = new GPIO_All_Status(gpioEnable, gpioDir, gpioVal);
        }
        return gpioAllStatus;
    }

    /**
     * 将byte数据转为二进制string输出
     */
    public static String byteToBinary(byte b) {
        // Masking with 0xff strips sign extension so bit 7 of a negative byte is tested like any
        // other bit.
        int bi = b & 0xff;
        StringBuilder msg = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            // Shift binds tighter than &, so step i tests bit 7−i and the string runs most
            // significant bit first. Example: (byte)0x85 gives "10000101".
            msg.append(((0x80 >> i & bi) != 0) ? "1" : "0");
        }
        return msg.toString();
    }

    /**
     * 将short数据转为二进制string输出
     */
    public static String shortToBinary(short s) {
        // Works like byteToBinary at 16 bits wide, most significant bit first; 0x0005 becomes
        // "0000000000000101" and a negative short shows all its high bits because of the 0xffff
        // mask.
        int si = s & 0xffff;
        StringBuilder msg = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            msg.append(((0x8000 >> i & si) != 0) ? "1" : "0");
        }
        return msg.toString();
    }

    /**
     * 获取芯片GPIO的信息
     */
    public static List<GPIO_Status> getGpioStatusList(UsbDeviceConnection connection,
                                                      ChipEntity chipEntity, int gpioCount) throws GPIOException {
        // This method takes the pin count from the caller and, unlike the single-pin methods, does
        // not check it against the chip's getGpioCount.
        ChipType2 chipType2 = chipEntity.getChipType();
        if (chipType2 == null) {
            throw new GPIOException("failed to obtain chip detailed type");
        }
        // The type and support checks come before any USB transfer, so an unsupported chip raises
        // GPIOException without the device being read.
        if (!chipType2.supportGPIO) {
            throw new GPIOException("the library doesn't support gpio of the chip");
        }
        //获取当前的配置数据
        GPIO_All_Status gpioAllStatus;
        // One readAllStatus call supplies every pin, so the whole list reflects a single snapshot
        // rather than one read per pin.
        gpioAllStatus = readAllStatus(connection, chipEntity);

        short gpioEnable = gpioAllStatus.getGPIOEnable();
        short gpioDir = gpioAllStatus.getGPIODir();
        short gpioVal = gpioAllStatus.getGPIOVal();
        logDebug("#3 Enable->" + shortToBinary(gpioEnable));
        logDebug("#3 gpioDir->" + shortToBinary(gpioDir));
        logDebug("#3 gpioVal->" + shortToBinary(gpioVal));

        List<GPIO_Status> gpioStatusList = new ArrayList<>();
        //根据需要的gpio数量，去循环读取固定位置的gpio值
        for (int i = 0; i < gpioCount; i++) {
            // Each entry's index is its logical pin number; a pin the chip maps nowhere has all
            // three bits 0 and is reported as disabled, IN and LOW.
            boolean enabled = (gpioEnable & bitMask(i)) != 0;
            // A set direction bit is reported as OUT and a clear one as IN; a set value bit is
            // HIGH.
            GPIO_DIR gpio_dir = ((gpioDir & bitMask(i)) != 0) ? GPIO_DIR.OUT : GPIO_DIR.IN;
            GPIO_VALUE gpio_value = ((gpioVal & bitMask(i)) != 0) ? GPIO_VALUE.HIGH : GPIO_VALUE.LOW;
            GPIO_Status status = new GPIO_Status(i, enabled, gpio_dir, gpio_value);
            gpioStatusList.add(status);
        }
        return gpioStatusList;
    }

    public static short bitMask(int i) {
        // Builds a one-bit mask for a logical pin or a raw port bit. Only 0 to 15 give a nonzero
        // short: 1 << 15 = 0x8000 becomes a negative short, 1 << 16 truncates to 0, and Java takes
        // int shift counts modulo 32. Byte callers rely on compound-assignment narrowing or an
        // explicit (byte) cast.
        return (short) (0x01 << i);
    }

    public static void removeDevice(UsbDevice device) {
        // The null guard matters because ConcurrentHashMap.remove throws NullPointerException for
        // a null key.
        if (device == null) return;
        gpioByDevice.remove(device);
    }

    //调试输出已关闭
    private static void logDebug(String msg) {
    }

    /**
     * 设置GPIO值
     *
     * @param gpioIndex 配置需要修改的指定GPIO编号
     * @param gpioVal   可配置state即可，内部会读取其他信息配置，最终一起配置芯片
     */
    public static boolean setGpioValue(UsbDeviceConnection connection,
                                       ChipEntity chipEntity, int gpioIndex, GPIO_VALUE gpioVal)
            throws GPIOException {
        // Checks run in order: known chip type, GPIO support, then the index against
        // ChipType2.getGpioCount; each failure raises GPIOException before any transfer.
        ChipType2 chipType2 = chipEntity.getChipType();
        if (chipType2 == null) {
            throw new GPIOException("failed to obtain chip detailed type");
        }
        if (!chipType2.supportGPIO) {
            throw new GPIOException("the library doesn't support gpio of the chip");
        }
        // Example: a chip whose getGpioCount is 5 accepts indexes 0 to 4; 5 or −1 is rejected
        // here.
        if (gpioIndex < 0 || gpioIndex >= chipType2.getGpioCount()) {
            throw new GPIOException("the gpio index is invalid");
        }
        boolean result;
        if (chipType2 == ChipType2.CHIP_CH344Q || chipType2 == ChipType2.CHIP_CH344L) {
            // On the CH344 path the enable and output checks below are not applied in this method;
            // the result comes from Ch344Gpio.
            result = Ch344Gpio.setGpioValue(connection, gpioIndex, gpioVal);
        } else {
            //获取当前的配置数据
            GPIO_All_Status gpioAllStatus = readAllStatus(connection, chipEntity);
            // The logical masks are read only to validate the pin and to build gpioValues;
            // writeGpioValue reads the raw registers again because it works on port bytes, not
            // folded masks.
            short gpioEnable = gpioAllStatus.getGPIOEnable();
            short gpioDir = gpioAllStatus.getGPIODir();
            short gpioValues = gpioAllStatus.getGPIOVal();
            // A level is written only to a pin that is both enabled and an output in the state
            // just read, so a pin that is not yet an output needs configureGpio with enable true
            // and OUT first.
            if ((gpioEnable & bitMask(gpioIndex)) == 0) {
                throw new GPIOException("this gpio isn't enabled");
            }
            if ((gpioDir & bitMask(gpioIndex)) == 0) {
                throw new GPIOException("this gpio's dir isn't out");
            }
            //根据gpioVal的数据配置gpioValues
            if (gpioVal == GPIO_VALUE.HIGH) {
                // Only the chosen pin's bit changes; the other bits keep the levels just read,
                // though writeGpioValue ignores bits outside the select mask anyway.
                gpioValues |= bitMask(gpioIndex);
            } else {
                gpioValues &= ~bitMask(gpioIndex);
            }
            // The select mask names only gpioIndex, so writeGpioValue changes a single port bit
            // even though gpioValues carries every pin. Example: CH9102F pin 2 set HIGH gives
            // select 0x0004, which lands on port B bit 4 with bitB 0x10 and valB bit 4 set.
            result = writeGpioValue(connection, chipType2, bitMask(gpioIndex), gpioValues);
        }
        return result;
    }

    /**
     * 配置GPIO是否使用及其方向
     */
    public static boolean configureGpio(UsbDeviceConnection connection,
                                        ChipEntity chipEntity, int gpioIndex, boolean enable, GPIO_DIR gpioDir)
            throws GPIOException {
        // Same validation sequence as setGpioValue: chip type, support flag, then index range,
        // each raising GPIOException.
        ChipType2 chipType2 = chipEntity.getChipType();
        if (chipType2 == null) {
            throw new GPIOException("failed to obtain chip detailed type");
        }
        if (!chipType2.supportGPIO) {
            throw new GPIOException("the library doesn't support gpio of the chip");
        }
        if (gpioIndex < 0 || gpioIndex >= chipType2.getGpioCount()) {
            throw new GPIOException("the gpio index is invalid");
        }
        boolean result;
        if (chipType2 == ChipType2.CHIP_CH344Q || chipType2 == ChipType2.CHIP_CH344L) {
            // CH344 chips take enable and direction through Ch344Gpio's own register scheme.
            result = Ch344Gpio.configureGpio(connection, gpioIndex, enable, gpioDir);
        } else {
            //获取当前的配置数据
            GPIO_All_Status gpioAllStatus = readAllStatus(connection, chipEntity);
            // Only gpioIndex's bits change below; every other pin's enable and direction come from
            // this read, so writeGpioEnableAndDir writes them back with their current values.
            short gpioEnable = gpioAllStatus.getGPIOEnable();
            short gpioDirStatus = gpioAllStatus.getGPIODir();
            short gpioValues = gpioAllStatus.getGPIOVal();
            logDebug("#1 Enable->" + shortToBinary(gpioEnable));
            logDebug("#1 gpioDir->" + shortToBinary(gpioDirStatus));
            logDebug("#1 gpioVal->" + shortToBinary(gpioValues));
            //根据参数更新使能和方向
            gpioEnable = enable ? (short) (gpioEnable | bitMask(gpioIndex)) :
                    (short) (gpioEnable & ~bitMask(gpioIndex));
            // Any direction other than OUT clears the bit, so IN and also a null gpioDir both
            // configure the pin as input.
            gpioDirStatus = gpioDir == GPIO_DIR.OUT ? (short) (gpioDirStatus | bitMask(gpioIndex)) :
                    (short) (gpioDirStatus & ~bitMask(gpioIndex));
            logDebug("#2 Enable->" + shortToBinary(gpioEnable));
            logDebug("#2 gpioDir->" + shortToBinary(gpioDirStatus));
            logDebug("#2 gpioVal->" + shortToBinary(gpioValues));
            // A failed transfer comes back as false here rather than as an exception, while a
            // failed status read above still throws.
            result = writeGpioEnableAndDir(connection, chipType2, gpioEnable, gpioDirStatus);
        }
        return result;
    }

    /**
     * 根据芯片信息支持不同的GPIO支持方案
     */
    private static boolean writeGpioEnableAndDir(UsbDeviceConnection connection,
                                                 ChipType2 chipType2, short gpioEnable, short gpioDir) throws GPIOException {
        // Translates the logical enable and direction masks back onto raw port bytes and writes
        // them in two transfers. It reads the raw bytes again first, so port bits that no logical
        // pin maps to are written back with the value just read.
        byte gpioEnableA;
        byte gpioEnableB;
        byte gpioEnableC;
        byte gpioDirA;
        byte gpioDirB;
        byte gpioDirC;
        byte gpioValA;
        byte gpioValB;
        byte gpioValC;

        // The same buffer is reused for both reads, so the enable bytes are copied out before the
        // second read overwrites them.
        byte[] bytes = new byte[8];
        //获取寄存器的原始数据，根据更新部分连带更新的原则，要取出所有的数据
        int result = UsbTransfer.vendorRead(connection, REG_GPIO_ENABLE_READ, 0, 0, bytes);
        // Read failures return false instead of throwing, and configureGpio passes that false on
        // as its result.
        if (result < 0) {
            return false;
        }

        gpioEnableA = bytes[0];
        gpioEnableB = bytes[1];
        gpioEnableC = bytes[2];

        result = UsbTransfer.vendorRead(connection, REG_GPIO_INFO_READ, 0, 0, bytes);
        if (result < 0) {
            return false;
        }

        gpioDirA = bytes[0];
        gpioDirB = bytes[1];
        gpioDirC = bytes[2];

        // The level bytes are not changed here; valC is read only so the port C write can send the
        // current levels back with the new direction.
        gpioValA = bytes[3];
        gpioValB = bytes[4];
        gpioValC = bytes[5];

        logDebug("#4 enableA->" + byteToBinary(gpioEnableA));
        logDebug("#4 enableB->" + byteToBinary(gpioEnableB));
        logDebug("#4 enableC->" + byteToBinary(gpioEnableC));
        logDebug("#4 dirA->" + byteToBinary(gpioDirA));
        logDebug("#4 dirB->" + byteToBinary(gpioDirB));
        logDebug("#4 dirC->" + byteToBinary(gpioDirC));
        logDebug("#4 valA->" + byteToBinary(gpioValA));
        logDebug("#4 valB->" + byteToBinary(gpioValB));
        logDebug("#4 valC->" + byteToBinary(gpioValC));

        //初始化各类芯片的映射
        if (chipType2 == ChipType2.CHIP_CH9101UH || chipType2 == ChipType2.CHIP_CH9101U || chipType2 == ChipType2.CHIP_CH9101H) {
            //ENABLE映射
            if ((gpioEnable & bitMask(0)) != 0) {
                // For an enabled pin the direction bit follows gpioDir; for a disabled pin only
                // the enable bit is cleared and the direction bit keeps what the chip reported.
                // The table is the inverse of readAllStatus for CH9101UH, CH9101U and CH9101H:
                // pins 0 and 1 to C bits 2 and 3, pins 2 to 4 to A bits 3, 2 and 5, pin 6 to B bit
                // 4.
                gpioEnableC = (byte) (gpioEnableC | bitMask(2));
                //同时选中的，DIR也要选上
                if ((gpioDir & bitMask(0)) != 0) {
                    gpioDirC = (byte) (gpioDirC | bitMask(2));
                } else {
                    // Clearing goes through int: ~bitMask(2) is 0xFFFFFFFB, and the byte cast
                    // keeps the low eight bits, so only bit 2 drops.
                    gpioDirC = (byte) (gpioDirC & ~bitMask(2));
                }
            } else {
                gpioEnableC = (byte) (gpioEnableC & ~bitMask(2));
            }
            if ((gpioEnable & bitMask(1)) != 0) {
                gpioEnableC = (byte) (gpioEnableC | bitMask(3));
                //同时选中的，DIR也要选上
                if ((gpioDir & bitMask(1)) != 0) {
                    gpioDirC = (byte) (gpioDirC | bitMask(3));
                } else {
                    gpioDirC = (byte) (gpioDirC & ~bitMask(3));
                }
            } else {
                gpioEnableC = (byte) (gpioEnableC & ~bitMask(3));
            }
            if ((gpioEnable & bitMask(2)) != 0) {
                gpioEnableA = (byte) (gpioEnableA | bitMask(3));
                //同时选中的，DIR也要选上
                if ((gpioDir & bitMask(2)) != 0) {
                    gpioDirA = (byte) (gpioDirA | bitMask(3));
                } else {
                    gpioDirA = (byte) (gpioDirA & ~bitMask(3));
                }
            } else {
                gpioEnableA = (byte) (gpioEnableA & ~bitMask(3));
            }
            if ((gpioEnable & bitMask(3)) != 0) {
                gpioEnableA = (byte) (gpioEnableA | bitMask(2));
                //同时选中的，DIR也要选上
                if ((gpioDir & bitMask(3)) != 0) {
                    gpioDirA = (byte) (gpioDirA | bitMask(2));
                } else {
                    gpioDirA = (byte) (gpioDirA & ~bitMask(2));
                }
            } else {
                gpioEnableA = (byte) (gpioEnableA & ~bitMask(2));
            }
            if ((gpioEnable & bitMask(4)) != 0) {
                gpioEnableA = (byte) (gpioEnableA | bitMask(5));
                //同时选中的，DIR也要选上
                if ((gpioDir & bitMask(4)) != 0) {
                    gpioDirA = (byte) (gpioDirA | bitMask(5));
                } else {
                    gpioDirA = (byte) (gpioDirA & ~bitMask(5));
                }
            } else {
                gpioEnableA = (byte) (gpioEnableA & ~bitMask(5));
            }
            // Logical pin 5 has no port bit for these chips, so its enable and direction bits are
            // dropped on write.
            if ((gpioEnable & bitMask(6)) != 0) {
                gpioEnableB = (byte) (gpioEnableB | bitMask(4));
                //同时选中的，DIR也要选上
                if ((gpioDir & bitMask(6)) != 0) {
                    gpioDirB = (byte) (gpioDirB | bitMask(4));
                } else {
                    gpioDirB = (byte) (gpioDirB & ~bitMask(4));
                }
            } else {
                gpioEnableB = (byte) (gpioEnableB & ~bitMask(4));
            }
        } else if (chipType2 == ChipType2.CHIP_CH9101RY) {
            //ENABLE映射
            if ((gpioEnable & bitMask(0)) != 0) {
                // For CH9101RY pin 0 goes to port A bit 3, pin 1 to C bit 3, pin 2 to C bit 2 and
                // pin 3 to B bit 4; logical bits above 3 are ignored.
                gpioEnableA = (byte) (gpioEnableA | bitMask(3));
                //同时选中的，DIR也要选上
                if ((gpioDir & bitMask(0)) != 0) {
                    gpioDirA = (byte) (gpioDirA | bitMask(3));
                } else {
                    gpioDirA = (byte) (gpioDirA & ~bitMask(3));
                }
            } else {
                gpioEnableA = (byte) (gpioEnableA & ~bitMask(3));
            }
            if ((gpioEnable & bitMask(1)) != 0) {
                gpioEnableC = (byte) (gpioEnableC | bitMask(3));
                //同时选中的，DIR也要选上
                if ((gpioDir & bitMask(1)) != 0) {
                    gpioDirC = (byte) (gpioDirC | bitMask(3));
                } else {
                    gpioDirC = (byte) (gpioDirC & ~bitMask(3));
                }
            } else {
                gpioEnableC = (byte) (gpioEnableC & ~bitMask(3));
            }
            if ((gpioEnable & bitMask(2)) != 0) {
                gpioEnableC = (byte) (gpioEnableC | bitMask(2));
                //同时选中的，DIR也要选上
                if ((gpioDir & bitMask(2)) != 0) {
                    gpioDirC = (byte) (gpioDirC | bitMask(2));
                } else {
                    gpioDirC = (byte) (gpioDirC & ~bitMask(2));
                }
            } else {
                gpioEnableC = (byte) (gpioEnableC & ~bitMask(2));
            }
            if ((gpioEnable & bitMask(3)) != 0) {
                gpioEnableB = (byte) (gpioEnableB | bitMask(4));
                //同时选中的，DIR也要选上
                if ((gpioDir & bitMask(3)) != 0) {
                    gpioDirB = (byte) (gpioDirB | bitMask(4));
                } else {
                    gpioDirB = (byte) (gpioDirB & ~bitMask(4));
                }
            } else {
                gpioEnableB = (byte) (gpioEnableB & ~bitMask(4));
            }
        } else if (chipType2 == ChipType2.CHIP_CH9102F) {
            //ENABLE映射
            if ((gpioEnable & bitMask(0)) != 0) {
                // CH9102F writes pins 0 to 4 onto port B bits 1, 7, 4, 6 and 3 only; ports A and C
                // go back exactly as read.
                gpioEnableB = (byte) (gpioEnableB | bitMask(1));
                //同时选中的，DIR也要选上
                if ((gpioDir & bitMask(0)) != 0) {
                    gpioDirB = (byte) (gpioDirB | bitMask(1));
                } else {
                    gpioDirB = (byte) (gpioDirB & ~bitMask(1));
                }
            } else {
                gpioEnableB = (byte) (gpioEnableB & ~bitMask(1));
            }
            if ((gpioEnable & bitMask(1)) != 0) {
                gpioEnableB = (byte) (gpioEnableB | bitMask(7));
                //同时选中的，DIR也要选上
                if ((gpioDir & bitMask(1)) != 0) {
                    gpioDirB = (byte) (gpioDirB | bitMask(7));
                } else {
                    gpioDirB = (byte) (gpioDirB & ~bitMask(7));
                }
            } else {
                gpioEnableB = (byte) (gpioEnableB & ~bitMask(7));
            }
            if ((gpioEnable & bitMask(2)) != 0) {
                gpioEnableB = (byte) (gpioEnableB | bitMask(4));
                //同时选中的，DIR也要选上
                if ((gpioDir & bitMask(2)) != 0) {
                    gpioDirB = (byte) (gpioDirB | bitMask(4));
                } else {
                    gpioDirB = (byte) (gpioDirB & ~bitMask(4));
                }
            } else {
                gpioEnableB = (byte) (gpioEnableB & ~bitMask(4));
            }
            if ((gpioEnable & bitMask(3)) != 0) {
                gpioEnableB = (byte) (gpioEnableB | bitMask(6));
                //同时选中的，DIR也要选上
                if ((gpioDir & bitMask(3)) != 0) {
                    gpioDirB = (byte) (gpioDirB | bitMask(6));
                } else {
                    gpioDirB = (byte) (gpioDirB & ~bitMask(6));
                }
            } else {
                gpioEnableB = (byte) (gpioEnableB & ~bitMask(6));
            }
            if ((gpioEnable & bitMask(4)) != 0) {
                gpioEnableB = (byte) (gpioEnableB | bitMask(3));
                //同时选中的，DIR也要选上
                if ((gpioDir & bitMask(4)) != 0) {
                    gpioDirB = (byte) (gpioDirB | bitMask(3));
                } else {
                    gpioDirB = (byte) (gpioDirB & ~bitMask(3));
                }
            } else {
                gpioEnableB = (byte) (gpioEnableB & ~bitMask(3));
            }
        } else if (chipType2 == ChipType2.CHIP_CH9102X) {
            //ENABLE映射
            if ((gpioEnable & bitMask(0)) != 0) {
                // For CH9102X, pins 0 to 3 go to port B bits 3, 5, 1 and 7, pin 5 to C bit 0 and
                // pin 6 to B bit 2; logical pin 4 has no port bit.
                gpioEnableB = (byte) (gpioEnableB | bitMask(3));
                //同时选中的，DIR也要选上
                if ((gpioDir & bitMask(0)) != 0) {
                    gpioDirB = (byte) (gpioDirB | bitMask(3));
                } else {
                    gpioDirB = (byte) (gpioDirB & ~bitMask(3));
                }
            } else {
                gpioEnableB = (byte) (gpioEnableB & ~bitMask(3));
            }
            if ((gpioEnable & bitMask(1)) != 0) {
                gpioEnableB = (byte) (gpioEnableB | bitMask(5));
                //同时选中的，DIR也要选上
                if ((gpioDir & bitMask(1)) != 0) {
                    gpioDirB = (byte) (gpioDirB | bitMask(5));
                } else {
                    gpioDirB = (byte) (gpioDirB & ~bitMask(5));
                }
            } else {
                gpioEnableB = (byte) (gpioEnableB & ~bitMask(5));
            }
            if ((gpioEnable & bitMask(2)) != 0) {
                gpioEnableB = (byte) (gpioEnableB | bitMask(1));
                //同时选中的，DIR也要选上
                if ((gpioDir & bitMask(2)) != 0) {
                    gpioDirB = (byte) (gpioDirB | bitMask(1));
                } else {
                    gpioDirB = (byte) (gpioDirB & ~bitMask(1));
                }
            } else {
                gpioEnableB = (byte) (gpioEnableB & ~bitMask(1));
            }
            if ((gpioEnable & bitMask(3)) != 0) {
                gpioEnableB = (byte) (gpioEnableB | bitMask(7));
                //同时选中的，DIR也要选上
                if ((gpioDir & bitMask(3)) != 0) {
                    gpioDirB = (byte) (gpioDirB | bitMask(7));
                } else {
                    gpioDirB = (byte) (gpioDirB & ~bitMask(7));
                }
            } else {
                gpioEnableB = (byte) (gpioEnableB & ~bitMask(7));
            }
            // This is the only CH9102X pin on port C, so it is the only one whose change reaches
            // the second transfer's enable and direction bytes.
            if ((gpioEnable & bitMask(5)) != 0) {
                gpioEnableC = (byte) (gpioEnableC | bitMask(0));
                //同时选中的，DIR也要选上
                if ((gpioDir & bitMask(5)) != 0) {
                    gpioDirC = (byte) (gpioDirC | bitMask(0));
                } else {
                    gpioDirC = (byte) (gpioDirC & ~bitMask(0));
                }
            } else {
                gpioEnableC = (byte) (gpioEnableC & ~bitMask(0));
            }
            if ((gpioEnable & bitMask(6)) != 0) {
                gpioEnableB = (byte) (gpioEnableB | bitMask(2));
                //同时选中的，DIR也要选上
                if ((gpioDir & bitMask(6)) != 0) {
                    gpioDirB = (byte) (gpioDirB | bitMask(2));
                } else {
                    gpioDirB = (byte) (gpioDirB & ~bitMask(2));
                }
            } else {
                gpioEnableB = (byte) (gpioEnableB & ~bitMask(2));
            }
        } else if (chipType2 == ChipType2.CHIP_CH9103M) {
            //ENABLE映射
            if ((gpioEnable & bitMask(0)) != 0) {
                // CH9103M uses all three ports with the same twelve-pin table as readAllStatus,
                // each pin's enable and direction written back into the port bit it was read from.
                gpioEnableA = (byte) (gpioEnableA | bitMask(3));
                //同时选中的，DIR也要选上
                if ((gpioDir & bitMask(0)) != 0) {
                    gpioDirA = (byte) (gpioDirA | bitMask(3));
                } else {
                    gpioDirA = (byte) (gpioDirA & ~bitMask(3));
                }
            } else {
                gpioEnableA = (byte) (gpioEnableA & ~bitMask(3));
            }
            if ((gpioEnable & bitMask(1)) != 0) {
                gpioEnableA = (byte) (gpioEnableA | bitMask(2));
                //同时选中的，DIR也要选上
                if ((gpioDir & bitMask(1)) != 0) {
                    gpioDirA = (byte) (gpioDirA | bitMask(2));
                } else {
                    gpioDirA = (byte) (gpioDirA & ~bitMask(2));
                }
            } else {
                gpioEnableA = (byte) (gpioEnableA & ~bitMask(2));
            }
            if ((gpioEnable & bitMask(2)) != 0) {
                gpioEnableC = (byte) (gpioEnableC | bitMask(2));
                //同时选中的，DIR也要选上
                if ((gpioDir & bitMask(2)) != 0) {
                    gpioDirC = (byte) (gpioDirC | bitMask(2));
                } else {
                    gpioDirC = (byte) (gpioDirC & ~bitMask(2));
                }
            } else {
                gpioEnableC = (byte) (gpioEnableC & ~bitMask(2));
            }
            if ((gpioEnable & bitMask(3)) != 0) {
                gpioEnableB = (byte) (gpioEnableB | bitMask(6));
                //同时选中的，DIR也要选上
                if ((gpioDir & bitMask(3)) != 0) {
                    gpioDirB = (byte) (gpioDirB | bitMask(6));
                } else {
                    gpioDirB = (byte) (gpioDirB & ~bitMask(6));
                }
            } else {
                gpioEnableB = (byte) (gpioEnableB & ~bitMask(6));
            }
            if ((gpioEnable & bitMask(4)) != 0) {
                gpioEnableA = (byte) (gpioEnableA | bitMask(0));
                //同时选中的，DIR也要选上
                if ((gpioDir & bitMask(4)) != 0) {
                    gpioDirA = (byte) (gpioDirA | bitMask(0));
                } else {
                    gpioDirA = (byte) (gpioDirA & ~bitMask(0));
                }
            } else {
                gpioEnableA = (byte) (gpioEnableA & ~bitMask(0));
            }
            if ((gpioEnable & bitMask(5)) != 0) {
                gpioEnableA = (byte) (gpioEnableA | bitMask(6));
                //同时选中的，DIR也要选上
                if ((gpioDir & bitMask(5)) != 0) {
                    gpioDirA = (byte) (gpioDirA | bitMask(6));
                } else {
                    gpioDirA = (byte) (gpioDirA & ~bitMask(6));
                }
            } else {
                gpioEnableA = (byte) (gpioEnableA & ~bitMask(6));
            }
            if ((gpioEnable & bitMask(6)) != 0) {
                gpioEnableB = (byte) (gpioEnableB | bitMask(3));
                //同时选中的，DIR也要选上
                if ((gpioDir & bitMask(6)) != 0) {
                    gpioDirB = (byte) (gpioDirB | bitMask(3));
                } else {
                    gpioDirB = (byte) (gpioDirB & ~bitMask(3));
                }
            } else {
                gpioEnableB = (byte) (gpioEnableB & ~bitMask(3));
            }
            if ((gpioEnable & bitMask(7)) != 0) {
                gpioEnableB = (byte) (gpioEnableB | bitMask(5));
                //同时选中的，DIR也要选上
                if ((gpioDir & bitMask(7)) != 0) {
                    gpioDirB = (byte) (gpioDirB | bitMask(5));
                } else {
                    gpioDirB = (byte) (gpioDirB & ~bitMask(5));
                }
            } else {
                gpioEnableB = (byte) (gpioEnableB & ~bitMask(5));
            }
            // Pins 2 and 8 are CH9103M's port C pins; every other pin here lands in port A or B.
            if ((gpioEnable & bitMask(8)) != 0) {
                gpioEnableC = (byte) (gpioEnableC | bitMask(0));
                //同时选中的，DIR也要选上
                if ((gpioDir & bitMask(8)) != 0) {
                    gpioDirC = (byte) (gpioDirC | bitMask(0));
                } else {
                    gpioDirC = (byte) (gpioDirC & ~bitMask(0));
                }
            } else {
                gpioEnableC = (byte) (gpioEnableC & ~bitMask(0));
            }
            if ((gpioEnable & bitMask(9)) != 0) {
                gpioEnableB = (byte) (gpioEnableB | bitMask(2));
                //同时选中的，DIR也要选上
                if ((gpioDir & bitMask(9)) != 0) {
                    gpioDirB = (byte) (gpioDirB | bitMask(2));
                } else {
                    gpioDirB = (byte) (gpioDirB & ~bitMask(2));
                }
            } else {
                gpioEnableB = (byte) (gpioEnableB & ~bitMask(2));
            }
            if ((gpioEnable & bitMask(10)) != 0) {
                gpioEnableA = (byte) (gpioEnableA | bitMask(5));
                //同时选中的，DIR也要选上
                if ((gpioDir & bitMask(10)) != 0) {
                    gpioDirA = (byte) (gpioDirA | bitMask(5));
                } else {
                    gpioDirA = (byte) (gpioDirA & ~bitMask(5));
                }
            } else {
                gpioEnableA = (byte) (gpioEnableA & ~bitMask(5));
            }
            if ((gpioEnable & bitMask(11)) != 0) {
                gpioEnableB = (byte) (gpioEnableB | bitMask(4));
                //同时选中的，DIR也要选上
                if ((gpioDir & bitMask(11)) != 0) {
                    gpioDirB = (byte) (gpioDirB | bitMask(4));
                } else {
                    gpioDirB = (byte) (gpioDirB & ~bitMask(4));
                }
            } else {
                gpioEnableB = (byte) (gpioEnableB & ~bitMask(4));
            }
        }
        logDebug("#5 enableA->" + byteToBinary(gpioEnableA));
        logDebug("#5 enableB->" + byteToBinary(gpioEnableB));
        logDebug("#5 enableC->" + byteToBinary(gpioEnableC));
        logDebug("#5 dirA->" + byteToBinary(gpioDirA));
        logDebug("#5 dirB->" + byteToBinary(gpioDirB));
        logDebug("#5 dirC->" + byteToBinary(gpioDirC));
        logDebug("#5 valA->" + byteToBinary(gpioValA));
        logDebug("#5 valB->" + byteToBinary(gpioValB));
        logDebug("#5 valC->" + byteToBinary(gpioValC));

        // The first transfer packs ports A and B, low byte enable and high byte direction; masking
        // with 0xff keeps a negative byte from sign-extending into the other byte. Example:
        // enableA 0x08 with dirA 0x08 gives value 0x0808, and enableB 0x12 with dirB 0x02 gives
        // index 0x0212.
        int value = (gpioEnableA & 0xff) | ((gpioDirA & 0xff) << 8);
        int index = (gpioEnableB & 0xff) | ((gpioDirB & 0xff) << 8);
        result = UsbTransfer.vendorWriteWithTimeout(connection, REG_GPIO_WRITE_1,
                value, index, 2000);
        // If the A and B write fails, port C is not attempted and false is returned.
        if (result < 0) {
            return false;
        }
        // Port C goes in a second transfer: direction in value's low byte and the level read
        // earlier in its high byte.
        value = (gpioDirC & 0xff) | ((gpioValC & 0xff) << 8);
        // Only the low byte of index carries port C's enable; the high byte is always zero.
        index = (gpioEnableC & 0xff) | (0 << 8);
        result = UsbTransfer.vendorWriteWithTimeout(connection, REG_GPIO_WRITE_2,
                value, index, 2000);
        // True only when both transfers returned a non-negative result.
        return result >= 0;
    }

    /**
     * 获取指定GPIO的详细信息
     */
    public static GPIO_Status getGpioStatus(UsbDeviceConnection connection,
                                            ChipEntity chipEntity, int gpioIndex) throws GPIOException {
        // Same validation as setGpioValue, then decodes one pin from a full readAllStatus
        // snapshot; unlike getGpioStatusList, the index is range-checked.
        ChipType2 chipType = chipEntity.getChipType();
        if (chipType == null) {
            throw new GPIOException("failed to obtain chip detailed type");
        }
        if (!chipType.supportGPIO) {
            throw new GPIOException("the library doesn't support gpio of the chip");
        }
        if (gpioIndex < 0 || gpioIndex >= chipType.getGpioCount()) {
            throw new GPIOException("the gpio index is invalid");
        }
        //获取当前的配置数据
        GPIO_All_Status gpioAllStatus = readAllStatus(connection, chipEntity);
        short gpioEnable = gpioAllStatus.getGPIOEnable();
        short gpioDir = gpioAllStatus.getGPIODir();
        short gpioVal = gpioAllStatus.getGPIOVal();

        // Example: gpioEnable 0x0005, gpioDir 0x0004 and gpioVal 0x0000 give pin 2 as enabled, OUT
        // and LOW, and pin 0 as enabled, IN and LOW.
        boolean enabled = (gpioEnable & bitMask(gpioIndex)) != 0;
        GPIO_DIR gpio_dir = ((gpioDir & bitMask(gpioIndex)) != 0) ? GPIO_DIR.OUT : GPIO_DIR.IN;
        GPIO_VALUE gpio_value = ((gpioVal & bitMask(gpioIndex)) != 0) ? GPIO_VALUE.HIGH : GPIO_VALUE.LOW;
        GPIO_Status status = new GPIO_Status(gpioIndex, enabled, gpio_dir, gpio_value);
        return status;
    }

    /**
     * 返回所有gpio_values的数据，各位和gpio编号一一对应
     */
    public static short getGpioValues(UsbDeviceConnection connection, ChipEntity chipEntity) throws GPIOException {
        // Starts at 0, so a chip type with no mapping branch returns 0. Unlike the other
        // operations this one does not check supportGPIO.
        short gpioVal = 0;
        ChipType2 chipType2 = chipEntity.getChipType();
        if (chipType2 == null) {
            throw new GPIOException("failed to obtain chip detailed type");
        }
        // This call goes straight to DebugLog rather than through logDebug.
        DebugLog.log("success to get chip detailed type: " + chipType2.toString());
        byte gpioValA;
        byte gpioValB;
        byte gpioValC;
        //获取当前的配置数据
        if (chipType2 == ChipType2.CHIP_CH344Q || chipType2 == ChipType2.CHIP_CH344L) {
            // CH344 variants return their value mask from Ch344Gpio.readGpioInfo.
            gpioVal = Ch344Gpio.readGpioInfo(connection);
        } else {
            byte[] bytes = new byte[8];
            // Only the info read is needed because levels are bytes 3–5; the enable register is
            // never read, so a disabled pin still reports whatever level bit the chip holds.
            int result = UsbTransfer.vendorRead(connection, REG_GPIO_INFO_READ, 0, 0, bytes);
            if (result < 0) {
                throw new GPIOException("failed to obtain chip GPIO information");
            }

            gpioValA = bytes[3];
            gpioValB = bytes[4];
            gpioValC = bytes[5];

            //初始化各类芯片的映射
            if (chipType2 == ChipType2.CHIP_CH9101UH || chipType2 == ChipType2.CHIP_CH9101U || chipType2 == ChipType2.CHIP_CH9101H) {
                //VAL映射
                if ((gpioValC & bitMask(2)) != 0) {
                    // The tables below repeat the value mappings of readAllStatus for each chip,
                    // so the result's bit i matches pin i in getGpioStatusList.
                    gpioVal |= bitMask(0);
                }
                if ((gpioValC & bitMask(3)) != 0) {
                    gpioVal |= bitMask(1);
                }
                if ((gpioValA & bitMask(3)) != 0) {
                    gpioVal |= bitMask(2);
                }
                if ((gpioValA & bitMask(2)) != 0) {
                    gpioVal |= bitMask(3);
                }
                if ((gpioValA & bitMask(5)) != 0) {
                    gpioVal |= bitMask(4);
                }
                if ((gpioValB & bitMask(4)) != 0) {
                    gpioVal |= bitMask(6);
                }
            } else if (chipType2 == ChipType2.CHIP_CH9101RY) {
                //VAL映射
                if ((gpioValA & bitMask(3)) != 0) {
                    // CH9101RY levels: pin 0 from A bit 3, pins 1 and 2 from C bits 3 and 2, pin 3
                    // from B bit 4.
                    gpioVal |= bitMask(0);
                }
                if ((gpioValC & bitMask(3)) != 0) {
                    gpioVal |= bitMask(1);
                }
                if ((gpioValC & bitMask(2)) != 0) {
                    gpioVal |= bitMask(2);
                }
                if ((gpioValB & bitMask(4)) != 0) {
                    gpioVal |= bitMask(3);
                }
            } else if (chipType2 == ChipType2.CHIP_CH9102F) {
                //VAL映射
                if ((gpioValB & bitMask(1)) != 0) {
                    // CH9102F levels all come from port B; example valB 0x82 (bits 1 and 7) gives
                    // 0x0003.
                    gpioVal |= bitMask(0);
                }
                if ((gpioValB & bitMask(7)) != 0) {
                    gpioVal |= bitMask(1);
                }
                if ((gpioValB & bitMask(4)) != 0) {
                    gpioVal |= bitMask(2);
                }
                if ((gpioValB & bitMask(6)) != 0) {
                    gpioVal |= bitMask(3);
                }
                if ((gpioValB & bitMask(3)) != 0) {
                    gpioVal |= bitMask(4);
                }
            } else if (chipType2 == ChipType2.CHIP_CH9102X) {
                //VAL映射
                if ((gpioValB & bitMask(3)) != 0) {
                    // For CH9102X, bit 4 of the result is never set, because no port bit feeds
                    // logical pin 4.
                    gpioVal |= bitMask(0);
                }
                if ((gpioValB & bitMask(5)) != 0) {
                    gpioVal |= bitMask(1);
                }
                if ((gpioValB & bitMask(1)) != 0) {
                    gpioVal |= bitMask(2);
                }
                if ((gpioValB & bitMask(7)) != 0) {
                    gpioVal |= bitMask(3);
                }
                if ((gpioValC & bitMask(0)) != 0) {
                    gpioVal |= bitMask(5);
                }
                if ((gpioValB & bitMask(2)) != 0) {
                    gpioVal |= bitMask(6);
                }
            } else if (chipType2 == ChipType2.CHIP_CH9103M) {
                // CH9103M fills twelve bits, so its result can reach 0x0FFF when every pin is
                // high.
                if ((gpioValA & bitMask(3)) != 0) {
                    gpioVal |= bitMask(0);
                }
                if ((gpioValA & bitMask(2)) != 0) {
                    gpioVal |= bitMask(1);
                }
                if ((gpioValC & bitMask(2)) != 0) {
                    gpioVal |= bitMask(2);
                }
                if ((gpioValB & bitMask(6)) != 0) {
                    gpioVal |= bitMask(3);
                }
                if ((gpioValA & bitMask(0)) != 0) {
                    gpioVal |= bitMask(4);
                }
                if ((gpioValA & bitMask(6)) != 0) {
                    gpioVal |= bitMask(5);
                }
                if ((gpioValB & bitMask(3)) != 0) {
                    gpioVal |= bitMask(6);
                }
                if ((gpioValB & bitMask(5)) != 0) {
                    gpioVal |= bitMask(7);
                }
                if ((gpioValC & bitMask(0)) != 0) {
                    gpioVal |= bitMask(8);
                }
                if ((gpioValB & bitMask(2)) != 0) {
                    gpioVal |= bitMask(9);
                }
                if ((gpioValA & bitMask(5)) != 0) {
                    gpioVal |= bitMask(10);
                }
                if ((gpioValB & bitMask(4)) != 0) {
                    gpioVal |= bitMask(11);
                }
            }
        }

        // On a failed info read the method has already thrown, so a returned value always comes
        // from a completed read.
        return gpioVal;
    }

    /**
     * 根据芯片信息支持不同的GPIO支持方案
     */
    private static boolean writeGpioValue(UsbDeviceConnection connection,
                                          ChipType2 chipType2, short select, short gpioValues)
            throws GPIOException {
        // Changes the levels of the pins set in select, working on raw port bytes read afresh;
        // gpioValues gives the wanted level for each selected pin, and its bits outside select are
        // ignored.
        byte gpioEnableA;
        byte gpioEnableB;
        byte gpioEnableC;
        byte dirA;
        byte dirB;
        byte dirC;
        byte valA;
        byte valB;
        byte valC;

        // One buffer serves both reads, so the enable bytes are saved before the info read refills
        // it.
        byte[] bytes = new byte[8];
        //GPIO Enable Read byte
        int result = UsbTransfer.vendorRead(connection, REG_GPIO_ENABLE_READ, 0, 0, bytes);
        if (result < 0) {
            return false;
        }

        // Enable and direction bytes are read only to gate which pins may change and to send port
        // C's enable and direction back as read.
        gpioEnableA = bytes[0];
        gpioEnableB = bytes[1];
        gpioEnableC = bytes[2];

        result = UsbTransfer.vendorRead(connection, REG_GPIO_INFO_READ, 0, 0, bytes);
        if (result < 0) {
            return false;
        }

        dirA = bytes[0];
        dirB = bytes[1];
        dirC = bytes[2];

        // The current levels are the starting point, so unselected bits of valA, valB and valC are
        // written back as read.
        valA = bytes[3];
        valB = bytes[4];
        valC = bytes[5];

        logDebug("#6 enableA->" + byteToBinary(gpioEnableA));
        logDebug("#6 enableB->" + byteToBinary(gpioEnableB));
        logDebug("#6 enableC->" + byteToBinary(gpioEnableC));
        logDebug("#6 dirA->" + byteToBinary(dirA));
        logDebug("#6 dirB->" + byteToBinary(dirB));
        logDebug("#6 dirC->" + byteToBinary(dirC));
        logDebug("#6 valA->" + byteToBinary(valA));
        logDebug("#6 valB->" + byteToBinary(valB));
        logDebug("#6 valC->" + byteToBinary(valC));

        //修改寄存器
        byte bitA = 0;
        // bitA and bitB collect which port A and B bits the first write should change, and a 0 bit
        // means unchanged; port C has no such mask, and its whole level byte goes out in the
        // second write.
        byte bitB = 0;
        //根据芯片，得出bit具体该置为多少，0--不变
        if (chipType2 == ChipType2.CHIP_CH9101UH || chipType2 == ChipType2.CHIP_CH9101U || chipType2 == ChipType2.CHIP_CH9101H) {
            //ENABLE映射
            if ((select & bitMask(0)) != 0) {
                //同时使能了并且DIR是支持的模式，才能设置
                if (((gpioEnableC & bitMask(2)) != 0) && ((dirC & bitMask(2)) != 0)) {
                    bitMask(2);
                    // Pins 0 and 1 of CH9101UH, CH9101U and CH9101H live on port C, so they change
                    // only valC and leave bitA and bitB untouched.
                    valC = ((gpioValues & bitMask(0)) != 0) ? (byte) (valC | bitMask(2)) : (byte) (valC & ~bitMask(2));
                }
            }
            if ((select & bitMask(1)) != 0) {
                //同时使能了并且DIR是支持的模式，才能设置
                if (((gpioEnableC & bitMask(3)) != 0) && ((dirC & bitMask(3)) != 0)) {
                    bitMask(3);
                    valC = ((gpioValues & bitMask(1)) != 0) ? (byte) (valC | bitMask(3)) : (byte) (valC & ~bitMask(3));
                }
            }
            if ((select & bitMask(2)) != 0) {
                //同时使能了并且DIR是支持的模式，才能设置
                if (((gpioEnableA & bitMask(3)) != 0) && ((dirA & bitMask(3)) != 0)) {
                    // A selected pin that fails the enable-and-output check is skipped without
                    // error, and the method still sends both writes and can return true.
                    bitA |= bitMask(3);
                    valA = ((gpioValues & bitMask(2)) != 0) ? (byte) (valA | bitMask(3)) : (byte) (valA & ~bitMask(3));
                }
            }
            if ((select & bitMask(3)) != 0) {
                //同时使能了并且DIR是支持的模式，才能设置
                if (((gpioEnableA & bitMask(2)) != 0) && ((dirA & bitMask(2)) != 0)) {
                    bitA |= bitMask(2);
                    valA = ((gpioValues & bitMask(3)) != 0) ? (byte) (valA | bitMask(2)) : (byte) (valA & ~bitMask(2));
                }
            }
            if ((select & bitMask(4)) != 0) {
                //同时使能了并且DIR是支持的模式，才能设置
                if (((gpioEnableA & bitMask(5)) != 0) && ((dirA & bitMask(5)) != 0)) {
                    bitA |= bitMask(5);
                    valA = ((gpioValues & bitMask(4)) != 0) ? (byte) (valA | bitMask(5)) : (byte) (valA & ~bitMask(5));
                }
            }
            if ((select & bitMask(6)) != 0) {
                //同时使能了并且DIR是支持的模式，才能设置
                if (((gpioEnableB & bitMask(4)) != 0) && ((dirB & bitMask(4)) != 0)) {
                    // Pin 6 maps to port B bit 4 for these chips; logical pin 5 has no branch, so
                    // selecting it changes nothing.
                    bitB |= bitMask(4);
                    valB = ((gpioValues & bitMask(6)) != 0) ? (byte) (valB | bitMask(4)) : (byte) (valB & ~bitMask(4));
                }
            }
        } else if (chipType2 == ChipType2.CHIP_CH9101RY) {
            if ((select & bitMask(0)) != 0) {
                //同时使能了并且DIR是支持的模式，才能设置
                if (((gpioEnableA & bitMask(3)) != 0) && ((dirA & bitMask(3)) != 0)) {
                    // For CH9101RY, pin 0 on A bit 3 and pin 3 on B bit 4 go through the select
                    // masks, while pins 1 and 2 on port C change only valC.
                    bitA |= bitMask(3);
                    valA = ((gpioValues & bitMask(0)) != 0) ? (byte) (valA | bitMask(3)) : (byte) (valA & ~bitMask(3));
                }
            }

            if ((select & bitMask(1)) != 0) {
                //同时使能了并且DIR是支持的模式，才能设置
                if (((gpioEnableC & bitMask(3)) != 0) && ((dirC & bitMask(3)) != 0)) {
                    bitMask(3);
                    valC = ((gpioValues & bitMask(1)) != 0) ? (byte) (valC | bitMask(3)) : (byte) (valC & ~bitMask(3));
                }
            }

            if ((select & bitMask(2)) != 0) {
                //同时使能了并且DIR是支持的模式，才能设置
                if (((gpioEnableC & bitMask(2)) != 0) && ((dirC & bitMask(2)) != 0)) {
                    bitMask(2);
                    valC = ((gpioValues & bitMask(2)) != 0) ? (byte) (valC | bitMask(2)) : (byte) (valC & ~bitMask(2));
                }
            }

            if ((select & bitMask(3)) != 0) {
                //同时使能了并且DIR是支持的模式，才能设置
                if (((gpioEnableB & bitMask(4)) != 0) && ((dirB & bitMask(4)) != 0)) {
                    bitB |= bitMask(4);
                    valB = ((gpioValues & bitMask(3)) != 0) ? (byte) (valB | bitMask(4)) : (byte) (valB & ~bitMask(4));
                }
            }
        } else if (chipType2 == ChipType2.CHIP_CH9102F) {
            if ((select & bitMask(0)) != 0) {
                //同时使能了并且DIR是支持的模式，才能设置
                if (((gpioEnableB & bitMask(1)) != 0) && ((dirB & bitMask(1)) != 0)) {
                    // CH9102F touches only port B, so bitA stays 0 and valA and valC go back as
                    // read.
                    bitB |= bitMask(1);
                    valB = ((gpioValues & bitMask(0)) != 0) ? (byte) (valB | bitMask(1)) : (byte) (valB & ~bitMask(1));
                }
            }
            if ((select & bitMask(1)) != 0) {
                //同时使能了并且DIR是支持的模式，才能设置
                if (((gpioEnableB & bitMask(7)) != 0) && ((dirB & bitMask(7)) != 0)) {
                    bitB |= bitMask(7);
                    valB = ((gpioValues & bitMask(1)) != 0) ? (byte) (valB | bitMask(7)) : (byte) (valB & ~bitMask(7));
                }
            }
            if ((select & bitMask(2)) != 0) {
                //同时使能了并且DIR是支持的模式，才能设置
                if (((gpioEnableB & bitMask(4)) != 0) && ((dirB & bitMask(4)) != 0)) {
                    bitB |= bitMask(4);
                    valB = ((gpioValues & bitMask(2)) != 0) ? (byte) (valB | bitMask(4)) : (byte) (valB & ~bitMask(4));
                }
            }
            if ((select & bitMask(3)) != 0) {
                //同时使能了并且DIR是支持的模式，才能设置
                if (((gpioEnableB & bitMask(6)) != 0) && ((dirB & bitMask(6)) != 0)) {
                    bitB |= bitMask(6);
                    valB = ((gpioValues & bitMask(3)) != 0) ? (byte) (valB | bitMask(6)) : (byte) (valB & ~bitMask(6));
                }
            }
            if ((select & bitMask(4)) != 0) {
                //同时使能了并且DIR是支持的模式，才能设置
                if (((gpioEnableB & bitMask(3)) != 0) && ((dirB & bitMask(3)) != 0)) {
                    bitB |= bitMask(3);
                    valB = ((gpioValues & bitMask(4)) != 0) ? (byte) (valB | bitMask(3)) : (byte) (valB & ~bitMask(3));
                }
            }
        } else if (chipType2 == ChipType2.CHIP_CH9102X) {
            if ((select & bitMask(0)) != 0) {
                //同时使能了并且DIR是支持的模式，才能设置
                if (((gpioEnableB & bitMask(3)) != 0) && ((dirB & bitMask(3)) != 0)) {
                    // For CH9102X, pins 0 to 3 and 6 are on port B and pin 5 on port C bit 0,
                    // which reaches the chip only through the second transfer.
                    bitB |= bitMask(3);
                    valB = ((gpioValues & bitMask(0)) != 0) ? (byte) (valB | bitMask(3)) : (byte) (valB & ~bitMask(3));
                }
            }
            if ((select & bitMask(1)) != 0) {
                //同时使能了并且DIR是支持的模式，才能设置
                if (((gpioEnableB & bitMask(5)) != 0) && ((dirB & bitMask(5)) != 0)) {
                    bitB |= bitMask(5);
                    valB = ((gpioValues & bitMask(1)) != 0) ? (byte) (valB | bitMask(5)) : (byte) (valB & ~bitMask(5));
                }
            }
            if ((select & bitMask(2)) != 0) {
                //同时使能了并且DIR是支持的模式，才能设置
                if (((gpioEnableB & bitMask(1)) != 0) && ((dirB & bitMask(1)) != 0)) {
                    bitB |= bitMask(1);
                    valB = ((gpioValues & bitMask(2)) != 0) ? (byte) (valB | bitMask(1)) : (byte) (valB & ~bitMask(1));
                }
            }
            if ((select & bitMask(3)) != 0) {
                //同时使能了并且DIR是支持的模式，才能设置
                if (((gpioEnableB & bitMask(7)) != 0) && ((dirB & bitMask(7)) != 0)) {
                    bitB |= bitMask(7);
                    valB = ((gpioValues & bitMask(3)) != 0) ? (byte) (valB | bitMask(7)) : (byte) (valB & ~bitMask(7));
                }
            }
            if ((select & bitMask(5)) != 0) {
                //同时使能了并且DIR是支持的模式，才能设置
                if (((gpioEnableC & bitMask(0)) != 0) && ((dirC & bitMask(0)) != 0)) {
                    bitMask(0);
                    // The new level for CH9102X pin 5 comes from bit 5 of gpioValues and lands in
                    // port C bit 0.
                    valC = ((gpioValues & bitMask(5)) != 0) ? (byte) (valC | bitMask(0)) : (byte) (valC & ~bitMask(0));
                }
            }
            if ((select & bitMask(6)) != 0) {
                //同时使能了并且DIR是支持的模式，才能设置
                if (((gpioEnableB & bitMask(2)) != 0) && ((dirB & bitMask(2)) != 0)) {
                    bitB |= bitMask(2);
                    valB = ((gpioValues & bitMask(6)) != 0) ? (byte) (valB | bitMask(2)) : (byte) (valB & ~bitMask(2));
                }
            }
        } else if (chipType2 == ChipType2.CHIP_CH9103M) {
            if ((select & bitMask(0)) != 0) {
                //同时使能了并且DIR是支持的模式，才能设置
                if (((gpioEnableA & bitMask(3)) != 0) && ((dirA & bitMask(3)) != 0)) {
                    // CH9103M spreads its twelve pins across ports A, B and C with the same table
                    // as readAllStatus; pins 2 and 8 on port C change only valC.
                    bitA |= bitMask(3);
                    valA = ((gpioValues & bitMask(0)) != 0) ? (byte) (valA | bitMask(3)) : (byte) (valA & ~bitMask(3));
                }
            }
            if ((select & bitMask(1)) != 0) {
                //同时使能了并且DIR是支持的模式，才能设置
                if (((gpioEnableA & bitMask(2)) != 0) && ((dirA & bitMask(2)) != 0)) {
                    bitA |= bitMask(2);
                    valA = ((gpioValues & bitMask(1)) != 0) ? (byte) (valA | bitMask(2)) : (byte) (valA & ~bitMask(2));
                }
            }
            if ((select & bitMask(2)) != 0) {
                //同时使能了并且DIR是支持的模式，才能设置
                if (((gpioEnableC & bitMask(2)) != 0) && ((dirC & bitMask(2)) != 0)) {
                    bitMask(2);
                    valC = ((gpioValues & bitMask(2)) != 0) ? (byte) (valC | bitMask(2)) : (byte) (valC & ~bitMask(2));
                }
            }
            if ((select & bitMask(3)) != 0) {
                //同时使能了并且DIR是支持的模式，才能设置
                if (((gpioEnableB & bitMask(6)) != 0) && ((dirB & bitMask(6)) != 0)) {
                    bitB |= bitMask(6);
                    valB = ((gpioValues & bitMask(3)) != 0) ? (byte) (valB | bitMask(6)) : (byte) (valB & ~bitMask(6));
                }
            }
            if ((select & bitMask(4)) != 0) {
                //同时使能了并且DIR是支持的模式，才能设置
                if (((gpioEnableA & bitMask(0)) != 0) && ((dirA & bitMask(0)) != 0)) {
                    bitA |= bitMask(0);
                    valA = ((gpioValues & bitMask(4)) != 0) ? (byte) (valA | bitMask(0)) : (byte) (valA & ~bitMask(0));
                }
            }
            if ((select & bitMask(5)) != 0) {
                //同时使能了并且DIR是支持的模式，才能设置
                if (((gpioEnableA & bitMask(6)) != 0) && ((dirA & bitMask(6)) != 0)) {
                    bitA |= bitMask(6);
                    valA = ((gpioValues & bitMask(5)) != 0) ? (byte) (valA | bitMask(6)) : (byte) (valA & ~bitMask(6));
                }
            }
            if ((select & bitMask(6)) != 0) {
                //同时使能了并且DIR是支持的模式，才能设置
                if (((gpioEnableB & bitMask(3)) != 0) && ((dirB & bitMask(3)) != 0)) {
                    bitB |= bitMask(3);
                    valB = ((gpioValues & bitMask(6)) != 0) ? (byte) (valB | bitMask(3)) : (byte) (valB & ~bitMask(3));
                }
            }
            if ((select & bitMask(7)) != 0) {
                //同时使能了并且DIR是支持的模式，才能设置
                if (((gpioEnableB & bitMask(5)) != 0) && ((dirB & bitMask(5)) != 0)) {
                    bitB |= bitMask(5);
                    valB = ((gpioValues & bitMask(7)) != 0) ? (byte) (valB | bitMask(5)) : (byte) (valB & ~bitMask(5));
                }
            }
            if ((select & bitMask(8)) != 0) {
                //同时使能了并且DIR是支持的模式，才能设置
                if (((gpioEnableC & bitMask(0)) != 0) && ((dirC & bitMask(0)) != 0)) {
                    bitMask(0);
                    valC = ((gpioValues & bitMask(8)) != 0) ? (byte) (valC | bitMask(0)) : (byte) (valC & ~bitMask(0));
                }
            }
            if ((select & bitMask(9)) != 0) {
                //同时使能了并且DIR是支持的模式，才能设置
                if (((gpioEnableB & bitMask(2)) != 0) && ((dirB & bitMask(2)) != 0)) {
                    bitB |= bitMask(2);
                    valB = ((gpioValues & bitMask(9)) != 0) ? (byte) (valB | bitMask(2)) : (byte) (valB & ~bitMask(2));
                }
            }
            if ((select & bitMask(10)) != 0) {
                //同时使能了并且DIR是支持的模式，才能设置
                if (((gpioEnableA & bitMask(5)) != 0) && ((dirA & bitMask(5)) != 0)) {
                    bitA |= bitMask(5);
                    // The operands are in a different order from neighbouring lines, but the
                    // result is the same: bit 5 of valA is set or cleared from bit 10 of
                    // gpioValues.
                    valA = ((gpioValues & bitMask(10)) != 0) ? (byte) (bitMask(5) | valA) : (byte) (~bitMask(5) & valA);
                }
            }
            if ((select & bitMask(11)) != 0) {
                //同时使能了并且DIR是支持的模式，才能设置
                if (((gpioEnableB & bitMask(4)) != 0) && ((dirB & bitMask(4)) != 0)) {
                    bitB |= bitMask(4);
                    valB = ((gpioValues & bitMask(11)) != 0) ? (byte) (valB | bitMask(4)) : (byte) (valB & ~bitMask(4));
                }
            }
        }

        logDebug("#7 bitA->" + byteToBinary(bitA));
        logDebug("#7 bitB->" + byteToBinary(bitB));
        logDebug("#7 bitC->" + byteToBinary(dirC));
        logDebug("#7 valA->" + byteToBinary(valA));
        logDebug("#7 valB->" + byteToBinary(valB));
        logDebug("#7 valC->" + byteToBinary(valC));
        //最终写入寄存器
        int value = (bitA & 0xff) | ((valA & 0xff) << 8);
        int index = (bitB & 0xff) | ((valB & 0xff) << 8);
        // Ports A and B go to REG_GPIO_ENABLE_WRITE here, not to the REG_GPIO_WRITE_1 request that
        // writeGpioEnableAndDir uses.
        result = UsbTransfer.vendorWriteWithTimeout(connection, REG_GPIO_ENABLE_WRITE, value, index, 2000);
        if (result < 0) {
            return false;
        }
        //C口与使能/方向写入相同的寄存器格式
        value = (dirC & 0xff) | ((valC & 0xff) << 8);
        // index carries enableC as read and value carries dirC as read, so this write changes only
        // port C's levels.
        index = gpioEnableC & 0xff;
        // As in writeGpioEnableAndDir, a failure of the first write returns false before port C is
        // sent.
        result = UsbTransfer.vendorWriteWithTimeout(connection, REG_GPIO_WRITE_2, value, index, 2000);
        if (result < 0) {
            return false;
        }
        return true;
    }

    /**
     * 获取该芯片GPIO有效数量
     */
    public static int getGpioCount(UsbDeviceConnection connection, ChipEntity chipEntity)
            throws GPIOException {
        // The count comes from ChipType2 alone; no USB transfer is made.
        ChipType2 chipType = chipEntity.getChipType();
        if (chipType == null) {
            throw new GPIOException("failed to obtain chip detailed type");
        }
        if (!chipType.supportGPIO) {
            throw new GPIOException("the library doesn't support gpio of the chip");
        }
        // This is the same count setGpioValue, configureGpio and getGpioStatus use as the
        // exclusive upper bound for a pin index.
        return chipType.getGpioCount();
    }

    /**
     * 判断该芯片GPIO是否可用
     */
    public static boolean isGpioSupported(UsbDeviceConnection connection, ChipEntity chipEntity)
            throws GPIOException {
        // A missing chip type raises GPIOException instead of returning false, so callers must
        // handle both outcomes.
        ChipType2 chipType2 = chipEntity.getChipType();
        if (chipType2 == null) {
            throw new GPIOException("failed to obtain chip detailed type");
        }
        // No transfer is made; the answer is the supportGPIO flag of the chip type.
        return chipType2.supportGPIO;
    }

}
