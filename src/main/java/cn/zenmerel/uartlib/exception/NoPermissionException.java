/*
 * Checked exception with a single message constructor and no extra state.
 */
package cn.zenmerel.uartlib.exception;

public class NoPermissionException extends Exception {

    public NoPermissionException(String message) {
        super(message);
    }
}
