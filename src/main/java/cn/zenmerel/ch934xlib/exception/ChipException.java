/*
 * Checked exception that carries only a detail message.
 */
package cn.zenmerel.ch934xlib.exception;

public class ChipException extends Exception {

    public ChipException(String message) {
        super(message);
    }
}
