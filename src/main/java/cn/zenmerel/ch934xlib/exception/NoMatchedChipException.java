/*
 * Checked exception carrying only a message; extends Exception, not ChipException.
 */
package cn.zenmerel.ch934xlib.exception;

public class NoMatchedChipException extends Exception {

    public NoMatchedChipException(String message) {
        super(message);
    }
}
