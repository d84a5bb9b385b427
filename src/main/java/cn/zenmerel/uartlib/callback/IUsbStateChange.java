/*
 * Callbacks for USB attach, detach and permission results, which WCHUARTManager relays to the app.
 */
package cn.zenmerel.uartlib.callback;

import android.hardware.usb.UsbDevice;

public interface IUsbStateChange {
    void usbDeviceAttach(UsbDevice device);

    void usbDeviceDetach(UsbDevice device);

    void usbDevicePermission(UsbDevice device, boolean state);
}
