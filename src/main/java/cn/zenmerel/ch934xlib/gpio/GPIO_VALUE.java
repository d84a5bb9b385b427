package cn.zenmerel.ch934xlib.gpio;

/**
 * GPIO level; value is the bit written to and read from the chip's level mask (1 = high).
 */
public enum GPIO_VALUE {
    LOW(0),
    HIGH(1);

    /**
     * Always 0 or 1, the bit for a single pin.
     */
    private final int value;

    GPIO_VALUE(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
