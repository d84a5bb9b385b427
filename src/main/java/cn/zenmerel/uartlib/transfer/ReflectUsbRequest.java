/*
 * A UsbRequest whose queue first writes the buffer and length into the platform class's private
 * mBuffer and mLength fields by reflection, then runs the normal queue. Any reflection failure,
 * such as a missing field, is rethrown as RuntimeException before anything is queued.
 */
package cn.zenmerel.uartlib.transfer;

import android.hardware.usb.UsbRequest;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;

public class ReflectUsbRequest extends UsbRequest {
    static final String BUFFER_FIELD = "mBuffer";
    static final String LENGTH_FIELD = "mLength";

    @Override
    public boolean queue(ByteBuffer buffer, int length) {
        // try to set mBuffer and mLength via reflection
        try {
            Field bufferField = UsbRequest.class.getDeclaredField(BUFFER_FIELD);
            Field lengthField = UsbRequest.class.getDeclaredField(LENGTH_FIELD);
            bufferField.setAccessible(true);
            lengthField.setAccessible(true);
            bufferField.set(this, buffer);
            lengthField.set(this, length);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return super.queue(buffer, length);
    }

}
