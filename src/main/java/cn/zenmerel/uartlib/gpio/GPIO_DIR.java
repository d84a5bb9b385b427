/*
 * Enum with two constants, IN then OUT, so ordinal 0 is IN.
 */
package cn.zenmerel.uartlib.gpio;

public enum GPIO_DIR {
    IN, OUT
}
