/*
 * Checked exception that carries only a message string; callers must catch or declare it.
 */
package cn.zenmerel.uartlib.exception;

public class ChipException extends Exception {

    public ChipException(String message) {
        super(message);
    }
}
