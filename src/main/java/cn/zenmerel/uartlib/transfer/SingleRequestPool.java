/*
 * Keeps at most one queued read request and its buffer per endpoint, in concurrent maps shared by
 * reader threads through the singleton. registerRequests creates a ReflectUsbRequest with a buffer
 * of the endpoint's max packet size and queues it. releaseRequest clears and re-queues it after
 * each completion. stopEndpoint cancels and forgets it, and resetEndpoint swaps in a new request
 * that keeps the old buffer. Every queue first sets the platform's private buffer and length
 * fields by reflection.
 */
package cn.zenmerel.uartlib.transfer;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import cn.zenmerel.uartlib.util.DebugLog;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

public class SingleRequestPool implements RequestPool {

    private static volatile SingleRequestPool instance = null;

    public static SingleRequestPool getInstance() {
        if (instance == null) {
            synchronized (SingleRequestPool.class) {
                if (instance == null) {
                    instance = new SingleRequestPool();
                }
            }
        }
        return instance;
    }

    private ConcurrentHashMap<UsbEndpoint, UsbRequest> requestByEndpoint;
    private ConcurrentHashMap<UsbRequest, ByteBuffer> bufferByRequest;

    public SingleRequestPool() {
        requestByEndpoint = new ConcurrentHashMap<>();
        bufferByRequest = new ConcurrentHashMap<>();
    }

    /**
     * Looks up the request through the endpoint map first, so the buffer link is removed before
     * the endpoint link it depends on.
     */
    private void removeEndpoint(UsbEndpoint endpoint) {
        UsbRequest request = getRequest(endpoint);
        if (request != null) {
            bufferByRequest.remove(request);
        }
        requestByEndpoint.remove(endpoint);
    }

    @Override
    public UsbRequest getRequest(UsbEndpoint endpoint) {
        return requestByEndpoint.get(endpoint);
    }

    @Override
    public void registerRequests(UsbDeviceConnection connection, UsbEndpoint endpoint) {
        int maxPacketSize = endpoint.getMaxPacketSize();
        ByteBuffer buffer = ByteBuffer.allocate(maxPacketSize);
        UsbRequest request = new ReflectUsbRequest();
        request.initialize(connection, endpoint);
        requestByEndpoint.put(endpoint, request);
        bufferByRequest.put(request, buffer);
        releaseRequest(endpoint);
    }

    /**
     * Reflection failures here are only printed, and queue still runs. For a ReflectUsbRequest,
     * the overridden queue sets the same fields again and throws if that fails.
     */
    public void queueRequest(UsbRequest request, ByteBuffer buffer, int bufferLength) {
        try {
            Field bufferField = UsbRequest.class.getDeclaredField("mBuffer");
            bufferField.setAccessible(true);
            Field lengthField = UsbRequest.class.getDeclaredField("mLength");
            lengthField.setAccessible(true);
            bufferField.set(request, buffer);
            lengthField.setInt(request, bufferLength);
        } catch (Exception e) {
            e.printStackTrace();
        }
        request.queue(buffer, bufferLength);
    }

    /**
     * The new request takes over the endpoint's buffer and is queued; an endpoint with no buffer
     * gets none, so nothing is queued.
     */
    void resetEndpoint(UsbDeviceConnection connection, UsbEndpoint endpoint) {
        // The buffer must be fetched before removeEndpoint drops the mapping; fetching it
        // afterwards would find nothing.
        ByteBuffer buffer = getBuffer(endpoint);
        removeEndpoint(endpoint);
        UsbRequest request = new ReflectUsbRequest();
        request.initialize(connection, endpoint);
        requestByEndpoint.put(endpoint, request);
        if (buffer != null) {
            bufferByRequest.put(request, buffer);
        }
        releaseRequest(endpoint);
    }

    @Override
    public synchronized void releaseRequest(UsbEndpoint endpoint) {
        UsbRequest request = getRequest(endpoint);
        if (request == null) {
            return;
        }
        ByteBuffer buffer = bufferByRequest.get(request);
        if (buffer == null) {
            return;
        }
        // Resets position to 0 and limit to capacity, so the next completion's position counts
        // only new bytes.
        buffer.clear();
        queueRequest(request, buffer, buffer.capacity());
    }

    @Override
    public ByteBuffer getBuffer(UsbEndpoint endpoint) {
        UsbRequest request = getRequest(endpoint);
        if (request == null) {
            return null;
        }
        return bufferByRequest.get(request);
    }


    /**
     * Cancels before removing. Afterwards getRequest returns null, so releaseRequest and getBuffer
     * do nothing for this endpoint. An endpoint without a request is only logged.
     */
    public void stopEndpoint(UsbEndpoint endpoint) {
        DebugLog.log(String.format(Locale.getDefault(),
                "UsbEndpoint %d stop", endpoint.getEndpointNumber()));
        UsbRequest request = getRequest(endpoint);
        if (request == null) {
            return;
        }
        request.cancel();
        removeEndpoint(endpoint);
    }

}
