/*
 * Performs the same 16-bit mask GPIO operations as Ch344Gpio, but sends each vendor request
 * through ChipSerialConfig on a UartPort instead of a raw USB connection. readAllStatus makes two
 * reads into a GPIO_All_Status. setGpioValue checks that status and writes the whole level mask
 * with one pin changed, configureGpio rewrites enable and direction from a single read, and
 * readGpioInfo returns only the level mask. Read failures throw GPIOException, and write results
 * come back as a boolean.
 */
package cn.zenmerel.uartlib.gpio;

import cn.zenmerel.uartlib.chip.ChipSerialConfig;
import cn.zenmerel.uartlib.exception.GPIOException;
import cn.zenmerel.uartlib.transfer.UartPort;
import cn.zenmerel.uartlib.util.DebugLog;

public class ChipGpioAccessor {

    /**
     * These are the same four request codes Ch344Gpio uses, so the chip receives identical
     * requests on either path.
     */
    private static int cmdReadEnable=0xAD;
    private static int cmdReadInfo=0xA9;
    private static int cmdWriteDir=0xAA;
    private static int cmdWriteValue=0xAB;

    /**
     * 读取gpio使能、方向、值
     * @param serialPort

     */
    public static GPIO_All_Status readAllStatus(UartPort serialPort) throws GPIOException {
        byte[] buf = new byte[4];

        //step1: 获取全部的使能位，占4个字节
        int i = ChipSerialConfig.vendorRead(serialPort,  cmdReadEnable, 0, 0, buf);
        if(i<0){
            throw new GPIOException("failed to obtain chip GPIO enable status");
        }

        // Masking each signed byte with 0xFF keeps a value such as 0xF0 from turning into a
        // negative int before it is shifted.
        int gpioEnable3=buf[0];
        int gpioEnable2=buf[1];
        int gpioEnable1=buf[2];
        int gpioEnable0=buf[3];

        //step2: 获取全部的方向位,占4个字节的芯片信息
        i = ChipSerialConfig.vendorRead(serialPort,cmdReadInfo, 0, 0, buf);
        if(i<0){
            throw new GPIOException("failed to obtain chip GPIO information");
        }

        int gpioDir1=buf[0];
        int gpioDir0=buf[1];
        int gpioV1=buf[2];
        int gpioV0=buf[3];
        // Enable is bytes 0 and 1 of the enable reply, and direction and level are bytes 0-1 and
        // 2-3 of the information reply, with the earlier byte as the high byte in each.
        return new GPIO_All_Status((short) (((gpioEnable3&0xFF)<<8)|(gpioEnable2&0xFF)),
                (short)(((gpioDir1&0xFF)<<8)|(gpioDir0&0xFF)),
                (short)((gpioV0&0xFF)|((gpioV1&0xFF)<<8))

        );



    }

    /**
     * 设置某个引脚的电平值。
     * @param index 引脚序号
     * @param value 低或高电平
     * @param serialPort
     * @return 是否成功
     */
    public static boolean setGpioValue(UartPort serialPort, int index, GPIO_VALUE value) throws GPIOException {
        //step1: 判断这个gpio的方向是否为输出，写入值前，需要判断出入方向
        GPIO_All_Status gpioAllStatus = readAllStatus(serialPort);
        short gpioAllEnable = gpioAllStatus.getGPIOEnable();
        short gpioAllDir = gpioAllStatus.getGPIODir();
        short gpioAllVal = gpioAllStatus.getGPIOVal();
        // Writing is refused with GPIOException unless both the pin's enable bit and its direction
        // bit are set.
        if((gpioAllEnable& GpioManager2.pinMask(index))==0x0000){
            throw new GPIOException("this gpio isn't enabled");
        }
        if((gpioAllDir&GpioManager2.pinMask(index))==0x0000){
            throw new GPIOException("this gpio's dir isn't out");
        }

        // valid holds a single bit for indexes 0 to 15; out keeps the other pins' levels as they
        // were read.
        short valid = (short) (0x0001<<index);
        short out = value== GPIO_VALUE.HIGH ? ((short) (gpioAllVal| GpioManager2.pinMask(index))):((short) (gpioAllVal&(~GpioManager2.pinMask(index))));
        // Example: valid 0x0001 and out 0x1203 pack to usbIndex 0x1200 and usbValue 0x0301.
        int usbIndex = (valid &0xFF00)>>8 | (out&0xFF00) ;
        int usbValue = (out&0xFF)<<8 | (valid&0xFF)  ;
        // The write uses a 2000 timeout, and its result only decides whether true or false is
        // returned.
        int i = ChipSerialConfig.vendorWriteWithTimeout(serialPort,  cmdWriteValue, usbIndex, usbValue, 2000);
        return i >= 0;
    }

    public static boolean configureGpio(UartPort serialPort, int gpioId, boolean enable, GPIO_DIR dir) throws GPIOException {
        DebugLog.logDebug("enable Chip GPIO index: " + gpioId);
        //step1: 获取全部的使能位，占4个字节
        byte[] buf = new byte[4];
        // Both masks come from this one enable reply: enable from bytes 0 and 1, direction from
        // bytes 2 and 3.
        int i = ChipSerialConfig.vendorRead(serialPort, cmdReadEnable, 0, 0, buf);
        if(i<0){
            throw new GPIOException("failed to obtain chip GPIO enable status");
        }
        int gpioEnable3=buf[0];
        int gpioEnable2=buf[1];
        int gpioDir1=buf[2];
        int gpioDir0=buf[3];
        int gpioEnable = ((gpioEnable3&0xFF)<<8)|(gpioEnable2&0xFF);
        int gpioDir = (gpioDir0&0xFF)|((gpioDir1&0xFF)<<8);
        // Only the gpioId bit of each mask is updated before both masks are written back in a
        // single request.
        gpioEnable=enable? (gpioEnable|GpioManager2.pinMask(gpioId)):(gpioEnable&(~GpioManager2.pinMask(gpioId)));
        gpioDir=dir== GPIO_DIR.OUT? (gpioDir|GpioManager2.pinMask(gpioId)):(gpioDir&(~GpioManager2.pinMask(gpioId)));
        // Example: direction 0x8001 and enable 0x0002 pack to usbIndex 0x8000 and usbValue 0x0102.
        int usbIndex = (gpioDir&0xFF00) | (gpioEnable &0xFF00)>>8 ;
        int usbValue = (gpioDir&0xFF)<<8 | (gpioEnable&0xFF)  ;
        i = ChipSerialConfig.vendorWriteWithTimeout(serialPort,  cmdWriteDir, usbIndex, usbValue, 2000);
        return i >= 0;
    }

    /**
     * Only the level mask is needed, so only the information request is issued and its bytes 0 and
     * 1 are ignored.
     */
    public static short readGpioInfo(UartPort serialPort) throws GPIOException {
        byte[] buf = new byte[4];
        int i = ChipSerialConfig.vendorRead(serialPort,  cmdReadInfo, 0, 0, buf);
        if(i<0){
            throw new GPIOException("failed to obtain chip GPIO information");
        }
        int gpioV1=buf[2];
        int gpioV0=buf[3];
        return (short) (((gpioV1&0xFF)<<8)|(gpioV0&0xFF));
    }


}
