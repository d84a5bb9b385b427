/*
 * Checked exception with a text message, thrown by the CH9140 manager or passed to OnError.
 */
package cn.zenmerel.ch9140lib.exception;

public class CH9140LibException extends Exception {

    public CH9140LibException(String message) {
        super(message);
    }
}
