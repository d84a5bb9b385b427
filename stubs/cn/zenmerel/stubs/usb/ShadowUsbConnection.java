// Stands in for the USB host stack under UsbDeviceConnection: hands every control and bulk
// transfer of a connection, and the completions requestWait waits for, to the chip model of the
// device the connection was opened on (see UsbBus).
package cn.zenmerel.stubs.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeoutException;

@Implements(UsbDeviceConnection.class)
public class ShadowUsbConnection {
    @RealObject
    private UsbDeviceConnection realConnection;
    private ChipModel model;

    /** The model of this connection's device, opened on first use. */
    synchronized ChipModel model() {
        if (model == null) {
            UsbDevice device = ReflectionHelpers.getField(realConnection, "mDevice");
            model = UsbBus.modelOf(device);
            model.open();
        }
        return model;
    }

    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        // Always true here, whatever force says, while Android's claimInterface returns false when
        // the interface cannot be claimed.
        return true;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface intf) {
        // Likewise always true, where Android reports a failed release as false.
        return true;
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer,
                                  int length, int timeout) {
        // The timeout is ignored in this stub; Android hands it to the host stack, which gives up
        // on the transfer when it runs out.
        return model().control(requestType, request, value, index, buffer, length);
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer,
                                  int offset, int length, int timeout) {
        byte[] data = new byte[length];
        System.arraycopy(buffer, offset, data, 0, length);
        int result = model().control(requestType, request, value, index, data, length);
        System.arraycopy(data, 0, buffer, offset, length);
        return result;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
            return model().read(endpoint.getAddress(), buffer, offset, length, timeout);
        }
        byte[] data = new byte[length];
        System.arraycopy(buffer, offset, data, 0, length);
        if (model().refuses(data)) {
            return -1;
        }
        model().out(endpoint.getAddress(), data, length);
        return length;
    }

    @Implementation
    protected UsbRequest requestWait() {
        return model().requestWait(-1);
    }

    @Implementation
    protected UsbRequest requestWait(long timeout) throws TimeoutException {
        UsbRequest request = model().requestWait(timeout);
        if (request == null && !model().isClosed()) {
            throw new TimeoutException();
        }
        return request;
    }

    @Implementation
    protected void close() {
        model().close();
    }
}
