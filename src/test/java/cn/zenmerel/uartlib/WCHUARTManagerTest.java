package cn.zenmerel.uartlib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import cn.zenmerel.uartlib.chipImpl.type.ChipType2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class WCHUARTManagerTest {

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

    /** U1: the known ids plus a pair added by addNewHardwareAndChipType are listed, others are not. */
    @Test
    public void enumDeviceListsKnownAndAddedPairsOnly() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        UsbDevice added = device("/dev/bus/usb/001/002", 0x1234, 0x5678);
        UsbDevice ch340 = device("/dev/bus/usb/001/003", 6790, 29987);
        UsbDevice unknown = device("/dev/bus/usb/001/004", 0x0403, 0x6001);
        for (UsbDevice d : Arrays.asList(added, ch340, unknown)) {
            shadowOf(application.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(d, true);
        }

        WCHUARTManager.getInstance().init(application);
        WCHUARTManager.addNewHardwareAndChipType(0x1234, 0x5678, ChipType2.CHIP_CH9102F);

        assertEquals(new HashSet<>(Arrays.asList(added, ch340)),
                new HashSet<>(WCHUARTManager.getInstance().enumDevice()));
    }
}
