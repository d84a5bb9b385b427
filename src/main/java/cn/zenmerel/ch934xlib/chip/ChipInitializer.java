/*
 * Sends the start-up register writes for the chip's serial ports and reads a chip status value.
 * readChipState issues one vendor IN control transfer and keeps six bits of the second byte.
 * initPorts loops over the ports, derives each port's register base from the chip type, and writes
 * the control, mode and FIFO registers through the control OUT endpoint, stopping at the first
 * failed write.
 */
package cn.zenmerel.ch934xlib.chip;

import android.hardware.usb.UsbDeviceConnection;

public class ChipInitializer {
    private static byte REQ_TYPE_VENDOR_IN = (byte) 0xc0;
    private static byte  REG_INIT_OFFSET = (byte) 0x01;
    private static byte  REG_CTRL_OFFSET= (byte) 0x02;
    private static byte REG_MODE_OFFSET = (byte) (REG_CTRL_OFFSET + 1);
    private static byte REG_FIFO_OFFSET = (byte) (REG_MODE_OFFSET + 1);
    /**
     * Offsets from a port's register base: init 1, ctrl 2, mode 3, fifo 4 and len 6.
     */
    private static byte REG_LEN_OFFSET = (byte) (REG_FIFO_OFFSET + 2);
    public static ChipState readChipState(UsbDeviceConnection usbDeviceConnection){
        byte[] buff = new byte[4];
        int length = 0;

        // A negative length means the transfer failed and yields null; a short but non-negative
        // read is still decoded.
        length = ControlTransfer.vendorControlIn(usbDeviceConnection, 0x96, 0x00, 0x0, buff,buff.length);
        if(length < 0){
            return null;
        }
        ChipState chipState = new ChipState();
        // Only the low six bits of byte 1 are kept, so the value is in 0..63.
        chipState.setValue(buff[1] & 0x3f);
        chipState.setFlag(true);
        return chipState;
    }
    public static boolean initPorts(ChipEntity chipEntity,UsbDeviceConnection connection,int portNumber,boolean isUart3) {
        for(int i = 0 ;i<portNumber;i++) {
            byte type = REQ_TYPE_VENDOR_IN;
            // register base of port i
            int regBase;
            // For CH934X the base is i*0x10+8, so port 2 gives 0x28. For CH348, ports 0-3 use
            // i*0x10 and port 4 onward restart at (i-4)*0x10+8, so port 5 gives 0x18. Any other
            // type uses base 0 for every port.
            if(ChipType.CH934X == chipEntity.getChipType()) {
                regBase = i*0x10 + 8;
            }
            else if(ChipType.CH348 != chipEntity.getChipType()){
                regBase = 0;
            }
            else if(i < 4) {
                regBase = i*0x10;
            }
            else {
                regBase = (i-4)*0x10 + 8;
            }
            if(ControlTransfer.bulkWriteThreeBytes(connection, chipEntity.getCtrlEpOut(), type, REG_CTRL_OFFSET + regBase, 0x87) < 0)
                return false;
            // Only CH934X gets the mode register write; CH348 goes straight from the control
            // register to the FIFO register.
            if(ChipType.CH934X == chipEntity.getChipType()) {
                if(ControlTransfer.bulkWriteThreeBytes(connection, chipEntity.getCtrlEpOut(), type, REG_MODE_OFFSET + regBase, 0x03) < 0)
                    return false;
            }
            if(ControlTransfer.bulkWriteThreeBytes(connection, chipEntity.getCtrlEpOut(), type, regBase + REG_FIFO_OFFSET, 0x08) < 0)
                return false;
        }

        return true;
    }
}
