// Stands in for the kernel side of UsbRequest: a queued IN request is filled from the chip model
// as data arrives and then returned by requestWait (its buffer's position is the byte count, as
// after a real dequeue); an OUT request hands its bytes to the model at once; cancel completes it.
package cn.zenmerel.stubs.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;

@Implements(UsbRequest.class)
public class ShadowUsbTransferRequest {
    @RealObject
    private UsbRequest realRequest;
    private ChipModel model;
    private UsbEndpoint endpoint;

    @Implementation
    protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
        ShadowUsbConnection shadow = Shadow.extract(connection);
        this.model = shadow.model();
        this.endpoint = endpoint;
        ReflectionHelpers.setField(realRequest, "mEndpoint", endpoint);
        ReflectionHelpers.setField(realRequest, "mConnection", connection);
        // Always true, unlike Android, where a failed native setup returns false.
        return true;
    }

    @Implementation
    protected boolean queue(ByteBuffer buffer, int length) {
        ByteBuffer view = buffer.duplicate();
        view.clear().limit(Math.min(length, view.capacity()));
        return queue(buffer, view);
    }

    @Implementation
    protected boolean queue(ByteBuffer buffer) {
        return queue(buffer, buffer.duplicate());
    }

    private boolean queue(ByteBuffer buffer, ByteBuffer view) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
            model.queue(realRequest, endpoint.getAddress(), buffer, view);
        } else {
            byte[] data = new byte[view.remaining()];
            view.get(data);
            if (model.refuses(data)) {
                return false;
            }
            model.out(endpoint.getAddress(), data, data.length);
            buffer.position(view.position());
            model.complete(realRequest);
        }
        return true;
    }

    @Implementation
    protected boolean cancel() {
        return model != null && model.cancel(realRequest);
    }

    @Implementation
    protected void close() {
        cancel();
    }
}
