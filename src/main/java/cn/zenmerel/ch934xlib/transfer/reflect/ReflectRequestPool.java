/*
 * Holds one read request per endpoint together with its packet-sized buffer. It queues through
 * queueWithLength, which uses reflection to write the buffer and length into UsbRequest's private
 * mBuffer and mLength fields before the public queue call. startReading registers a
 * ReflectiveUsbRequest and its buffer, then calls resetBuffer to clear and queue it. stop cancels
 * the request and then drops both map entries.
 */
package cn.zenmerel.ch934xlib.transfer.reflect;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import cn.zenmerel.ch934xlib.util.DebugLog;
import cn.zenmerel.ch934xlib.transfer.EndpointBuffers;
import cn.zenmerel.ch934xlib.transfer.ReflectiveUsbRequest;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Locale;

public class ReflectRequestPool implements EndpointBuffers {
    private HashMap<UsbEndpoint, UsbRequest> endpointRequests;
    private HashMap<UsbRequest, ByteBuffer> requestBuffers;

    private static volatile ReflectRequestPool instance = null;
    /**
     * Lazily creates one shared pool using double-checked locking on the volatile field.
     */
    public static ReflectRequestPool getInstance(){
        if(instance == null)
            synchronized (ReflectRequestPool.class){
                if (instance == null) {
                    instance = new ReflectRequestPool();
                }
            }
        return instance;
    }

    public ReflectRequestPool(){
        endpointRequests = new HashMap<>();
        requestBuffers = new HashMap<>();
    }

    // Forgets the endpoint's request and its buffer without cancelling it
    private void releaseEndpoint(UsbEndpoint endpoint){
        // The buffer entry is removed first because the request is looked up through the endpoint
        // entry, which is dropped next.
        UsbRequest request = getRequest(endpoint);
        if(request != null) {
            requestBuffers.remove(request);
        }
        endpointRequests.remove(endpoint);
    }

    @Override
    public ByteBuffer getBuffer(UsbEndpoint endpoint)
    {
        UsbRequest request = getRequest(endpoint);
        if(request == null)
            return null;
        return requestBuffers.get(request);
    }

    @Override
    public void startReading(UsbDeviceConnection connection, UsbEndpoint endpoint)
    {
        // Any request already held for this endpoint is overwritten in the map without being
        // cancelled; call stop first to end it.
        ByteBuffer buffer = ByteBuffer.allocate(endpoint.getMaxPacketSize());
        UsbRequest request = new ReflectiveUsbRequest();
        request.initialize(connection, endpoint);

        endpointRequests.put(endpoint, request);
        requestBuffers.put(request, buffer);
        resetBuffer(endpoint);
    }

    // Sets UsbRequest's private buffer and length fields before queueing
    public void queueWithLength(UsbRequest usbRequest, ByteBuffer buffer, int length) {
        // The lookups use UsbRequest's declared field names, so they work only where the platform
        // class has fields named mBuffer and mLength.
        try {
            Field mBuffer =UsbRequest.class.getDeclaredField("mBuffer");
            mBuffer.setAccessible(true);
            Field mLength = UsbRequest.class.getDeclaredField("mLength");
            mLength.setAccessible(true);

            mBuffer.set(usbRequest,buffer);
            mLength.setInt(usbRequest,length);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // The public queue call runs whether or not the reflective writes succeeded.
        usbRequest.queue(buffer, length);
    }

    @Override
    public UsbRequest getRequest(UsbEndpoint endpoint)
    {
        return endpointRequests.get(endpoint);
    }

    void setupRequest(UsbDeviceConnection connection, UsbEndpoint endpoint)
    {
        UsbRequest request = new ReflectiveUsbRequest();
        request.initialize(connection, endpoint);
        endpointRequests.put(endpoint, request);

        resetBuffer(endpoint);
    }

    @Override
    public synchronized void resetBuffer(UsbEndpoint endpoint)
    {
        // The method is synchronized on the pool, so resets for any endpoints on the same pool run
        // one at a time.
        UsbRequest request = getRequest(endpoint);

        if(request == null){
            return;
        }

        ByteBuffer buffer = requestBuffers.get(request);
        if(buffer == null){
            return;
        }

        buffer.clear();
        // Capacity is passed as the length because clear just made the limit equal to it.
        queueWithLength(request, buffer, buffer.capacity());
    }

    public void stop(UsbEndpoint usbEndpoint) {
        DebugLog.log(String.format(Locale.getDefault(), "UsbEndpoint %d stop", usbEndpoint.getEndpointNumber()));
        // An endpoint with no request returns early. Otherwise the request is cancelled before
        // both of its map entries are dropped.
        UsbRequest request = getRequest(usbEndpoint);
        if(request == null) {
            return;
        }
        request.cancel();
        releaseEndpoint(usbEndpoint);
    }
}
