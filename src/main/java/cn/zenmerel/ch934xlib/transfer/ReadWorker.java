/*
 * Reads one USB IN endpoint on its own thread and passes received bytes to a BulkReadListener, in
 * one of two modes chosen by CH934XManager.getReadTimeout(). With a nonzero timeout each pass does
 * a blocking bulkTransfer into a private 16384-byte array. With zero it follows the asynchronous
 * path through SingleRequestPool: it waits for completed requests and delivers each pool buffer's
 * bytes before resetting it. stop() clears the volatile running flag and stops the endpoint in the
 * pool.
 */
package cn.zenmerel.ch934xlib.transfer;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import cn.zenmerel.ch934xlib.CH934XManager;
import cn.zenmerel.ch934xlib.chip.ChipType;
import cn.zenmerel.ch934xlib.util.DebugLog;
import cn.zenmerel.ch934xlib.util.HexFormatter;

import java.nio.ByteBuffer;
import java.util.Locale;

public class ReadWorker implements Runnable {
    private final int packetSize = 64;
    ByteBuffer byteBuffer = ByteBuffer.allocate(packetSize);
    private UsbEndpoint endpoint;
    private UsbDeviceConnection connection;
    /**
     * Reused for every synchronous read, so the array passed to the listener is overwritten by the
     * next transfer.
     */
    private byte[] readBuffer;
    private BulkReadListener listener;
    private int portIndex;
    private volatile boolean running = false;
    private ChipType chipType;

    public ReadWorker(
            ChipType chipType, UsbDeviceConnection connection, UsbEndpoint endpoint) {
        this.endpoint = endpoint;
        this.connection = connection;
        this.chipType = chipType;
        initialize();
    }

    public void initialize() {
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        readBuffer = new byte[16384];
    }

    public void setListener(BulkReadListener listener) {
        this.listener = listener;
    }

    public void logDebug(String msg) {
    }

    public void stop() {
        running = false;
        SingleRequestPool.getInstance().stop(endpoint);
    }

    public void logPort(String msg) {
        DebugLog.info(String.format(Locale.getDefault(), "串口%d %s", portIndex, msg));
    }

    @Override
    public void run() {
        running = true;
        // initialize() raised the priority of the constructing thread; this raises it for the
        // thread actually running the worker.
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

        // The pool is started only when the timeout is zero at the moment run() begins.
        if (CH934XManager.getReadTimeout() == 0) {
            try {
                SingleRequestPool.getInstance().startReading(connection, endpoint);
            } catch (Exception e) {
                DebugLog.info(e.getMessage());
                return;
            }
        }


        while (running) {
            // Rechecked on every pass, so the mode follows the current setting.
            if (CH934XManager.getReadTimeout() != 0) {
                // Returns the byte count, or a negative value on failure or timeout, so only
                // positive results reach the listener; e.g. with a 200 ms timeout an idle endpoint
                // rechecks running about every 200 ms.
                int length = connection.bulkTransfer(endpoint, readBuffer, readBuffer.length, CH934XManager.getReadTimeout());
                if (length > 0) {
                    if (listener != null) {
                        listener.onRead(endpoint, readBuffer, length);
                    }
                }
            } else {
                logDebug("-----read loop-----");
                if (connection == null) {
                    DebugLog.info("connection is null");
                    break;
                }

                // No timeout here, so the loop only rechecks running after some request on the
                // connection completes.
                UsbRequest request = connection.requestWait();

                if (request != null) {
                    logDebug("request返回数据");
                    // Requests from other endpoints are only logged; data is routed by the
                    // request's own endpoint.
                    if (!request.equals(SingleRequestPool.getInstance().getRequest(endpoint))) {
                        logDebug("该request属于其他端点");
                    }
                    UsbEndpoint ep = request.getEndpoint();
                    logDebug("该request属于端点:" + request.getEndpoint().getEndpointNumber());
                    ByteBuffer byteBuffer = SingleRequestPool.getInstance().getBuffer(ep);
                    if (byteBuffer != null) {
                        // The buffer position serves as the byte count, and the listener gets the
                        // backing array itself with that count.
                        int readCount = byteBuffer.position();
                        logDebug("readCount " + readCount);
                        byte[] outData = byteBuffer.array();
                        if (readCount > 0) {
                            logDebug("read value: " + HexFormatter.bytesToHex(outData, readCount));
                            if (listener != null) {
                                listener.onRead(ep, outData, readCount);
                            }
                        } else if (readCount < 0) {
                            logDebug("read error: " + readCount);
                        }
                        // Reset after every completed request that has a buffer, whether or not
                        // bytes were delivered.
                        SingleRequestPool.getInstance().resetBuffer(ep);

                    } else {
                        logDebug("该request的缓冲区不存在");
                    }

                } else {
                    logDebug("get null request");
                }
            }
        }
        DebugLog.info("read thread end!");
    }

    public static interface BulkReadListener {
        void onRead(UsbEndpoint endpoint, byte[] data, int length);
    }
}
