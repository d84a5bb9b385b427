/*
 * The three line error kinds for which a driver's mapErrorCode reports a count.
 */
package cn.zenmerel.uartlib.chipImpl;

public enum SerialErrorType {
    OVERRUN, PARITY, FRAME
}
