/*
 * Record of what detection found for one chip: its type, device, chosen interface, and two control
 * and two bulk endpoints. Fields start null and are filled through setters. Detection checks
 * isComplete and sets type, interface and device only after all four endpoints are present.
 */
package cn.zenmerel.ch934xlib.chip;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

public class ChipEntity {
    private ChipType chipType;
    private UsbEndpoint bulkEpOut;
    private UsbEndpoint bulkEpIn;
    private UsbEndpoint ctrlEpOut;
    private UsbEndpoint ctrlEpIn;
    private UsbDevice device;
    private UsbInterface usbInterface;

    public UsbEndpoint getBulkEpIn() {
        return bulkEpIn;
    }

    public void setDevice(UsbDevice device) {
        this.device = device;
    }

    public void setBulkEpIn(UsbEndpoint bulkEpIn) {
        this.bulkEpIn = bulkEpIn;
    }

    public void setUsbInterface(UsbInterface usbInterface) {
        this.usbInterface = usbInterface;
    }

    public void setChipType(ChipType chipType) {
        this.chipType = chipType;
    }

    public UsbEndpoint getBulkEpOut() {
        return bulkEpOut;
    }

    public void setBulkEpOut(UsbEndpoint bulkEpOut) {
        this.bulkEpOut = bulkEpOut;
    }

    public ChipType getChipType() {
        return chipType;
    }

    public void setCtrlEpIn(UsbEndpoint ctrlEpIn) {
        this.ctrlEpIn = ctrlEpIn;
    }

    public UsbEndpoint getCtrlEpIn() {
        return ctrlEpIn;
    }

    public void setCtrlEpOut(UsbEndpoint ctrlEpOut) {
        this.ctrlEpOut = ctrlEpOut;
    }

    public UsbEndpoint getCtrlEpOut() {
        return ctrlEpOut;
    }



    public UsbDevice getDevice() {
        return device;
    }

    public UsbInterface getUsbInterface() {
        return usbInterface;
    }

    /**
     * True only when every one of the four endpoints is set; chipType, device and usbInterface are
     * not checked.
     */
    public boolean isComplete(){
        return this.bulkEpIn != null && this.bulkEpOut != null && this.ctrlEpIn != null && this.ctrlEpOut != null;
    }

    @Override
    public String toString() {
        // Reads each endpoint's number, so it throws NullPointerException while any endpoint is
        // still null; call it only on a complete entity.
        return "ChipEntity{" +
                "chipType=" + chipType +
                ", bulkEpOut=" + bulkEpOut.getEndpointNumber()  +
                ", bulkEpIn=" + bulkEpIn.getEndpointNumber()  +
                ", ctrlEpOut=" + ctrlEpOut.getEndpointNumber()  +
                ", ctrlEpIn=" + ctrlEpIn.getEndpointNumber()  +
                '}';
    }
}
