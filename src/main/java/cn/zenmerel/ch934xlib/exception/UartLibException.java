package cn.zenmerel.ch934xlib.exception;

/**
 * Carries a message only; no cause is attached.
 */
public class UartLibException extends Exception {

    /**
     * Creates an {@link java.lang.Exception} with {@code message}.
     *
     * @param message the detail message of this exception.
     */
    public UartLibException(String message) {
        super(message);
    }
}
