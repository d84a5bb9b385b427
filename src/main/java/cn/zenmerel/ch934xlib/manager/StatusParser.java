/*
 * Parses status packets from the chip and keeps a per-port send-buffer-empty flag that writers can
 * poll. init must run before parseResponse, because it sets the chip type that chooses the
 * accepted raw port range and the offset mapping raw port numbers to zero-based ports. Empty-flag
 * records set a port's flag to true, and GPIO read responses are forwarded to GpioManager.
 */
package cn.zenmerel.ch934xlib.manager;

import cn.zenmerel.ch934xlib.chip.ChipEntity;
import cn.zenmerel.ch934xlib.chip.ChipType;
import cn.zenmerel.ch934xlib.util.DebugLog;
import cn.zenmerel.ch934xlib.util.HexFormatter;

import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 关于状态包（接收）的操作实现类<br>
 *  
 */
public class StatusParser {

	/**
	 * A port with no flag, including every port after clear, counts as not empty.
	 */
	private boolean isBufferEmpty(int portNum) {
		Boolean isEmpty = null;
		try {
			lock.lock();
			if (!emptyFlags.containsKey(portNum)) {
				return false;
			}
			isEmpty = emptyFlags.get(portNum);
		} finally {
			lock.unlock();
		}
		return isEmpty;
	}

	public void clear() {
		emptyFlags.clear();
	}

	/**
	 * Checks about once per millisecond, so the timeout is a count of polls; for example, 50 gives
	 * up to 50 checks. A timeout of 0 returns false without checking, and an interrupt is logged
	 * while polling continues.
	 */
	public boolean waitForBufferEmpty(int portNum, long millisTimeout) {
		while (millisTimeout-- > 0) {
			if (isBufferEmpty(portNum)) {
				return true;
			}
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	private ConcurrentHashMap<Integer, Boolean> emptyFlags = new ConcurrentHashMap<Integer, Boolean>();
	private final Lock lock = new ReentrantLock(true);

	/**
	 * Every port starts flagged as empty. For a chip type other than CH348 or CH934X, portOffset
	 * keeps its earlier value.
	 */
	public void init(int portNum, ChipEntity chip) {
		for (int i = 0; i < portNum; i++) {
			emptyFlags.put(i, true);
		}
		this.chip = chip;
		if (chip.getChipType() == ChipType.CH348) {
			portOffset = 0;
		} else if (chip.getChipType() == ChipType.CH934X) {
			portOffset = 4;
		}
	}

	public void setBufferEmpty(int portNum, boolean isEmpty) {
		try {
			lock.lock();
			if (emptyFlags.containsKey(portNum)) {
				DebugLog.log(String.format(Locale.getDefault(), "set serial port %d send buffer empty flag:%b", portNum, isEmpty));
				emptyFlags.put(portNum, isEmpty);
			}
		} finally {
			lock.unlock();
		}
	}

	private int portOffset = 0;

	private ChipEntity chip;

	/**
	 * 解析状态响应
	 * 响应有：发送缓冲空标志应答，GPIO 电平状态等
	 */
	public void parseResponse(byte[] buffer, int length) {
		DebugLog.log("receive state package: " + HexFormatter.bytesToHex(buffer, length));
		if (buffer == null || buffer.length < length) {
			return;
		}

		int availableBytes = Math.min(buffer.length, length);
		if (availableBytes < 2) {
			DebugLog.log("response is too short");
			return;
		}
		int readBytes = 0;
		int remainBytes;
		int portStart = 0;
		int portEnd = 0;
		if (chip.getChipType() == ChipType.CH934X) {
			portStart = 4;
			portEnd = 8;
		} else if (chip.getChipType() == ChipType.CH348) {
			portStart = 0;
			portEnd = 8;
		}
		int portnum;
		while (readBytes < availableBytes) {
			remainBytes = availableBytes - readBytes;
			// The low nibble of the first byte is the raw port number, and the second byte selects
			// the record type and its length.
			portnum = buffer[readBytes] & 0x0f;
			if (remainBytes < 2) {
				DebugLog.log("no reg_iir");
				return;
			}
			int iir = buffer[readBytes + 1];
			if (iir == (byte) 0x97 || iir == (byte) 0x98 || iir == (byte) 0x99 || iir == (byte) 0x9a || iir == (byte) 0x9b) {
				DebugLog.log("receive response: " + HexFormatter.bytesToHex(buffer, length));
				if (remainBytes < 4) {
					DebugLog.log("no enough response array");
					return;
				}

				if (portnum >= portStart && portnum < portEnd) {
					DebugLog.log("portnum is " + (portnum - portOffset));
					if (iir == (byte) 0x9b) {
						// The value is little-endian: bytes 0x34 then 0x12 give 0x1234.
						short value = (short) (((buffer[readBytes + 3] << 8) & 0xff00) |
								(buffer[readBytes + 2] & 0xff));
						GpioManager.getInstance().storeGpioValue(value);
						DebugLog.log("response get gpio value " + value);
					}
				}
				readBytes += 4;
			} else if ((iir & 0x0f) == 0x02) {
				if (remainBytes < 3) {
					DebugLog.log("no enough empty flag array");
					return;
				}
				DebugLog.log("receive empty flag response: " + HexFormatter.bytesToHex(buffer, length));
				if (portnum >= portStart && portnum < portEnd) {
					// For CH934X, raw ports 4 to 7 become 0 to 3; for CH348, raw ports 0 to 7 are
					// used unchanged.
					portnum = portnum - portOffset;
					DebugLog.log("receive empty flag portnum: " + portnum);
					setBufferEmpty(portnum, true);
				}
				readBytes += 3;
			} else {
				DebugLog.log("unknown status package");
				readBytes += 3;
			}
		}
	}
}
