/*
 * Extends UsbRequest so that queue(ByteBuffer, int) first stores the buffer and length in
 * UsbRequest's private mBuffer and mLength fields by reflection, then calls the platform queue.
 * Any reflection failure is rethrown as a RuntimeException instead of returning false.
 */
package cn.zenmerel.ch934xlib.transfer;

import android.hardware.usb.UsbRequest;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;

public class ReflectiveUsbRequest extends UsbRequest {
    final static String BUFFER_FIELD = "mBuffer";
    final static String  LENGTH_FIELD = "mLength";
    @Override
    public boolean queue(ByteBuffer buffer, int length) {
        try {
            Field bufferField = UsbRequest.class.getDeclaredField(BUFFER_FIELD);
            Field lengthField = UsbRequest.class.getDeclaredField(LENGTH_FIELD);
            bufferField.setAccessible(true);
            lengthField.setAccessible(true);
            bufferField.set(this, buffer);
            lengthField.set(this, length);
        } catch (Exception e) {
            throw  new RuntimeException(e);
        }
        return super.queue(buffer, length);
    }
}
