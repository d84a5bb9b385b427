/*
 * Declares per-endpoint access for USB reads: starting reads on an endpoint of a connection,
 * getting that endpoint's UsbRequest and ByteBuffer, and resetting the buffer.
 */
package cn.zenmerel.ch934xlib.transfer;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;

public interface EndpointBuffers {
    ByteBuffer getBuffer(UsbEndpoint endpoint);

    void startReading(UsbDeviceConnection connection, UsbEndpoint endpoint) throws Exception;

    UsbRequest getRequest(UsbEndpoint endpoint);

    void resetBuffer(UsbEndpoint endpoint);
}
