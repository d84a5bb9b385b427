/*
 * Turns a USB device and its chip type into a ChipEntity with one SerialEntry per serial port;
 * each entry holds the interfaces and endpoints for that port. buildChip chooses the layout: a
 * single port on interface 0 for CH341, interface pairs for CH347T, and interface pairs with a
 * required even interface count for every other type. Each builder returns null if any port
 * reports missing endpoints through hasAllEndpoints.
 */
package cn.zenmerel.uartlib.chipImpl.type;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.util.ArrayList;

import cn.zenmerel.uartlib.chip.ChipEntity;
import cn.zenmerel.uartlib.util.DebugLog;

public class DeviceChipBuilder {
    /**
     * Examines only interface 0 and assigns all of its endpoints to serial 0. An interrupt
     * endpoint marks the auxiliary interface, and an IN interrupt endpoint becomes the extra
     * endpoint. A bulk endpoint marks the bulk interface and becomes the in or out endpoint by
     * direction.
     */
    public static ChipEntity buildSingleGroupChip(UsbDevice device) {
        final ArrayList<ChipEntity.SerialEntry> serials = new ArrayList<>();
        serials.add(new ChipEntity.SerialEntry(0));

        final int interfaceCount = 1;
        for (int i = 0; i < interfaceCount; i++) {
            UsbEndpoint usbEndpoint;
            final UsbInterface usbInterface = device.getInterface(i);
            final int endCount = usbInterface.getEndpointCount();
            final int interfaceID = usbInterface.getId();
            final ChipEntity.SerialEntry serial = serials.get(0);
            for (int j = 0; j < endCount; j++) {
                usbEndpoint = usbInterface.getEndpoint(j);
                if (usbEndpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) { // 0x03
                    serial.setAuxInterface(usbInterface);
                    if (usbEndpoint.getDirection() == UsbConstants.USB_DIR_IN) { //0x80
                        serial.setExtraEndpoint(usbEndpoint);
                    }
                } else if (usbEndpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) { // 0x02
                    serial.setBulkInterface(usbInterface);
                    if (usbEndpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        serial.setInEndpoint(usbEndpoint);
                    } else if (usbEndpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                        serial.setOutEndpoint(usbEndpoint);
                    }
                }
            }
        }

        for (ChipEntity.SerialEntry serial : serials) {
            if (!serial.hasAllEndpoints()) {
                return null;
            }
        }
        ChipEntity chip = new ChipEntity();
        chip.setDevice(device);
        chip.setSerialEntries(serials);
        return chip;
    }

    public static ChipEntity buildChip(UsbDevice device, ChipType2 type) {
        if (type == ChipType2.CHIP_CH341) {
            return buildSingleGroupChip(device);
        }
        if (type == ChipType2.CHIP_CH347T) {
            return buildPairedChip(device);
        }

        final ArrayList<ChipEntity.SerialEntry> serials = new ArrayList<>();
        final int interfaceCount = device.getInterfaceCount();
        // An odd interface count cannot be split into control/data pairs, so the device is
        // rejected.
        if (interfaceCount % 2 != 0) {
            DebugLog.log("interfaceCount % 2 !=0");
            return null;
        }
        DebugLog.log("interface count:" + interfaceCount);

        for (int i = 0; i < interfaceCount / 2; i++) {
            serials.add(new ChipEntity.SerialEntry(i));
        }

        // Interfaces are matched to ports by id, not by loop index: id / 2 picks the port and id %
        // 2 picks the role. With 4 interfaces, ids 0 and 1 fill port 0 and ids 2 and 3 fill port
        // 1. An id of 4 or more would make serials.get throw IndexOutOfBoundsException.
        for (int i = 0; i < interfaceCount; i++) {
            UsbEndpoint usbEndpoint;
            final UsbInterface usbInterface = device.getInterface(i);
            final int endCount = usbInterface.getEndpointCount();
            final int interfaceID = usbInterface.getId();
            final int pos = interfaceID / 2;
            final int ep = interfaceID % 2;
            final ChipEntity.SerialEntry serial = serials.get(pos);
            // Even ids are searched only for interrupt endpoints and odd ids only for bulk
            // endpoints; other endpoint kinds are ignored.
            if (ep == 0) {
                for (int j = 0; j < endCount; j++) {
                    usbEndpoint = usbInterface.getEndpoint(j);
                    if (usbEndpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) { // 0x03
                        serial.setAuxInterface(usbInterface);
                        if (usbEndpoint.getDirection() == UsbConstants.USB_DIR_IN) { //0x80
                            serial.setExtraEndpoint(usbEndpoint);
                        }
                    }
                }
            } else {
                for (int j = 0; j < endCount; j++) {
                    usbEndpoint = usbInterface.getEndpoint(j);
                    if (usbEndpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) { // 0x02
                        serial.setBulkInterface(usbInterface);
                        if (usbEndpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                            serial.setInEndpoint(usbEndpoint);
                        } else if (usbEndpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                            serial.setOutEndpoint(usbEndpoint);
                        }
                    }
                }
            }
        }

        // One incomplete port discards the whole chip.
        for (ChipEntity.SerialEntry serial : serials) {
            if (!serial.hasAllEndpoints()) {
                return null;
            }
        }
        ChipEntity chip = new ChipEntity();
        chip.setDevice(device);
        chip.setSerialEntries(serials);
        return chip;
    }

    /**
     * Pairs interfaces like buildChip but has no even-count check. The pair count is rounded down,
     * so with 5 interfaces only indices 0 to 3 are visited and the last interface is skipped. Ids
     * still select the port, so each must be below pairs * 2.
     */
    public static ChipEntity buildPairedChip(UsbDevice device) {
        final ArrayList<ChipEntity.SerialEntry> serials = new ArrayList<>();
        final int interfaceCount = device.getInterfaceCount();

        final int pairs = interfaceCount/2;
        for (int i = 0; i < pairs; i++) {
            serials.add(new ChipEntity.SerialEntry(i));
        }

        for (int i = 0; i < pairs * 2; i++) {
            UsbEndpoint usbEndpoint;
            final UsbInterface usbInterface = device.getInterface(i);
            final int endCount = usbInterface.getEndpointCount();
            final int interfaceID = usbInterface.getId();
            final int pos = interfaceID / 2;
            final int ep = interfaceID % 2;
            final ChipEntity.SerialEntry serial = serials.get(pos);
            if (ep == 0) {
                for (int j = 0; j < endCount; j++) {
                    usbEndpoint = usbInterface.getEndpoint(j);
                    if (usbEndpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) { // 0x03
                        serial.setAuxInterface(usbInterface);
                        if (usbEndpoint.getDirection() == UsbConstants.USB_DIR_IN) { //0x80
                            serial.setExtraEndpoint(usbEndpoint);
                        }
                    }
                }
            } else {
                for (int j = 0; j < endCount; j++) {
                    usbEndpoint = usbInterface.getEndpoint(j);
                    if (usbEndpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) { // 0x02
                        serial.setBulkInterface(usbInterface);
                        if (usbEndpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                            serial.setInEndpoint(usbEndpoint);
                        } else if (usbEndpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                            serial.setOutEndpoint(usbEndpoint);
                        }
                    }
                }
            }
        }

        for (ChipEntity.SerialEntry serial : serials) {
            if (!serial.hasAllEndpoints()) {
                return null;
            }
        }
        ChipEntity chip = new ChipEntity();
        chip.setDevice(device);
        chip.setSerialEntries(serials);
        return chip;
    }
}
