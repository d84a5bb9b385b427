package cn.zenmerel.ch934xlib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class CH934XManagerTest {

    private static UsbDevice device(String name, int vendorId, int productId) {
        return new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, null, null, "1.0",
                new UsbConfiguration[0], null, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "";
                    }
                });
    }

    /** K1: only supported chips are listed. */
    @Test
    public void enumDeviceListsTheCh348Alone() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        UsbDevice ch348 = device("/dev/bus/usb/001/002", 6790, 21977);
        UsbDevice other = device("/dev/bus/usb/001/003", 0x0403, 0x6001);
        shadowOf(application.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(ch348, true);
        shadowOf(application.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(other, true);

        CH934XManager.getInstance().init(application);

        assertEquals(Collections.singletonList(ch348), CH934XManager.getInstance().enumDevice());
    }
}
