// Stands in for plugging USB devices into the phone: builds a UsbDevice with the interfaces and
// endpoints its chip has, puts it in Robolectric's ShadowUsbManager with or without permission,
// keeps the chip model that answers its transfers and sends the attach and detach broadcasts.
package cn.zenmerel.stubs.usb;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class UsbBus {
    private static final Map<String, ChipModel> models = new ConcurrentHashMap<>();
    private static final AtomicInteger address = new AtomicInteger(1);

    private UsbBus() {
    }

    /** An interface of vendor class holding the given endpoints. */
    public static UsbInterface usbInterface(int id, UsbEndpoint... endpoints) {
        UsbInterface usbInterface = new UsbInterface(id, 0, null, 0xFF, 0, 0);
        usbInterface.setEndpoints(endpoints);
        return usbInterface;
    }

    /** A bulk endpoint (address 0x8n is IN, 0x0n OUT). */
    public static UsbEndpoint bulk(int address, int maxPacketSize) {
        return new UsbEndpoint(address, 2, maxPacketSize, 0);
    }

    /** A device of the given name and ids with these configurations, not plugged in. */
    public static UsbDevice device(String name, int vendorId, int productId, UsbConfiguration... configurations) {
        return new UsbDevice.Builder(name, vendorId, productId, 0xFF, 0, 0, "", "", "1.0",
                configurations, "", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "";
                    }
                });
    }

    /** Plugs in a device whose transfers go to model. */
    public static UsbDevice attach(int vendorId, int productId, boolean permission, ChipModel model,
                                   UsbInterface... interfaces) {
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 50);
        configuration.setInterfaces(interfaces);
        String name = String.format("/dev/bus/usb/001/%03d", address.incrementAndGet());
        UsbDevice device = device(name, vendorId, productId, configuration);
        if (model != null) {
            models.put(name, model);
        }
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, permission);
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, device);
        return device;
    }

    /** Unplugs the device. */
    public static void detach(UsbDevice device) {
        shadowOf(usbManager()).removeUsbDevice(device);
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, device);
    }

    static ChipModel modelOf(UsbDevice device) {
        return models.get(device.getDeviceName());
    }

    private static UsbManager usbManager() {
        return RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
    }

    private static void broadcast(String action, UsbDevice device) {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device));
        // Runs the receivers before returning, whereas Android delivers broadcasts asynchronously.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
