/*
 * Keeps the last modem status integer for each serial port of each USB device, starting at 0 after
 * addDevice. Unlike the GPIO and mode managers it never throws: an unknown device or port is only
 * logged, setModem then does nothing, and getModem returns null.
 */
package cn.zenmerel.ch934xlib.manager;

import android.hardware.usb.UsbDevice;

import cn.zenmerel.ch934xlib.util.DebugLog;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Modem状态管理类
 * 
 */
public class ModemManager {

	/**
	 * The outer key is the device, and the inner map goes from port index to the value last passed
	 * to setModem.
	 */
	private ConcurrentHashMap<UsbDevice, HashMap<Integer, Integer>> modemStates = new ConcurrentHashMap<UsbDevice, HashMap<Integer, Integer>>();
	private volatile static ModemManager instance;

	public static ModemManager getInstance() {
		if (instance == null) {
			synchronized (ModemManager.class) {
				if (instance == null) {
					instance = new ModemManager();
				}
			}
		}
		return instance;
	}

	public void removeDevice(UsbDevice device) {
		modemStates.remove(device);
	}

	public void addDevice(UsbDevice device, int serialNum) {
		if (!modemStates.containsKey(device)) {
			HashMap<Integer, Integer> state = new HashMap<Integer, Integer>();
			for (int i = 0; i < serialNum; i++) {
				state.put(i, 0);
			}

			modemStates.put(device, state);
		} else {
			DebugLog.log("the device already has modem record");
		}
	}

	/**
	 * Only ports created by addDevice can be updated; an unknown index is logged and ignored
	 * rather than added.
	 */
	public void setModem(UsbDevice device, int serialNum, int modem) {
		if (modemStates.containsKey(device)) {
			HashMap<Integer, Integer> state = modemStates.get(device);
			if (null == state || !state.containsKey(serialNum)) {
				DebugLog.log("this device has no modem record about the serial");
			} else {
				state.put(serialNum, modem);
				modemStates.put(device, state);
			}
		} else {
			DebugLog.log("this device has no modem record");
		}
	}

	/**
	 * Returns null for an unknown device or port, so callers must check before unboxing.
	 */
	public Integer getModem(UsbDevice device, int serialNum) {
		if (modemStates.containsKey(device)) {
			HashMap<Integer, Integer> state = modemStates.get(device);
			if (null == state || !state.containsKey(serialNum)) {
				DebugLog.log("this device has no modem record about the serial");
			} else {
				Integer modem = state.get(serialNum);
				if (null == modem) {
					DebugLog.log("this serial's modem is null");
				}
				return modem;
			}
		} else {
			DebugLog.log("this device has no modem record");
		}
		return null;
	}
}
