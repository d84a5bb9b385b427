/*
 * Turns USB attach, USB detach and the library's permission broadcast into calls on an
 * IUsbStateChange listener, passing the UsbDevice taken from the intent's EXTRA_DEVICE. With no
 * listener set, or for any other action, the broadcast is ignored.
 */
package cn.zenmerel.ch934xlib.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import cn.zenmerel.ch934xlib.callback.IUsbStateChange;
import cn.zenmerel.ch934xlib.constants.Constants;

/**
 * boradcast receiver for monitoring usb action events
 */
public class UsbEventReceiver extends BroadcastReceiver {

    /**
     * Read on each broadcast, so setting or replacing it takes effect from the next event.
     */
    private IUsbStateChange listener;

    public void setStateListener(IUsbStateChange listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) { // 当有USB设备插入时
            if (listener != null) {
                // getParcelableExtra gives null when the extra is absent, and that null is passed
                // on to the listener unchanged.
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                listener.usbDeviceAttach(device);
            }
        } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
            if (listener != null) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                listener.usbDeviceDetach(device);
            }
        } else if (Constants.PERMISSION_ACTION.equals(action)) {
            if (listener != null) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // A missing grant extra is treated as a refusal.
                boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                listener.usbDevicePermission(device, granted);
            }
        }
    }
}
