/*
 * Reads one port's in endpoint on its own thread and hands each chunk to the listener. With a
 * nonzero read timeout from the manager, it loops on blocking bulkTransfer into a 16384-byte
 * array. With a zero timeout, it registers one queued request in SingleRequestPool, waits with
 * requestWait, passes on the filled part of the buffer, and re-queues through releaseRequest.
 * stopReading clears the running flag, then cancels and removes the endpoint's request.
 */
package cn.zenmerel.uartlib.transfer;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import cn.zenmerel.uartlib.WCHUARTManager;
import cn.zenmerel.uartlib.chipImpl.type.ChipType2;
import cn.zenmerel.uartlib.util.DebugLog;

import java.nio.ByteBuffer;
import java.util.Locale;

public class SerialReadThread implements Runnable {
    /**
     * Volatile so that running = false, set by stopReading from another thread, is seen by the
     * loop.
     */
    private volatile boolean running = false;
    private UsbDeviceConnection connection;
    private IntReadThread.IntReadListener listener;
    private int serialId;
    private UsbEndpoint endpoint;
    private byte[] readBuffer;
    private final int bufferCapacity = 64;
    ByteBuffer scratchBuffer = ByteBuffer.allocate(bufferCapacity);
    private ChipType2 chipType;

    public SerialReadThread(int serialId, ChipType2 chipType, UsbDeviceConnection connection, UsbEndpoint in) {
        this.serialId = serialId;
        this.endpoint = in;
        this.connection = connection;
        this.chipType = chipType;
        initBuffer();
    }

    /**
     * Also runs from the constructor, so that priority change applies to the constructing thread;
     * run raises the reading thread's priority itself.
     */
    public void initBuffer() {
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        readBuffer = new byte[16384];
    }

    public void setListener(IntReadThread.IntReadListener listener) {
        this.listener = listener;
    }

    public void logMessage(String message) {
        DebugLog.log(String.format(Locale.getDefault(), "串口%d %s", serialId, message));
    }


    public void stopReading() {
        this.running = false;
        SingleRequestPool.getInstance().stopEndpoint(endpoint);
    }

    public void logDetail(String message) {
        DebugLog.log(String.format(Locale.getDefault(), "串口%d %s", serialId, message));
    }

    @Override
    public void run() {
        running = true;
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        if (WCHUARTManager.getReadTimeout() == 0) {
            // Request mode needs a request registered and queued before the first requestWait.
            SingleRequestPool.getInstance().registerRequests(connection, endpoint);
        }
        String statusLine = "串口端点:" + endpoint.getEndpointNumber();
        // the status line is logged once at start and again after a failed request round
        readLoop:
        while (true) {
            logMessage(statusLine);
            while (running) {
                if (WCHUARTManager.getReadTimeout() != 0) {
                    // Blocks for up to the timeout. A result of 0 or less, from a timeout or an
                    // error, is dropped and the loop tries again.
                    int read = connection.bulkTransfer(endpoint, readBuffer, readBuffer.length, WCHUARTManager.getReadTimeout());
                    if (read > 0) {
                        if (this.listener != null) {
                            listener.onData(endpoint, readBuffer, read);
                        }
                    }
                    continue;
                }
                // requestWait returns any finished request on this connection, which can belong to
                // another endpoint when readers share a connection. That case is only logged, and
                // the buffer is taken for the returned request's endpoint.
                UsbRequest request = connection.requestWait();
                if (request == null) {
                    statusLine = "get null request";
                    continue readLoop;
                } else {
                    logMessage("本串口属于端点:" + endpoint.getEndpointNumber());
                    if (!request.equals(SingleRequestPool.getInstance().getRequest(endpoint))) {
                        logMessage("该request属于其他端点");
                    }
                }

                UsbEndpoint endpoint = request.getEndpoint();
                logMessage("该request属于端点:" + request.getEndpoint().getEndpointNumber());

                ByteBuffer buffer = SingleRequestPool.getInstance().getBuffer(endpoint);
                if (buffer == null) {
                    statusLine = "该request的缓冲区不存在";
                    continue readLoop;
                }

                // The buffer was cleared before queueing, so its position is used as the byte
                // count; a 10-byte packet in a 64-byte buffer gives 10.
                int read = buffer.position();
                // This is the buffer's own backing array, not a copy, so the listener must finish
                // with the bytes before releaseRequest re-queues the same array.
                byte[] array = buffer.array();

                if (read > 0) {
                    if (this.listener != null) {
                        listener.onData(endpoint, array, read);
                    }
                } else if (read < 0) {
                    logMessage("read error: " + read);
                }
                // Re-queues the same request and buffer so the next requestWait can return them
                // again.
                SingleRequestPool.getInstance().releaseRequest(endpoint);
            }
            return;
        }
    }

    public interface ReadCallback {
        void onDataReceived(UsbEndpoint endpoint, byte[] data, int length);
    }

}
