/*
 * Drives one multi-port USB serial chip: open() claims the interface, reads the port count from
 * the chip state, initializes the ports and starts two ReadWorkers on a thread pool, for the
 * control and bulk IN endpoints. Both report to onRead, which sends bulk data to FrameParser and
 * control data to StatusParser. Per-port frames arrive at onFrame and go to that port's
 * FrameAssembler; onPortData then forwards data to the IDataCallback or appends it to a per-port
 * buffer drained by readBytes and readBuffer. writeData splits data into header-prefixed packets,
 * each gated by StatusParser's per-port buffer-empty flag.
 */
package cn.zenmerel.ch934xlib.transfer;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;

import cn.zenmerel.ch934xlib.manager.FrameParser;
import cn.zenmerel.ch934xlib.manager.GpioManager;
import cn.zenmerel.ch934xlib.manager.ModeManager;
import cn.zenmerel.ch934xlib.manager.ModemManager;
import cn.zenmerel.ch934xlib.manager.StatusParser;
import cn.zenmerel.ch934xlib.callback.IDataCallback;
import cn.zenmerel.ch934xlib.chip.ChipEntity;
import cn.zenmerel.ch934xlib.chip.ChipInitializer;
import cn.zenmerel.ch934xlib.chip.ChipState;
import cn.zenmerel.ch934xlib.chip.ChipType;
import cn.zenmerel.ch934xlib.chip.SerialChipConfig;
import cn.zenmerel.ch934xlib.config.SerialSettings;
import cn.zenmerel.ch934xlib.config.frame.FrameAssembler;
import cn.zenmerel.ch934xlib.config.frame.FrameListener;
import cn.zenmerel.ch934xlib.exception.ChipException;
import cn.zenmerel.ch934xlib.exception.UartLibException;
import cn.zenmerel.ch934xlib.util.DebugLog;
import cn.zenmerel.ch934xlib.util.HexFormatter;
import cn.zenmerel.ch934xlib.gpio.GPIO_DIR;
import cn.zenmerel.ch934xlib.gpio.GPIO_VALUE;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class UsbChipDevice implements ReadWorker.BulkReadListener, FrameParser.FrameListener, FrameListener {
    /**
     * Added to the port index in this device's write header; set by open() from the chip type.
     */
    public int chipTag;

    // USB设备管理器
    private final UsbDevice usbDevice;
    private final UsbManager usbManager;

    // USB连接
    private UsbDeviceConnection connection;
    /**
     * True only between a completed open() and close(); an open() that throws leaves it false.
     */
    private boolean opened = false;

    // 端点管理
    private final HashMap<UsbEndpoint, ReadWorker> readers;
    /**
     * Port index 0 to serialCount-1 mapped to its started FrameAssembler.
     */
    private final HashMap<Integer, FrameAssembler> serialPorts;
    private FrameParser receiver;
    /**
     * Parses control-endpoint responses and holds the per-port buffer-empty flags that sendPacket
     * waits on and clears.
     */
    private StatusParser txBuffer;
    /**
     * When set, incoming port data goes to it instead of the per-port buffers.
     */
    private IDataCallback dataCallback;

    // 设备配置
    private final ChipEntity chipInfo;

    // 数据缓冲配置
    private final int bufferSize = 70 * 1024;
    /**
     * One fair lock shared by every port buffer, held around each put and around each flip, get
     * and compact.
     */
    private final Lock bufferLock = new ReentrantLock(true);
    /**
     * Buffers stay in write mode: position is the count of unread bytes.
     */
    private final HashMap<Integer, ByteBuffer> buffers;

    // 线程池管理
    private ThreadPoolExecutor executor;
    /**
     * Zero until open() reads the chip state, so the index checks reject every port before that.
     */
    private int serialCount = 0;
    /**
     * Default GPIO count; open() only ever reassigns the same value for a 4-port CH934X.
     */
    private int gpioCount = 12;
    /**
     * Its flag is passed to port initialization and to every serial configuration.
     */
    private ChipState chipFeature;

    /**
     * Only builds the parsers and empty maps; no USB I/O happens until open().
     */
    public UsbChipDevice(UsbManager usbManager, UsbDevice usbDevice, ChipEntity chipInfo) {
        this.usbDevice = usbDevice;
        this.chipInfo = chipInfo;
        this.usbManager = usbManager;

        this.readers = new HashMap<>();
        this.buffers = new HashMap<>();
        this.receiver = new FrameParser(usbDevice);
        this.txBuffer = new StatusParser();
        this.serialPorts = new HashMap<>();
    }

    private void stopSerialPorts(int portCount) {
        for (int i = 0; i < portCount; i++) {
            FrameAssembler port = serialPorts.get(i);
            port.stop();
        }
    }

    /**
     * Waits up to waitTimeout for the port's buffer-empty flag, then clears it before the
     * transfer, so the next packet for this port waits until StatusParser reports the buffer empty
     * again from control-endpoint data. Success means the whole packet was transferred; a short or
     * negative count returns false.
     */
    private boolean sendPacket(int portIndex, byte[] packet, int waitTimeout, int transferTimeout) {
        DebugLog.info("try send：" + HexFormatter.bytesToHex(packet, packet.length));
        if (!txBuffer.waitForBufferEmpty(portIndex, waitTimeout)) {
            DebugLog.info("failed to wait for buffer empty flag");
            return false;
        }
        DebugLog.info("succeed to Wait for buffer empty flag ");
        txBuffer.setBufferEmpty(portIndex, false);
        int transferCount =
                connection.bulkTransfer(
                        chipInfo.getBulkEpOut(), packet, packet.length, transferTimeout);
        if (transferCount == packet.length) {
            DebugLog.info("send success");
            return true;
        }
        DebugLog.info("send fail");
        return false;
    }

    /**
     * One heap buffer of bufferSize per port index.
     */
    private void allocateBuffers(int serialCount) {
        for (int i = 0; i < serialCount; i++) {
            buffers.put(i, ByteBuffer.allocate(bufferSize));
        }
    }

    private void createSerialPorts(int serialCount) {
        for (int index = 0; index < serialCount; index++) {
            FrameAssembler port =
                    new FrameAssembler(index, SerialSettings.getInstance().getSettings(), this);
            port.start();
            serialPorts.put(index, port);
        }
    }

    /**
     * If the buffer is already full it is cleared first, discarding all unread bytes; otherwise
     * data that does not fit is cut off. E.g. with 71670 of 71680 bytes held, a 20-byte chunk
     * stores 10 and drops 10, and the next chunk finds the buffer full and clears it.
     */
    private void bufferData(int portIndex, byte[] data, int length) {
        ByteBuffer buffer = buffers.get(portIndex);
        if (buffer == null) {
            DebugLog.warn("未找到对应的设备缓冲区");
        } else {
            try {
                bufferLock.lock();
                if (buffer.remaining() == 0) {
                    buffer.clear();
                    DebugLog.warn("缓冲区没有足够空间，清除缓冲区");
                }
                if (buffer.remaining() >= length) {
                    buffer.put(data, 0, length);
                } else {
                    buffer.put(data, 0, buffer.remaining());
                    DebugLog.warn("缓冲区没有足够空间，超出的部分放弃存入");
                }
            } finally {
                bufferLock.unlock();
            }
        }
    }

    /**
     * Returns the number of payload bytes sent, which is less than size if a packet fails, so a
     * smaller result marks a partial write.
     */
    public int writeData(int portIndex, byte[] data, int size, int waitTimeout, int transferTimeout) throws ChipException {
        if (connection == null) {
            throw new ChipException("device isn't opened");
        }

        if (data == null || data.length < size) {
            throw new ChipException("the function parameter data and length are invalid");
        }

        // 获取端点配置
        final int packetSize = chipInfo.getBulkEpOut().getMaxPacketSize();
        // Each packet carries a 3-byte header: port byte, then payload length low and high bytes.
        // E.g. a 64-byte max packet gives 61-byte payloads, and 150 bytes go out as two full
        // 64-byte packets plus a 31-byte packet with 28 payload bytes.
        final int payloadSize = packetSize - 3;
        // The byte count to send, capped at the array length.
        final int totalBytes = Math.min(data.length, size);
        final int fullPacketCount = totalBytes / payloadSize;
        int totalWritten = 0;

        // 发送完整数据包
        for (int i = 0; i < fullPacketCount; i++) {
            // The port byte is portIndex plus chipTag, so port 1 on a CH934X is sent as 5; the
            // length follows little-endian.
            byte[] buffer = new byte[packetSize];

            // 构建数据包头
            buffer[0] = (byte) (portIndex + chipTag);
            buffer[1] = (byte) (payloadSize & 0xFF);
            buffer[2] = (byte) ((payloadSize >> 8) & 0xFF);

            // 复制数据负载
            System.arraycopy(data, i * payloadSize, buffer, 3, payloadSize);

            // 发送数据包
            if (!sendPacket(portIndex, buffer, waitTimeout, transferTimeout)) {
                // Stops at the first failed packet and reports only bytes already sent.
                return totalWritten;
            }

            totalWritten += payloadSize;

            if (i == fullPacketCount - 1 && data.length % payloadSize == 0) {
                break;
            }
        }

        // 处理剩余数据
        final int remainingBytes = totalBytes % payloadSize;
        // An exact multiple of payloadSize needs no tail packet.
        if (remainingBytes == 0) return totalWritten;

        // The tail packet is only header plus remaining bytes, not padded to packetSize.
        byte[] finalBuffer = new byte[(remainingBytes != 0 ? 3 + remainingBytes : 0)];
        if (finalBuffer.length != 0) {
            finalBuffer[0] = (byte) (chipTag + portIndex);
            finalBuffer[1] = (byte) (remainingBytes & 0xFF);
            finalBuffer[2] = (byte) ((remainingBytes >> 8) & 0xFF);
            System.arraycopy(data, fullPacketCount * payloadSize, finalBuffer, 3, remainingBytes);

            // 发送最终数据包
            if (!sendPacket(portIndex, finalBuffer, waitTimeout, transferTimeout)) {
                return totalWritten;
            }
            totalWritten += remainingBytes;
        }

        return totalWritten;
    }

    /**
     * Expects a completed open(), since executor and connection are used without null checks.
     * Readers are told to stop before the pool is shut down and before the connection they read
     * from is closed; shutdown() lets running tasks finish rather than interrupting them.
     */
    public void close() {
        // 停止所有读取工作线程
        for (ReadWorker worker : readers.values()) {
            if (worker != null) {
                worker.stop();
            }
        }

        // 终止线程池
        executor.shutdown();

        stopSerialPorts(serialCount);

        // 关闭USB连接
        connection.close();
        opened = false;

        // 清空发送缓冲区标志
        txBuffer.clear();
    }

    /**
     * Data that arrived before a callback was set stays in the buffers.
     */
    @Override
    public void onPortData(int portIndex, byte[] data, int length) {
        if (dataCallback != null) {
            dataCallback.onData(portIndex, data, length);
        } else {
            bufferData(portIndex, data, length);
        }
    }

    /**
     * Both reader threads call this; synchronized keeps FrameParser and StatusParser from running
     * at the same time, and onFrame shares the same monitor. Data from any other endpoint is
     * ignored.
     */
    @Override
    synchronized public void onRead(UsbEndpoint endpoint, byte[] data, int length) {
        if (endpoint.equals(chipInfo.getBulkEpIn())) {
            receiver.parseFrames(data, length);
        } else if (endpoint.equals(chipInfo.getCtrlEpIn())) {
            txBuffer.parseResponse(data, length);
        }
    }

    public void setDataCallback(IDataCallback callback) {
        dataCallback = callback;
    }

    /**
     * Only the index is checked here; the other values are passed on unchanged together with the
     * chip state flag.
     */
    public boolean setSerialConfig(
            int index,
            int baudRate,
            int dataBits,
            int stopBits,
            int parity,
            boolean flowControl) throws ChipException {
        if (index < 0 || index >= serialCount) {
            throw new ChipException(
                    String.format("this chip only has %d serial", serialCount));
        }

        return SerialChipConfig.configureSerialPort(
                usbDevice,
                connection,
                index,
                baudRate,
                dataBits,
                stopBits,
                parity,
                flowControl,
                chipInfo,
                serialCount,
                chipFeature.isFlag());
    }

    /**
     * The pin is not checked here; gpioCount is passed along to SerialChipConfig.
     */
    public boolean setGpioDirection(int pin, GPIO_DIR direction) throws UartLibException {
        return SerialChipConfig.setGpioDirection(
                usbDevice, connection, chipInfo.getCtrlEpOut(), pin, direction, gpioCount);
    }

    public boolean setGpioValue(int pin, GPIO_VALUE value) throws UartLibException {
        return SerialChipConfig.setGpioValue(
                usbDevice, connection, chipInfo.getCtrlEpOut(), pin, value, gpioCount);
    }

    public boolean setGpioMode(int port, boolean gpioMode) throws UartLibException {
        return SerialChipConfig.setGpioMode(
                usbDevice,
                connection,
                chipInfo.getCtrlEpOut(),
                port,
                gpioMode,
                serialCount,
                chipInfo.getChipType());
    }

    /**
     * Polls up to maxRetries times with 1 ms sleeps until at least length bytes are buffered, then
     * returns everything buffered, which can exceed length; otherwise returns null. E.g. length 10
     * and maxRetries 50 with only 4 bytes buffered gives null after about 50 ms, while 25 buffered
     * bytes are all returned. maxRetries 0 returns null at once; an interruption is printed and
     * polling continues.
     */
    public byte[] readBytes(int portIndex, int length, int maxRetries) {
        ByteBuffer buffer = buffers.get(portIndex);
        if (buffer == null) {
            DebugLog.info("未找到对应的设备缓冲区");
            return null;
        }

        byte[] data = null;
        int retryCount = maxRetries;

        while (retryCount-- > 0) {
            if (buffer.position() >= length) {
                try {
                    bufferLock.lock();
                    data = new byte[buffer.position()];
                    // flip, get and compact drain the buffer and leave it empty and back in write
                    // mode.
                    buffer.flip();
                    buffer.get(data);
                    buffer.compact();
                } finally {
                    bufferLock.unlock();
                }
                break;
            }

            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return data;
    }

    public ChipEntity getChipInfo() {
        return chipInfo;
    }

    @Override
    synchronized public void onFrame(int portIndex, byte[] data, int length) {
        DebugLog.info(
                String.format(
                        Locale.getDefault(),
                        "serial %d(%d) receive：%s",
                        portIndex,
                        length,
                        HexFormatter.bytesToHex(data, length)));
        // The port index must be one that createSerialPorts made, 0 to serialCount-1.
        serialPorts.get(portIndex).triggerEvent(data, length);
    }

    public boolean setDTR(int index, boolean enable) throws ChipException {
        if (index < 0 || index >= serialCount) {
            throw new ChipException(
                    String.format("this chip only has %d serial", serialCount));
        }

        return SerialChipConfig.setDTR(usbDevice, connection, chipInfo, index, enable);
    }

    public boolean readGpioValues() throws UartLibException {
        return SerialChipConfig.readGpioValues(
                usbDevice, connection, chipInfo.getCtrlEpOut(), gpioCount, 2000L);
    }

    public boolean setHardFlow(int index, boolean enable) {
        return SerialChipConfig.setHardFlow(
                usbDevice,
                connection,
                chipInfo.getCtrlEpOut(),
                index,
                enable,
                serialCount,
                chipInfo.getChipType());
    }

    public int getSerialCount() {
        return serialCount;
    }

    public GPIO_VALUE readGpio(int pin) throws UartLibException {
        return SerialChipConfig.readGpioValue(usbDevice, pin, gpioCount);
    }

    public boolean setRTS(int index, boolean enable) throws ChipException {
        if (index < 0 || index >= serialCount) {
            throw new ChipException(
                    String.format("this chip only has %d serial", serialCount));
        }

        return SerialChipConfig.setRTS(usbDevice, connection, chipInfo, index, enable);
    }

    public UsbDevice getUsbDevice() {
        return usbDevice;
    }

    /**
     * Non-blocking: null for an unknown port or an empty buffer, otherwise all unread bytes.
     */
    public byte[] readBuffer(int portIndex) {
        ByteBuffer buffer = buffers.get(portIndex);
        if (buffer == null) {
            DebugLog.info("未找到对应的设备缓冲区");
            return null;
        }

        if (buffer.position() == 0) return null;

        byte[] data;
        try {
            bufferLock.lock();
            data = new byte[buffer.position()];
            buffer.flip();
            buffer.get(data);
            buffer.compact();
        } finally {
            bufferLock.unlock();
        }

        return data;
    }

    public UsbDeviceConnection getConnection() {
        return connection;
    }

    public UsbManager getUsbManager() {
        return usbManager;
    }

    /**
     * Order matters: the port count from the chip state sizes the managers, endpoint setup,
     * buffers and send state, and chipTag must be set before any writeData. Every failure before
     * the readers start throws, with the connection left open for the caller to close.
     */
    public void open() throws ChipException {
        // 打开USB设备连接
        connection = usbManager.openDevice(usbDevice);
        if (connection == null) {
            throw new ChipException("open device fail");
        }

        // 声明USB接口
        if (!connection.claimInterface(chipInfo.getUsbInterface(), true)) {
            throw new ChipException("claimInterface fail");
        }

        // 获取芯片状态
        chipFeature = ChipInitializer.readChipState(connection);
        if (chipFeature == null) {
            throw new ChipException("get chip feature fail");
        }

        // 设置串口数量
        serialCount = chipFeature.getValue();
        // Only 2, 4 or 8 ports are accepted; the count sizes buffers, ports and manager
        // registrations.
        if (serialCount != 2 && serialCount != 4 && serialCount != 8) {
            throw new ChipException(
                    String.format(Locale.getDefault(), "get incorrect chip serial count：%d", serialCount));
        } else {
            DebugLog.info(
                    String.format(Locale.getDefault(), "chip serial count: %d", serialCount));
        }

        // 注册模式管理器
        ModeManager.getInstance().addDevice(usbDevice, serialCount);

        // 处理CH934X特殊GPIO基础地址
        if (chipInfo.getChipType() == ChipType.CH934X) {
            if (serialCount == 4) {
                gpioCount = 12;
            }
            GpioManager.getInstance().addDevice(usbDevice, serialCount, gpioCount);
        }

        // 注册Modem管理器
        ModemManager.getInstance().addDevice(usbDevice, serialCount);

        // 设置芯片标识
        if (chipInfo.getChipType() == ChipType.CH934X) {
            // Other chip types keep chipTag at its current value.
            chipTag = 4;
        } else if (chipInfo.getChipType() == ChipType.CH348) {
            chipTag = 0;
        }

        // 初始化芯片配置
        if (!ChipInitializer.initPorts(chipInfo, connection, serialCount, chipFeature.isFlag())) {
            throw new ChipException("init chip fail");
        } else {
            DebugLog.info("初始化芯片成功");
        }

        // 初始化缓冲区
        allocateBuffers(serialCount);
        createSerialPorts(serialCount);

        // 设置数据接收监听
        receiver.setListener(this);

        // 初始化发送缓冲区
        txBuffer.init(serialCount, chipInfo);

        // 创建线程池
        executor =
                new ThreadPoolExecutor(
                        4, 9, 5, TimeUnit.SECONDS,
                        new ArrayBlockingQueue<>(8),
                        Executors.defaultThreadFactory(),
                        new RejectedExecutionHandler() {
                            @Override
                            public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                                DebugLog.info("线程池拒绝了");
                            }
                        });

        // 启动控制端点读取线程
        ReadWorker ctrlReader = new ReadWorker(chipInfo.getChipType(), connection, chipInfo.getCtrlEpIn());
        ctrlReader.setListener(this);
        readers.put(chipInfo.getCtrlEpIn(), ctrlReader);
        executor.execute(ctrlReader);

        // 启动批量数据端点读取线程
        ReadWorker bulkReader = new ReadWorker(chipInfo.getChipType(), connection, chipInfo.getBulkEpIn());
        bulkReader.setListener(this);
        readers.put(chipInfo.getBulkEpIn(), bulkReader);
        executor.execute(bulkReader);

        // Set only after both readers are submitted.
        opened = true;
    }

    public boolean isOpen() {
        return opened;
    }
}
