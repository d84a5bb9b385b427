/*
 * Turns USB broadcasts into calls on a single IUsbStateChange listener for three events: device
 * attached, device detached, and the permission result whose action string matches the one
 * UsbDeviceUtils.requestDevicePermission sends. Broadcasts that arrive while no listener is set,
 * or that carry any other action, are ignored.
 */
package cn.zenmerel.uartlib.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import cn.zenmerel.uartlib.callback.IUsbStateChange;

public class UsbStateReceiver extends BroadcastReceiver {

    private IUsbStateChange listener;

    /**
     * Replaces any earlier listener, and passing null stops further callbacks.
     */
    public void setStateChangeListener(IUsbStateChange stateChangeListener) {
        this.listener = stateChangeListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
            if (listener != null) {
                // If the device extra is missing, getParcelableExtra returns null and the listener
                // receives null.
                UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                listener.usbDeviceAttach(usbDevice);
            }
        } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
            if (listener != null) {
                UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                listener.usbDeviceDetach(usbDevice);
            }
        } else if ("cn.zenmerel.uartlib.permission".equals(action)) {
            if (listener != null) {
                UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // A missing grant extra counts as denied.
                boolean permission = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                listener.usbDevicePermission(usbDevice, permission);
            }
        }
    }
}
