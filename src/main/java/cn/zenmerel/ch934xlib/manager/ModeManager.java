/*
 * Tracks one Mode per serial port index for each USB device. Hardware flow control is stored as
 * the HARDFLOW mode in that same map, not as a separate flag. addDevice must be called first, and
 * the setters and queries throw UartLibException when the device or the port index has no entry.
 */
package cn.zenmerel.ch934xlib.manager;

import android.hardware.usb.UsbDevice;

import cn.zenmerel.ch934xlib.chip.Mode;
import cn.zenmerel.ch934xlib.exception.UartLibException;
import cn.zenmerel.ch934xlib.util.DebugLog;

import java.util.HashMap;
import java.util.Locale;

/**
 * 串口模式管理类
 * 
 */
public class ModeManager {

	private volatile static ModeManager instance;
	/**
	 * Port indices run from 0 to serialNum - 1 as created by addDevice; setMode never adds a new
	 * index.
	 */
	private HashMap<UsbDevice, HashMap<Integer, Mode>> modes = new HashMap<UsbDevice, HashMap<Integer, Mode>>();

	public static ModeManager getInstance() {
		if (instance == null) {
			synchronized (ModeManager.class) {
				if (instance == null) {
					instance = new ModeManager();
				}
			}
		}
		return instance;
	}

	public void removeDevice(UsbDevice device) {
		modes.remove(device);
	}

	/**
	 * Each port starts as NORMAL, and calling this again for a device that is already present
	 * leaves its modes unchanged.
	 */
	public void addDevice(UsbDevice device, int serialNum) {
		if (!modes.containsKey(device)) {
			HashMap<Integer, Mode> setting = new HashMap<Integer, Mode>();
			for (int i = 0; i < serialNum; i++) {
				setting.put(i, Mode.NORMAL);
			}
			modes.put(device, setting);
		} else {
			DebugLog.log("the device already has flow record");
		}
	}

	/**
	 * Writing HARDFLOW here also turns flow control on as seen by isFlowControl, and writing any
	 * other mode turns it off.
	 */
	public void setMode(UsbDevice device, int portNum, Mode mode) throws UartLibException {
		if (modes.containsKey(device)) {
			HashMap<Integer, Mode> setting = modes.get(device);
			if (null == setting || !setting.containsKey(portNum)) {
				throw new UartLibException("this device has no setMode record about the serial");
			} else {
				setting.put(portNum, mode);
			}
		} else {
			throw new UartLibException("setMode: this device has no mode record");
		}
	}

	public void setFlowControl(UsbDevice device, int portNum, boolean isOpen) throws UartLibException {
		if (modes.containsKey(device)) {
			HashMap<Integer, Mode> setting = modes.get(device);
			if (null == setting || !setting.containsKey(portNum)) {
				throw new UartLibException("this device has no flow record about the serial");
			} else {
				// Flow control and mode share one entry, so turning flow off only resets HARDFLOW
				// to NORMAL, and isFlowControl is true only for HARDFLOW.
				if (isOpen || setting.get(portNum) == Mode.HARDFLOW) {
					// Turning flow on overwrites whatever mode the port had, so that earlier mode
					// is not restored when flow is later turned off; the port comes back as
					// NORMAL.
					setting.put(portNum, isOpen ? Mode.HARDFLOW : Mode.NORMAL);
				}
			}
		} else {
			throw new UartLibException("this device has no flow record");
		}
	}

	public boolean isFlowControl(UsbDevice device, int portNum) throws UartLibException {
		if (modes.containsKey(device)) {
			HashMap<Integer, Mode> setting = modes.get(device);
			if (null == setting || !setting.containsKey(portNum)) {
				throw new UartLibException("this device has no flow record about the serial");
			} else {
				boolean isFlow = setting.get(portNum) == Mode.HARDFLOW;
				DebugLog.log(String.format(Locale.getDefault(), "串口%d当前流控开关状态：%b", portNum, isFlow));
				return isFlow;
			}
		} else {
			throw new UartLibException("this device has no flow record");
		}
	}

	public Mode getMode(UsbDevice device, int portNum) throws UartLibException {
		if (modes.containsKey(device)) {
			HashMap<Integer, Mode> setting = modes.get(device);
			if (null == setting || !setting.containsKey(portNum)) {
				throw new UartLibException("this device has no mode record about the serial");
			} else {
				Mode mode = setting.get(portNum);
				// getDes is called on the stored value, so the entry must be a non-null Mode.
				DebugLog.log(String.format(Locale.getDefault(), "串口%d当前模式：%s", portNum, mode.getDes()));
				return mode;
			}
		} else {
			throw new UartLibException("queryMode: this device has no mode record");
		}
	}
}
