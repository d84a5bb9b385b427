/*
 * Manages one read request per endpoint, paired with a buffer of the endpoint's max packet size,
 * held in ConcurrentHashMaps. startReading first cancels and drops any request already held for
 * the endpoint. It then builds a ReflectiveUsbRequest, registers it with its buffer, and queues
 * it. resetBuffer clears the same buffer and queues the same request again, and stop cancels and
 * forgets it.
 */
package cn.zenmerel.ch934xlib.transfer;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import cn.zenmerel.ch934xlib.util.DebugLog;

import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

public class SingleRequestPool implements EndpointBuffers{
    /**
     * Maps each endpoint to its single active request; an entry exists from startReading until
     * stop or the next startReading.
     */
    private ConcurrentHashMap<UsbEndpoint, UsbRequest> endpointRequests;
    private ConcurrentHashMap<UsbRequest, ByteBuffer> requestBuffers;

    private static volatile SingleRequestPool instance = null;
    /**
     * Lazily creates one shared pool using double-checked locking on the volatile field.
     */
    public static SingleRequestPool getInstance(){
        if(instance == null)
            synchronized (SingleRequestPool.class){
                if (instance == null) {
                    instance = new SingleRequestPool();
                }
            }
        return instance;
    }

    // Cancels the endpoint's request and forgets it together with its buffer
    private void releaseEndpoint(UsbEndpoint endpoint){
        UsbRequest request = getRequest(endpoint);
        if(request != null) {
            request.cancel();
            requestBuffers.remove(request);
        }
        endpointRequests.remove(endpoint);
    }

    public SingleRequestPool(){
        endpointRequests = new ConcurrentHashMap<>();
        requestBuffers = new ConcurrentHashMap<>();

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
    public void startReading(UsbDeviceConnection connection, UsbEndpoint endpoint) throws Exception {
        // Releasing first means a repeated start for the same endpoint cancels the old request
        // instead of leaving it queued.
        releaseEndpoint(endpoint);
        ByteBuffer buffer = ByteBuffer.allocate(endpoint.getMaxPacketSize());
        UsbRequest request = new ReflectiveUsbRequest();
        // A failed initialize throws and leaves nothing registered for the endpoint, because the
        // old entry was already released.
        if(!request.initialize(connection, endpoint)){
            throw new Exception("request initialize fail!");
        }

        // Both map entries must exist before resetBuffer runs, because it returns without queueing
        // if either one is missing.
        endpointRequests.put(endpoint, request);
        DebugLog.log("put request success usbEndpoint "+ endpoint.getEndpointNumber());
        requestBuffers.put(request, buffer);
        resetBuffer(endpoint);
    }



    @Override
    public UsbRequest getRequest(UsbEndpoint endpoint)
    {
        return endpointRequests.get(endpoint);
    }


    @Override
    public void resetBuffer(UsbEndpoint endpoint)
    {
        UsbRequest request = getRequest(endpoint);

        if(request == null){
            return;
        }

        ByteBuffer buffer = requestBuffers.get(request);
        if(buffer == null){
            return;
        }

        // Clearing resets position and limit, so every queue asks for a full packet of capacity
        // bytes.
        buffer.clear();
        request.queue(buffer, buffer.capacity());
    }

    /**
     * Safe to call for an endpoint with no request: it only logs, and the removals find nothing.
     */
    public void stop(UsbEndpoint usbEndpoint) {
        DebugLog.log(String.format(Locale.getDefault(), "UsbEndpoint %d stop", usbEndpoint.getEndpointNumber()));
        releaseEndpoint(usbEndpoint);
    }
}
