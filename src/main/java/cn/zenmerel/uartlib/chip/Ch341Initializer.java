package cn.zenmerel.uartlib.chip;

import cn.zenmerel.uartlib.chipImpl.type.ChipType2;
import cn.zenmerel.uartlib.transfer.UartPort;

/**
 * CH341芯片初始化工具
 *
 * 通过控制传输对CH341芯片进行初始化配置
 */
public class Ch341Initializer {

    // 控制传输请求码
    public static final int REG_ADDR_161 = 161;
    public static final int REG_ADDR_95 = 95;      // 读取请求
    public static final int REG_ADDR_154 = 154;    // 写入请求
    public static final int REG_ADDR_149 = 149;    // 读取请求
    public static final int REG_ADDR_164 = 164;

    public static final int REG_VALUE_192 = 192;   // 0xC0

    public static final int REG_VALUE_64 = 64;     // 0x40

    /**
     * 初始化CH341芯片
     *
     * 执行设备初始化的完整序列操作
     *
     * @param uartPort UART通道
     * @return true表示初始化成功，false表示失败
     */
    public static boolean initialize(UartPort uartPort) {
        // Each read asks for 2 bytes. The bytes read back are never inspected, only the length.
        byte[] buffer = new byte[2];

        // 1. REG 161 写 0
        ChipSerialConfig.vendorWrite(uartPort, REG_ADDR_161, 0, 0);

        // 2. REG 95 读 2 bytes
        int readLen = ChipSerialConfig.vendorRead(
            uartPort, REG_ADDR_95, 0, 0, buffer);
        // Only the reads decide failure; the results of the writes are not checked.
        if (readLen < 0) {
            return false;
        }

        // 3. 写配置寄存器并读取状态
        // REG 154 - 0x1312
        ChipSerialConfig.vendorWrite(uartPort, REG_ADDR_154, 0x1312, 0xD982);

        // REG 154 - 0x0F2C
        ChipSerialConfig.vendorWrite(uartPort, REG_ADDR_154, 0x0F2C, 0x0004);

        // REG 149 - 0x2518 读 2 bytes
        readLen = ChipSerialConfig.vendorRead(
            uartPort, REG_ADDR_149, 0x2518, 0, buffer);
        if (readLen < 0) {
            return false;
        }

        // REG 154 - 0x2727
        ChipSerialConfig.vendorWrite(uartPort, REG_ADDR_154, 0x2727, 0x0000);

        // 4. REG 164 写 0xff
        ChipSerialConfig.vendorWrite(uartPort, REG_ADDR_164, 0xFF, 0);

        // True only means both reads returned a non-negative length.
        return true;
    }

    /**
     * 判断是否需要初始化并执行初始化
     *
     * @param uartPort UART通道
     * @return true表示初始化成功或无需初始化，false表示初始化失败
     */
    public static boolean initIfNeeded(UartPort uartPort) {
        // 检查芯片类型是否为CH341
        if (uartPort.getChip().getChipType() == ChipType2.CHIP_CH341) {
            // Other chip types need no setup, so they count as success.
            return initialize(uartPort);
        }
        return true;
    }
}
