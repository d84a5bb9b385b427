/*
 * Splits a received byte buffer into fixed 32-byte frames and passes each frame's payload to the
 * listener. Each frame starts with a port byte, rebased by the chip's port offset, then a length
 * byte, and the payload follows from the third byte.
 */
package cn.zenmerel.ch934xlib.manager;

import android.hardware.usb.UsbDevice;

import cn.zenmerel.ch934xlib.chip.ChipTypeResolver;
import cn.zenmerel.ch934xlib.util.DebugLog;

/**
 * 用于将接受的数据拆解成帧, 帧使用32字节封装<br>
 *  
 */
public class FrameParser {

	private FrameListener listener;
	private final int frameLength = 32;
	private int portBase = 0;

	public FrameParser(UsbDevice device) {
		portBase = ChipTypeResolver.getPortOffset(device);
	}

	private boolean isValidPort(int port) {
		return port >= 0;
	}

	public void setListener(FrameListener listener) {
		this.listener = listener;
	}

	/**
	 * 拆帧函数
	 */
	public void parseFrames(byte[] buffer, int length) {
		if (buffer == null || buffer.length == 0 || buffer.length < length) {
			return;
		}
		int availableBytes = Math.min(buffer.length, length);
		int readBytes = 0;
		int remainBytes;
		while (readBytes < availableBytes) {
			remainBytes = availableBytes - readBytes;
			if (remainBytes < 2) {
				DebugLog.log("无法获取帧信息");
				break;
			}
			// Example: with portBase 4, a leading byte 0x05 gives port 1, and any byte below
			// portBase gives a negative port.
			int port = (buffer[readBytes] & 0xff) - portBase;
			int dataLen = buffer[readBytes + 1] & 0xff;
			// A zero-length frame with a negative port is skipped, but an empty frame for a valid
			// port is still delivered to the listener.
			if (dataLen == 0 && !isValidPort(port)) {
				if (remainBytes < frameLength) {
					break;
				}
			} else {
				if (dataLen > remainBytes - 2) {
					DebugLog.log("帧数据长度超出缓冲区");
					break;
				}
				byte[] data = new byte[dataLen];
				System.arraycopy(buffer, readBytes + 2, data, 0, dataLen);
				// 通知监听器
				if (listener != null) {
					listener.onFrame(port, data, dataLen);
				}
			}
			readBytes += frameLength;
		}
	}

	public interface FrameListener {
		void onFrame(int port, byte[] data, int dataLen);
	}
}
