/*
 * Checked exception holding just a message, passed unchanged to Exception.
 */
package cn.zenmerel.uartlib.exception;

public class GPIOException extends Exception {

    public GPIOException(String message) {
        super(message);
    }
}
