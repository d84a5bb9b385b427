/*
 * Keeps a fixed array of sixteen UsbRequests per endpoint, each with its own packet-sized
 * ByteBuffer, plus a current index into that array. startReading builds the array, sets the index
 * to 0 and queues the request at that index. getRequest, getBuffer and resetBuffer all act on the
 * request at the endpoint's current index and return null or do nothing for an endpoint never
 * started.
 */
package cn.zenmerel.ch934xlib.transfer;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;
import java.util.HashMap;

public class RingRequestPool implements EndpointBuffers {
    /**
     * Number of requests and buffers that startReading creates for each endpoint.
     */
    private int queueDepth = 16;
    private HashMap<UsbEndpoint, UsbRequest[]> endpointRequests;
    private HashMap<UsbRequest, ByteBuffer> requestBuffers;
    /**
     * Slot in the endpoint's request array used by the accessors; an endpoint has no entry until
     * startReading.
     */
    private HashMap<UsbEndpoint, Integer> endpointIndex;

    private static volatile RingRequestPool instance = null;
    /**
     * Lazily creates one shared pool using double-checked locking on the volatile field; the
     * public constructor still allows separate pools.
     */
    public static RingRequestPool getInstance(){
        if(instance == null)
            synchronized (RingRequestPool.class){
                if (instance == null) {
                    instance = new RingRequestPool();
                }
            }
        return instance;
    }

    public RingRequestPool(){
        endpointRequests = new HashMap<>();
        endpointIndex = new HashMap<>();
        requestBuffers = new HashMap<>();
    }

    private int getEndpointIndex(UsbEndpoint endpoint){
        Integer index = endpointIndex.get(endpoint);
        if(index == null)
            return -1;
        return index;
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
        UsbRequest request;
        ByteBuffer buffer;
        int maxPacketSize = endpoint.getMaxPacketSize();

        // Each request gets its own buffer sized to the endpoint's max packet size, so a 64-byte
        // endpoint yields sixteen 64-byte buffers. Each request is bound to the connection before
        // it is stored.
        UsbRequest[] requests = new UsbRequest[queueDepth];
        for (int i = 0; i < queueDepth; i++) {
            buffer = ByteBuffer.allocate(maxPacketSize);
            request = new UsbRequest();
            request.initialize(connection, endpoint);
            requestBuffers.put(request, buffer);
            requests[i] = request;
        }
        endpointRequests.put(endpoint, requests);
        endpointIndex.put(endpoint, 0);
        resetBuffer(endpoint);
    }

    @Override
    public UsbRequest getRequest(UsbEndpoint endpoint)
    {
        int index = getEndpointIndex(endpoint);
        if(index < 0)
            return null;
        UsbRequest[] arr = endpointRequests.get(endpoint);
        // Returns null rather than indexing past the end of the array.
        if(arr == null || arr.length <= index)
            return null;
        return arr[index];
    }

    @Override
    public void resetBuffer(UsbEndpoint endpoint)
    {
        UsbRequest request = getRequest(endpoint);
        if(request == null)
            return;

        ByteBuffer buffer = requestBuffers.get(request);
        if(buffer == null)
            return;

        // clear sets position to 0 and limit to capacity, so the whole buffer is queued for one
        // read.
        buffer.clear();
        request.queue(buffer, buffer.capacity());
    }
}
