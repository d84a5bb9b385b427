/*
 * Reads one USB IN endpoint with blocking bulk transfers on the thread that runs it, and passes
 * each non-empty packet to a listener. The listener has the IntReadThread listener type, so one
 * receiver can serve both reader kinds. stop clears the running flag, and the loop sees it within
 * one 300 ms transfer timeout.
 */
package cn.zenmerel.uartlib.transfer;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import cn.zenmerel.uartlib.chipImpl.type.ChipType2;
import cn.zenmerel.uartlib.util.DebugLog;

import java.nio.ByteBuffer;
import java.util.Locale;

public class BulkReadThread implements Runnable
{
	private volatile boolean running = false;
	private IntReadThread.IntReadListener listener;
	private int serialNumber;
	private UsbEndpoint endpoint;
	private UsbDeviceConnection connection;
	private ChipType2 chipType;
	private final int bufferSize = 64;
	ByteBuffer packetBuffer = ByteBuffer.allocate(bufferSize);
	private byte[] buffer;

	public BulkReadThread(int serialNumber, ChipType2 chipType, UsbDeviceConnection connection, UsbEndpoint endpoint)
	{
		this.serialNumber = serialNumber;
		this.endpoint = endpoint;
		this.connection = connection;
		this.chipType = chipType;
		initialize();
	}

	public void initialize()
	{
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
		// Sized to the endpoint's max packet size, so each transfer returns at most one packet.
		// The array is reused, so the listener must use the data before the next transfer
		// overwrites it.
		buffer = new byte[endpoint.getMaxPacketSize()];
	}

	public void setListener(IntReadThread.IntReadListener listener)
	{
		this.listener = listener;
	}

	public void log(String msg)
	{
	}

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
		while (running)
		{
			// ret is the byte count. Zero or negative means a timeout or an error; such results
			// are dropped and the loop retries.
			int ret = connection.bulkTransfer(endpoint, buffer, buffer.length, 300);
			if (ret > 0)
			{
				if (listener != null)
					listener.onData(endpoint, buffer, ret);
			}

		}
	}

	public interface BulkReadListener
	{
		void onData(UsbEndpoint endpoint, byte[] data, int length);
	}
}
