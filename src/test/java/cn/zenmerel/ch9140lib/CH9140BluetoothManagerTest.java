/*
 * Robolectric tests of CH9140BluetoothManager against a BLE serial module simulated by
 * BleSerialModule. They cover scanning, connecting, timeouts, devices without the module service,
 * serial and modem configuration, echoed data with MTU, and the FormatUtil hex helpers. Each test
 * attaches a module and opens it through open, which runs the main looper long enough for the
 * connection callbacks. It then checks the events recorded by connectStatus and the bytes gathered
 * in received. The manager is the shared singleton, initialised again before each test.
 */
package cn.zenmerel.ch9140lib;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import cn.zenmerel.ch9140lib.callback.ConnectStatus;
import cn.zenmerel.ch9140lib.utils.FormatUtil;
import cn.zenmerel.stubs.ble.BleSerialModule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CH9140BluetoothManagerTest {
    private static final String MAC = "11:22:33:44:55:66";
    /**
     * Fetched when the test object is built, so it stays the instance that existed then, even
     * after a test clears the static field.
     */
    private final CH9140BluetoothManager manager = CH9140BluetoothManager.getInstance();
    /**
     * Each connection callback is logged as a short string, so a test can compare the whole
     * sequence in order.
     */
    private final List<String> events = new ArrayList<>();
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    private final ConnectStatus connectStatus = new ConnectStatus() {
        public void OnConnecting() { events.add("connecting"); }
        public void OnConnectSuccess(String address) { events.add("success " + address); }
        public void OnConnectTimeout(String address) { events.add("timeout " + address); }
        public void OnError(Throwable throwable) { events.add("error " + throwable.getMessage()); }
        public void OnDisconnect(String address, int status) { events.add("disconnect " + address); }
        public void onInvalidDevice(String address) { events.add("invalid " + address); }
        // Incoming serial data is collected here rather than in events, so tests can compare raw
        // bytes.
        public void onSerialReadData(byte[] buf) { received.write(buf, 0, buf.length); }
    };

    @Before
    public void setUp() throws Exception {
        manager.init(RuntimeEnvironment.getApplication());
    }

    /**
     * Opens with a 2000 ms connect timeout. Idling the looper for 3 s lets the connection either
     * finish or time out before the test continues.
     */
    private BleSerialModule open(boolean isModule) throws Exception {
        BleSerialModule module = BleSerialModule.attach(MAC, "BLE-UART", isModule);
        manager.openDevice(MAC, 2000, connectStatus);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        return module;
    }

    @Test
    public void scanReportsEachAdvertisementWithRssiUntilStopped() throws Exception {
        BleSerialModule module = BleSerialModule.attach(MAC, "BLE-UART", true);
        List<String> results = new ArrayList<>();
        manager.enumDevices((device, name, mac, rssi) -> results.add((device == module.device) + " " + name + " " + mac + " " + rssi));
        module.advertise(-60);
        module.advertise(-72);
        // The third advertisement comes after stopEnumDevices and must not reach results.
        manager.stopEnumDevices();
        module.advertise(-50);
        assertEquals(Arrays.asList("true BLE-UART " + MAC + " -60", "true BLE-UART " + MAC + " -72"), results);
    }

    /** write gives -1 on a manager that has opened nothing and after close. */
    @Test
    public void openConnectsWithNotificationsAndCloseReleasesTheLink() throws Exception {
        // Clearing the static field means getInstance runs with no instance stored, so fresh has
        // never opened a device.
        ReflectionHelpers.setStaticField(CH9140BluetoothManager.class, "instance", null);
        CH9140BluetoothManager fresh = CH9140BluetoothManager.getInstance();
        fresh.init(RuntimeEnvironment.getApplication());
        assertEquals(-1, fresh.write(new byte[] {1}, 1));
        BleSerialModule module = open(true);
        assertEquals(Arrays.asList("connecting", "success " + MAC), events);
        manager.closeDevice(MAC, false);
        // The first GATT recorded on the shadow device is the connection opened above, and it must
        // be closed.
        assertTrue(shadowOf(shadowOf(module.device).getBluetoothGatts().get(0)).isClosed());
        assertEquals(-1, manager.write(new byte[] {1}, 1));
    }

    @Test
    public void connectionThatNeverCompletesTimesOut() throws Exception {
        manager.openDevice(MAC, 2000, connectStatus);
        // No module is attached, so the connection never completes. At 1999 ms of a 2000 ms
        // timeout only connecting has been logged, and one more millisecond fires the timeout.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1999));
        assertEquals(Arrays.asList("connecting"), events);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(Arrays.asList("connecting", "timeout " + MAC), events);
    }

    @Test
    public void deviceWithoutTheModuleServiceIsInvalid() throws Exception {
        open(false);
        assertEquals(Arrays.asList("connecting", "invalid " + MAC), events);
    }

    @Test
    public void setSerialBaudSendsTheConfigFrame() throws Exception {
        BleSerialModule module = open(true);
        assertTrue(manager.setSerialBaud(115200, 8, 1, 0));
        assertEquals(Arrays.asList(115200, 0, 8, 1), Arrays.asList(module.baud, module.parity, module.dataBits, module.stopBits));
    }

    @Test
    public void setSerialModemSendsTheControlFrameAndStatusFramesReachModemStatus() throws Exception {
        BleSerialModule module = open(true);
        // With arguments true, 1, 0, the module ends with flow on, DTR on and RTS off.
        assertTrue(manager.setSerialModem(true, 1, 0));
        assertEquals(Arrays.asList(true, true, false), Arrays.asList(module.flow, module.dtr, module.rts));
        List<String> lines = new ArrayList<>();
        manager.registerSerialModemNotify((cts, dcd, dsr, ri) -> lines.add(cts + " " + dcd + " " + dsr + " " + ri));
        module.raiseModemLines(true, false, false, true);
        assertEquals(Arrays.asList("true false false true"), lines);
    }

    @Test
    public void writtenDataComesBackAsReadDataAndMtuIsReported() throws Exception {
        open(true);
        byte[] data = new byte[50];
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        // The module echoes what it receives, so all 50 bytes, 0 to 49, come back through
        // onSerialReadData in order.
        assertEquals(50, manager.write(data, 50));
        assertArrayEquals(data, received.toByteArray());
        List<String> mtus = new ArrayList<>();
        // The list is checked right after setMTU without idling the looper, so the result must be
        // delivered during the call, with status 0.
        manager.setMTU(100, (gatt, mtu, status) -> mtus.add(mtu + " " + status));
        assertEquals(Arrays.asList("100 0"), mtus);
    }

    /** The hex helpers: a tab (below 0x10) takes two digits, and hex text decodes back to the string. */
    @Test
    public void hexTextOfAStringDecodesBackToIt() {
        assertEquals("610962", FormatUtil.string2HexString("a\tb"));
        assertEquals("a\tb", FormatUtil.hexString2String("61 09 62"));
    }
}
