/*
 * Reads and changes GPIO pin state on several USB serial bridge chip types reached through a
 * UartPort. It translates between a logical pin numbering, where bit n of a short is pin n, and
 * the chip's three raw port bytes A, B and C. The GPIO operations first resolve a ChipType2
 * through detectChipType and throw GPIOException when none is found; most also refuse types
 * without GPIO support, and CH344L and CH344Q are handed to ChipGpioAccessor. Reads pass raw
 * register bytes through a per-chip bit map in readGpioStatus, while writes re-read the raw bytes,
 * apply the same map in reverse in applyGpioConfig or applyGpioValue, and send them back with two
 * vendor writes. The only shared state is the static chip type cache keyed by UsbDevice, which
 * removeChipCache clears.
 */
package cn.zenmerel.uartlib.gpio;

import android.hardware.usb.UsbDevice;

import cn.zenmerel.uartlib.chip.ChipSerialConfig;
import cn.zenmerel.uartlib.chipImpl.type.ChipType2;
import cn.zenmerel.uartlib.exception.GPIOException;
import cn.zenmerel.uartlib.util.DebugLog;
import cn.zenmerel.uartlib.transfer.UartPort;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every member is static, so callers use the class methods directly and all ports share the
 * register fields and the chip type cache.
 */
public class GpioManager2 {
    // 各芯片vendor cmd寄存器
    private static int chipTypeRegister = 0x5F;
    /**
     * Register written by applyGpioValue with the changed-bit and level bytes of ports A and B;
     * these fields are static and non-final, so changing one affects every chip type handled here.
     */
    private static int gpioWriteRegister = 0xAB;
    /**
     * Read by readGpioStatus, applyGpioConfig, applyGpioValue and getGpioValueMask. Its 8-byte
     * reply holds the direction bytes of ports A, B and C at indexes 0–2 and their level bytes at
     * indexes 3–5.
     */
    private static int gpioInfoRegister = 0xA9;
    /**
     * Read by readGpioStatus, applyGpioConfig and applyGpioValue; indexes 0–2 of the reply are
     * taken as the enable bytes of ports A, B and C.
     */
    private static int gpioEnableRegister = 0xAD;
    /**
     * Written only by applyGpioConfig, with the enable and direction bytes of ports A and B packed
     * into its two 16-bit arguments.
     */
    private static int gpioSetRegisterA = 0xAA;
    /**
     * Written last by both applyGpioConfig and applyGpioValue, carrying port C's direction, level
     * and enable bytes.
     */
    private static int gpioSetRegisterB = 0xAC;
    // 为每个 UsbDevice 对应一个 ChipType 的缓存
    private static ConcurrentHashMap<UsbDevice, ChipType2> chipTypeCache = new ConcurrentHashMap<>();

// 读取GPIO enable、dir、value
    private static GPIO_All_Status readGpioStatus(UartPort uartPort, ChipType2 chipType) throws GPIOException {
        // Builds three 16-bit masks in which bit n stands for logical pin n. Any pin with no
        // mapping for the chip type, and every pin when the type matches none of the branches
        // below, stays 0. For example, on CH9102X a raw enableB of 0x08 (bit 3) yields
        // enable_result 0x0001, meaning pin 0 is enabled.
        short enable_result = 0;
        short dir_result = 0;
        short value_result = 0;

        // CH344L and CH344Q skip the vendor register path entirely; their complete status comes
        // from ChipGpioAccessor, so the bit maps below never apply to them.
        if(chipType == ChipType2.CHIP_CH344L || chipType == ChipType2.CHIP_CH344Q){
            return ChipGpioAccessor.readAllStatus(uartPort);
        }else{
            // One 8-byte buffer is reused for both reads, so the enable bytes must be copied out
            // before the info read overwrites indexes 0–2. A negative return from vendorRead
            // surfaces as GPIOException rather than as an all-zero status.
            byte[] gpiostatus = new byte[8];
            if (ChipSerialConfig.vendorRead(uartPort, gpioEnableRegister, 0, 0, gpiostatus) < 0) {
                throw new GPIOException("failed to obtain chip GPIO enable status");
            }
            byte enableA = gpiostatus[0];
            byte enableB = gpiostatus[1];
            byte enableC = gpiostatus[2];

            if (ChipSerialConfig.vendorRead(uartPort, gpioInfoRegister, 0, 0, gpiostatus) < 0) {
                throw new GPIOException("failed to obtain chip GPIO information");
            }
            // The info reply carries direction bits of ports A, B and C in bytes 0–2 and their
            // level bits in bytes 3–5; bytes 6 and 7 are not used.
            byte dirA = gpiostatus[0];
            byte dirB = gpiostatus[1];
            byte dirC = gpiostatus[2];
            byte valA = gpiostatus[3];
            byte valB = gpiostatus[4];
            byte valC = gpiostatus[5];

            // Within each branch the same raw bit feeds the same logical pin in the enable, dir
            // and val blocks. Those three blocks must be edited together and kept in line with the
            // matching branch of applyGpioConfig, applyGpioValue and getGpioValueMask. CH9102X
            // maps pins 0–3, 5 and 6. Pin 4 has no source bit and always reads 0. Pin 5 is the
            // only one taken from port C (bit 0).
            if(chipType == ChipType2.CHIP_CH9102X){
                // CH9102X 芯片
                // EnableX
                if ((enableB & pinMask(3)) != 0) {
                    enable_result |= pinMask(0);
                }
                if ((enableB & pinMask(5)) != 0) {
                    enable_result |= pinMask(1);
                }
                if ((enableB & pinMask(1)) != 0) {
                    enable_result |= pinMask(2);
                }
                if ((enableB & pinMask(7)) != 0) {
                    enable_result |= pinMask(3);
                }
                if ((enableC & pinMask(0)) != 0) {
                    enable_result |= pinMask(5);
                }
                if ((enableB & pinMask(2)) != 0) {
                    enable_result |= pinMask(6);
                }
            
                // DirX
                if ((dirB & pinMask(3)) != 0) {
                    // The dir block repeats the enable map on the direction bytes; a set bit is
                    // read by callers as OUT.
                    dir_result |= pinMask(0);
                }
                if ((dirB & pinMask(5)) != 0) {
                    dir_result |= pinMask(1);
                }
                if ((dirB & pinMask(1)) != 0) {
                    dir_result |= pinMask(2);
                }
                if ((dirB & pinMask(7)) != 0) {
                    dir_result |= pinMask(3);
                }
                if ((dirC & pinMask(0)) != 0) {
                    dir_result |= pinMask(5);
                }
                if ((dirB & pinMask(2)) != 0) {
                    dir_result |= pinMask(6);
                }

                // ValX
                if ((valB & pinMask(3)) != 0) {
                    // The val block repeats the same map on the level bytes; a set bit is read by
                    // callers as HIGH.
                    value_result |= pinMask(0);
                }
                if ((valB & pinMask(5)) != 0) {
                    value_result |= pinMask(1);
                }
                if ((valB & pinMask(1)) != 0) {
                    value_result |= pinMask(2);
                }
                if ((valB & pinMask(7)) != 0) {
                    value_result |= pinMask(3);
                }
                if ((valC & pinMask(0)) != 0) {
                    value_result |= pinMask(5);
                }
                if ((valB & pinMask(2)) != 0) {
                    value_result |= pinMask(6);
                }
            }else if(chipType == ChipType2.CHIP_CH9102F){
                // CH9102F 芯片
                // Enable
                if ((enableB & pinMask(1)) != 0) {
                    // The CH9102F branch takes all five pins 0–4 from port B, using raw bits 1, 7,
                    // 4, 6 and 3 in pin order. For example, valB = 0x82 has bits 1 and 7 set,
                    // giving value_result 0x0003.
                    enable_result |= pinMask(0);
                }
                if ((enableB & pinMask(7)) != 0) {
                    enable_result |= pinMask(1);
                }
                if ((enableB & pinMask(4)) != 0) {
                    enable_result |= pinMask(2);
                }
                if ((enableB & pinMask(6)) != 0) {
                    enable_result |= pinMask(3);
                }
                if ((enableB & pinMask(3)) != 0) {
                    enable_result |= pinMask(4);
                }
            
                // Dir
                if ((dirB & pinMask(1)) != 0) {
                    dir_result |= pinMask(0);
                }
                if ((dirB & pinMask(7)) != 0) {
                    dir_result |= pinMask(1);
                }
                if ((dirB & pinMask(4)) != 0) {
                    dir_result |= pinMask(2);
                }
                if ((dirB & pinMask(6)) != 0) {
                    dir_result |= pinMask(3);
                }
                if ((dirB & pinMask(3)) != 0) {
                    dir_result |= pinMask(4);
                }

                // Val
                if ((valB & pinMask(1)) != 0) {
                    value_result |= pinMask(0);
                }
                if ((valB & pinMask(7)) != 0) {
                    value_result |= pinMask(1);
                }
                if ((valB & pinMask(4)) != 0) {
                    value_result |= pinMask(2);
                }
                if ((valB & pinMask(6)) != 0) {
                    value_result |= pinMask(3);
                }
                if ((valB & pinMask(3)) != 0) {
                    value_result |= pinMask(4);
                }
            }else if(chipType == ChipType2.CHIP_CH9103M){
                // CH9103M 芯片
                // Enable
                if ((enableA & pinMask(3)) != 0) {
                    // The CH9103M branch spreads twelve pins (0–11) across all three ports, which
                    // is why the masks are shorts rather than bytes. For example, dirC = 0x05 has
                    // bits 0 and 2 set, giving pins 8 and 2, so dir_result is 0x0104.
                    enable_result |= pinMask(0);
                }
                if ((enableA & pinMask(2)) != 0) {
                    enable_result |= pinMask(1);
                }
                if ((enableC & pinMask(2)) != 0) {
                    enable_result |= pinMask(2);
                }
                if ((enableB & pinMask(6)) != 0) {
                    enable_result |= pinMask(3);
                }
                if ((enableA & pinMask(0)) != 0) {
                    enable_result |= pinMask(4);
                }
                if ((enableA & pinMask(6)) != 0) {
                    enable_result |= pinMask(5);
                }
                if ((enableB & pinMask(3)) != 0) {
                    enable_result |= pinMask(6);
                }
                if ((enableB & pinMask(5)) != 0) {
                    enable_result |= pinMask(7);
                }
                if ((enableC & pinMask(0)) != 0) {
                    enable_result |= pinMask(8);
                }
                if ((enableB & pinMask(2)) != 0) {
                    enable_result |= pinMask(9);
                }
                if ((enableA & pinMask(5)) != 0) {
                    enable_result |= pinMask(10);
                }
                if ((enableB & pinMask(4)) != 0) {
                    enable_result |= pinMask(11);
                }

                // Dir
                if ((dirA & pinMask(3)) != 0) {
                    dir_result |= pinMask(0);
                }
                if ((dirA & pinMask(2)) != 0) {
                    dir_result |= pinMask(1);
                }
                if ((dirC & pinMask(2)) != 0) {
                    dir_result |= pinMask(2);
                }
                if ((dirB & pinMask(6)) != 0) {
                    dir_result |= pinMask(3);
                }
                if ((dirA & pinMask(0)) != 0) {
                    dir_result |= pinMask(4);
                }
                if ((dirA & pinMask(6)) != 0) {
                    dir_result |= pinMask(5);
                }
                if ((dirB & pinMask(3)) != 0) {
                    dir_result |= pinMask(6);
                }
                if ((dirB & pinMask(5)) != 0) {
                    dir_result |= pinMask(7);
                }
                if ((dirC & pinMask(0)) != 0) {
                    dir_result |= pinMask(8);
                }
                if ((dirB & pinMask(2)) != 0) {
                    dir_result |= pinMask(9);
                }
                if ((dirA & pinMask(5)) != 0) {
                    dir_result |= pinMask(10);
                }
                if ((dirB & pinMask(4)) != 0) {
                    dir_result |= pinMask(11);
                }

                // Val
                if ((valA & pinMask(3)) != 0) {
                    value_result |= pinMask(0);
                }
                if ((valA & pinMask(2)) != 0) {
                    value_result |= pinMask(1);
                }
                if ((valC & pinMask(2)) != 0) {
                    value_result |= pinMask(2);
                }
                if ((valB & pinMask(6)) != 0) {
                    value_result |= pinMask(3);
                }
                if ((valA & pinMask(0)) != 0) {
                    value_result |= pinMask(4);
                }
                if ((valA & pinMask(6)) != 0) {
                    value_result |= pinMask(5);
                }
                if ((valB & pinMask(3)) != 0) {
                    value_result |= pinMask(6);
                }
                if ((valB & pinMask(5)) != 0) {
                    value_result |= pinMask(7);
                }
                if ((valC & pinMask(0)) != 0) {
                    value_result |= pinMask(8);
                }
                if ((valB & pinMask(2)) != 0) {
                    value_result |= pinMask(9);
                }
                if ((valA & pinMask(5)) != 0) {
                    value_result |= pinMask(10);
                }
                if ((valB & pinMask(4)) != 0) {
                    value_result |= pinMask(11);
                }
            }else if(chipType == ChipType2.CHIP_CH9101UH){
                // CH9101UH 芯片
                // Enable
                if ((enableC & pinMask(2)) != 0) {
                    // The CH9101UH branch maps pins 0–4 and 6. Pins 0 and 1 come from port C bits
                    // 2 and 3, pins 2–4 come from port A, and pin 6 comes from port B bit 4. Pin 5
                    // has no source bit and reads 0.
                    enable_result |= pinMask(0);
                }
                if ((enableC & pinMask(3)) != 0) {
                    enable_result |= pinMask(1);
                }
                if ((enableA & pinMask(3)) != 0) {
                    enable_result |= pinMask(2);
                }
                if ((enableA & pinMask(2)) != 0) {
                    enable_result |= pinMask(3);
                }
                if ((enableA & pinMask(5)) != 0) {
                    enable_result |= pinMask(4);
                }
                if ((enableB & pinMask(4)) != 0) {
                    enable_result |= pinMask(6);
                }

                // DIR
                if ((dirC & pinMask(2)) != 0) {
                    dir_result |= pinMask(0);
                }
                if ((dirC & pinMask(3)) != 0) {
                    dir_result |= pinMask(1);
                }
                if ((dirA & pinMask(3)) != 0) {
                    dir_result |= pinMask(2);
                }
                if ((dirA & pinMask(2)) != 0) {
                    dir_result |= pinMask(3);
                }
                if ((dirA & pinMask(5)) != 0) {
                    dir_result |= pinMask(4);
                }
                if ((dirB & pinMask(4)) != 0) {
                    dir_result |= pinMask(6);
                }

                // ValX
                if ((valC & pinMask(2)) != 0) {
                    value_result |= pinMask(0);
                }
                if ((valC & pinMask(3)) != 0) {
                    value_result |= pinMask(1);
                }
                if ((valA & pinMask(3)) != 0) {
                    value_result |= pinMask(2);
                }
                if ((valA & pinMask(2)) != 0) {
                    value_result |= pinMask(3);
                }
                if ((valA & pinMask(5)) != 0) {
                    value_result |= pinMask(4);
                }
                if ((valB & pinMask(4)) != 0) {
                    value_result |= pinMask(6);
                }
            }

            // The masks are passed in enable, dir, val order; callers read them back through
            // getGPIOEnable, getGPIODir and getGPIOVal.
            return new GPIO_All_Status(enable_result, dir_result, value_result);
        }
    }

    // 识别芯片型号
    private static ChipType2 detectChipType(UartPort uartPort) {
        // 先检查缓存
        ChipType2 cachedType = chipTypeCache.get(uartPort.getDevice());
        // A cache hit returns without touching the device. The key comes from
        // uartPort.getDevice(), and ConcurrentHashMap rejects a null key with
        // NullPointerException, so a port without a device fails in the lookup above.
        if (cachedType != null) {
            return cachedType;
        }
        // 读取厂商命令
        byte[] buffer = new byte[2];
        // This is a two-byte vendor read of chipTypeRegister. A negative result yields null, which
        // each public caller turns into a GPIOException.
        if (ChipSerialConfig.vendorRead(uartPort, chipTypeRegister, 0x00, 0x00, buffer) < 0) {
            return null; // 读取失败
        }

        byte deviceID = buffer[1];
        return null;
    }

    /**
     * 将 byte 型变量转换成二进制字符串
     */
    public static String byteToBinary(byte b) {
        // Masking with 0xFF stops sign extension so that bit 7 tests correctly. The loop walks the
        // mask from 0x80 down to 0x01, giving most-significant-first output that is always 8
        // characters long; for example, (byte) 0x05 gives "00000101" and (byte) -1 gives
        // "11111111".
        int value = b & 0xFF; // 强制转换为无符号int
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            sb.append(((value & (0x80 >> i)) != 0) ? "1" : "0");
        }
        return sb.toString();
    }

    /**
     * Works like byteToBinary over 16 bits, with the mask starting at 0x8000; for example, (short)
     * 0x8001 gives "1000000000000001". Here it only feeds logDebug.
     */
    public static String shortToBinary(short s) {
        int value = s & 0xFFFF; // 强制转换为无符号int（16位）
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            sb.append(((value & (0x8000 >> i)) != 0) ? "1" : "0");
        }
        return sb.toString();
    }

    /**
     * 获取当前GPIO状态列表（使能状态、输入输出模式、输出电平）
     *
     * @param gpioNumbers 总GPIO数
     */
    public static List<GPIO_Status> getGpioStatusList(UartPort uartPort, int gpioNumbers) throws GPIOException {

        // The chip type is checked before any GPIO register is read, so an unknown or unsupported
        // type throws without reading the GPIO registers.
        ChipType2 chipType = detectChipType(uartPort);
        if (chipType == null) {
            throw new GPIOException("failed to obtain chip detailed type");
        }
        if (!chipType.isSupportGPIO()) {
            throw new GPIOException("the library doesn't support gpio of the chip");
        }

        // 获取GPIO状态
        GPIO_All_Status gpioAllStatus = readGpioStatus(uartPort, chipType);
        // Enable状态
        short enableGPIOValue = gpioAllStatus.getGPIOEnable();
        // dir状态
        short dirGPIOValue = gpioAllStatus.getGPIODir();
        // val状态
        short valGPIOValue = gpioAllStatus.getGPIOVal();
        // logDebug has an empty body, but the string concatenation and shortToBinary calls still
        // run on every call.
        logDebug("#3 Enable->" + shortToBinary(enableGPIOValue));
        logDebug("#3 gpioDir->" + shortToBinary(dirGPIOValue));
        logDebug("#3 gpioVal->" + shortToBinary(valGPIOValue));

        List<GPIO_Status> gpioStatusList = new ArrayList<>();
        // gpioNumbers comes from the caller and is not checked against chipType.getGpioCount().
        // Zero or a negative count gives an empty list. Unmapped pins come back disabled, IN and
        // LOW because their bits are 0. For i of 16 or more, pinMask(i) narrows to 0, so those
        // entries read the same way.
        for (int i = 0; i < gpioNumbers; i++) {
            // A set dir bit maps to OUT and a set value bit maps to HIGH; cleared bits give IN and
            // LOW. The entry index is the loop counter, so the list is ordered by pin number.
            GPIO_Status gpioInfo = new GPIO_Status(i,
                    (enableGPIOValue & pinMask(i)) != 0,
                    ((dirGPIOValue & pinMask(i)) != 0) ? GPIO_DIR.OUT : GPIO_DIR.IN,
                    ((valGPIOValue & pinMask(i)) != 0) ? GPIO_VALUE.HIGH : GPIO_VALUE.LOW);
            gpioStatusList.add(gpioInfo);
        }

        return gpioStatusList;
    }

    // 定义一个方法，接受一个整数作为参数，返回一个short类型的值，其中第n位为1，其他位为0
    public static short pinMask(int n) {
        // The shift is done in int and then narrowed to short. For example, n = 3 gives 0x0008, n
        // = 15 gives (short) 0x8000 = -32768, and n = 16 gives 0 because the set bit is cut off;
        // Java also takes an int shift count mod 32, so n = 32 gives 1. The per-chip maps use only
        // 0–11. When the result is combined into a byte with |= or &=, it is narrowed again to the
        // low 8 bits.
        return (short) (1 << n);
    }

    // 删除设备对应的芯片型号缓存
    public static void removeChipCache(UsbDevice device) {
        // The null check is needed because ConcurrentHashMap.remove throws NullPointerException on
        // a null key. Removing a device that is not cached does nothing. After removal, the next
        // GPIO call misses the cache and reads the type register from the device again.
        if (device == null) {
            return;
        }
        chipTypeCache.remove(device);
    }

    // 调试日志，当前不输出
    private static void logDebug(String log) {
    }

    /**
     * @brief 设置指定GPIO输出电平（0/1）
     * @attention 指定GPIO必须 enable 且 dir 为 out，否则抛出异常
     */
    public static boolean setGpioValue(UartPort uartPort, int gpioNum, GPIO_VALUE gpioVal) throws GPIOException {
        // Detection, the support check and the index check all run before any GPIO register
        // access, so a bad call fails without writing anything.
        ChipType2 chipType = detectChipType(uartPort);
        if (chipType == null) {
            throw new GPIOException("failed to obtain chip detailed type");
        }

        if (!chipType.isSupportGPIO()) {
            throw new GPIOException("the library doesn't support gpio of the chip");
        }

        // The index is bounded by the chip type's GPIO count, and this check runs before the CH344
        // handoff so both paths share it.
        if (gpioNum < 0 || gpioNum >= chipType.getGpioCount()) {
            throw new GPIOException("the gpio index is invalid");
        }

        // CH344L and CH344Q delegate the whole write. The enable and direction checks below are
        // not applied to them by this method.
        if(chipType == ChipType2.CHIP_CH344L || chipType == ChipType2.CHIP_CH344Q){
            return ChipGpioAccessor.setGpioValue(uartPort, gpioNum, gpioVal);
        }

        // 读取现有GPIO状态
        GPIO_All_Status gpioAllStatus = readGpioStatus(uartPort, chipType);
        // Enable状态
        short enableGPIOValue = gpioAllStatus.getGPIOEnable();
        // Dir状态
        short dirGPIOValue = gpioAllStatus.getGPIODir();
        // Value状态
        short valGPIOValue = gpioAllStatus.getGPIOVal();

        // 是否已经enable
        if ((enableGPIOValue & pinMask(gpioNum)) == 0) {
            // Refusing here means a disabled pin or an input pin never has a level write issued
            // through this method. applyGpioValue repeats the enable and direction tests on a
            // fresh read and skips a pin that no longer passes them.
            throw new GPIOException("this gpio isn't enabled");
        }

        // dir是否为out
        if ((dirGPIOValue & pinMask(gpioNum)) == 0) {
            throw new GPIOException("this gpio's dir isn't out");
        }

        // 设置指定GPIO状态
        if (gpioVal == GPIO_VALUE.HIGH) {
            // Only the target pin's bit is changed. The other bits carry levels just read, but
            // applyGpioValue uses only the bits selected by the mask, so those other bits have no
            // effect.
            valGPIOValue |= pinMask(gpioNum);
        } else {
            valGPIOValue &= ~pinMask(gpioNum);
        }

        // The mask selects only gpioNum. For example, CH9103M pin 10 set HIGH gives mask 0x0400;
        // if enableA and dirA bit 5 are set, bitA gets 0x20 and valA gets bit 5 set. A failed
        // vendor read or write returns false instead of throwing.
        return applyGpioValue(uartPort, chipType, pinMask(gpioNum), valGPIOValue);

    }

    /**
     * 设置指定GPIO是否使能且设置输入输出模式
     */
    public static boolean configureGpio(UartPort uartPort, int gpioNum, boolean enable, GPIO_DIR direction) throws GPIOException {
        // The same detection, support and index guards as setGpioValue run first, so nothing is
        // written for an invalid request.
        ChipType2 chipType = detectChipType(uartPort);
        if (chipType == null) {
            throw new GPIOException("failed to obtain chip detailed type");
        }

        if (!chipType.isSupportGPIO()) {
            throw new GPIOException("the library doesn't support gpio of the chip");
        }
        if (gpioNum < 0 || gpioNum >= chipType.getGpioCount()) {
            throw new GPIOException("the gpio index is invalid");
        }

        // CH344L and CH344Q hand the whole configuration to ChipGpioAccessor; the mask editing
        // below covers only the vendor register chip types.
        if(chipType == ChipType2.CHIP_CH344L || chipType == ChipType2.CHIP_CH344Q){
            return ChipGpioAccessor.configureGpio(uartPort, gpioNum, enable, direction);
        }
        // 1.读取现有GPIO状态
        // 读取GPIO status
        GPIO_All_Status gpioAllStatus = readGpioStatus(uartPort, chipType);
        // Enable状态
        short gpioEnable = gpioAllStatus.getGPIOEnable();
        // Dir状态
        short gpioDir = gpioAllStatus.getGPIODir();
        // Val状态
        short gpioVal = gpioAllStatus.getGPIOVal();
        // These masks hold every pin's current enable and dir settings. As a result,
        // applyGpioConfig rewrites all mapped pins with their existing settings, and only gpioNum
        // actually changes.
        logDebug("#1 Enable->" + shortToBinary(gpioEnable));
        logDebug("#1 gpioDir->" + shortToBinary(gpioDir));
        logDebug("#1 gpioVal->" + shortToBinary(gpioVal));

        // 2.设置指定GPIO状态
        // Enable or not
        gpioEnable = (short) (enable ? (gpioEnable | pinMask(gpioNum)) : (gpioEnable & ~pinMask(gpioNum)));
        // Dir
        gpioDir = (short) (direction == GPIO_DIR.OUT ? (gpioDir | pinMask(gpioNum)) : (gpioDir & ~pinMask(gpioNum)));

        // value状态保持不变
        logDebug("#2 Enable->" + shortToBinary(gpioEnable));
        // For example, on CH9102F with gpioNum 2, enable true and OUT, bit 0x0004 is set in both
        // masks; applyGpioConfig then sets bit 4 of enableB and dirB. With enable false, the dir
        // change made above is not applied, because raw dir bits are written only for enabled
        // pins.
        logDebug("#2 gpioDir->" + shortToBinary(gpioDir));
        // The value mask is only logged. applyGpioConfig does not take it as input, and its writes
        // carry levels only for port C, passed through as read.
        logDebug("#2 gpioVal->" + shortToBinary(gpioVal));

        // 3.应用修改后的GPIO状态
        return applyGpioConfig(uartPort, chipType, gpioEnable, gpioDir);
    }

    /**
     * Returns false without throwing whenever a vendor read or write reports a negative result.
     * The two writes are separate, so a failure on the second leaves the port A and B settings
     * from the first write already sent.
     */
    private static boolean applyGpioConfig(UartPort uartPort, ChipType2 chipType, short gpioEnable, short gpioDir) throws GPIOException {
        /**
         * 重新读取GPIO enable、dir、val寄存器，
         * 按入参更新各GPIO的enable位（使能时同时更新dir位）后写回
         */
        byte[] gpiostatus = new byte[8];
        // The raw bytes are read again rather than rebuilt from the masks, so raw bits that belong
        // to no logical pin keep their hardware value when written back.
        if (ChipSerialConfig.vendorRead(uartPort, gpioEnableRegister, 0, 0, gpiostatus) < 0) {
            return false;
        }
        byte enableA = gpiostatus[0];
        byte enableB = gpiostatus[1];
        byte enableC = gpiostatus[2];

        if (ChipSerialConfig.vendorRead(uartPort, gpioInfoRegister, 0, 0, gpiostatus) < 0) {
            return false;
        }
        // The level bytes are read only to be sent back. valC goes out unchanged in the second
        // write; valA and valB are not sent by this method.
        byte dirA = gpiostatus[0];
        byte dirB = gpiostatus[1];
        byte dirC = gpiostatus[2];
        byte valA = gpiostatus[3];
        byte valB = gpiostatus[4];
        byte valC = gpiostatus[5];
        // These logs are no-ops, but they show the raw bytes before the mapping; the #5 block
        // shows them after.
        logDebug("#4 enableA->" + byteToBinary(enableA));
        logDebug("#4 enableB->" + byteToBinary(enableB));
        logDebug("#4 enableC->" + byteToBinary(enableC));
        logDebug("#4 dirA->" + byteToBinary(dirA));
        logDebug("#4 dirB->" + byteToBinary(dirB));
        logDebug("#4 dirC->" + byteToBinary(dirC));
        logDebug("#4 valA->" + byteToBinary(valA));
        logDebug("#4 valB->" + byteToBinary(valB));
        logDebug("#4 valC->" + byteToBinary(valC));

        // For each mapped pin, enabling sets the raw enable bit and copies the requested dir bit,
        // while disabling clears only the enable bit and leaves the raw dir bit as read. The
        // explicit (byte) cast is needed because the conditional yields an int, whereas |= and &=
        // narrow on their own. Each map must mirror the matching branch of readGpioStatus.
        if (chipType == ChipType2.CHIP_CH9102X) {
            // 更新 GPIO Enable 位
            if ((gpioEnable & pinMask(0)) != 0) {
                // For example, gpioEnable 0x0001 with gpioDir 0x0000 sets enableB bit 3 and clears
                // dirB bit 3, making pin 0 an enabled input.
                enableB |= pinMask(3);
                dirB = (byte) ((gpioDir & pinMask(0)) != 0 ? dirB | pinMask(3) : dirB & ~pinMask(3));
            } else {
                enableB &= ~pinMask(3);
            }
            if ((gpioEnable & pinMask(1)) != 0) {
                enableB |= pinMask(5);
                dirB = (byte) ((gpioDir & pinMask(1)) != 0 ? dirB | pinMask(5) : dirB & ~pinMask(5));
            } else {
                enableB &= ~pinMask(5);
            }
            if ((gpioEnable & pinMask(2)) != 0) {
                enableB |= pinMask(1);
                dirB = (byte) ((gpioDir & pinMask(2)) != 0 ? dirB | pinMask(1) : dirB & ~pinMask(1));
            } else {
                enableB &= ~pinMask(1);
            }
            if ((gpioEnable & pinMask(3)) != 0) {
                enableB |= pinMask(7);
                dirB = (byte) ((gpioDir & pinMask(3)) != 0 ? dirB | pinMask(7) : dirB & ~pinMask(7));
            } else {
                enableB &= ~pinMask(7);
            }
            if ((gpioEnable & pinMask(5)) != 0) {
                enableC |= pinMask(0);
                dirC = (byte) ((gpioDir & pinMask(5)) != 0 ? dirC | pinMask(0) : dirC & ~pinMask(0));
            } else {
                enableC &= ~pinMask(0);
            }
            if ((gpioEnable & pinMask(6)) != 0) {
                enableB |= pinMask(2);
                dirB = (byte) ((gpioDir & pinMask(6)) != 0 ? dirB | pinMask(2) : dirB & ~pinMask(2));
            } else {
                enableB &= ~pinMask(2);
            }
        } else if (chipType == ChipType2.CHIP_CH9102F) {
            // 更新 GPIO Enable 位
            if ((gpioEnable & pinMask(0)) != 0) {
                // On CH9102F all five pins live in port B, so the port A bytes and enableC and
                // dirC go back exactly as read.
                enableB |= pinMask(1);
                dirB = (byte) ((gpioDir & pinMask(0)) != 0 ? dirB | pinMask(1) : dirB & ~pinMask(1));
            } else {
                enableB &= ~pinMask(1);
            }
            if ((gpioEnable & pinMask(1)) != 0) {
                enableB |= pinMask(7);
                dirB = (byte) ((gpioDir & pinMask(1)) != 0 ? dirB | pinMask(7) : dirB & ~pinMask(7));
            } else {
                enableB &= ~pinMask(7);
            }
            if ((gpioEnable & pinMask(2)) != 0) {
                enableB |= pinMask(4);
                dirB = (byte) ((gpioDir & pinMask(2)) != 0 ? dirB | pinMask(4) : dirB & ~pinMask(4));
            } else {
                enableB &= ~pinMask(4);
            }
            if ((gpioEnable & pinMask(3)) != 0) {
                enableB |= pinMask(6);
                dirB = (byte) ((gpioDir & pinMask(3)) != 0 ? dirB | pinMask(6) : dirB & ~pinMask(6));
            } else {
                enableB &= ~pinMask(6);
            }
            if ((gpioEnable & pinMask(4)) != 0) {
                enableB |= pinMask(3);
                dirB = (byte) ((gpioDir & pinMask(4)) != 0 ? dirB | pinMask(3) : dirB & ~pinMask(3));
            } else {
                enableB &= ~pinMask(3);
            }
        } else if (chipType == ChipType2.CHIP_CH9103M) {
            // 更新 GPIO Enable 位
            if ((gpioEnable & pinMask(0)) != 0) {
                // CH9103M touches bytes of all three ports. Pins 2 and 8 are the two that sit in
                // port C, at bits 2 and 0.
                enableA |= pinMask(3);
                dirA = (byte) ((gpioDir & pinMask(0)) != 0 ? dirA | pinMask(3) : dirA & ~pinMask(3));
            } else {
                enableA &= ~pinMask(3);
            }
            if ((gpioEnable & pinMask(1)) != 0) {
                enableA |= pinMask(2);
                dirA = (byte) ((gpioDir & pinMask(1)) != 0 ? dirA | pinMask(2) : dirA & ~pinMask(2));
            } else {
                enableA &= ~pinMask(2);
            }
            if ((gpioEnable & pinMask(2)) != 0) {
                enableC |= pinMask(2);
                dirC = (byte) ((gpioDir & pinMask(2)) != 0 ? dirC | pinMask(2) : dirC & ~pinMask(2));
            } else {
                enableC &= ~pinMask(2);
            }
            if ((gpioEnable & pinMask(3)) != 0) {
                enableB |= pinMask(6);
                dirB = (byte) ((gpioDir & pinMask(3)) != 0 ? dirB | pinMask(6) : dirB & ~pinMask(6));
            } else {
                enableB &= ~pinMask(6);
            }
            if ((gpioEnable & pinMask(4)) != 0) {
                enableA |= pinMask(0);
                dirA = (byte) ((gpioDir & pinMask(4)) != 0 ? dirA | pinMask(0) : dirA & ~pinMask(0));
            } else {
                enableA &= ~pinMask(0);
            }
            if ((gpioEnable & pinMask(5)) != 0) {
                enableA |= pinMask(6);
                dirA = (byte) ((gpioDir & pinMask(5)) != 0 ? dirA | pinMask(6) : dirA & ~pinMask(6));
            } else {
                enableA &= ~pinMask(6);
            }
            if ((gpioEnable & pinMask(6)) != 0) {
                enableB |= pinMask(3);
                dirB = (byte) ((gpioDir & pinMask(6)) != 0 ? dirB | pinMask(3) : dirB & ~pinMask(3));
            } else {
                enableB &= ~pinMask(3);
            }
            if ((gpioEnable & pinMask(7)) != 0) {
                enableB |= pinMask(5);
                dirB = (byte) ((gpioDir & pinMask(7)) != 0 ? dirB | pinMask(5) : dirB & ~pinMask(5));
            } else {
                enableB &= ~pinMask(5);
            }
            if ((gpioEnable & pinMask(8)) != 0) {
                enableC |= pinMask(0);
                dirC = (byte) ((gpioDir & pinMask(8)) != 0 ? dirC | pinMask(0) : dirC & ~pinMask(0));
            } else {
                enableC &= ~pinMask(0);
            }
            if ((gpioEnable & pinMask(9)) != 0) {
                enableB |= pinMask(2);
                dirB = (byte) ((gpioDir & pinMask(9)) != 0 ? dirB | pinMask(2) : dirB & ~pinMask(2));
            } else {
                enableB &= ~pinMask(2);
            }
            if ((gpioEnable & pinMask(10)) != 0) {
                enableA |= pinMask(5);
                dirA = (byte) ((gpioDir & pinMask(10)) != 0 ? dirA | pinMask(5) : dirA & ~pinMask(5));
            } else {
                enableA &= ~pinMask(5);
            }
            if ((gpioEnable & pinMask(11)) != 0) {
                enableB |= pinMask(4);
                dirB = (byte) ((gpioDir & pinMask(11)) != 0 ? dirB | pinMask(4) : dirB & ~pinMask(4));
            } else {
                enableB &= ~pinMask(4);
            }
        } else if (chipType == ChipType2.CHIP_CH9101UH) {
            // 更新 GPIO Enable 位
            if ((gpioEnable & pinMask(0)) != 0) {
                // On CH9101UH, pins 0 and 1 sit in port C, pins 2–4 in port A and pin 6 in port B
                // bit 4. Logical bit 5 has no mapping and is ignored.
                enableC |= pinMask(2);
                dirC = (byte) ((gpioDir & pinMask(0)) != 0 ? dirC | pinMask(2) : dirC & ~pinMask(2));
            } else {
                enableC &= ~pinMask(2);
            }
            if ((gpioEnable & pinMask(1)) != 0) {
                enableC |= pinMask(3);
                dirC = (byte) ((gpioDir & pinMask(1)) != 0 ? dirC | pinMask(3) : dirC & ~pinMask(3));
            } else {
                enableC &= ~pinMask(3);
            }
            if ((gpioEnable & pinMask(2)) != 0) {
                enableA |= pinMask(3);
                dirA = (byte) ((gpioDir & pinMask(2)) != 0 ? dirA | pinMask(3) : dirA & ~pinMask(3));
            } else {
                enableA &= ~pinMask(3);
            }
            if ((gpioEnable & pinMask(3)) != 0) {
                enableA |= pinMask(2);
                dirA = (byte) ((gpioDir & pinMask(3)) != 0 ? dirA | pinMask(2) : dirA & ~pinMask(2));
            } else {
                enableA &= ~pinMask(2);
            }
            if ((gpioEnable & pinMask(4)) != 0) {
                enableA |= pinMask(5);
                dirA = (byte) ((gpioDir & pinMask(4)) != 0 ? dirA | pinMask(5) : dirA & ~pinMask(5));
            } else {
                enableA &= ~pinMask(5);
            }
            if ((gpioEnable & pinMask(6)) != 0) {
                enableB |= pinMask(4);
                dirB = (byte) ((gpioDir & pinMask(6)) != 0 ? dirB | pinMask(4) : dirB & ~pinMask(4));
            } else {
                enableB &= ~pinMask(4);
            }
        }

        // These post-mapping logs are no-ops; when compared with the #4 block, they show which raw
        // bits the mapping changed.
        logDebug("#5 enableA->" + byteToBinary(enableA));
        logDebug("#5 enableB->" + byteToBinary(enableB));
        logDebug("#5 enableC->" + byteToBinary(enableC));
        logDebug("#5 dirA->" + byteToBinary(dirA));
        logDebug("#5 dirB->" + byteToBinary(dirB));
        logDebug("#5 dirC->" + byteToBinary(dirC));
        logDebug("#5 valA->" + byteToBinary(valA));
        logDebug("#5 valB->" + byteToBinary(valB));
        logDebug("#5 valC->" + byteToBinary(valC));

        // 写入到GPIO enable、dir、val
        int result = ChipSerialConfig.vendorWriteWithTimeout(uartPort, gpioSetRegisterA, ((enableA & 0xFF) | (dirA & 0xFF) << 8), ((enableB & 0xFF) | (dirB & 0xFF) << 8), 2000);
        if (result < 0) {
            return false;
        }
        // Port C goes out in a separate write, sent only after the first one succeeds. dirC is the
        // low byte and valC the high byte of the first argument, and enableC forms the second.
        return ChipSerialConfig.vendorWriteWithTimeout(uartPort, gpioSetRegisterB, ((dirC & 0xFF) | ((valC & 0xFF) << 8)), (enableC & 0xFF), 2000) >= 0;
    }

    /**
     * @param gpioNum 指定GPIO序号，从0开始
     */
    public static GPIO_Status getGpioStatus(UartPort uartPort, int gpioNum) throws GPIOException {
        ChipType2 chipType = detectChipType(uartPort);
        if (chipType == null) {
            throw new GPIOException("failed to obtain chip detailed type");
        }
        if (!chipType.isSupportGPIO()) {
            throw new GPIOException("the library doesn't support gpio of the chip");
        }

        // 检查索引有效性
        if (gpioNum < 0 || gpioNum >= chipType.getGpioCount()) {
            // The index is bounded by the chip type's count. An in-range pin that has no bit
            // mapping comes back disabled, IN and LOW.
            throw new GPIOException("the gpio index is invalid");
        }

        // 读取所有GPIO状态
        GPIO_All_Status gpioAllStatus = readGpioStatus(uartPort, chipType);
        // This goes through readGpioStatus, so CH344L and CH344Q take the ChipGpioAccessor path
        // even though this method has no branch of its own.
        short gpioEnable = gpioAllStatus.getGPIOEnable();
        short gpioDir = gpioAllStatus.getGPIODir();
        short gpioVal = gpioAllStatus.getGPIOVal();

        // 特定GPIO状态
        GPIO_Status stat = new GPIO_Status(gpioNum,
                (gpioEnable & pinMask(gpioNum)) != 0,
                ((gpioDir & pinMask(gpioNum)) != 0) ? GPIO_DIR.OUT : GPIO_DIR.IN,
                ((gpioVal & pinMask(gpioNum)) != 0) ? GPIO_VALUE.HIGH : GPIO_VALUE.LOW);
        return stat;
    }

    /**
     * 获取当前GPIO值掩码
     *
     * @return 返回GPIO值掩码
     */
    public static short getGpioValueMask(UartPort uartPort) throws GPIOException {
        // Unlike the other operations, this one does not check isSupportGPIO. A type matching none
        // of the branches below returns 0.
        ChipType2 chipType = detectChipType(uartPort);
        if (chipType == null) {
            throw new GPIOException("failed to obtain chip detailed type");
        } else {
            // The detected type is logged through DebugLog on every successful lookup, unlike the
            // empty logDebug used elsewhere.
            DebugLog.log("success to get chip detailed type: " + chipType.toString());
        }
        if(chipType == ChipType2.CHIP_CH344L || chipType == ChipType2.CHIP_CH344Q){
            // For CH344L and CH344Q, the short from ChipGpioAccessor.readGpioInfo is returned
            // directly as the mask.
            return ChipGpioAccessor.readGpioInfo(uartPort);
        }
        byte[] gpiostatus = new byte[8];
        // Only the info register is read, so the mask reports pin levels regardless of whether a
        // pin is enabled or set as output.
        if (ChipSerialConfig.vendorRead(uartPort, gpioInfoRegister, 0, 0, gpiostatus) < 0) {
            throw new GPIOException("failed to obtain chip GPIO information");
        }
        byte dirA = gpiostatus[0];
        byte dirB = gpiostatus[1];
        byte dirC = gpiostatus[2];
        byte valA = gpiostatus[3];
        byte valB = gpiostatus[4];
        byte valC = gpiostatus[5];

        short retVal = 0x00;
        // The bit-to-pin pairs here must equal the val blocks of readGpioStatus. The CH9102F lines
        // are listed in a different order but use the same pairs; for example, raw valB bit 7 maps
        // to pin 1.
        if (chipType == ChipType2.CHIP_CH9102X) {
            if ((valB & pinMask(3)) != 0) retVal |= pinMask(0);
            if ((valB & pinMask(5)) != 0) retVal |= pinMask(1);
            if ((valB & pinMask(1)) != 0) retVal |= pinMask(2);
            if ((valB & pinMask(7)) != 0) retVal |= pinMask(3);
            if ((valC & pinMask(0)) != 0) retVal |= pinMask(5);
            if ((valB & pinMask(2)) != 0) retVal |= pinMask(6);
        } else if (chipType == ChipType2.CHIP_CH9102F) {
            if ((valB & pinMask(7)) != 0) retVal |= pinMask(1);
            if ((valB & pinMask(6)) != 0) retVal |= pinMask(3);
            if ((valB & pinMask(4)) != 0) retVal |= pinMask(2);
            if ((valB & pinMask(3)) != 0) retVal |= pinMask(4);
            if ((valB & pinMask(1)) != 0) retVal |= pinMask(0);
        } else if (chipType == ChipType2.CHIP_CH9103M) {
            if ((valA & pinMask(3)) != 0) retVal |= pinMask(0);
            if ((valA & pinMask(2)) != 0) retVal |= pinMask(1);
            if ((valC & pinMask(2)) != 0) retVal |= pinMask(2);
            if ((valB & pinMask(6)) != 0) retVal |= pinMask(3);
            if ((valA & pinMask(0)) != 0) retVal |= pinMask(4);
            if ((valA & pinMask(6)) != 0) retVal |= pinMask(5);
            if ((valB & pinMask(3)) != 0) retVal |= pinMask(6);
            if ((valB & pinMask(5)) != 0) retVal |= pinMask(7);
            if ((valC & pinMask(0)) != 0) retVal |= pinMask(8);
            if ((valB & pinMask(2)) != 0) retVal |= pinMask(9);
            if ((valA & pinMask(5)) != 0) retVal |= pinMask(10);
            if ((valB & pinMask(4)) != 0) retVal |= pinMask(11);
        } else if (chipType == ChipType2.CHIP_CH9101UH) {
            if ((valC & pinMask(2)) != 0) retVal |= pinMask(0);
            if ((valC & pinMask(3)) != 0) retVal |= pinMask(1);
            if ((valA & pinMask(3)) != 0) retVal |= pinMask(2);
            if ((valA & pinMask(2)) != 0) retVal |= pinMask(3);
            if ((valA & pinMask(5)) != 0) retVal |= pinMask(4);
            if ((valB & pinMask(4)) != 0) retVal |= pinMask(6);
        }

        return retVal;
    }

    /**
     * gpioMask picks the logical pins to touch and gpioValue gives their levels; bits of gpioValue
     * outside gpioMask are ignored. Returns false without throwing when a vendor read or write
     * reports a negative result.
     */
    private static boolean applyGpioValue(UartPort uartPort, ChipType2 chipType, short gpioMask, short gpioValue) throws GPIOException {
        /**
         * 重新读取GPIO enable、dir、val寄存器，
         * 对已enable且dir为out的指定GPIO更新输出电平后写回
         */
        byte[] gpiostatus = new byte[8];
        // The read is fresh, so the enable and direction tests below use the current hardware
        // state rather than the state the caller checked.
        if (ChipSerialConfig.vendorRead(uartPort, gpioEnableRegister, 0, 0, gpiostatus) < 0) {
            return false;
        }
        byte enableA = gpiostatus[0];
        byte enableB = gpiostatus[1];
        byte enableC = gpiostatus[2];

        if (ChipSerialConfig.vendorRead(uartPort, gpioInfoRegister, 0, 0, gpiostatus) < 0) {
            return false;
        }
        byte dirA = gpiostatus[0];
        byte dirB = gpiostatus[1];
        byte dirC = gpiostatus[2];
        byte valA = gpiostatus[3];
        byte valB = gpiostatus[4];
        byte valC = gpiostatus[5];
        // 日志打印
        logDebug("#6 enableA->" + byteToBinary(enableA));
        logDebug("#6 enableB->" + byteToBinary(enableB));
        logDebug("#6 enableC->" + byteToBinary(enableC));
        logDebug("#6 dirA->" + byteToBinary(dirA));
        logDebug("#6 dirB->" + byteToBinary(dirB));
        logDebug("#6 dirC->" + byteToBinary(dirC));
        logDebug("#6 valA->" + byteToBinary(valA));
        logDebug("#6 valB->" + byteToBinary(valB));
        logDebug("#6 valC->" + byteToBinary(valC));

        // 计算新值
        byte bitA = 0x00;
        // bitA, bitB and bitC collect the raw bits of pins that pass all three tests: selected by
        // gpioMask, enabled, and set as output. A pin that fails any test adds no bit and leaves
        // its level byte as read.
        byte bitB = 0x00;
        byte bitC = 0x00;
        // Each nested conditional tests gpioMask first, then the enable bit, then the dir bit, and
        // the innermost choice sets or clears the level. For example, on CH9102X with gpioMask
        // 0x0001 and gpioValue 0x0001, if enableB and dirB both have bit 3 set, bitB becomes 0x08
        // and valB gets bit 3. If dirB bit 3 is clear, bitB stays 0 and valB is unchanged.
        if (chipType == ChipType2.CHIP_CH9102X) {
            bitB |= ((gpioMask & pinMask(0)) != 0 ? ((enableB & pinMask(3)) != 0 ? ((dirB & pinMask(3)) != 0 ? pinMask(3) : 0x00) : 0x00) : 0x00);
            valB = (byte) ((gpioMask & pinMask(0)) != 0 ? (((enableB & pinMask(3)) != 0 ? ((dirB & pinMask(3)) != 0 ? ((gpioValue & pinMask(0)) != 0 ? valB | pinMask(3) : valB & ~pinMask(3)) : valB) : valB)) : valB);
            bitB |= ((gpioMask & pinMask(1)) != 0 ? ((enableB & pinMask(5)) != 0 ? ((dirB & pinMask(5)) != 0 ? pinMask(5) : 0x00) : 0x00) : 0x00);
            valB = (byte) ((gpioMask & pinMask(1)) != 0 ? (((enableB & pinMask(5)) != 0 ? ((dirB & pinMask(5)) != 0 ? (((gpioValue & pinMask(1)) != 0 ? (valB | pinMask(5)) : (valB & ~pinMask(5)))) : valB) : valB)) : valB);
            bitB |= ((gpioMask & pinMask(2)) != 0 ? ((enableB & pinMask(1)) != 0 ? ((dirB & pinMask(1)) != 0 ? pinMask(1) : 0x00) : 0x00) : 0x00);
            valB = (byte) ((gpioMask & pinMask(2)) != 0 ? (((enableB & pinMask(1)) != 0 ? ((dirB & pinMask(1)) != 0 ? (((gpioValue & pinMask(2)) != 0 ? (valB | pinMask(1)) : (valB & ~pinMask(1)))) : valB) : valB)) : valB);
            bitB |= ((gpioMask & pinMask(3)) != 0 ? ((enableB & pinMask(7)) != 0 ? ((dirB & pinMask(7)) != 0 ? pinMask(7) : 0x00) : 0x00) : 0x00);
            valB = (byte) ((gpioMask & pinMask(3)) != 0 ? (((enableB & pinMask(7)) != 0 ? ((dirB & pinMask(7)) != 0 ? (((gpioValue & pinMask(3)) != 0 ? (valB | pinMask(7)) : (valB & ~pinMask(7)))) : valB) : valB)) : valB);

            // On CH9102X, pin 5 sits in port C bit 0, so it updates bitC and valC instead of the
            // port B bytes.
            bitC |= ((gpioMask & pinMask(5)) != 0 ? ((enableC & pinMask(0)) != 0 ? ((dirC & pinMask(0)) != 0 ? pinMask(0) : 0x00) : 0x00) : 0x00);
            valC = (byte) ((gpioMask & pinMask(5)) != 0 ? (((enableC & pinMask(0)) != 0 ? ((dirC & pinMask(0)) != 0 ? (((gpioValue & pinMask(5)) != 0 ? (valC | pinMask(0)) : (valC & ~pinMask(0)))) : valC) : valC)) : valC);

            bitB |= ((gpioMask & pinMask(6)) != 0 ? ((enableB & pinMask(2)) != 0 ? ((dirB & pinMask(2)) != 0 ? pinMask(2) : 0x00) : 0x00) : 0x00);
            valB = (byte) ((gpioMask & pinMask(6)) != 0 ? (((enableB & pinMask(2)) != 0 ? ((dirB & pinMask(2)) != 0 ? (((gpioValue & pinMask(6)) != 0 ? (valB | pinMask(2)) : (valB & ~pinMask(2)))) : valB) : valB)) : valB);

        } else if (chipType == ChipType2.CHIP_CH9102F) {
            // On CH9102F, all five pins are tested and changed in port B only; valA and valC stay
            // as read.
            bitB |= ((gpioMask & pinMask(0)) != 0 ? ((enableB & pinMask(1)) != 0 ? ((dirB & pinMask(1)) != 0 ? pinMask(1) : 0x00) : 0x00) : 0x00);
            valB = (byte) ((gpioMask & pinMask(0)) != 0 ? (((enableB & pinMask(1)) != 0 ? ((dirB & pinMask(1)) != 0 ? (((gpioValue & pinMask(0)) != 0 ? (valB | pinMask(1)) : (valB & ~pinMask(1)))) : valB) : valB)) : valB);

            bitB |= ((gpioMask & pinMask(1)) != 0 ? ((enableB & pinMask(7)) != 0 ? ((dirB & pinMask(7)) != 0 ? pinMask(7) : 0x00) : 0x00) : 0x00);
            valB = (byte) ((gpioMask & pinMask(1)) != 0 ? (((enableB & pinMask(7)) != 0 ? ((dirB & pinMask(7)) != 0 ? (((gpioValue & pinMask(1)) != 0 ? (valB | pinMask(7)) : (valB & ~pinMask(7)))) : valB) : valB)) : valB);

            bitB |= ((gpioMask & pinMask(2)) != 0 ? ((enableB & pinMask(4)) != 0 ? ((dirB & pinMask(4)) != 0 ? pinMask(4) : 0x00) : 0x00) : 0x00);
            valB = (byte) ((gpioMask & pinMask(2)) != 0 ? (((enableB & pinMask(4)) != 0 ? ((dirB & pinMask(4)) != 0 ? (((gpioValue & pinMask(2)) != 0 ? (valB | pinMask(4)) : (valB & ~pinMask(4)))) : valB) : valB)) : valB);

            bitB |= ((gpioMask & pinMask(3)) != 0 ? ((enableB & pinMask(6)) != 0 ? ((dirB & pinMask(6)) != 0 ? pinMask(6) : 0x00) : 0x00) : 0x00);
            valB = (byte) ((gpioMask & pinMask(3)) != 0 ? (((enableB & pinMask(6)) != 0 ? ((dirB & pinMask(6)) != 0 ? (((gpioValue & pinMask(3)) != 0 ? (valB | pinMask(6)) : (valB & ~pinMask(6)))) : valB) : valB)) : valB);

            bitB |= ((gpioMask & pinMask(4)) != 0 ? ((enableB & pinMask(3)) != 0 ? ((dirB & pinMask(3)) != 0 ? pinMask(3) : 0x00) : 0x00) : 0x00);
            valB = (byte) ((gpioMask & pinMask(4)) != 0 ? (((enableB & pinMask(3)) != 0 ? ((dirB & pinMask(3)) != 0 ? (((gpioValue & pinMask(4)) != 0 ? (valB | pinMask(3)) : (valB & ~pinMask(3)))) : valB) : valB)) : valB);
        } else if (chipType == ChipType2.CHIP_CH9103M) {
            // CH9103M uses all three ports, with each pin tested against the enable and dir bits
            // of its own port.
            bitA |= ((gpioMask & pinMask(0)) != 0 ? ((enableA & pinMask(3)) != 0 ? ((dirA & pinMask(3)) != 0 ? pinMask(3) : 0x00) : 0x00) : 0x00);
            valA = (byte) ((gpioMask & pinMask(0)) != 0 ? (((enableA & pinMask(3)) != 0 ? ((dirA & pinMask(3)) != 0 ? (((gpioValue & pinMask(0)) != 0) ? (valA | pinMask(3)) : (valA & ~pinMask(3))) : valA) : valA)) : valA);

            bitA |= ((gpioMask & pinMask(1)) != 0 ? ((enableA & pinMask(2)) != 0 ? ((dirA & pinMask(2)) != 0 ? pinMask(2) : 0x00) : 0x00) : 0x00);
            valA = (byte) ((gpioMask & pinMask(1)) != 0 ? (((enableA & pinMask(2)) != 0 ? ((dirA & pinMask(2)) != 0 ? (((gpioValue & pinMask(1)) != 0) ? (valA | pinMask(2)) : (valA & ~pinMask(2))) : valA) : valA)) : valA);

            bitC |= ((gpioMask & pinMask(2)) != 0 ? ((enableC & pinMask(2)) != 0 ? ((dirC & pinMask(2)) != 0 ? pinMask(2) : 0x00) : 0x00) : 0x00);
            valC = (byte) ((gpioMask & pinMask(2)) != 0 ? (((enableC & pinMask(2)) != 0 ? ((dirC & pinMask(2)) != 0 ? (((gpioValue & pinMask(2)) != 0) ? (valC | pinMask(2)) : (valC & ~pinMask(2))) : valC) : valC)) : valC);

            bitB |= ((gpioMask & pinMask(3)) != 0 ? ((enableB & pinMask(6)) != 0 ? ((dirB & pinMask(6)) != 0 ? pinMask(6) : 0x00) : 0x00) : 0x00);
            valB = (byte) ((gpioMask & pinMask(3)) != 0 ? (((enableB & pinMask(6)) != 0 ? ((dirB & pinMask(6)) != 0 ? (((gpioValue & pinMask(3)) != 0) ? (valB | pinMask(6)) : (valB & ~pinMask(6))) : valB) : valB)) : valB);

            bitA |= ((gpioMask & pinMask(4)) != 0 ? ((enableA & pinMask(0)) != 0 ? ((dirA & pinMask(0)) != 0 ? pinMask(0) : 0x00) : 0x00) : 0x00);
            valA = (byte) ((gpioMask & pinMask(4)) != 0 ? (((enableA & pinMask(0)) != 0 ? ((dirA & pinMask(0)) != 0 ? (((gpioValue & pinMask(4)) != 0) ? (valA | pinMask(0)) : (valA & ~pinMask(0))) : valA) : valA)) : valA);

            bitA |= ((gpioMask & pinMask(5)) != 0 ? ((enableA & pinMask(6)) != 0 ? ((dirA & pinMask(6)) != 0 ? pinMask(6) : 0x00) : 0x00) : 0x00);
            valA = (byte) ((gpioMask & pinMask(5)) != 0 ? (((enableA & pinMask(6)) != 0 ? ((dirA & pinMask(6)) != 0 ? (((gpioValue & pinMask(5)) != 0) ? (valA | pinMask(6)) : (valA & ~pinMask(6))) : valA) : valA)) : valA);

            bitB |= ((gpioMask & pinMask(6)) != 0 ? ((enableB & pinMask(3)) != 0 ? ((dirB & pinMask(3)) != 0 ? pinMask(3) : 0x00) : 0x00) : 0x00);
            valB = (byte) ((gpioMask & pinMask(6)) != 0 ? (((enableB & pinMask(3)) != 0 ? ((dirB & pinMask(3)) != 0 ? (((gpioValue & pinMask(6)) != 0) ? (valB | pinMask(3)) : (valB & ~pinMask(3))) : valB) : valB)) : valB);

            bitB |= ((gpioMask & pinMask(7)) != 0 ? ((enableB & pinMask(5)) != 0 ? ((dirB & pinMask(5)) != 0 ? pinMask(5) : 0x00) : 0x00) : 0x00);
            valB = (byte) ((gpioMask & pinMask(7)) != 0 ? (((enableB & pinMask(5)) != 0 ? ((dirB & pinMask(5)) != 0 ? (((gpioValue & pinMask(7)) != 0) ? (valB | pinMask(5)) : (valB & ~pinMask(5))) : valB) : valB)) : valB);

            bitC |= ((gpioMask & pinMask(8)) != 0 ? (((enableC & pinMask(0)) != 0 ? ((dirC & pinMask(0)) != 0 ? pinMask(0) : 0x00) : 0x00)) : 0x00);
            valC = (byte) ((gpioMask & pinMask(8)) != 0 ? (((enableC & pinMask(0)) != 0 ? ((dirC & pinMask(0)) != 0 ? (((gpioValue & pinMask(8)) != 0) ? (valC | pinMask(0)) : (valC & ~pinMask(0))) : valC) : valC)) : valC);

            bitB |= ((gpioMask & pinMask(9)) != 0 ? ((enableB & pinMask(2)) != 0 ? ((dirB & pinMask(2)) != 0 ? pinMask(2) : 0x00) : 0x00) : 0x00);
            valB = (byte) ((gpioMask & pinMask(9)) != 0 ? (((enableB & pinMask(2)) != 0 ? ((dirB & pinMask(2)) != 0 ? (((gpioValue & pinMask(9)) != 0) ? (valB | pinMask(2)) : (valB & ~pinMask(2))) : valB) : valB)) : valB);

            bitA |= ((gpioMask & pinMask(10)) != 0 ? ((enableA & pinMask(5)) != 0 ? (((dirA & pinMask(5)) != 0) ? pinMask(5) : 0x00) : 0x00) : 0x00);
            valA = (byte) ((gpioMask & pinMask(10)) != 0 ? (((enableA & pinMask(5)) != 0 ? (((dirA & pinMask(5)) != 0) ? (((gpioValue & pinMask(10)) != 0) ? (valA | pinMask(5)) : (valA & ~pinMask(5))) : valA) : valA)) : valA);

            bitB |= ((gpioMask & pinMask(11)) != 0 ? ((enableB & pinMask(4)) != 0 ? (((dirB & pinMask(4)) != 0) ? pinMask(4) : 0x00) : 0x00) : 0x00);
            valB = (byte) ((gpioMask & pinMask(11)) != 0 ? (((enableB & pinMask(4)) != 0 ? (((dirB & pinMask(4)) != 0) ? (((gpioValue & pinMask(11)) != 0) ? (valB | pinMask(4)) : (valB & ~pinMask(4))) : valB) : valB)) : valB);
        } else if (chipType == ChipType2.CHIP_CH9101UH) {
            // On CH9101UH, pins 0 and 1 update port C, pins 2–4 update port A, and pin 6 updates
            // port B; logical bit 5 is never examined.
            bitC |= ((gpioMask & pinMask(0)) != 0 ? ((enableC & pinMask(2)) != 0 ? (((dirC & pinMask(2)) != 0) ? pinMask(2) : 0x00) : 0x00) : 0x00);
            valC = (byte) ((gpioMask & pinMask(0)) != 0 ? (((enableC & pinMask(2)) != 0 ? (((dirC & pinMask(2)) != 0) ? (((gpioValue & pinMask(0)) != 0) ? (valC | pinMask(2)) : (valC & ~pinMask(2))) : valC) : valC)) : valC);

            bitC |= ((gpioMask & pinMask(1)) != 0 ? ((enableC & pinMask(3)) != 0 ? (((dirC & pinMask(3)) != 0) ? pinMask(3) : 0x00) : 0x00) : 0x00);
            valC = (byte) ((gpioMask & pinMask(1)) != 0 ? (((enableC & pinMask(3)) != 0 ? (((dirC & pinMask(3)) != 0) ? (((gpioValue & pinMask(1)) != 0) ? (valC | pinMask(3)) : (valC & ~pinMask(3))) : valC) : valC)) : valC);

            bitA |= ((gpioMask & pinMask(2)) != 0 ? ((enableA & pinMask(3)) != 0 ? (((dirA & pinMask(3)) != 0) ? pinMask(3) : 0x00) : 0x00) : 0x00);
            valA = (byte) ((gpioMask & pinMask(2)) != 0 ? (((enableA & pinMask(3)) != 0 ? (((dirA & pinMask(3)) != 0) ? (((gpioValue & pinMask(2)) != 0) ? (valA | pinMask(3)) : (valA & ~pinMask(3))) : valA) : valA)) : valA);

            bitA |= ((gpioMask & pinMask(3)) != 0 ? ((enableA & pinMask(2)) != 0 ? (((dirA & pinMask(2)) != 0) ? pinMask(2) : 0x00) : 0x00) : 0x00);
            valA = (byte) ((gpioMask & pinMask(3)) != 0 ? (((enableA & pinMask(2)) != 0 ? (((dirA & pinMask(2)) != 0) ? (((gpioValue & pinMask(3)) != 0) ? (valA | pinMask(2)) : (valA & ~pinMask(2))) : valA) : valA)) : valA);

            bitA |= ((gpioMask & pinMask(4)) != 0 ? ((enableA & pinMask(5)) != 0 ? (((dirA & pinMask(5)) != 0) ? pinMask(5) : 0x00) : 0x00) : 0x00);
            valA = (byte) ((gpioMask & pinMask(4)) != 0 ? (((enableA & pinMask(5)) != 0 ? (((dirA & pinMask(5)) != 0) ? (((gpioValue & pinMask(4)) != 0) ? (valA | pinMask(5)) : (valA & ~pinMask(5))) : valA) : valA)) : valA);

            bitB |= ((gpioMask & pinMask(6)) != 0 ? ((enableB & pinMask(4)) != 0 ? (((dirB & pinMask(4)) != 0) ? pinMask(4) : 0x00) : 0x00) : 0x00);
            valB = (byte) ((gpioMask & pinMask(6)) != 0 ? (((enableB & pinMask(4)) != 0 ? (((dirB & pinMask(4)) != 0) ? (((gpioValue & pinMask(6)) != 0) ? (valB | pinMask(4)) : (valB & ~pinMask(4))) : valB) : valB)) : valB);
        }
        // These logs are no-ops, but their arguments are still evaluated.
        logDebug("#7 bitA->" + byteToBinary(bitA));
        logDebug("#7 bitB->" + byteToBinary(bitB));
        logDebug("#7 bitC->" + byteToBinary(dirC));
        logDebug("#7 valA->" + byteToBinary(valA));
        logDebug("#7 valB->" + byteToBinary(valB));
        logDebug("#7 valC->" + byteToBinary(valC));

        // 写入GPIO设置寄存器
        int result = ChipSerialConfig.vendorWriteWithTimeout(uartPort, gpioWriteRegister, ((bitA & 0xFF) | (valA & 0xFF) << 8), ((bitB & 0xFF) | (valB & 0xFF) << 8), 2000);
        if (result < 0) {
            return false;
        }

        // Port C's updated valC reaches the chip through gpioSetRegisterB, sent together with dirC
        // and enableC as read and in the same layout as in applyGpioConfig. This write is sent
        // only if the first one succeeded.
        return ChipSerialConfig.vendorWriteWithTimeout(uartPort, gpioSetRegisterB, ((dirC & 0xFF) | ((valC & 0xFF) << 8)), (enableC & 0xFF), 2000) >= 0;
    }

    /**
     * 获取芯片支持的GPIO数量
     *
     * @return 支持的GPIO数量
     */
    public static int getGpioCount(UartPort uartPort) throws GPIOException {
        // The count comes from the detected chip type, after the same null and support checks as
        // the other operations.
        ChipType2 chipType = detectChipType(uartPort);
        if (chipType == null) {
            throw new GPIOException("failed to obtain chip detailed type");
        }
        if (!chipType.isSupportGPIO()) {
            throw new GPIOException("the library doesn't support gpio of the chip");
        }
        return chipType.getGpioCount();
    }

    public static boolean isGpioSupported(UartPort uartPort) throws GPIOException {
        // An unknown type throws instead of returning false, so callers must handle GPIOException
        // even for this yes/no query.
        ChipType2 chipType = detectChipType(uartPort);
        if (chipType == null) {
            throw new GPIOException("unknown chip detailed type");
        }
        return chipType.isSupportGPIO();
    }
}
