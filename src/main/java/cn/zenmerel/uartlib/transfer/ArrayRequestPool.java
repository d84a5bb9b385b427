/*
 * Keeps an array of 16 UsbRequests per endpoint, each paired with its own ByteBuffer sized to the
 * endpoint's max packet size, plus a current index per endpoint. Registering builds the array,
 * sets the index to 0, and queues the request at that index. getRequest, getBuffer and
 * releaseRequest all act on the request at the current index, and nothing in this class moves it
 * after registration. The maps are plain HashMaps with no locking.
 */
package cn.zenmerel.uartlib.transfer;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;
import java.util.HashMap;

public class ArrayRequestPool implements RequestPool {

    /**
     * Volatile so the double-checked lock in getInstance hands other threads a fully built pool;
     * the public constructor still allows separate pools.
     */
    private static volatile ArrayRequestPool instance = null;

    public static ArrayRequestPool getInstance() {
        if (instance == null) {
            synchronized (ArrayRequestPool.class) {
                if (instance == null) {
                    instance = new ArrayRequestPool();
                }
            }
        }
        return instance;
    }

    private int poolSize = 16;
    private HashMap<UsbEndpoint, UsbRequest[]> requestsByEndpoint;
    private HashMap<UsbEndpoint, Integer> indexByEndpoint;
    private HashMap<UsbRequest, ByteBuffer> bufferByRequest;

    public ArrayRequestPool() {
        requestsByEndpoint = new HashMap<>();
        indexByEndpoint = new HashMap<>();
        bufferByRequest = new HashMap<>();
    }

    /**
     * -1 marks an endpoint that was never registered, and getRequest turns it into null.
     */
    private int currentIndex(UsbEndpoint endpoint) {
        Integer integer = indexByEndpoint.get(endpoint);
        if (integer == null) {
            return -1;
        } else {
            return integer;
        }
    }

    @Override
    public UsbRequest getRequest(UsbEndpoint endpoint) {
        int index = currentIndex(endpoint);
        if (index < 0) {
            return null;
        }
        UsbRequest[] usbRequests = requestsByEndpoint.get(endpoint);
        // Guards against an index past the end of the array, which would otherwise throw.
        if (usbRequests == null || usbRequests.length <= index) {
            return null;
        }
        return usbRequests[index];
    }

    @Override
    public void registerRequests(UsbDeviceConnection connection, UsbEndpoint endpoint) {
        int maxPacketSize = endpoint.getMaxPacketSize();
        UsbRequest[] usbRequests = new UsbRequest[poolSize];
        for (int i = 0; i < usbRequests.length; i++) {
            ByteBuffer buffer = ByteBuffer.allocate(maxPacketSize);
            UsbRequest request = new UsbRequest();
            request.initialize(connection, endpoint);
            bufferByRequest.put(request, buffer);
            usbRequests[i] = request;
        }
        requestsByEndpoint.put(endpoint, usbRequests);
        indexByEndpoint.put(endpoint, 0);
        releaseRequest(endpoint);
    }

    @Override
    public void releaseRequest(UsbEndpoint endpoint) {
        UsbRequest request = getRequest(endpoint);
        if (request == null) {
            return;
        }
        ByteBuffer buffer = bufferByRequest.get(request);
        if (buffer == null) {
            return;
        }
        buffer.clear();
        // Queues a read into the whole cleared buffer; callers read the filled bytes later through
        // getBuffer.
        request.queue(buffer, buffer.capacity());
    }

    @Override
    public ByteBuffer getBuffer(UsbEndpoint endpoint) {
        UsbRequest request = getRequest(endpoint);
        if (request == null) {
            return null;
        }
        return bufferByRequest.get(request);
    }

}
