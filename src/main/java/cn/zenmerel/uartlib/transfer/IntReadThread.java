/*
 * Drains completed asynchronous USB requests on one connection and hands each result to a
 * listener. run first registers this endpoint with the shared SingleRequestPool. It then waits on
 * connection.requestWait, looks up the pool buffer for the endpoint that the completed request
 * belongs to, reports the filled bytes and releases that endpoint's request to the pool. Which
 * request completes, not this thread's endpoint, decides what data it reports.
 */
package cn.zenmerel.uartlib.transfer;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import cn.zenmerel.uartlib.chipImpl.type.ChipType2;
import cn.zenmerel.uartlib.util.DebugLog;

import java.nio.ByteBuffer;
import java.util.Locale;

public class IntReadThread implements Runnable
{
	private UsbRequest currentRequest;
	private volatile boolean running = false;
	private IntReadListener listener;
	private int serialNumber;
	private UsbEndpoint endpoint;
	private UsbDeviceConnection connection;
	private ChipType2 chipType;
	private final int requestCount = 16;
	private UsbRequest[] requests;
	private final int bufferSize = 64;
	private ByteBuffer[] buffers;
	ByteBuffer buffer = ByteBuffer.allocate(bufferSize);

	public IntReadThread(int serialNumber, ChipType2 chipType, UsbDeviceConnection connection, UsbEndpoint endpoint)
	{
		this.serialNumber = serialNumber;
		this.endpoint = endpoint;
		this.connection = connection;
		this.chipType = chipType;
		raisePriority();
	}

	public void raisePriority()
	{
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
	}

	public void setListener(IntReadListener listener)
	{
		this.listener = listener;
	}

	public void log(String msg)
	{
	}

	/**
	 * Clearing running wakes no loop blocked in requestWait; the pool's stopEndpoint does that.
	 */
	public void stop()
	{
		running = false;
		SingleRequestPool.getInstance().stopEndpoint(endpoint);
	}

	public void logWithSerial(String msg)
	{
		DebugLog.debug(String.format(Locale.getDefault(), "串口%d %s", serialNumber, msg));
	}


	@Override
	public void run()
	{
		running = true;
		log("读线程开始运行");
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
		SingleRequestPool.getInstance().registerRequests(connection, endpoint);
		while (running)
		{
			log("-----read loop-----");
			String resultInfo = "get null request";
			// requestWait returns any completed request on the connection, so with several readers
			// one thread can receive another endpoint's request; the mismatch test below only logs
			// it.
			final UsbRequest currentRequest = connection.requestWait();
			if (currentRequest != null)
			{
				log("本串口属于端点:" + endpoint.getEndpointNumber());
				if (!currentRequest.equals(SingleRequestPool.getInstance().getRequest(endpoint)))
				{
					log("该request属于其他端点");
				}
				// The request's own endpoint is used, not this thread's, so the buffer lookup and
				// the endpoint given to the listener agree, and the receiver maps the data to the
				// right serial.
				UsbEndpoint ownEndpoint = currentRequest.getEndpoint();
				log("该request属于端点:" + currentRequest.getEndpoint().getEndpointNumber());
				ByteBuffer buffer = SingleRequestPool.getInstance().getBuffer(ownEndpoint);
				if (buffer != null)
				{
					// position counts the bytes written from index 0; for example, position 8
					// means array bytes 0 to 7 are the data.
					int readLength = buffer.position();
					byte[] readData = buffer.array();
					if (readLength > 0)
					{
						if (listener != null)
						{
							listener.onData(ownEndpoint, readData, readLength);
						}
					} else if (readLength < 0)
					{
						log("read error: " + readLength);
					}
					// onData has already returned when this runs, and it was given the pool
					// buffer's backing array, not a copy.
					SingleRequestPool.getInstance().releaseRequest(ownEndpoint);
				} else
				{
					resultInfo = "该request的缓冲区不存在";
					log(resultInfo);
				}
			} else
			{
				log(resultInfo);
			}
		}
		log("读线程结束运行");
	}

	public interface IntReadListener
	{
		void onData(UsbEndpoint endpoint, byte[] data, int length);
	}
}
