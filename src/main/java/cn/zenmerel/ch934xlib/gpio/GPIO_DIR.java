package cn.zenmerel.ch934xlib.gpio;

/**
 * GPIO direction; value is the bit written to the chip's direction mask (1 = output).
 */
public enum GPIO_DIR {
    IN(0),
    OUT(1);

    /**
     * Always 0 or 1, the bit for a single pin.
     */
    private final int value;

    GPIO_DIR(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
