/*
 * Finds, for a chosen chip type, the USB interface and the four endpoints used to talk to the
 * chip. getChipInfo picks a probe by type and logs any result. Each probe walks the interfaces in
 * order, filling one ChipEntity with the IN and OUT endpoints numbered 1 as the control pair and
 * those numbered 2 as the bulk pair. It returns the entity at the first interface after which all
 * four are set. The two probes run the same walk and differ only in the ChipType they record.
 */
package cn.zenmerel.ch934xlib.chip;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import cn.zenmerel.ch934xlib.util.DebugLog;

public class ChipDetector {

    /**
     *  vid 6790 pid 21977
     */
    private static ChipEntity probeCh348(UsbDevice device) {
        ChipEntity chipEntity = new ChipEntity();
        int interfaceCount = device.getInterfaceCount();
        for (int i = 0; i < interfaceCount; i++) {
            UsbInterface anInterface = device.getInterface(i);
            int endpointCount = anInterface.getEndpointCount();
            for (int j = 0; j < endpointCount; j++) {
                UsbEndpoint endpoint = anInterface.getEndpoint(j);
                // Endpoint number 1 fills the control slots and number 2 the bulk slots. Other
                // numbers and directions are ignored, and a later endpoint with the same number
                // and direction overwrites the earlier one.
                if (endpoint.getEndpointNumber() == 1) {
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        chipEntity.setCtrlEpIn(endpoint);
                    } else if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                        chipEntity.setCtrlEpOut(endpoint);
                    }
                } else if (endpoint.getEndpointNumber() == 2) {
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        chipEntity.setBulkEpIn(endpoint);
                    } else if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                        chipEntity.setBulkEpOut(endpoint);
                    }
                }
            }
            // Checked once per interface, after all of its endpoints. The interface stored is the
            // one being examined when the set became complete, and device and type are stamped
            // only at that point.
            if (chipEntity.isComplete()) {
                chipEntity.setChipType(ChipType.CH348);
                chipEntity.setUsbInterface(anInterface);
                chipEntity.setDevice(device);
                return chipEntity;
            }
        }
        // No interface produced all four endpoints, so the caller gets null.
        return null;
    }


    /**
     * Dispatches on chipType; a null or unlisted type returns null. The log line runs only for a
     * non-null result, which always has all four endpoints, so toString has endpoint numbers to
     * print.
     */
    public static ChipEntity getChipInfo(UsbManager usbManager,UsbDevice usbDevice ,ChipType chipType){
        if(chipType == ChipType.CH934X){
            ChipEntity chipEntity = probeCh934x(usbDevice);

            if(chipEntity != null)
                DebugLog.log("get chip info: "+chipEntity.toString());

            return chipEntity;
        }else if(chipType == ChipType.CH348){
            ChipEntity chipEntity = probeCh348(usbDevice);
            if(chipEntity != null)
                DebugLog.log("get chip info: "+chipEntity.toString());

            return chipEntity;
        }

        return null;
    }
    /**
     *  vid 6790 pid 57368
     */
    private static ChipEntity probeCh934x(UsbDevice device) {
        // Same walk as probeCh348, but a complete entity is stamped CH934X.
        ChipEntity chipEntity = new ChipEntity();
        int interfaceCount = device.getInterfaceCount();
        for (int i = 0; i < interfaceCount; i++) {
            UsbInterface anInterface = device.getInterface(i);
            int endpointCount = anInterface.getEndpointCount();
            for (int j = 0; j < endpointCount; j++) {
                UsbEndpoint endpoint = anInterface.getEndpoint(j);
                if (endpoint.getEndpointNumber() == 1) {
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        chipEntity.setCtrlEpIn(endpoint);
                    } else if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                        chipEntity.setCtrlEpOut(endpoint);
                    }
                } else if (endpoint.getEndpointNumber() == 2) {
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        chipEntity.setBulkEpIn(endpoint);
                    } else if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                        chipEntity.setBulkEpOut(endpoint);
                    }
                }
            }
            // First interface after which all four endpoints are present wins; later interfaces
            // are not examined.
            if (chipEntity.isComplete()) {
                chipEntity.setChipType(ChipType.CH934X);
                chipEntity.setUsbInterface(anInterface);
                chipEntity.setDevice(device);
                return chipEntity;
            }
        }
        return null;
    }
}
