/*
 * Holds what is known about one matched USB device: the device, its ChipType2, and one SerialEntry
 * per serial port with that port's interfaces and endpoints. Callers fill it through the setters
 * and later read ports by list index. getMaxPacketSize scans every entry's in endpoint to find a
 * size large enough for any port.
 */
package cn.zenmerel.uartlib.chip;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import cn.zenmerel.uartlib.chipImpl.type.ChipType2;

import java.util.ArrayList;

public class ChipEntity {
    private UsbDevice device;
    private ChipType2 chipType;
    /**
     * The list index is the port index used by getSerialEntry; the field stays null until
     * setSerialEntries is called.
     */
    private ArrayList<SerialEntry> serialEntries;

    /**
     * An index outside the list throws IndexOutOfBoundsException, and a list that was never set
     * throws NullPointerException.
     */
    public SerialEntry getSerialEntry(int i) {
        return serialEntries.get(i);
    }

    public ChipType2 getChipType() {
        return chipType;
    }

    public void setDevice(UsbDevice device) {
        this.device = device;
    }


    public void setChipType(ChipType2 chipType) {
        this.chipType = chipType;
    }

    public void setSerialEntries(ArrayList<SerialEntry> serialEntries) {
        this.serialEntries = serialEntries;
    }

    /**
     * Returns the largest in-endpoint packet size across entries; entries with 32 and 64 give 64,
     * and an empty list gives 0. Unlike getSerialEntryCount, this needs a non-null list and an in
     * endpoint set on every entry.
     */
    public int getMaxPacketSize() {
        int max = 0;
        for (int i = 0; i < serialEntries.size(); i++) {
            max = Math.max(max, serialEntries.get(i).inEndpoint.getMaxPacketSize());
        }
        return max;
    }

    public int getSerialEntryCount() {
        return serialEntries == null ? 0 : serialEntries.size();
    }

    public ArrayList<SerialEntry> getSerialEntries() {
        return serialEntries;
    }

    public UsbDevice getDevice() {
        return device;
    }

    @Override
    public String toString() {
        return "ChipEntity{" +
                "chipType=" + chipType +
                ", serialEntries=" + serialEntries +
                '}';
    }

    /**
     * Groups the USB pieces for one serial port: an auxiliary interface, a bulk interface, and
     * out, in and extra endpoints, all filled through setters after construction.
     */
    public static class SerialEntry {
        private int serialId;
        private UsbInterface auxInterface;
        private UsbInterface bulkInterface;

        public UsbInterface getBulkInterface() {
            return bulkInterface;
        }


        private UsbEndpoint outEndpoint;
        private UsbEndpoint inEndpoint;
        private UsbEndpoint extraEndpoint;

        public void setInEndpoint(UsbEndpoint inEndpoint) {
            this.inEndpoint = inEndpoint;
        }

        public void setBulkInterface(UsbInterface bulkInterface) {
            this.bulkInterface = bulkInterface;
        }


        public UsbEndpoint getInEndpoint() {
            return inEndpoint;
        }

        public void setExtraEndpoint(UsbEndpoint extraEndpoint) {
            this.extraEndpoint = extraEndpoint;
        }

        public void setAuxInterface(UsbInterface auxInterface) {
            this.auxInterface = auxInterface;
        }

        public UsbEndpoint getExtraEndpoint() {
            return extraEndpoint;
        }

        public void setOutEndpoint(UsbEndpoint outEndpoint) {
            this.outEndpoint = outEndpoint;
        }

        public UsbInterface getAuxInterface() {
            return auxInterface;
        }

        public UsbEndpoint getOutEndpoint() {
            return outEndpoint;
        }

        public SerialEntry(int serialId) {
            this.serialId = serialId;
        }

        public int getSerialId() {
            return serialId;
        }

        /**
         * True only when out, in and extra are all set; hasBulkEndpoints leaves extra out of the
         * check.
         */
        public boolean hasAllEndpoints() {
            return outEndpoint != null && inEndpoint != null && extraEndpoint != null;
        }

        public boolean hasBulkEndpoints() {
            return outEndpoint != null && inEndpoint != null;
        }

        /**
         * Reads the bulk interface and both bulk endpoints, so call it only once they are set.
         */
        @Override
        public String toString() {
            return "SerialEntry{" + "serialId=" + serialId + "," + "bulkUsbInterface id: " + bulkInterface.getId() + ", outEndpoint=" + outEndpoint.getEndpointNumber() + ", inEndpoint=" + inEndpoint.getEndpointNumber() + '}';
        }
    }
}
