/*
 * Waits on a USB connection for completed asynchronous requests and hands each one's received
 * bytes to a ReadListener. run() first has SingleRequestPool start reading on the endpoint. It
 * then loops while running: it waits for any completed request, looks up the pool buffer for that
 * request's own endpoint, delivers the bytes up to the buffer position and resets the buffer.
 * stop() clears the volatile running flag and tells the pool to stop the endpoint, so the loop
 * ends on its next check.
 */
package cn.zenmerel.ch934xlib.transfer;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;
import android.os.Build;

import cn.zenmerel.ch934xlib.chip.ChipType;
import cn.zenmerel.ch934xlib.util.DebugLog;
import cn.zenmerel.ch934xlib.util.HexFormatter;

import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.concurrent.TimeoutException;

public class ReadThread implements Runnable
{

    private UsbEndpoint endpoint;
    private UsbDeviceConnection connection;
    private volatile boolean running = false;
    private ChipType chipType;
    /**
     * Receiver of read data; while null, completed reads are still reset but their bytes are
     * dropped.
     */
    private ReadListener owner;

    public ReadThread(ChipType chipType, UsbDeviceConnection connection, UsbEndpoint endpoint)
    {
        this.endpoint = endpoint;
        this.connection = connection;
        this.chipType = chipType;
        raisePriority();
    }

    public void raisePriority()
    {
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
    }

    public void setOwner(ReadListener owner)
    {
        this.owner = owner;
    }


    public void logDebug(String msg)
    {

    }
    public void logEndpoint(String msg)
    {
        DebugLog.info(String.format(Locale.getDefault(),
                "端点%d %s",endpoint.getEndpointNumber(),msg));
    }
    @Override
    public void run()
    {
        running = true;
        logDebug("读线程开始运行");
        try {
            // The pool must be reading before requestWait can return anything; if starting throws,
            // run() returns without entering the loop.
            SingleRequestPool.getInstance().startReading(connection, endpoint);
        } catch (Exception e) {
            DebugLog.info(e.getMessage());
            return;
        }
        while (running)
        {
            logDebug("-----read loop-----");
            if (connection == null)
            {
                DebugLog.info("connection is null");
                break;
            }
            UsbRequest request = null;
            // On API 26 and later the wait gives up after 1000 ms with a TimeoutException, leaving
            // request null, so running is rechecked about once a second; older versions block
            // until some request completes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    request = connection.requestWait(1000L);
                } //SDK < 26 does not support this timeout function
                catch (TimeoutException e) {
                    e.printStackTrace();
                    logDebug("usbRequest wait " + "timeout");
                }
            } else {
                request = connection.requestWait();
            }

            if (request != null){
                logDebug("request返回数据");
                // requestWait returns requests from any endpoint on the connection; a mismatch is
                // only logged and the data is still routed by the request's own endpoint.
                if (!request.equals(SingleRequestPool.getInstance().getRequest(endpoint))){
                    logDebug("该request属于其他端点");
                }
                UsbEndpoint ep = request.getEndpoint();
                logDebug("该request属于端点:" + request.getEndpoint().getEndpointNumber());
                ByteBuffer byteBuffer = SingleRequestPool.getInstance().getBuffer(ep);
                if (byteBuffer != null) {
                    // The buffer position is taken as the byte count, and only a positive count is
                    // delivered.
                    int readCount = byteBuffer.position();
                    logDebug("readCount " + readCount);
                    byte[] outData = byteBuffer.array();
                    if (readCount > 0) {
                        logDebug("read value: " + HexFormatter.bytesToHex(outData, readCount));
                        if (owner != null) {
                            // The listener gets the buffer's backing array with the count, so only
                            // the first readCount bytes are valid.
                            owner.onRead(ep, outData, readCount);
                        }
                    } else if (readCount < 0) {
                        logDebug("read error: " + readCount);
                    }
                    // Runs after every completed request that has a buffer, whether or not bytes
                    // were delivered.
                    SingleRequestPool.getInstance().resetBuffer(ep);

                }else {
                    logDebug("该request的缓冲区不存在");
                }

            }
            else {
                logDebug("get null request");
            }
        }
        logEndpoint("读线程结束运行");
    }



    public void stop()
    {
        running = false;
        SingleRequestPool.getInstance().stop(endpoint);
    }
    public interface ReadListener
    {
        void onRead(UsbEndpoint endpoint, byte[] data, int length);
    }
}
