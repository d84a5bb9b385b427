/*
 * Robolectric tests that drive the WCHUARTManager singleton against simulated USB UART chips from
 * the stubs package. Devices are registered with the shadow UsbManager or attached through the
 * chip models, and `init` is called with the application in every test before the manager is used.
 * A device is then opened, configured and written through, and the results are checked against the
 * chip model's recorded register writes and against callbacks. `openDevice` has to come before
 * `getSerialCount`, `writeData` and the callback registrations. Data and modem callbacks arrive
 * off the test thread, so the tests wait on blocking queues with a five-second timeout.
 */
package cn.zenmerel.uartlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import cn.zenmerel.stubs.usb.Ch934xModel;
import cn.zenmerel.stubs.usb.UartChipModel;
import cn.zenmerel.stubs.usb.UartChipModel.Family;
import cn.zenmerel.stubs.usb.UsbBus;
import cn.zenmerel.uartlib.chipImpl.ChipFactory;
import cn.zenmerel.uartlib.chipImpl.bridge.CH347Chip;
import cn.zenmerel.uartlib.chipImpl.bridge.CH9101Chip;
import cn.zenmerel.uartlib.chipImpl.bridge.CH9102Chip;
import cn.zenmerel.uartlib.chipImpl.bridge.CH9103Chip;
import cn.zenmerel.uartlib.chipImpl.bridge.CH9143Chip;
import cn.zenmerel.uartlib.chipImpl.bridge.Ch341Port;
import cn.zenmerel.uartlib.chipImpl.bridge.Ch342Port;
import cn.zenmerel.uartlib.chipImpl.bridge.Ch344Port;
import cn.zenmerel.uartlib.chipImpl.bridge.GenericChipPort;
import cn.zenmerel.uartlib.chipImpl.bridge.GpioChip;
import cn.zenmerel.uartlib.chipImpl.type.ChipType2;
import cn.zenmerel.uartlib.chipImpl.type.ChipTypeDetector;
import cn.zenmerel.uartlib.exception.ChipException;
import cn.zenmerel.uartlib.transfer.UartPortTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WCHUARTManagerTest {

    /** The known ids plus a pair added by addNewHardwareAndChipType are listed, others are not. */
    @Test
    public void enumDeviceListsKnownAndAddedPairsOnly() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        UsbDevice added = UsbBus.device("/dev/bus/usb/001/002", 0x1234, 0x5678);
        // A pair that the test expects the manager to know already, with nothing added for it.
        UsbDevice ch340 = UsbBus.device("/dev/bus/usb/001/003", 6790, 29987);
        // A pair that is never added, so it must stay out of the result.
        UsbDevice unknown = UsbBus.device("/dev/bus/usb/001/004", 0x0403, 0x6001);
        for (UsbDevice d : Arrays.asList(added, ch340, unknown)) {
            // The second argument grants USB permission for each device in the shadow manager.
            shadowOf(application.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(d, true);
        }

        WCHUARTManager.getInstance().init(application);
        // The pair is added after `init`, so `enumDevice` has to consult the added pairs when it
        // is called, not only when it was initialised.
        WCHUARTManager.addNewHardwareAndChipType(0x1234, 0x5678, ChipType2.CHIP_CH9102F);

        // Both sides are compared as sets, so the order in which `enumDevice` returns devices does
        // not matter.
        assertEquals(new HashSet<>(Arrays.asList(added, ch340)),
                new HashSet<>(WCHUARTManager.getInstance().enumDevice()));
    }

    /** Each family opens to its own driver with its port count and echoes a write on each port; a failed open closes its connection. */
    @Test
    public void everyFamilyOpensToItsDriverAndEchoesEachPort() throws Exception {
        // Expected driver class for each family. A family missing from this map gives null and
        // fails the class check below.
        Map<Family, Class<?>> drivers = new EnumMap<>(Family.class);
        drivers.put(Family.CH341, Ch341Port.class);
        drivers.put(Family.CH342, Ch342Port.class);
        drivers.put(Family.CH343, GenericChipPort.class);
        drivers.put(Family.CH344, Ch344Port.class);
        drivers.put(Family.CH347, CH347Chip.class);
        drivers.put(Family.CH9101, CH9101Chip.class);
        drivers.put(Family.CH9102, CH9102Chip.class);
        drivers.put(Family.CH9103, CH9103Chip.class);
        drivers.put(Family.CH9104L, GpioChip.class);
        drivers.put(Family.CH9143, CH9143Chip.class);
        WCHUARTManager manager = WCHUARTManager.getInstance();
        manager.init(RuntimeEnvironment.getApplication());
        // Iterates over every `Family` value, so a family added to the model without a driver
        // entry fails here.
        for (Family family : Family.values()) {
            UsbDevice device = new UartChipModel(family).attach(true);
            assertTrue(manager.openDevice(device));
            assertEquals(family.name(), drivers.get(family),
                    ChipFactory.selectChipDriver(ChipTypeDetector.getCachedChipType(device)).getClass());
            assertEquals(family.name(), family.ports, manager.getSerialCount(device));
            BlockingQueue<String> received = new LinkedBlockingQueue<>();
            // Only the first `length` bytes of `data` form the string, which is recorded as
            // "port:text".
            manager.registerDataCallback(device, (port, data, length) -> received.add(port + ":" + new String(data, 0, length)));
            for (int port = 0; port < family.ports; port++) {
                byte[] data = ("hello " + port).getBytes();
                // The return value must equal the full length for the write to count as complete.
                assertEquals(data.length, manager.writeData(device, port, data, data.length, 1000));
                // The model echoes each write back on the same port, so port 2 expects "2:hello
                // 2". `poll` returns null on timeout, and that fails the assertion.
                assertEquals(family.name(), port + ":hello " + port, received.poll(5, TimeUnit.SECONDS));
            }
            manager.disconnect(device);
            // After `disconnect` the manager reports no ports for the device.
            assertEquals(0, manager.getSerialCount(device));
        }
        // a chip that answers no type probe fails to open, and the connection is closed
        Ch934xModel unknown = new Ch934xModel(8);
        // This vendor/product pair is attached to a model that answers no type probe of this
        // manager.
        UsbDevice unknownDevice = UsbBus.attach(0x1A86, 0x55D4, true, unknown);
        assertThrows(ChipException.class, () -> manager.openDevice(unknownDevice));
        assertTrue(unknown.isClosed());
    }

    /** The permission request's broadcast is named to this app, with the device id as request code. */
    @Test
    public void permissionRequestIsABroadcastToThisApp() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        UsbDevice device = new UartChipModel(Family.CH9102).attach(false);
        WCHUARTManager.getInstance().init(application);
        WCHUARTManager.getInstance().requestPermission(application, device);
        // This rebuilds the intent with the same action and package that `requestPermission`
        // should have used. Extras play no part in PendingIntent matching.
        Intent sent = new Intent("cn.zenmerel.uartlib.permission").setPackage(application.getPackageName());
        // `FLAG_NO_CREATE` returns null when no matching PendingIntent exists, so a non-null
        // result proves one was created with the device id as request code.
        assertNotNull(PendingIntent.getBroadcast(application, device.getDeviceId(), sent,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE));
    }

    /** Line settings, flow, DTR and RTS reach the port's registers; 3100 baud takes the nearest divisor. */
    @Test
    public void serialParametersDtrAndRtsReachThePortRegisters() throws Exception {
        UartChipModel chip = new UartChipModel(Family.CH342);
        UsbDevice device = chip.attach(true);
        WCHUARTManager manager = WCHUARTManager.getInstance();
        manager.init(RuntimeEnvironment.getApplication());
        manager.openDevice(device);

        assertTrue(manager.setSerialParameter(device, 1, 3100, 7, 2, 2, true));
        // port 1 is set by request 0xA2: line control 0xC0 | even 0x18 | 2 stop bits 0x04 | 7 data bits 0x02
        // over 0x8C; 750000 / 242 = 3099 is nearer 3100 than 750000 / 241 = 3112: divisor 256 - 242, prescaler 2
        assertArrayEquals(new int[]{0xDE8C, (256 - 242) << 8 | 2}, chip.written(0xA2));
        // its modem register (0xA5) is written inverted: flow control 0xC0, DTR 0x20, RTS 0x40
        assertEquals(0xC0, ~chip.written(0xA5)[0] & 0xff);
        // Flow control is turned off again, so afterwards only the DTR and RTS bits may remain in
        // the modem register.
        assertTrue(manager.setSerialParameter(device, 1, 3100, 7, 2, 2, false));
        assertTrue(manager.setDTR(device, 1, true));
        assertTrue(manager.setRTS(device, 1, true));
        // With the inverted read, DTR 0x20 | RTS 0x40 gives 0x60, and the flow bits 0xC0 are gone.
        assertEquals(0x60, ~chip.written(0xA5)[0] & 0xff);
        manager.disconnect(device);
    }

    /** A change of CTS, then of DCD, reaches IModemStatus in their places, on a CH343 and on a CH341. */
    @Test
    public void ctsAndDcdChangesReachIModemStatusInTheirPlaces() throws Exception {
        // The same sequence runs on two families. The family name in each message tells their
        // failures apart.
        for (Family family : new Family[]{Family.CH343, Family.CH341}) {
            UartChipModel chip = new UartChipModel(family);
            UsbDevice device = chip.attach(true);
            WCHUARTManager manager = WCHUARTManager.getInstance();
            manager.init(RuntimeEnvironment.getApplication());
            manager.openDevice(device);
            BlockingQueue<String> events = new LinkedBlockingQueue<>();
            manager.registerModemStatusCallback(device, UartPortTest.recorder(events));

            // The argument order after the port is dcd, dsr, cts, ri, as the expected strings
            // show. Only CTS is raised here.
            chip.setLines(0, false, false, true, false);
            assertEquals(family + "", "0 dcd=false dsr=false cts=true ri=false", events.poll(5, TimeUnit.SECONDS));
            // CTS drops and DCD rises in one change, which must produce a single event carrying
            // both.
            chip.setLines(0, true, false, false, false);
            assertEquals(family + "", "0 dcd=true dsr=false cts=false ri=false", events.poll(5, TimeUnit.SECONDS));
            manager.disconnect(device);
        }
    }
}
