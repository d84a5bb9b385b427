/*
 * Keeps a process-wide cache, per USB device, of a byte modem value and a boolean flow flag for
 * each serial index. initDevice must run first: it fills indices 0 to serialCount-1, and the
 * setters only overwrite indices that already exist, so they never add serials. Getters and
 * setters throw UartLibException when the device or the index has no record. removeDevice drops
 * both records, so a later initDevice starts again from zero.
 */
package cn.zenmerel.uartlib.records;

import android.hardware.usb.UsbDevice;

import cn.zenmerel.uartlib.exception.UartLibException;
import cn.zenmerel.uartlib.util.DebugLog;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 设备Modem信息缓存
 */
public class ByteModemRecords
{
	/**
	 * volatile so that the double-checked locking in getInstance never hands another thread a
	 * reference to an object that is still being constructed.
	 */
	private static volatile ByteModemRecords instance;
	/**
	 * Outer maps are concurrent and keyed by device; each inner map goes from serial index to that
	 * serial's value.
	 */
	private ConcurrentHashMap<UsbDevice, HashMap<Integer, Byte>> modemStates = new ConcurrentHashMap<>();
	private ConcurrentHashMap<UsbDevice, HashMap<Integer, Boolean>> flowStates = new ConcurrentHashMap<>();

	/**
	 * Tests instance without the lock for the common case, then again under the class lock so that
	 * two threads racing on first use create a single object.
	 */
	public static ByteModemRecords getInstance()
	{
		if (instance == null)
		{
			synchronized (ByteModemRecords.class)
			{
				if (instance == null)
				{
					instance = new ByteModemRecords();
				}
			}
		}
		return instance;
	}

	/**
	 * 删除设备
	 *
	 * @param usbDevice 设备
	 */
	public void removeDevice(UsbDevice usbDevice)
	{
		// The two records are removed independently, so a device that has only one of them is
		// still cleared.
		if (modemStates.containsKey(usbDevice))
			modemStates.remove(usbDevice);
		if (flowStates.containsKey(usbDevice))
			flowStates.remove(usbDevice);
	}

	/**
	 * 初始化当前设备的缓存信息,初始为0
	 *
	 * @param usbDevice       设备
	 * @param serialCount 串口数
	 */
	public void initDevice(UsbDevice usbDevice, int serialCount)
	{
		// 初始化当前设备的缓存信息,初始为0
		if (!modemStates.containsKey(usbDevice))
		{
			// A record is built only when the device has none, so calling initDevice again keeps
			// the stored values and only logs. With serialCount 0 or less the map stays empty, and
			// every later set or get for that device throws.
			HashMap<Integer, Byte> modems = new HashMap<>();
			// Example: serialCount 2 gives {0=0, 1=0}, so serial numbers are 0-based.
			for (int i = 0; i < serialCount; i++)
			{
				modems.put(i, (byte) 0);
			}
			modemStates.put(usbDevice, modems);
		} else
		{
			DebugLog.debug("the device already has modem record");
		}
		// The flow record is checked separately, so a device that has a modem record but no flow
		// record still gets its flow map.
		if (!flowStates.containsKey(usbDevice))
		{
			HashMap<Integer, Boolean> flows = new HashMap<>();
			for (int i = 0; i < serialCount; i++)
			{
				flows.put(i, false);
			}
			flowStates.put(usbDevice, flows);
		} else
		{
			DebugLog.debug("the device already has flow record");
		}
	}

	/**
	 * 设置当前设备,串口的Modem信息
	 *
	 * @param usbDevice      指定的设备
	 * @param serialNumber 要设置Modem信息的串口
	 * @param modem        modem值
	 * @throws UartLibException 找不到指定缓存,抛出异常
	 */
	public void setModem(UsbDevice usbDevice, int serialNumber, byte modem) throws UartLibException
	{
		// A missing device and a missing index throw different messages, separating an
		// uninitialized device from an out-of-range serial, e.g. serial 2 on a device initialized
		// with count 2.
		if (!modemStates.containsKey(usbDevice))
		{
			throw new UartLibException("this device has no modem record");
		}
		HashMap<Integer, Byte> modems = modemStates.get(usbDevice);
		if (modems != null && modems.containsKey(serialNumber))
		{
			modems.put(serialNumber, modem);
			modemStates.put(usbDevice, modems);
		} else
		{
			throw new UartLibException("this device has no modem record about the serial");
		}
	}

	/**
	 * 设置当前设备,串口的Flow信息
	 *
	 * @param usbDevice      指定的设备
	 * @param serialNumber 要设置Flow信息的串口
	 * @param flow         flow值
	 * @throws UartLibException 找不到指定缓存,抛出异常
	 */
	public void setFlow(UsbDevice usbDevice, int serialNumber, boolean flow) throws UartLibException
	{
		if (flowStates.containsKey(usbDevice))
		{
			HashMap<Integer, Boolean> flows = flowStates.get(usbDevice);
			if (flows != null && flows.containsKey(serialNumber))
			{
				flows.put(serialNumber, flow);
				flowStates.put(usbDevice, flows);
			} else
			{
				throw new UartLibException("this device has no modem record about the serial");
			}
		} else
		{
			throw new UartLibException("this device has no flow record");
		}
	}

	/**
	 * 获取当前设备的某个串口的Modem信息
	 *
	 * @param usbDevice      指定的设备
	 * @param serialNumber 要获取Modem信息的串口
	 * @return 该串口的modem信息
	 * @throws UartLibException 缓存未找到或者modem值为空
	 */
	public byte getModem(UsbDevice usbDevice, int serialNumber) throws UartLibException
	{
		// Returns the stored byte unboxed, after failing on any of three cases: no device record,
		// no entry for the index, or a null entry.
		if (!modemStates.containsKey(usbDevice))
		{
			throw new UartLibException("this device has no modem record");
		}
		HashMap<Integer, Byte> modems = modemStates.get(usbDevice);
		if (modems != null && modems.containsKey(serialNumber))
		{
			Byte modem = modems.get(serialNumber);
			if (modem != null)
			{
				return modem;
			} else
			{
				throw new UartLibException("this serial's modem is null");
			}
		} else
		{
			throw new UartLibException("this device has no modem record about the serial");
		}
	}

	/**
	 * 获取当前设备的某个串口的Flow信息
	 *
	 * @param usbDevice      指定的设备
	 * @param serialNumber 要获取Flow信息的串口
	 * @return 该串口的flow信息
	 * @throws UartLibException 缓存未找到或者flow值为空
	 */
	public boolean getFlow(UsbDevice usbDevice, int serialNumber) throws UartLibException
	{
		// Unlike ModemRecords.getFlow, a missing record here throws instead of returning false.
		if (flowStates.containsKey(usbDevice))
		{
			HashMap<Integer, Boolean> flows = flowStates.get(usbDevice);
			if (flows != null && flows.containsKey(serialNumber))
			{
				Boolean flow = flows.get(serialNumber);
				if (flow != null)
				{
					return flow;
				} else
				{
					throw new UartLibException("this serial's flow is null");
				}
			} else
			{
				throw new UartLibException("this device has no flow record about the serial");
			}
		} else
		{
			throw new UartLibException("this device has no flow record");
		}
	}
}
