package cn.zenmerel.uartlib.chipImpl.type;

/**
 * 芯片类型
 */
public enum ChipType2 {
    /**
     * CH340/CH341 系列芯片
     */
    CHIP_CH341(false, 0, "CH340/CH341"),
    /**
     * CH342F 串口芯片
     */
    CHIP_CH342F(false, 0, "CH342F"),
    /**
     * CH342K 串口芯片
     */
    CHIP_CH342K(false, 0, "CH342K"),
    /**
     * CH342GJ 串口芯片
     */
    CHIP_CH342GJ(false, 0, "CH342GJ"),
    /**
     * CH343GP 串口芯片
     */
    CHIP_CH343GP(false, 0, "CH343GP"),
    /**
     * CH343G_AUTOBAUD 串口芯片
     */
    CHIP_CH343G_AUTOBAUD(false, 0, "CH343G_AUTOBAUD"),
    /**
     * CH343K 串口芯片
     */
    CHIP_CH343K(false, 0, "CH343K"),
    /**
     * CH343J 串口芯片
     */
    CHIP_CH343J(false, 0, "CH343J"),
    /**
     * CH344L 串口芯片
     */
    CHIP_CH344L(true, 12, "CH344L"),
    /**
     * CH344Q 串口芯片
     */
    CHIP_CH344Q(true, 16, "CH344Q"),
    /**
     * CH347T 串口芯片
     */
    CHIP_CH347T(false, 0, "CH347T"),
    /**
     * CH9101U 串口芯片
     */
    CHIP_CH9101U(true, 7, "CH9101U"),
    /**
     * CH9101H 串口芯片
     */
    CHIP_CH9101H(true, 7, "CH9101H"),
    /**
     * CH9101UH 串口芯片
     */
    CHIP_CH9101UH(true, 7, "CH9101UH"),
    /**
     * CH9101RY 串口芯片
     */
    CHIP_CH9101RY(true, 4, "CH9101RY"),
    /**
     * CH9101N 串口芯片
     */
    CHIP_CH9101N(false, 6, "CH9101N"),
    /**
     * CH9102F 串口芯片
     */
    CHIP_CH9102F(true, 5, "CH9102F"),
    /**
     * CH9102X 串口芯片
     */
    CHIP_CH9102X(true, 7, "CH9102X"),
    /**
     * CH9103M 串口芯片
     */
    CHIP_CH9103M(true, 12, "CH9103M"),
    /**
     * CH9104L 串口芯片
     */
    CHIP_CH9104L(true, 24, "CH9104L"),
    /**
     * CH9143 芯片
     */
    CHIP_CH9143(false, 0, "CH9143");

    /**
     * Display name passed as the third constructor argument, returned unchanged by getDescription.
     */
    String description;
    /**
     * Never assigned by the constructor, so it stays 0 for every constant.
     */
    int serialCount;
    /**
     * Public and mutable; any writer changes the flag for every user of that constant, since enum
     * constants are shared.
     */
    public boolean supportGPIO;
    int gpioCount;

    /**
     * Argument order is (supportGPIO, gpioCount, desc); a count may be nonzero while supportGPIO
     * is false, as with CH9101N (false, 6).
     */
    ChipType2(boolean supportGPIO, int gpioCount, String desc) {
        this.description = desc;
        this.supportGPIO = supportGPIO;
        this.gpioCount = gpioCount;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Returns the declared count even when isSupportGPIO() is false, so callers should check the
     * flag first.
     */
    public int getGpioCount() {
        return gpioCount;
    }

    public boolean isSupportGPIO() {
        return supportGPIO;
    }
}
