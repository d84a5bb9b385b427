/*
 * Reads and changes GPIO pins that are addressed in groups of six over a USB device connection. A
 * global pin number is split into a group, sent with each vendor request, and a bit position
 * within that group, so pin 14 is group 2, position 2. A status read makes two requests per group,
 * one for enable and one for information, and listAllGpioStatus repeats them for groups 0 to 3.
 * setGpioValue checks the pin with getGpioStatus before writing only that pin's bit, while
 * configureGpio rewrites one group's enable and direction bytes from a single read.
 */
package cn.zenmerel.uartlib.gpio;

import android.hardware.usb.UsbDeviceConnection;

import cn.zenmerel.uartlib.chipImpl.UsbTransfer;
import cn.zenmerel.uartlib.exception.GPIOException;
import cn.zenmerel.uartlib.util.DebugLog;

import java.util.ArrayList;
import java.util.List;

public class GpioPinAccessor {

    /**
     * These are the same request codes as in Ch344Gpio, but here each read also carries the group
     * number.
     */
    private static int cmdReadEnable=0xAD;
    private static int cmdReadInfo=0xA9;
    private static int cmdWriteDir=0xAA;
    private static int cmdWriteValue=0xAB;

    public static GPIO_VALUE getGpioValue(UsbDeviceConnection usbDeviceConnection,int gpioId) throws GPIOException {
        // Division gives the group and the remainder gives the position inside it, so pin 7 is
        // group 1, position 1.
        int gpioGroupBase = gpioId / 6;
        int gpioIndexVal=gpioId % 6;
        //step1: 读取该组的芯片信息，占4个字节
        byte[] buf = new byte[4];
        int i = UsbTransfer.vendorRead(usbDeviceConnection, cmdReadInfo, gpioGroupBase, 0, buf);
        if(i<0){
            throw new GPIOException("failed to obtain chip GPIO information");
        }
        int gpioV3=buf[0];
        int gpioV2=buf[1];
        int gpioV1=buf[2];
        int gpioV0=buf[3];
        // Only byte 3 of the information reply is tested, against the mask for the in-group
        // position; a nonzero result means HIGH.
        return (buf[3]&GpioManager2.pinMask(gpioIndexVal))==0x00?GPIO_VALUE.LOW:GPIO_VALUE.HIGH;
    }
    public static List<GPIO_Status> listAllGpioStatus(UsbDeviceConnection usbDeviceConnection) throws GPIOException {
        List<GPIO_Status> gpioStatusList=new ArrayList<>();
        byte[] buf = new byte[4];

        // Four groups of six give exactly 24 entries, numbered 0 to 23 in order.
        for (int gpioGroupBase = 0; gpioGroupBase < 4; gpioGroupBase++) {
            //step1: 获取全部的使能位，占4个字节
            int i=UsbTransfer.vendorRead(usbDeviceConnection, cmdReadEnable, gpioGroupBase, 0, buf);
            if(i<0){
                // A failure in any group throws, and the entries already collected are lost along
                // with the list.
                throw new GPIOException("failed to obtain chip GPIO enable status");
            }
            // The bytes are copied out before the second read reuses buf, so the enable values
            // survive being overwritten.
            int gpioEnable3=buf[0];
            int gpioEnable2=buf[1];
            int gpioEnable1=buf[2];
            int gpioEnable0=buf[3];

            //step2: 获取全部的方向位,占4个字节的芯片信息
            i=UsbTransfer.vendorRead(usbDeviceConnection, cmdReadInfo, gpioGroupBase, 0, buf);
            if(i<0){
                throw new GPIOException("failed to obtain chip GPIO information");
            }
            int gpioDir3=buf[0];
            int gpioDir2=buf[1];
            int gpioV1=buf[2];
            int gpioV0=buf[3];

            // Each pin takes its enable bit from byte 1 of the enable reply, and its direction
            // from byte 1 and its level from byte 3 of the information reply.
            for (int j = 0; j <6 ; j++) {
                boolean isEnable = (gpioEnable2 & GpioManager2.pinMask(j)) != 0x00;
                GPIO_DIR isDir = (gpioDir2 &GpioManager2.pinMask(j))==0x00? GPIO_DIR.IN : GPIO_DIR.OUT;
                GPIO_VALUE value = (gpioV0 &GpioManager2.pinMask(j))==0x00? GPIO_VALUE.LOW : GPIO_VALUE.HIGH;
                GPIO_Status gpioStatus = new GPIO_Status(gpioGroupBase * 6 + j, isEnable, isDir, value);
                gpioStatusList.add(gpioStatus);

            }
        }

        return gpioStatusList;
    }
    public static boolean setGpioValue(UsbDeviceConnection usbDeviceConnection,int gpioId,GPIO_VALUE value) throws GPIOException {
        int gpioGroupBase = gpioId / 6;
        int gpioIndexVal=gpioId % 6;
        // This makes two reads before the write, and the write goes ahead only for a pin that is
        // enabled and set to output.
        GPIO_Status gpioStatus = getGpioStatus(usbDeviceConnection, gpioId);
        if(!gpioStatus.enabled){
            throw new GPIOException("this gpio isn't enabled");
        }
        if(gpioStatus.getDir() != GPIO_DIR.OUT){
            throw new GPIOException("this gpio's dir isn't out");
        }
        // The group number sits in the high nibble of the index byte, so group 2 gives 0x20.
        byte gpioGroup= (byte) ((gpioGroupBase&0xFF)<<4);
        byte valid = (byte) (0x01<<gpioIndexVal);

        // For HIGH, out equals valid; for LOW it is 0, because shifting zero still gives zero.
        byte out = value== GPIO_VALUE.HIGH ?
                valid:((byte)(0<<gpioIndexVal));
        // Only this pin's bit is marked in valid. Example: pin 14 set HIGH gives usbIndex 0x20 and
        // usbValue 0x0404, and set LOW it gives usbValue 0x0004.
        int usbIndex = gpioGroup&0xFF;
        int usbValue = (out&0xFF)<<8 | (valid&0xFF)  ;
        int i = UsbTransfer.vendorWriteWithTimeout(usbDeviceConnection, cmdWriteValue, usbIndex, usbValue, 2000);
        return i >= 0;
    }

    public static boolean configureGpio(UsbDeviceConnection usbDeviceConnection, int gpioId, boolean enable, GPIO_DIR dir) throws GPIOException {
        int gpioGroupBase = gpioId / 6;
        int gpioIndexVal=gpioId % 6;
        DebugLog.logDebug("enable Chip GPIO index: " + gpioId);
        //step1: 获取全部的使能位，占4个字节
        byte[] buf = new byte[4];
        int i = UsbTransfer.vendorRead(usbDeviceConnection, cmdReadEnable, gpioGroupBase, 0, buf);
        if(i<0){
            throw new GPIOException("failed to obtain chip GPIO enable status");
        }
        int gpioEnable3=buf[0];
        int gpioEnable2=buf[1];
        int gpioEnable1=buf[2];
        int gpioEnable0=buf[3];

        // Byte 0 of the reply is OR-ed into the group byte and byte 2 goes out as valid; byte 1 is
        // the enable byte and byte 3 the direction byte that get this pin's bit changed.
        byte gpioGroup= (byte) (((gpioGroupBase&0xFF)<<4)|(gpioEnable3&0xFF));
        byte gpioEnable = (byte) ((gpioEnable2&0xFF));
        byte gpioDir = (byte) ((gpioEnable0&0xFF));
        byte valid = (byte) (gpioEnable1&0xFF);
        gpioEnable=enable? ((byte) (gpioEnable| GpioManager2.pinMask(gpioIndexVal))):((byte) (gpioEnable&(~GpioManager2.pinMask(gpioIndexVal))));
        gpioDir=dir== GPIO_DIR.OUT? ((byte) (gpioDir|(GpioManager2.pinMask(gpioIndexVal)))):((byte) (gpioDir&(~(GpioManager2.pinMask(gpioIndexVal)))));
        // Example: group 1 with reply bytes 0x00, 0x01, 0x3F, 0x00 gives gpioGroup 0x10 and
        // usbIndex 0x3F10, and usbValue puts the updated enable byte low and the direction byte
        // high.
        int usbIndex = ((gpioGroup &0xFF)) | ((valid&0xFF))<<8 ;
        int usbValue = ((gpioEnable &0xFF)) | ( (gpioDir&0xFF))<<8 ;
        i = UsbTransfer.vendorWriteWithTimeout(usbDeviceConnection, cmdWriteDir, usbIndex, usbValue, 2000);
        return i >= 0;
    }

    /**
     * Builds one pin's status from its group's two replies, using the same byte positions as
     * listAllGpioStatus.
     */
    public static GPIO_Status getGpioStatus(UsbDeviceConnection usbDeviceConnection, int gpioId) throws GPIOException {
        int gpioGroupBase = gpioId / 6;
        int gpioIndexVal = gpioId % 6;
        byte[] buf = new byte[4];

        //step1: 获取全部的使能位，占4个字节
        int i=UsbTransfer.vendorRead(usbDeviceConnection, cmdReadEnable, gpioGroupBase, 0, buf);
        if(i<0){
            throw new GPIOException("failed to obtain chip GPIO enable status");
        }
        int gpioEnable3=buf[0];
        int gpioEnable2=buf[1];
        int gpioEnable1=buf[2];
        int gpioEnable0=buf[3];

        //step2: 获取全部的方向位,占4个字节的芯片信息
        i=UsbTransfer.vendorRead(usbDeviceConnection, cmdReadInfo, gpioGroupBase, 0, buf);
        if(i<0){
            throw new GPIOException("failed to obtain chip GPIO information");
        }
        int gpioDir3=buf[0];
        int gpioDir2=buf[1];
        int gpioV1=buf[2];
        int gpioV0=buf[3];

        boolean isEnable=(gpioEnable2& GpioManager2.pinMask(gpioIndexVal))!=0x00;
        GPIO_DIR isDir = (gpioDir2 &GpioManager2.pinMask(gpioIndexVal))==0x00? GPIO_DIR.IN : GPIO_DIR.OUT;
        GPIO_VALUE value = (gpioV0 &GpioManager2.pinMask(gpioIndexVal))==0x00? GPIO_VALUE.LOW : GPIO_VALUE.HIGH;


        return new GPIO_Status(gpioId, isEnable, isDir, value);
    }

}
