/*
 * Finds attached USB devices that ChipTypeResolver recognises, and asks for or checks access to
 * them.
 */
package cn.zenmerel.ch934xlib.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import cn.zenmerel.ch934xlib.chip.ChipTypeResolver;
import cn.zenmerel.ch934xlib.constants.Constants;

import java.util.ArrayList;
import java.util.HashMap;

public class UsbUtils {

    public static ArrayList<UsbDevice> findSupportedDevices(UsbManager usbManager) {

        ArrayList<UsbDevice> deviceArrayList = new ArrayList<UsbDevice>();
        // The manager's map is keyed by device name, so the list order follows HashMap iteration
        // and is unspecified.
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        for (UsbDevice device : deviceList.values()) {
            if (ChipTypeResolver.isSupported(device)) {
                deviceArrayList.add(device);
            }
        }
        return deviceArrayList;
    }

    public static void requestUsbPermission(UsbManager usbManager, Context context, UsbDevice device, int requestCode) {
        // The package restriction keeps the broadcast inside this app, where a receiver for
        // PERMISSION_ACTION, such as UsbEventReceiver, can report the user's answer.
        Intent intent = new Intent(Constants.PERMISSION_ACTION).setPackage(context.getPackageName());
        // Different request codes yield separate PendingIntents; the answer arrives as a
        // PERMISSION_ACTION broadcast.
        PendingIntent mPermissionIntent = PendingIntent.getBroadcast(context, requestCode, intent, 0);
        usbManager.requestPermission(device, mPermissionIntent);
    }

    public static boolean hasUsbPermission(UsbManager usbManager, UsbDevice device) {
        // Only checks and never prompts, so a false result calls for requestUsbPermission first.
        return usbManager.hasPermission(device);
    }
}
