/*
 * Keeps, per USB device, a table of the last stored direction and level for each serial-port and
 * pin pair, plus a single slot for the last GPIO value reported by the chip. addDevice must run
 * before any get, set or reset for that device, or those calls throw UartLibException. The getters
 * return what was last stored here. StatusParser fills the value slot through storeGpioValue, and
 * callers drain it with takeGpioValue.
 */
package cn.zenmerel.ch934xlib.manager;

import android.hardware.usb.UsbDevice;

import cn.zenmerel.ch934xlib.exception.UartLibException;
import cn.zenmerel.ch934xlib.gpio.GPIO_DIR;
import cn.zenmerel.ch934xlib.gpio.GPIO_VALUE;
import cn.zenmerel.ch934xlib.util.DebugLog;

import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * GPIO管理类<br>
 *  
 */
public class GpioManager {
	
	private volatile static GpioManager instance;
	/**
	 * Maps each device to a table keyed by buildKey, so a serial and pin pair outside what
	 * addDevice created has no entry.
	 */
	private HashMap<UsbDevice, HashMap<String, GpioStatus>> gpioRecords = new HashMap<UsbDevice, HashMap<String, GpioStatus>>();
	private Lock lock = new ReentrantLock(true);
	/**
	 * Holds at most one pending value; null means nothing has been stored since the last take.
	 */
	private volatile Short gpioValue;

	/**
	 * For example, serial 1 and pin 3 yield GPIO_1_3.
	 */
	private String buildKey(int serialNum, int pinNum) {
		return String.format(Locale.getDefault(), "GPIO_%d_%d", serialNum, pinNum);
	}

	/**
	 * getStatus hands out the very object held in the map, so callers have already changed it by
	 * the time this runs; this call checks that the key still exists, logs the new state and
	 * stores the object back.
	 */
	private void saveStatus(UsbDevice device, int serial, int pin, GpioStatus status) throws UartLibException {
		if (gpioRecords.containsKey(device)) {
			HashMap<String, GpioStatus> record = gpioRecords.get(device);
			String key = buildKey(serial, pin);
			if (null == record || !record.containsKey(key)) {
				throw new UartLibException("this device has no gpio record about the serial");
			} else {
				DebugLog.log(String.format(Locale.getDefault(), "串口 %d设置GPIO %d状态：%s", serial, pin, status.toString()));
				record.put(key, status);
				gpioRecords.put(device, record);
			}
		} else {
			throw new UartLibException("this device has no gpio record");
		}
	}

	public static GpioManager getInstance() {
		if (instance == null) {
			synchronized (GpioManager.class) {
				if (instance == null) {
					instance = new GpioManager();
				}
			}
		}
		return instance;
	}

	private GpioStatus getStatus(UsbDevice device, int serial, int pin) throws UartLibException {
		if (gpioRecords.containsKey(device)) {
			HashMap<String, GpioStatus> record = gpioRecords.get(device);
			String key = buildKey(serial, pin);
			if (null == record || !record.containsKey(key)) {
				throw new UartLibException("this device has no gpio record about the serial");
			} else {
				GpioStatus status = record.get(key);
				DebugLog.log(String.format(Locale.getDefault(), "串口 %d获取GPIO %d状态：%s", serial, pin, status.toString()));
				return status;
			}
		} else {
			throw new UartLibException("this device has no gpio record");
		}
	}

	/**
	 * 初始化GPIO状态
	 */
	public void resetGpio(UsbDevice device, int serialNum, int pinNum) throws UartLibException {
		GpioStatus status = getStatus(device, serialNum, pinNum);
		assert status != null;
		// Returns the pin to the same IN and LOW defaults that a new GpioStatus starts with.
		status.setDir(GPIO_DIR.IN);
		status.setValue(GPIO_VALUE.LOW);
		saveStatus(device, serialNum, pinNum, status);
	}

	/**
	 * The return value is read before the finally block runs, so the caller gets the stored value
	 * and the slot is then cleared; a second call returns null until storeGpioValue runs again.
	 */
	public Short takeGpioValue() {
		try {
			lock.lock();
			return gpioValue;
		} finally {
			gpioValue = null;
			lock.unlock();
		}
	}

	public void removeDevice(UsbDevice device) {
		gpioRecords.remove(device);
	}

	/**
	 * Creates serialNum times pinNum entries, each set to IN and LOW; for example, 2 serials and 4
	 * pins give GPIO_0_0 through GPIO_1_3. A device that is already present keeps its existing
	 * table untouched.
	 */
	public void addDevice(UsbDevice device, int serialNum, int pinNum) {
		if (!gpioRecords.containsKey(device)) {
			HashMap<String, GpioStatus> record = new HashMap<String, GpioStatus>();
			for (int i = 0; i < serialNum; i++) {
				for (int j = 0; j < pinNum; j++) {
					record.put(buildKey(i, j), new GpioStatus());
				}
			}
			gpioRecords.put(device, record);
		} else {
			DebugLog.log("the device already has flow record");
		}
	}

	public void setGpioDir(UsbDevice device, int serialNum, int pinNum, GPIO_DIR dir) throws UartLibException {
		DebugLog.log("setGPIODir: " + pinNum);
		GpioStatus status = getStatus(device, serialNum, pinNum);
		assert status != null;
		status.setDir(dir);
		saveStatus(device, serialNum, pinNum, status);
	}

	public void setGpioValue(UsbDevice device, int serialNum, int pinNum, GPIO_VALUE value) throws UartLibException {
		DebugLog.log("setGPIOValue: " + pinNum);
		GpioStatus status = getStatus(device, serialNum, pinNum);
		assert status != null;
		status.setValue(value);
		saveStatus(device, serialNum, pinNum, status);
	}

	public GPIO_DIR getGpioDir(UsbDevice device, int serialNum, int pinNum) throws UartLibException {
		DebugLog.log("queryGPIODir: " + serialNum + "-->" + pinNum);
		GpioStatus status = getStatus(device, serialNum, pinNum);
		assert status != null;
		return status.getDir();
	}

	public GPIO_VALUE getGpioValue(UsbDevice device, int serialNum, int pinNum) throws UartLibException {
		DebugLog.log("queryGPIOValue: " + pinNum);
		GpioStatus status = getStatus(device, serialNum, pinNum);
		assert status != null;
		return status.getValue();
	}

	/**
	 * GPIO状态，存储电平和输入输出模式
	 */
	public static class GpioStatus {
		private GPIO_VALUE value;
		private GPIO_DIR dir;

		public GpioStatus() {
			value = GPIO_VALUE.LOW;
			dir = GPIO_DIR.IN;
		}

		public GPIO_DIR getDir() {
			return dir;
		}

		public void setDir(GPIO_DIR dir) {
			this.dir = dir;
		}

		public void setValue(GPIO_VALUE value) {
			this.value = value;
		}

		public GPIO_VALUE getValue() {
			return value;
		}

		@Override
		public String toString() {
			return "GPIOStatus{" +
					"value=" + value +
					", dir=" + dir +
					'}';
		}
	}

	/**
	 * Overwrites any value not yet taken, under the same fair lock that takeGpioValue uses.
	 */
	public void storeGpioValue(Short value) {
		try {
			lock.lock();
			gpioValue = value;
		} finally {
			lock.unlock();
		}
	}
}
