/*
 * Enum with two constants, LOW then HIGH, so ordinal 0 is LOW.
 */
package cn.zenmerel.uartlib.gpio;

public enum GPIO_VALUE {
    LOW, HIGH
}
