package cn.zenmerel.uartlib.chipImpl;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import cn.zenmerel.uartlib.callback.IModemStatus;
import cn.zenmerel.uartlib.chip.ChipEntity;
import cn.zenmerel.uartlib.chipImpl.type.ChipType2;
import cn.zenmerel.uartlib.gpio.GPIO_DIR;
import cn.zenmerel.uartlib.gpio.GPIO_Status;
import cn.zenmerel.uartlib.gpio.GPIO_VALUE;

import java.nio.ByteBuffer;
import java.util.List;

public interface ChipDriver {
    /**
     * 工厂方法，用于创建chip
     * @param usbDevice 设备
     * @param chipType 芯片类型
     * @return chip
     */
    ChipEntity createChip(UsbDevice usbDevice, ChipType2 chipType);

    /**
     * 检测芯片连接
     * @param usbDeviceConnection 连接信息
     * @return 是否连接
     * @throws Exception 异常
     */
    boolean checkConnection(UsbDeviceConnection usbDeviceConnection) throws Exception;

    /**
     * 基础通讯接口
     * @param connection 连接信息
     * @param port 串口索引
     * @param buffer endpoint收到的bytes
     * @param length 长度
     * @param timeout 超时时间（ms）
     * @return 状态
     * @throws Exception 异常
     */
    int transferBytes(UsbDeviceConnection connection, int port, byte[] buffer, int length, int timeout) throws Exception;

    /**
     * 打开设备
     * @param usbDeviceConnection 连接信息
     * @param usbDevice 设备
     * @return 是否成功
     */
    boolean openDevice(UsbDeviceConnection usbDeviceConnection, UsbDevice usbDevice);

    void attachChip(ChipEntity chipEntity);

    void setModemStatusListener(IModemStatus listener);

    boolean isSupported();

    /**
     * 读一个GPIO
     * @param connection 连接信息
     * @param pin 端口
     * @return GPIO指定端口的模式
     * @throws Exception 异常
     */
    GPIO_VALUE readGpio(UsbDeviceConnection connection, int pin) throws Exception;
    /**
     * 写一个GPIO
     * @param connection 连接信息
     * @param pin 哪一个端口
     * @param value 值
     * @return 是否写成功
     * @throws Exception 异常
     */
    boolean writeGpio( UsbDeviceConnection connection, int pin, GPIO_VALUE value) throws Exception;

    /**
     * 配置GPIO
     * @param connection 连接信息
     * @param pin 端口
     * @param value 缺省值
     * @param direction 方向
     * @return 是否成功
     * @throws Exception 异常
     */
    boolean configureGpio( UsbDeviceConnection connection, int pin, boolean value, GPIO_DIR direction) throws Exception;
    /**
     * 配置串口
     * @param usbDeviceConnection 连接
     * @param usbDevice 设备
     * @param serialIndex 串口索引
     * @param baudRate 波特率
     * @param dataBits 数据位
     * @param stopBits 停止位
     * @param parity 校验位
     * @param haveFlow 流控
     * @return 是否成功
     */
     boolean configureSerial(UsbDeviceConnection usbDeviceConnection, UsbDevice usbDevice, int serialIndex, int baudRate, int dataBits, int stopBits, int parity, boolean haveFlow);

    /**
     * GPIO状态
     * @param connection 连接
     * @return GPIO状态
     * @throws Exception 异常
     */
    GPIO_Status getGpioStatus(UsbDeviceConnection connection, int gpioIndex) throws Exception;

    /**
     * 获取所有GPIO的状态
     * @param connection 连接
     * @return 所有GPIO的状态
     * @throws Exception 异常
     */
    List<GPIO_Status> getAllGpioStatus(UsbDeviceConnection connection) throws Exception;

    /**
     * 设置DTR电平
     * @param usbDeviceConnection 连接
     * @param usbDevice 设备
     * @param serialIndex 串口索引
     * @param value 高低电平
     * @return 是否成功
     * @throws Exception 异常
     */
    boolean setDtr(UsbDeviceConnection usbDeviceConnection, UsbDevice usbDevice, int serialIndex, boolean value) throws Exception;

    /**
     * 设置RTS电平
     * @param usbDeviceConnection 连接
     * @param usbDevice 设备
     * @param serialIndex serialIndex 串口索引
     * @param value 高低电平
     * @return 是否成功
     * @throws Exception 异常
     */
    boolean setRts(UsbDeviceConnection usbDeviceConnection, UsbDevice usbDevice, int serialIndex, boolean value) throws Exception;

    /**
     * 设置硬件流控
     * @param usbDeviceConnection 连接
     * @param usbDevice 设备
     * @param serialIndex 串口索引
     * @param value 是否有效
     * @return 是否成功
     * @throws Exception 异常
     */
    boolean setFlowControl(UsbDeviceConnection usbDeviceConnection, UsbDevice usbDevice, int serialIndex, boolean value) throws Exception;

    /**
     * 获取GPIO数量
     * @param usbDeviceConnection 连接
     * @return GPIO数量
     * @throws Exception 异常
     */
    int getGpioCount(UsbDeviceConnection usbDeviceConnection) throws Exception;


    /**
     * 进行数据发送时的错误码映射
     * @param port 串口索引
     * @param errorType 错误类型
     * @return 映射完成的错误码
     */
    int mapErrorCode(int port, SerialErrorType errorType);

    /**
     * 包装数据
     * @param dataArray 数据
     * @param dataLength 数据长度
     * @return 数据区
     */
    ByteBuffer wrapBuffer(byte[] dataArray, int dataLength);

    /**
     * 发送控制命令
     * @param connection 连接
     * @param index 索引
     * @param setupPacket setup包
     * @param length 包长度
     */
    void sendControl(UsbDeviceConnection connection, int index, byte[] setupPacket, int length);
}
