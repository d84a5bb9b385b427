/*
 * Maps a USB vendor and product id pair to a chip model name, and from that model derives which
 * local library group applies. All lookups share one static table keyed by the decimal string
 * "vid:pid". A separate helper builds a port name from a number and a port type.
 */
package cn.zenmerel.wchuart.bean;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ChipBean {
    /**
     * Filled once in the static block and not changed afterward. Several pids can map to the same
     * model, such as the two entries for CH341A.
     */
    private static Map<String, String> usbDeviceModelMap = new HashMap();

    static {
        //"vid:pid"
        usbDeviceModelMap.put("6790:29987", "CH340");
        usbDeviceModelMap.put("6790:29986", "CH340K");
        usbDeviceModelMap.put("6790:21778", "CH341A");
        usbDeviceModelMap.put("6790:21795", "CH341A");
        usbDeviceModelMap.put("6790:21970", "CH342");
        usbDeviceModelMap.put("6790:21971", "CH343");
        usbDeviceModelMap.put("6790:21972", "CH9102");
        usbDeviceModelMap.put("6790:21973", "CH344");
        usbDeviceModelMap.put("6790:21974", "CH9143");
        usbDeviceModelMap.put("6790:21975", "CH9103");
        usbDeviceModelMap.put("6790:21976", "CH9101");
        usbDeviceModelMap.put("6790:21983", "CH9104");
        usbDeviceModelMap.put("6790:21978", "CH347模式0");
        usbDeviceModelMap.put("6790:21979", "CH347模式1");
        usbDeviceModelMap.put("6790:21980", "CH347模式2");
        usbDeviceModelMap.put("6790:21981", "CH347模式3");
        usbDeviceModelMap.put("6790:21977", "CH348");
        usbDeviceModelMap.put("6790:57368", "CH934X");
    }

    public static String getUSBDeviceModel(int vid, int pid) {
        // Locale.ROOT keeps the digits ASCII so the key matches the table. An unknown pair returns
        // null.
        String vidPid = String.format(Locale.ROOT, "%d:%d", vid, pid);
        if (usbDeviceModelMap.containsKey(vidPid)) {
            return usbDeviceModelMap.get(vidPid);
        }
        return null;
    }

    public static boolean isMatch(int vid, int pid) {
        String vidPid = String.format(Locale.ROOT, "%d:%d", vid, pid);
        if (usbDeviceModelMap.containsKey(vidPid)) {
            return true;
        }
        return false;
    }

    public static int getLocalDeviceLib(int vid, int pid){
        String vidPid = String.format(Locale.ROOT, "%d:%d", vid, pid);
        if (usbDeviceModelMap.containsKey(vidPid)) {
            String model = usbDeviceModelMap.get(vidPid);
            // Example: 6790 and 21977 give CH348, so the result is 1. 6790 and 29987 give CH340,
            // so it is 0. A pair not in the table gives -1.
            if (model.equalsIgnoreCase("CH348")||model.equalsIgnoreCase("CH934X")){
                return 1;
            }else {
                return 0;
            }
        }
        return -1;
    }

    public static String getSerialPortName(int serialPortNumber, int serialPortType) {
        // Type 0 means USB. Any other value, not just 1, yields the BLE prefix, so (3, 1) gives
        // BLE_Serial_3.
        if (serialPortType == 0) {
            return String.format("USB_Serial_%d", serialPortNumber);
        } else {
            return String.format("BLE_Serial_%d", serialPortNumber);
        }
    }
}
