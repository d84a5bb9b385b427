/*
 * Gives per-endpoint access to USB requests and their buffers: register them for a connection,
 * fetch a request or its buffer, and release the request after reading.
 */
package cn.zenmerel.uartlib.transfer;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;

public interface RequestPool
{
    void registerRequests(UsbDeviceConnection connection, UsbEndpoint endpoint);

    UsbRequest getRequest(UsbEndpoint endpoint);

    void releaseRequest(UsbEndpoint endpoint);

    ByteBuffer getBuffer(UsbEndpoint endpoint);
}
