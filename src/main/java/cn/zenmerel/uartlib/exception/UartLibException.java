/*
 * Checked exception with only a message constructor; it adds no fields.
 */
package cn.zenmerel.uartlib.exception;

public class UartLibException extends Exception {

    public UartLibException(String message) {
        super(message);
    }
}
