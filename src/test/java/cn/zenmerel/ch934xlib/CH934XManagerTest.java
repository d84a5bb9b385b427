/*
 * Robolectric tests of CH934XManager driven against Ch934xModel, a simulated USB chip built with 8
 * ports (reported as CH348) or 4 ports (reported as CH934X) and attached through UsbBus. They
 * cover enumeration, plug events, open and disconnect, line settings and modem bits as register
 * writes, data in both directions per port, fixed and unfixed framing, GPIO and per-port hard
 * flow. Received data arrives on other threads, so Received collects it in a synchronized list and
 * await polls for it. After each test, all devices are disconnected, the listener is cleared and
 * the SerialSettings singleton is reset, so framing choices do not carry over.
 */
package cn.zenmerel.ch934xlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.hardware.usb.UsbDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import cn.zenmerel.ch934xlib.callback.IDataCallback;
import cn.zenmerel.ch934xlib.callback.IUsbStateChange;
import cn.zenmerel.ch934xlib.chip.ChipType;
import cn.zenmerel.ch934xlib.chip.Mode;
import cn.zenmerel.ch934xlib.config.SerialSettings;
import cn.zenmerel.ch934xlib.exception.ChipException;
import cn.zenmerel.ch934xlib.exception.NoPermissionException;
import cn.zenmerel.ch934xlib.gpio.GPIO_DIR;
import cn.zenmerel.ch934xlib.gpio.GPIO_VALUE;
import cn.zenmerel.stubs.usb.Ch934xModel;
import cn.zenmerel.stubs.usb.UsbBus;

@RunWith(RobolectricTestRunner.class)
public class CH934XManagerTest {
    private final Application application = RuntimeEnvironment.getApplication();
    private final CH934XManager manager = CH934XManager.getInstance();
    /**
     * The constructor argument is the model's port count.
     */
    private final Ch934xModel ch348 = new Ch934xModel(8);
    private final Ch934xModel ch934x = new Ch934xModel(4);

    @Before
    public void init() {
        manager.init(application);
    }

    @After
    public void release() {
        manager.disconnectAll();
        manager.setUsbStateListener(null);
        // The framing chosen with setFixedFrame or setUnfixedFrame lives in the SerialSettings
        // singleton. Clearing it lets the next test start from a newly built instance.
        ReflectionHelpers.setStaticField(SerialSettings.class, "instance", null);
    }

    /** What IDataCallback hands over: each call's bytes, with the port they came from. */
    private static class Received implements IDataCallback {
        final List<String> frames = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void onData(int port, byte[] data, int length) {
            // Each call becomes one entry of the form port:text, so every frame boundary shows as
            // a separate entry.
            frames.add(port + ":" + new String(data, 0, length));
        }

        List<String> await(int count) throws InterruptedException {
            // Polls every 10 ms for up to 500 rounds, about 5 s. It returns the list even if it
            // holds fewer than count entries, so the caller's assertion reports the shortfall.
            for (int i = 0; i < 500 && frames.size() < count; i++) {
                Thread.sleep(10);
            }
            return frames;
        }
    }

    private UsbDevice open(Ch934xModel chip) throws Exception {
        UsbDevice device = chip.attach(true);
        // The test fails at once if the manager does not accept the device.
        assertTrue(manager.openDevice(device));
        return device;
    }

    /** Only supported chips are listed. */
    @Test
    public void enumDeviceListsTheCh348Alone() throws Exception {
        UsbDevice device = ch348.attach(true);
        // A device with a different vendor and product id is attached beside it and must be left
        // out of the list.
        UsbBus.attach(0x0403, 0x6001, true, null, UsbBus.usbInterface(0));

        assertEquals(Collections.singletonList(device), manager.enumDevice());
    }

    /** Plug events reach the listener; unplugging an open device releases it. */
    @Test
    public void plugEventsReachTheListener() throws Exception {
        List<String> events = new ArrayList<>();
        manager.setUsbStateListener(new IUsbStateChange() {
            @Override
            public void usbDeviceAttach(UsbDevice device) {
                events.add("attach " + device.getProductId());
            }

            @Override
            public void usbDeviceDetach(UsbDevice device) {
                events.add("detach " + device.getProductId());
            }

            @Override
            public void usbDevicePermission(UsbDevice device, boolean state) {
            }
        });
        UsbDevice device = open(ch348);

        UsbBus.detach(device);

        // The listener sees the product id of the opened model on both attach and detach.
        assertEquals(Arrays.asList("attach 21977", "detach 21977"), events);
        assertFalse(manager.isConnected(device));
    }

    /** Open (a failed one closes its connection), what an open device reports, disconnect. */
    @Test
    public void openReportsPortsAndTypeUntilDisconnected() throws Exception {
        UsbDevice denied = new Ch934xModel(8).attach(false);
        // attach(false) gives a device without permission, which openDevice rejects.
        assertThrows(NoPermissionException.class, () -> manager.openDevice(denied));
        Ch934xModel threePorts = new Ch934xModel(3);
        UsbDevice wrongCount = threePorts.attach(true);
        // A 3-port model matches neither port count the tests use. Opening it fails, and the
        // model's connection must be closed afterwards.
        assertThrows(ChipException.class, () -> manager.openDevice(wrongCount));
        assertTrue(threePorts.isClosed());
        UsbDevice eight = open(ch348);
        UsbDevice four = open(ch934x);

        assertEquals(8, manager.getSerialCount(eight));
        assertEquals(4, manager.getSerialCount(four));
        assertEquals(ChipType.CH348, manager.getChipType(eight));
        assertEquals(ChipType.CH934X, manager.getChipType(four));
        assertTrue(manager.isConnected(eight));
        assertEquals(2, manager.getConnectedDevices().size());

        manager.disconnect(eight);
        assertFalse(manager.isConnected(eight));
        // A disconnected device reports 0 ports instead of throwing.
        assertEquals(0, manager.getSerialCount(eight));
        manager.disconnectAll();
        assertTrue(manager.getConnectedDevices().isEmpty());
    }

    /** Line settings, DTR, RTS and hard flow reach the chip's registers. */
    @Test
    public void serialSettingsReachTheChip() throws Exception {
        UsbDevice four = open(ch934x);
        UsbDevice eight = open(ch348);

        // 115200 baud, 8 data bits, 2 stop bits, even parity
        assertTrue(manager.setSerialParameter(four, 1, 115200, 8, 2, 2, false));
        // The expected value ORs one field for each setting in the comment above; it is read from
        // port 1's LCR.
        assertEquals(0x03 | 0x04 | 0x18, ch934x.register(Ch934xModel.SET_BYTE, 1, Ch934xModel.LCR));
        assertEquals(1, ch934x.register(Ch934xModel.SET_DIVISOR, 1, Ch934xModel.LCR));
        assertTrue(manager.setDTR(four, 1, true));
        assertTrue(manager.setRTS(four, 1, true));
        // After setting DTR and RTS, port 1's MCR holds 0x03.
        assertEquals(0x03, ch934x.register(Ch934xModel.SET_BITS, 1, Ch934xModel.MCR));
        // Repeating the same settings with flow true switches the cached mode to HARDFLOW and port
        // 1's chip mode to 3.
        assertTrue(manager.setSerialParameter(four, 1, 115200, 8, 2, 2, true));
        assertEquals(Mode.HARDFLOW, manager.getCurrentMode(four, 1));
        assertEquals(3, ch934x.mode(1));

        // 9600 baud, 7 data bits, 1 stop bit, odd parity
        assertTrue(manager.setSerialParameter(eight, 5, 9600, 7, 1, 1, false));
        // 0x2580 is 9600, written high byte first in bytes 2 and 3 of port 5's line record.
        assertArrayEquals(new byte[]{0, 0, 0x25, (byte) 0x80, 0, 1, 7, 16}, ch348.line(5));
    }

    /** Bytes written to a port come back to that port's callback, as do bytes on its line. */
    @Test
    public void writtenAndReceivedBytesReachTheirPortsCallback() throws Exception {
        UsbDevice eight = open(ch348);
        Received received = new Received();
        manager.registerDataCallback(eight, received);

        assertEquals(5, manager.writeData(eight, 3, "hello".getBytes(), 5, 2000));
        assertEquals(5, manager.writeData(eight, 7, "again".getBytes(), 5, 2000));
        // Bytes arriving on port 6 without any write reach the same callback, tagged with port 6.
        ch348.receive(6, "xy".getBytes());

        // The expected order follows the order of the two writes and then the receipt.
        assertEquals(Arrays.asList("3:hello", "7:again", "6:xy"), received.await(3));
    }

    /** Without a callback: received bytes wait in the port's buffer. */
    @Test
    public void withoutCallbackReadDataReturnsWhatArrived() throws Exception {
        UsbDevice four = open(ch934x);

        ch934x.receive(2, "buffered".getBytes());
        byte[] data = null;
        // Polls for up to about 5 s, since readData returns null while nothing is buffered. After
        // one read the buffer is empty, so a second read gives null.
        for (int i = 0; i < 500 && data == null; i++) {
            Thread.sleep(10);
            data = manager.readData(four, 2);
        }

        assertEquals("buffered", new String(data));
        assertNull(manager.readData(four, 2));
    }

    /** A fixed frame of 5 cuts a 1502-byte echo into 300 whole frames, in order; the 2 left wait for more. */
    @Test
    public void fixedFrameCutsTheEchoIntoFrames() throws Exception {
        // With a frame size of 5, each callback entry is the 2-character prefix 0: plus 5 bytes,
        // which is why the length 7 is checked below.
        SerialSettings.getInstance().setFixedFrame(application, 5, 60000, false);
        UsbDevice four = open(ch934x);
        Received received = new Received();
        manager.registerDataCallback(four, received);
        StringBuilder echo = new StringBuilder();
        // 1502 letters that cycle from a to z; for example, index 26 is a again.
        for (int i = 0; i < 1502; i++) {
            echo.append((char) ('a' + i % 26));
        }

        // Written to port 0 and echoed back by the model, so the frames arrive on port 0.
        manager.writeData(four, 0, echo.toString().getBytes(), 1502, 2000);

        StringBuilder frames = new StringBuilder();
        for (String frame : received.await(300)) {
            // substring(2) strips the port prefix so that the joined frames can be compared with
            // the echo.
            assertEquals(7, frame.length());
            frames.append(frame.substring(2));
        }
        // 1502 / 5 gives 300 whole frames covering the first 1500 bytes.
        assertEquals(echo.substring(0, 1500), frames.toString());
        // Waiting another 100 ms checks that the 2 trailing bytes are not flushed as a short
        // frame.
        Thread.sleep(100);
        assertEquals(300, received.frames.size());
    }

    /** An unfixed frame joins what arrives within the timeout (two 32-byte slots) into one. */
    @Test
    public void unfixedFrameJoinsWhatArrivesWithinTheTimeout() throws Exception {
        SerialSettings.getInstance().setUnfixedFrame(application, 300);
        UsbDevice four = open(ch934x);
        Received received = new Received();
        manager.registerDataCallback(four, received);
        String forty = "0123456789abcdefghijklmnopqrstuvwxyzABCD";

        // The lone x must come out as its own frame once the 300 ms window has closed.
        ch934x.receive(1, "x".getBytes());
        // a timeout has just passed: what follows falls in one window
        assertEquals(Collections.singletonList("1:x"), received.await(1));
        // 40 bytes arrive as two 32-byte slots, yet they must come out as one frame because both
        // fall in one window.
        ch934x.receive(1, forty.getBytes());

        assertEquals(Arrays.asList("1:x", "1:" + forty), received.await(2));
    }

    /** GPIO mode, direction and level reach the chip; levels read back through the cache. */
    @Test
    public void gpioRoundTrip() throws Exception {
        UsbDevice four = open(ch934x);

        // Enabling GPIO on port 1 sets that port's chip mode to 2.
        assertTrue(manager.enableGPIO(four, 1, true));
        assertEquals(2, ch934x.mode(1));
        assertTrue(manager.setGPIODir(four, 3, GPIO_DIR.OUT));
        assertTrue(manager.setGPIOValue(four, 3, GPIO_VALUE.HIGH));
        // Pin 3 set to output high shows as bit 3, value 8, in both the direction mask and the
        // output mask.
        assertEquals(1 << 3, ch934x.gpioDirections());
        assertEquals(1 << 3, ch934x.gpioOutputs());
        assertEquals(GPIO_DIR.OUT, manager.queryGPIODirFromCache(four, 3));

        // Pin 4 is driven low on the model. getGPIOValue reads the levels into the cache that
        // queryGPIOValueFromCache then serves.
        ch934x.setGpioInput(4, false);
        assertTrue(manager.getGPIOValue(four));
        assertEquals(GPIO_VALUE.LOW, manager.queryGPIOValueFromCache(four, 4));

        // line settings without flow leave the port in GPIO mode
        assertTrue(manager.setSerialParameter(four, 1, 9600, 8, 1, 0, false));
        assertEquals(Mode.GPIO, manager.getCurrentMode(four, 1));
    }

    /** Two chips of different types open at once each keep their own write header. */
    @Test
    public void twoChipTypesOpenAtOnceKeepTheirOwnHeaders() throws Exception {
        UsbDevice four = open(ch934x);
        UsbDevice eight = open(ch348);
        Received fromFour = new Received();
        Received fromEight = new Received();
        manager.registerDataCallback(four, fromFour);
        manager.registerDataCallback(eight, fromEight);

        // Each model echoes its own write, so each callback must receive only its own text, tagged
        // with port 1.
        manager.writeData(four, 1, "four".getBytes(), 4, 500);
        manager.writeData(eight, 1, "eight".getBytes(), 5, 500);

        assertEquals(Collections.singletonList("1:four"), fromFour.await(1));
        assertEquals(Collections.singletonList("1:eight"), fromEight.await(1));
    }

    /** Turning hard flow off on port 2 of the 8-port chip leaves port 0's hard flow on. */
    @Test
    public void hardFlowOffOnPort2LeavesPort0() throws Exception {
        UsbDevice eight = open(ch348);
        // Mask for bit 5, value 32, checked in the MCR of ports 0 and 2.
        int autoFlow = 1 << 5;

        manager.setSerialParameter(eight, 0, 9600, 8, 1, 0, true);
        manager.setSerialParameter(eight, 2, 9600, 8, 1, 0, true);
        // Only port 2 has flow turned off; port 0 must keep both its register bit and its cached
        // mode.
        assertTrue(manager.setSerialParameter(eight, 2, 9600, 8, 1, 0, false));

        assertEquals(autoFlow, ch348.register(Ch934xModel.SET_BITS, 0, Ch934xModel.MCR) & autoFlow);
        assertEquals(0, ch348.register(Ch934xModel.SET_BITS, 2, Ch934xModel.MCR) & autoFlow);
        assertEquals(Mode.HARDFLOW, manager.getCurrentMode(eight, 0));
        assertEquals(Mode.NORMAL, manager.getCurrentMode(eight, 2));
    }

    /** A refused mode write fails the call and leaves the cached mode as it was. */
    @Test
    public void failedModeWriteLeavesTheModeCache() throws Exception {
        UsbDevice four = open(ch934x);
        // The model refuses every outgoing transfer whose second byte is 0x97, so the
        // setSerialParameter call below must report failure.
        ch934x.refuseOut(data -> (data[1] & 0xFF) == 0x97);

        assertFalse(manager.setSerialParameter(four, 0, 9600, 8, 1, 0, true));
        // The cached mode stays NORMAL, as it was after open.
        assertEquals(Mode.NORMAL, manager.getCurrentMode(four, 0));
    }
}
