/*
 * Tests for UartPort on its own, without the manager. `open` builds a port from the application's
 * UsbManager and a chip model attached with permission, then opens it. `recorder` turns
 * IModemStatus callbacks into strings on a queue; it is public and static so that
 * WCHUARTManagerTest reuses it. Each test closes its port at the end.
 */
package cn.zenmerel.uartlib.transfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.hardware.usb.UsbManager;

import cn.zenmerel.stubs.usb.UartChipModel;
import cn.zenmerel.stubs.usb.UartChipModel.Family;
import cn.zenmerel.uartlib.callback.IModemStatus;
import cn.zenmerel.uartlib.chipImpl.SerialErrorType;
import cn.zenmerel.uartlib.gpio.GPIO_DIR;
import cn.zenmerel.uartlib.gpio.GPIO_Status;
import cn.zenmerel.uartlib.gpio.GPIO_VALUE;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class UartPortTest {

    /**
     * `attach(true)` grants permission, so `open()` can claim the device. Callers get a port that
     * is already open.
     */
    private static UartPort open(UartChipModel chip) throws Exception {
        UartPort port = new UartPort(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class),
                chip.attach(true));
        port.open();
        return port;
    }

    /** Line events as "port event" strings, in arrival order. */
    public static IModemStatus recorder(BlockingQueue<String> events) {
        // Each callback adds one string, for example "1 parity" or "0 dcd=true dsr=false cts=false
        // ri=false". A single poll therefore consumes exactly one event.
        return new IModemStatus() {
            @Override
            public void onStatusChanged(int serialNumber, boolean dcd, boolean dsr, boolean cts, boolean ri) {
                events.add(serialNumber + " dcd=" + dcd + " dsr=" + dsr + " cts=" + cts + " ri=" + ri);
            }

            @Override
            public void onOverrunError(int serialNumber) {
                events.add(serialNumber + " overrun");
            }

            @Override
            public void onParityError(int serialNumber) {
                events.add(serialNumber + " parity");
            }

            @Override
            public void onFrameError(int serialNumber) {
                events.add(serialNumber + " frame");
            }
        };
    }

    /** Without a data callback the received bytes wait in the port's buffer for readData. */
    @Test
    public void receivedBytesWaitInTheBufferForReadData() throws Exception {
        // No data callback is registered, so the model's echo of the write has to stay in the
        // buffer.
        UartPort port = open(new UartChipModel(Family.CH9102));
        assertEquals(4, port.writeData(0, "ping".getBytes(), 4, 1000));
        // Asks port 0 for four bytes with a timeout of 5000, which gives the echo time to arrive.
        assertArrayEquals("ping".getBytes(), port.readData(0, 4, 5000));
        port.close();
    }

    /** A parity error reaches IModemStatus and counts in getSerialError. */
    @Test
    public void parityErrorCountsInGetSerialError() throws Exception {
        UartChipModel chip = new UartChipModel(Family.CH9103);
        UartPort port = open(chip);
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        port.setModemStatusCallback(recorder(events));
        // Injects a parity error on port 1 of the model.
        chip.lineError(1, UartChipModel.PARITY);
        assertEquals("1 parity", events.poll(5, TimeUnit.SECONDS));
        assertEquals(1, port.getSerialError(1, SerialErrorType.PARITY));
        // Frame errors stay at zero, so the error was counted only under its own type.
        assertEquals(0, port.getSerialError(1, SerialErrorType.FRAME));
        port.close();
    }

    /** A pin enabled as output and driven high reads back so, on each GPIO layout. */
    @Test
    public void gpioDirectionAndValueRoundTrip() throws Exception {
        // Each row is a family, the pin to drive, and the number of entries expected from
        // `getAllGpioStatus`. For example, CH344 drives pin 9 of 16.
        Object[][] cases = {{Family.CH9102, 4, 5}, {Family.CH344, 9, 16}, {Family.CH9104L, 14, 24}};
        for (Object[] c : cases) {
            UartPort port = open(new UartChipModel((Family) c[0]));
            int pin = (Integer) c[1];
            // `true` enables the pin as well as setting its direction, which `status.isEnabled()`
            // checks below.
            assertTrue(port.setGpioDirection(pin, true, GPIO_DIR.OUT));
            assertTrue(port.setGpioValue(pin, GPIO_VALUE.HIGH));

            assertEquals(c[0].toString(), GPIO_VALUE.HIGH, port.getGpioValue(pin));
            GPIO_Status status = port.getGpioStatus(pin);
            assertTrue(status.isEnabled());
            assertEquals(GPIO_DIR.OUT, status.getDir());
            assertEquals(GPIO_VALUE.HIGH, status.getValue());
            List<GPIO_Status> all = port.getAllGpioStatus();
            // `c[2]` is an `Object`, so the `Object` overload compares the boxed `Integer` with
            // the boxed size.
            assertEquals(c[2], all.size());
            // The list is indexed by pin number, so the entry at `pin` is the pin that was driven.
            assertEquals(GPIO_DIR.OUT, all.get(pin).getDir());
            assertEquals(GPIO_VALUE.HIGH, all.get(pin).getValue());
            // The neighbouring pin stays LOW, showing that the write changed only its own pin.
            assertEquals(GPIO_VALUE.LOW, all.get(pin - 1).getValue());
            port.close();
        }
    }
}
