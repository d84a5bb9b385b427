/*
 * Reads and changes the chip's GPIO pins over a USB device connection, treating enable, direction
 * and level as three 16-bit masks with one bit per pin. Every operation is a vendor control
 * transfer through UsbTransfer. readAllStatus issues two reads and builds a GPIO_All_Status.
 * setGpioValue reads that status first and then writes the full level mask with the chosen pin
 * changed, while configureGpio reads once and writes enable and direction back together. Read
 * failures raise GPIOException, while a failed write only returns false.
 */
package cn.zenmerel.uartlib.gpio;

import android.hardware.usb.UsbDeviceConnection;

import cn.zenmerel.uartlib.chipImpl.UsbTransfer;
import cn.zenmerel.uartlib.exception.GPIOException;
import cn.zenmerel.uartlib.util.DebugLog;

/**
 * 芯片内置gpio访问器
 */
public class Ch344Gpio{

    /**
     * Vendor request codes: the two reads carry no parameters, and the two writes pack their data
     * into the request's index and value fields.
     */
    private static int cmdReadEnable=0xAD;
    private static int cmdReadInfo=0xA9;
    private static int cmdWriteDir=0xAA;
    private static int cmdWriteValue=0xAB;

    /**
     * 读取gpio使能、方向、值
     * @param usbDeviceConnection

     */
    public static GPIO_All_Status readAllStatus(UsbDeviceConnection usbDeviceConnection) throws GPIOException {
        byte[] buf = new byte[4];

        //step1: 获取全部的使能位，占4个字节
        int i = UsbTransfer.vendorRead(usbDeviceConnection, cmdReadEnable, 0, 0, buf);
        if(i<0){
            throw new GPIOException("failed to obtain chip GPIO enable status");
        }

        // Bytes are signed, so each one is masked with 0xFF before shifting; without the mask a
        // raw 0x80 becomes int -128 and fills the high bits with ones.
        int gpioEnable3=buf[0];
        int gpioEnable2=buf[1];
        int gpioEnable1=buf[2];
        int gpioEnable0=buf[3];

        //step2: 获取全部的方向位,占4个字节的芯片信息
        i = UsbTransfer.vendorRead(usbDeviceConnection, cmdReadInfo, 0, 0, buf);
        if(i<0){
            throw new GPIOException("failed to obtain chip GPIO information");
        }

        int gpioDir1=buf[0];
        int gpioDir0=buf[1];
        int gpioV1=buf[2];
        int gpioV0=buf[3];
        // Enable comes from bytes 0 and 1 of the first reply, direction from bytes 0 and 1 of the
        // second, and level from bytes 2 and 3 of the second, with the lower-numbered byte as the
        // high byte in each; for example, bytes 0x12 and 0x34 give 0x1234.
        return new GPIO_All_Status((short) (((gpioEnable3&0xFF)<<8)|(gpioEnable2&0xFF)),
                (short)(((gpioDir1&0xFF)<<8)|(gpioDir0&0xFF)),
                (short)((gpioV0&0xFF)|((gpioV1&0xFF)<<8))

        );



    }

    /**
     * 设置某个引脚的电平值。
     * @param index 引脚序号
     * @param value 低或高电平
     * @param usbDeviceConnection
     * @return 是否成功
     */
    public static boolean setGpioValue(UsbDeviceConnection usbDeviceConnection,int index,GPIO_VALUE value) throws GPIOException {
        //step1: 判断这个gpio的方向是否为输出，写入值前，需要判断出入方向
        GPIO_All_Status gpioAllStatus = readAllStatus(usbDeviceConnection);
        short gpioAllEnable = gpioAllStatus.getGPIOEnable();
        short gpioAllDir = gpioAllStatus.getGPIODir();
        short gpioAllVal = gpioAllStatus.getGPIOVal();
        // The pin must be both enabled and set to output in the status just read, or GPIOException
        // is thrown before anything is written.
        if((gpioAllEnable&GpioManager2.pinMask(index))==0x0000){
            throw new GPIOException("this gpio isn't enabled");
        }
        if((gpioAllDir&GpioManager2.pinMask(index))==0x0000){
            throw new GPIOException("this gpio's dir isn't out");
        }

        // valid marks the bit this write changes and only has room for indexes 0 to 15; out is the
        // whole current level mask with this pin's bit set or cleared, so the other bits carry the
        // levels just read.
        short valid = (short) (0x0001<<index);
        short out = value== GPIO_VALUE.HIGH ? ((short) (gpioAllVal|GpioManager2.pinMask(index))):((short) (gpioAllVal&(~GpioManager2.pinMask(index))));
        // Packing example: valid 0x0200 and out 0x0A00 give usbIndex 0x0A02 (high byte of out,
        // then high byte of valid) and usbValue 0x0000 (low byte of out, then low byte of valid).
        int usbIndex = (valid &0xFF00)>>8 | (out&0xFF00) ;
        int usbValue = (out&0xFF)<<8 | (valid&0xFF)  ;
        int i = UsbTransfer.vendorWriteWithTimeout(usbDeviceConnection, cmdWriteValue, usbIndex, usbValue, 2000);
        // A negative transfer result means the write failed and yields false; no exception is
        // thrown at this step.
        return i >= 0;
    }

    public static boolean configureGpio(UsbDeviceConnection usbDeviceConnection, int gpioId, boolean enable, GPIO_DIR dir) throws GPIOException {
        DebugLog.logDebug("enable Chip GPIO index: " + gpioId);
        //step1: 获取全部的使能位，占4个字节
        byte[] buf = new byte[4];
        // Only the enable request is read here: the enable mask comes from bytes 0 and 1 and the
        // direction mask from bytes 2 and 3 of that one reply.
        int i = UsbTransfer.vendorRead(usbDeviceConnection, cmdReadEnable, 0, 0, buf);
        if(i<0){
            throw new GPIOException("failed to obtain chip GPIO enable status");
        }
        int gpioEnable3=buf[0];
        int gpioEnable2=buf[1];
        int gpioDir1=buf[2];
        int gpioDir0=buf[3];
        int gpioEnable = ((gpioEnable3&0xFF)<<8)|(gpioEnable2&0xFF);
        int gpioDir = (gpioDir0&0xFF)|((gpioDir1&0xFF)<<8);
        // Only the gpioId bit of each mask changes; OUT sets its direction bit, any other
        // direction clears it, and every other bit is written back as read.
        gpioEnable=enable? (gpioEnable|GpioManager2.pinMask(gpioId)):(gpioEnable&(~GpioManager2.pinMask(gpioId)));
        gpioDir=dir== GPIO_DIR.OUT? (gpioDir|GpioManager2.pinMask(gpioId)):(gpioDir&(~GpioManager2.pinMask(gpioId)));
        // Example: direction 0x0100 and enable 0x0300 give usbIndex 0x0103 and usbValue 0x0000,
        // with the high bytes going into the index and the low bytes into the value, direction
        // above enable in each.
        int usbIndex = (gpioDir&0xFF00) | (gpioEnable &0xFF00)>>8 ;
        int usbValue = (gpioDir&0xFF)<<8 | (gpioEnable&0xFF)  ;
        i = UsbTransfer.vendorWriteWithTimeout(usbDeviceConnection, cmdWriteDir, usbIndex, usbValue, 2000);
        return i >= 0;
    }

    /**
     * Returns just the level mask from bytes 2 and 3 of the information reply, with byte 2 as the
     * high byte, and looks at neither enable nor direction.
     */
    public static short readGpioInfo(UsbDeviceConnection usbDeviceConnection) throws GPIOException {
        byte[] buf = new byte[4];
        int i = UsbTransfer.vendorRead(usbDeviceConnection, cmdReadInfo, 0, 0, buf);
        if(i<0){
            throw new GPIOException("failed to obtain chip GPIO information");
        }
        int gpioV1=buf[2];
        int gpioV0=buf[3];
        return (short) (((gpioV1&0xFF)<<8)|(gpioV0&0xFF));
    }


}
