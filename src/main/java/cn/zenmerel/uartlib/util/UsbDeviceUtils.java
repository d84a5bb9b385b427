/*
 * Finds attached USB devices with supported ids, asks the user for access to one of them, and
 * checks whether access is already granted. The permission answer arrives as a broadcast with the
 * action that UsbStateReceiver handles.
 */
package cn.zenmerel.uartlib.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import cn.zenmerel.uartlib.chipImpl.type.KnownChipIds;

public class UsbDeviceUtils {

    public static ArrayList<UsbDevice> listSupportedDevices(UsbManager usbManager) {
        // The device list covers the currently attached devices; a device is kept only if
        // KnownChipIds accepts its vendor and product id pair, and an empty result means none
        // matched.
        Map<String, UsbDevice> deviceList = usbManager.getDeviceList();
        Iterator<UsbDevice> iterator = deviceList.values().iterator();

        ArrayList<UsbDevice> result = new ArrayList<>();

        while (iterator.hasNext()) {
            UsbDevice device = iterator.next();
            if (KnownChipIds.isKnownId(device.getVendorId(), device.getProductId())) {
                result.add(device);
            }
        }
        return result;
    }

    public static void requestDevicePermission(UsbManager usbManager, Context context, UsbDevice usbDevice, int requestCode) {
        // requestCode is part of the PendingIntent's identity, so different codes keep separate
        // pending requests apart; below Android 12 the flags stay 0.
        Intent intent = new Intent("cn.zenmerel.uartlib.permission").setPackage(context.getPackageName());
        int flags;
        // From Android 12 a PendingIntent must state its mutability. It is mutable here so
        // UsbManager can add the device and grant extras; naming the package keeps it to this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags = PendingIntent.FLAG_MUTABLE;
        } else {
            flags = 0;
        }
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, flags);
        // The call returns at once, and the answer comes later through the broadcast.
        usbManager.requestPermission(usbDevice, pendingIntent);
    }

    public static boolean hasDevicePermission(UsbManager usbManager, UsbDevice usbDevice) {
        // Only checks with UsbManager and never triggers a permission request.
        return usbManager.hasPermission(usbDevice);
    }
}
