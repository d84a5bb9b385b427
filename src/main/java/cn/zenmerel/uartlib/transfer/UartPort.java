/*
 * Drives one USB serial device with one or more channels; it owns the connection, a chip driver
 * and background readers for each channel's endpoints. open claims the interfaces, picks and
 * starts the driver, seeds the modem records, allocates buffers and starts the readers; close
 * expects open to have succeeded and tears these down. Readers call onData, which sends
 * extra-endpoint bytes to the driver and channel data to the IDataCallback or, if none is set,
 * into the channel buffer drained by readData and readAvailable. Most other public methods forward
 * to the driver with the connection.
 */
package cn.zenmerel.uartlib.transfer;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;

import cn.zenmerel.uartlib.callback.IDataCallback;
import cn.zenmerel.uartlib.callback.IModemStatus;
import cn.zenmerel.uartlib.chip.Ch341Initializer;
import cn.zenmerel.uartlib.chip.ChipEntity;
import cn.zenmerel.uartlib.chip.ChipInfos;
import cn.zenmerel.uartlib.chipImpl.ChipDriver;
import cn.zenmerel.uartlib.chipImpl.ChipFactory;
import cn.zenmerel.uartlib.chipImpl.SerialErrorType;
import cn.zenmerel.uartlib.chipImpl.type.ChipTypeDetector;
import cn.zenmerel.uartlib.exception.ChipException;
import cn.zenmerel.uartlib.gpio.GPIO_DIR;
import cn.zenmerel.uartlib.gpio.GPIO_Status;
import cn.zenmerel.uartlib.gpio.GPIO_VALUE;
import cn.zenmerel.uartlib.gpio.GpioManager2;
import cn.zenmerel.uartlib.records.ByteModemRecords;
import cn.zenmerel.uartlib.records.ModemRecords;
import cn.zenmerel.uartlib.util.DebugLog;
import cn.zenmerel.uartlib.util.HexUtil;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 串口类
 */
public final class UartPort implements IntReadThread.IntReadListener
{
	/**
	 * Set true only at the end of a successful open and set false in close.
	 */
	private boolean opened = false;//串口是否打开
	private UsbDevice device;//此串口对应的设备
	private UsbManager usbManager;
	/**
	 * Keyed "INT n" or "BULK n" by serial id, so each channel has at most one reader of each kind.
	 */
	private HashMap<String, SerialReadThread> readers;
	/**
	 * One receive buffer per serial index; storeData fills them only while no data callback is
	 * set.
	 */
	private HashMap<Integer, ByteBuffer> buffers;
    /**
     * Read when open allocates the buffers, so a change affects only ports opened afterwards;
     * 512*1024 is 524288 bytes per channel.
     */
    public static int bufferSize=512*1024;//缓冲区的大小
	private IDataCallback dataCallback;
	private IModemStatus modemStatusCallback;
	private UsbDeviceConnection connection;
	private ChipEntity chip;
	private ThreadPoolExecutor executor;
	/**
	 * A single fair lock shared by every channel's buffer; it guards writes in storeData and
	 * drains in readData and readAvailable.
	 */
	private Lock bufferLock = new ReentrantLock(true);//缓冲区锁
	private ChipDriver serialPort = null;


	public UartPort(UsbManager usbManager, UsbDevice device)
	{
		this.device = device;
		this.usbManager = usbManager;
		this.readers = new HashMap<>();
		this.buffers = new HashMap<>();
	}


	private void storeData(int serialNumber, byte[] data, int length)
	{
		// An unknown serial index has no buffer, so its data is silently ignored.
		ByteBuffer buffer = buffers.get(serialNumber);
		if (buffer == null)
		{
			return;
		}
		try
		{
			bufferLock.lock();
			// A completely full buffer is emptied first, which discards everything not yet read,
			// so reception continues with the newest data.
			if (buffer.remaining() == 0)
			{
				buffer.clear();
				DebugLog.warn("no enough buffer,clear buffer!");
			}
			if (buffer.remaining() >= length)
			{
				buffer.put(data, 0, length);
			} else
			{
				// Only the leading part fits. With 10 bytes left and a 64-byte packet, 10 are
				// stored and 54 are lost; the next call then finds the buffer full and clears it.
				buffer.put(data, 0, buffer.remaining());
				DebugLog.warn("no enough buffer,drop some data!");
			}
		} finally
		{
			bufferLock.unlock();
		}

	}

	private void allocateBuffers(ChipEntity chip)
	{
		// Uses the same 0-based indices that ModemRecords receives from the same entry count.
		for (int i = 0; i < chip.getSerialEntryCount(); i++)
		{
			ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
			this.buffers.put(i, buffer);
		}
	}

	/**
	 * 获取串口错误
	 *
	 * @param serialNumber 串口序号
	 * @param serialError  串口错误状态
	 * @return 返回错误码
	 */
	public int getSerialError(int serialNumber, SerialErrorType serialError)
	{
		return serialPort.mapErrorCode(serialNumber, serialError);
	}

	/**
	 * 写数据
	 *
	 * @param serialNumber     串口的编号
	 * @param data             写出的数据
	 * @param length           写出数据的长度
	 * @param timeout          超时时间（ms）
	 * @throws Exception 写数据异常
	 * @return 返回写出的字节数
	 */
	public int writeData(int serialNumber, byte[] data, int length, int timeout) throws Exception
	{
		// This is the only method that checks for an unopened port; the other forwarding methods
		// pass connection along as it is.
		if (connection == null)
		{
			throw new ChipException("the device isn't opened");
		}
		return serialPort.transferBytes(connection, serialNumber, data, length, timeout);
	}

	/**
	 * 获取GPIO引脚的值
	 *
	 * @param gpioId 需要获取的GPIO的id
	 * @return 返回引脚的值
	 * @throws Exception 获取GPIO引脚值异常
	 */
	public GPIO_VALUE getGpioValue(int gpioId) throws Exception
	{
		return serialPort.readGpio(connection, gpioId);
	}

	/**
	 * 关闭串口
	 */
	public void close()
	{
		// Order: stop every reader, shut down the executor, close the connection the readers use,
		// and then drop this device's GPIO and chip-type caches.
		for (SerialReadThread reader : readers.values())
		{
			if (reader != null)
				reader.stopReading();
		}
		executor.shutdown();
		connection.close();
		opened = false;
		GpioManager2.removeChipCache(device);
		ChipTypeDetector.removeCachedType(device);
	}

	@Override
	public synchronized void onData(UsbEndpoint endpoint, byte[] data, int length)
	{
		// synchronized, so calls from different reader threads are handled one at a time. A
		// negative id means the endpoint does not belong to this chip; the data is logged and
		// dropped.
		int serialNumber = ChipInfos.findSerialId(chip, endpoint);
		if (serialNumber >= 0)
		{
			// Extra-endpoint bytes are not user data; they are handed to the driver's sendControl.
			if (ChipInfos.isExtraEndpoint(chip, endpoint))//数据来自IntEndpoint
			{
				DebugLog.debug("receive from IntEndpoint " + serialNumber + " :" + HexUtil.bytesToHex(data, length));
				serialPort.sendControl(connection, serialNumber, data, length);
			} else
			{
				DebugLog.debug("receive data from serial " + serialNumber + " :" + HexUtil.bytesToHex(data, length));
				if (serialPort.isSupported())
				{
					// For drivers that report isSupported, wrapBuffer turns the raw packet into a
					// ByteBuffer. Null means there is nothing to deliver, and the length passed on
					// is limit minus position.
					ByteBuffer byteBuffer = serialPort.wrapBuffer(data, length);
					if (byteBuffer == null)
					{
						return;
					}
					int dLen = byteBuffer.limit() - byteBuffer.position();
					byte[] dBuf = byteBuffer.array();
					// A registered data callback receives every byte and the buffer is bypassed,
					// so readData and readAvailable see nothing for that channel.
					if (dataCallback != null)
					{
						dataCallback.onData(serialNumber, dBuf, dLen);
					} else
					{
						storeData(serialNumber, dBuf, dLen);
					}
				} else
				{
					if (dataCallback != null)
					{
						dataCallback.onData(serialNumber, data, length);
					} else
					{
						storeData(serialNumber, data, length);
					}
				}
			}
		} else
		{
			DebugLog.debug("invalid serialNumber " + serialNumber);
		}
	}

	/**
	 * 添加接收数据回调
	 *
	 * @param dataCallback 数据回调,实现 IDataCallback 接口
	 */
	public void setDataCallback(IDataCallback dataCallback)
	{
		this.dataCallback = dataCallback;
	}

	/**
	 * 添加 Modem 回调
	 *
	 * @param modemStatusCallback 实现 IModemStatus 接口的 modem 回调
	 */
	public void setModemStatusCallback(IModemStatus modemStatusCallback)
	{
		this.modemStatusCallback = modemStatusCallback;
	}

	/**
	 * 配置串口参数
	 *
	 * @param serialNumber 串口序号
	 * @param baudRate     串口波特率
	 * @param dataBit      串口数据位
	 * @param stopBit      串口停止位
	 * @param parity       串口校验位
	 * @param flowControl  流控
	 * @return 返回成功或者失败
	 */
	public boolean configureSerial(int serialNumber, int baudRate, int dataBit, int stopBit, int parity, boolean flowControl)
	{
		return serialPort.configureSerial(connection, device, serialNumber, baudRate, dataBit, stopBit, parity, flowControl);
	}

	/**
	 * 配置GPIO引脚电平
	 *
	 * @param gpioId    GPIO的id
	 * @param gpioValue 需要配置GPIO为输出时对应引脚的电平
	 * @return 返回配置GPIO是否成功
	 * @throws Exception 写GPIO异常
	 */
	public boolean setGpioValue(int gpioId, GPIO_VALUE gpioValue) throws Exception
	{
		return serialPort.writeGpio(connection, gpioId, gpioValue);
	}

	/**
	 * 配置第serialNumber串口的Flow
	 *
	 * @param serialNumber 串口编号
	 * @param flow         flow值
	 * @return 返回是否配置成功
	 * @throws Exception 设置Flow异常
	 */
	public boolean setFlowControl(int serialNumber, boolean flow) throws Exception
	{
		return serialPort.setFlowControl(connection, device, serialNumber, flow);
	}

	/**
	 * 设置GPIO引脚为输出或者输入
	 *
	 * @param gpioId      GPIO的id
	 * @param gpioEnabled true为输出,false为输入
	 * @param gpioDir     GPIO的方向
	 * @throws Exception 配置GPIO异常
	 * @return 返回配置是否成功
	 */
	public boolean setGpioDirection(int gpioId, boolean gpioEnabled, GPIO_DIR gpioDir) throws Exception
	{
		return serialPort.configureGpio(connection, gpioId, gpioEnabled, gpioDir);
	}

	/**
	 * 同步读取字节数组
	 *
	 * @param serialNumber 串口序号
	 * @param bufferSize 指定读取数据的大小
	 * @param timeout 超时时间（ms）
	 * @return 返回读取的字节数组,超时前数据不足时返回null
	 */
	public byte[] readData(int serialNumber, int bufferSize, int timeout)
	{
		// Polls once per millisecond until the channel buffer holds at least bufferSize bytes,
		// then returns everything buffered, which can be more than was asked.
		ByteBuffer buffer = buffers.get(serialNumber);
		byte[] availableData = null;
		if (buffer == null)
		{
			DebugLog.debug("未找到对应的设备缓冲区");
			return availableData;
		}
		while (true)
		{
			// The timeout check comes first and counts down once per 1 ms sleep. Timeout 3 allows
			// three buffer checks and then returns null; timeout 0 or less returns null without
			// looking at the buffer.
			if (timeout-- <= 0)
			{
				return availableData;
			}
			if (buffer.position() >= bufferSize)
			{
				break;
			}
			try
			{
				Thread.sleep(1);
			} catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
		try
		{
			bufferLock.lock();
			availableData = new byte[buffer.position()];
			// flip, get and compact copy every buffered byte and leave the buffer empty for
			// writing: position 100 yields a 100-byte array and position 0 afterwards.
			buffer.flip();
			buffer.get(availableData);
			buffer.compact();
		} finally
		{
			bufferLock.unlock();
		}
		return availableData;
	}

	/**
	 * 获取连接对象
	 *
	 * @return 返回连接对象
	 */
	public UsbDeviceConnection getConnection()
	{
		return connection;
	}

	/**
	 * 获取当前UsbManager
	 *
	 * @return 返回当前UsbManager
	 */
	public UsbManager getUsbManager()
	{
		return usbManager;
	}

	/**
	 * 打开设备
	 *
	 * @throws ChipException 打开设备异常
	 */
	public void open() throws ChipException
	{
		// The sequence below is fixed: open the connection, resolve the chip, claim interfaces,
		// start the driver, seed the records, allocate buffers and start the readers; any failure
		// throws ChipException.
		connection = usbManager.openDevice(device);
		if (connection != null)
		{
			// The chip layout is resolved before any interface is claimed; null means the device's
			// interfaces or endpoints do not fit a known chip.
			ChipEntity chipEntity = ChipFactory.openChip(connection, device);
			if (chipEntity == null)
			{
				throw new ChipException("the chip contains incorrect interface or endpoint");
			} else
			{
				chip = chipEntity;
			}
			for (ChipEntity.SerialEntry serialEntry : chip.getSerialEntries())
			{
				// For each serial entry, the auxiliary interface, if present, is claimed before
				// the bulk interface, with force set so any kernel driver is detached.
				if (serialEntry.getAuxInterface() != null)
				{
					if (!connection.claimInterface(serialEntry.getAuxInterface(), true))
					{
						throw new ChipException("claimInterface IntUsbInterface fail");
					}
				}
				if (!connection.claimInterface(serialEntry.getBulkInterface(), true))
				{
					throw new ChipException("claimInterface BulkUsbInterface fail");
				}
			}
            serialPort = ChipFactory.selectChipDriver(chip.getChipType());
            if (serialPort == null)
            {
                throw new ChipException("fail to get matched serial port!");
            }
            serialPort.attachChip(chip);
			// The listener is installed before openDevice, so status events raised while the
			// driver starts are relayed to modemStatusCallback if it is set.
			serialPort.setModemStatusListener(internalModemListener);
			// CH340/CH341 also take Ch341Initializer's open sequence.
			if (!serialPort.openDevice(connection, device) || !Ch341Initializer.initIfNeeded(this))
			{
				// Reached when openDevice fails, in which case the short-circuit skips
				// Ch341Initializer, or when the initializer itself fails.
				throw new ChipException("init chip fail!");
			}
			// Both record caches get one entry per serial entry, starting at zero and false;
			// records that already exist for this device are kept.
			ByteModemRecords.getInstance().initDevice(device, chip.getSerialEntryCount());
			ModemRecords.getInstance().initDevice(device, chip.getSerialEntryCount());
			allocateBuffers(chip);
			// Core size 2n+1 is more than the at most 2n readers started below, so each execute
			// starts its own thread instead of queueing. For example, 2 channels give core 5, max
			// 9 and queue 8. A rejected task is only logged and never runs.
			executor = new ThreadPoolExecutor(chip.getSerialEntryCount() * 2 + 1, chip.getSerialEntryCount() * 2 + 5, 5, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(8), Executors.defaultThreadFactory(), new RejectedExecutionHandler()
			{
				@Override
				public void rejectedExecution(Runnable r, ThreadPoolExecutor executor)
				{
					DebugLog.debug("Thread pool reject!");
				}
			});
			// Every reader gets this port as its listener, so all read paths end in onData.
			for (ChipEntity.SerialEntry serialEntry : chip.getSerialEntries())
			{
				if (serialEntry.getExtraEndpoint() != null)
				{
					SerialReadThread intReader = new SerialReadThread(serialEntry.getSerialId(), chip.getChipType(), connection, serialEntry.getExtraEndpoint());
					intReader.setListener(this);
					readers.put("INT " + serialEntry.getSerialId(), intReader);
					executor.execute(intReader);
				}
				SerialReadThread bulkReader = new SerialReadThread(serialEntry.getSerialId(), chip.getChipType(), connection, serialEntry.getInEndpoint());
				bulkReader.setListener(this);
				readers.put("BULK " + serialEntry.getSerialId(), bulkReader);
				executor.execute(bulkReader);
			}
			opened = true;
		} else
		{
			throw new ChipException("open device fail");
		}
	}


	/**
	 * 串口是否打开
	 *
	 * @return 返回串口是否打开
	 */
	public boolean isOpen()
	{
		return opened;
	}

	/**
	 * Modem状态回调(内部使用)
	 */
	private final IModemStatus internalModemListener = new IModemStatus()
	{
		// Each event is forwarded only if a user callback is set. modemStatusCallback is read when
		// the event arrives, so a callback set after open still takes effect.
		@Override
		public void onFrameError(int serialNumber)
		{
			if (modemStatusCallback != null)
			{
				modemStatusCallback.onFrameError(serialNumber);
			}
		}

		@Override
		public void onOverrunError(int serialNumber)
		{
			if (modemStatusCallback != null)
			{
				modemStatusCallback.onOverrunError(serialNumber);
			}
		}

		@Override
		public void onParityError(int serialNumber)
		{
			if (modemStatusCallback != null)
			{
				modemStatusCallback.onParityError(serialNumber);
			}
		}

		@Override
		public void onStatusChanged(int serialNumber, boolean isDCDRaised, boolean isDSRRaised, boolean isCTSRaised, boolean isRINGRaised)
		{
			// Status changes are logged even when no user callback is set.
			DebugLog.debug(String.format(Locale.getDefault(), "serialNumber: %d ---isDCDRaised: %b,isDSRRaised: %b,isCTSRaised %b,isRINGRaised: %b",
					serialNumber, isDCDRaised, isDSRRaised, isCTSRaised, isRINGRaised));
			if (modemStatusCallback != null)
			{
				modemStatusCallback.onStatusChanged(serialNumber, isDCDRaised, isDSRRaised, isCTSRaised, isRINGRaised);
			}
		}
	};

    /**
     * 查询芯片是否正常连接
     *
     * @return 返回芯片是否正常连接，正常返回true.
     * @throws Exception 获取芯片连接状态时可能抛出的异常
     */
    public boolean isChipReady() throws Exception
    {
        return serialPort.checkConnection(connection);
    }


	/**
	 * 获取所有GPIO引脚的状态
	 *
	 * @return 返回所有GPIO引脚的状态
	 * @throws Exception 获取所有GPIO引脚状态异常
	 */
	public List<GPIO_Status> getAllGpioStatus() throws Exception
	{
		return serialPort.getAllGpioStatus(connection);
	}

	/**
	 * 获取单个GPIO引脚的状态
	 *
	 * @param gpioId GPIO的id
	 * @return 返回单个GPIO引脚的状态
	 * @throws Exception 获取单个GPIO引脚状态异常
	 */
	public GPIO_Status getGpioStatus(int gpioId) throws Exception
	{
		return serialPort.getGpioStatus(connection, gpioId);
	}

	/**
	 * 设置第serialNumber串口的RTS
	 *
	 * @param serialNumber 串口编号
	 * @param rts          RTS值
	 * @return 返回是否配置成功
	 * @throws Exception 设置串口RTS异常
	 */
	public boolean setRts(int serialNumber, boolean rts) throws Exception
	{
		return serialPort.setRts(connection, device, serialNumber, rts);
	}

	/**
	 * 设置第serialNumber串口的DTR
	 *
	 * @param serialNumber 串口编号
	 * @param dtr          DTR值
	 * @return 返回是否配置成功
	 * @throws Exception 设置串口DTR异常
	 */
	public boolean setDtr(int serialNumber, boolean dtr) throws Exception
	{
		return serialPort.setDtr(connection, device, serialNumber, dtr);
	}

	/**
	 * 获取UsbDevice对象
	 *
	 * @return 返回UsbDevice对象
	 */
	public UsbDevice getDevice()
	{
		return device;
	}

	/**
	 * 获取全部缓冲区数据
	 *
	 * @param serialNumber 串口编号
	 * @return 返回当前串口的缓冲区内的内容
	 */
	public byte[] readAvailable(int serialNumber)
	{
		ByteBuffer buffer = buffers.get(serialNumber);
		byte[] availableData = null;
		if (buffer == null)
		{
			DebugLog.debug("未找到对应的设备缓冲区");
			return availableData;
		}
		// An empty buffer returns null, not an empty array, so callers must test for null.
		if (buffer.position() == 0)
		{
			return availableData;
		}
		try
		{
			bufferLock.lock();
			// Same drain as readData: copy every buffered byte, then leave the buffer empty.
			availableData = new byte[buffer.position()];
			buffer.flip();
			buffer.get(availableData);
			buffer.compact();
		} finally
		{
			bufferLock.unlock();
		}
		return availableData;
	}

	/**
	 * 读取芯片信息
	 *
	 * @return 返回芯片读取的数值
	 * @throws Exception 读取异常
	 */
	public int getGpioCount() throws Exception
	{
		return serialPort.getGpioCount(connection);
	}
	/**
	 * 用户获取当前设备详细信息
	 *
	 * @return 返回当前设备详细信息
	 */
	public ChipEntity getChip()
	{
		// Null until open has resolved the chip.
		return chip;
	}




}
