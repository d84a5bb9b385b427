// Stands in for the serial chips uartlib drives, one family a row of Family: CH340/CH341, CH342,
// CH343, CH344, CH347, CH9101, CH9102, CH9103, CH9104L and CH9143 (vendor 0x1A86), as uartlib
// addresses them: per port an interrupt IN interface and a bulk IN/OUT interface (CH341: all on
// one interface). It answers the version read (0x5F) uartlib tells the families apart by, keeps
// every vendor write (line setup 0xA1/0xA2/0xB1/0xB2, modem lines 0xA4/0xA5/0xB4/0xB5, CH341's
// registers) and the GPIO registers in the layout each family is read by, loops a port's sent
// bytes back to its bulk IN (CH347 with its 2-byte length header) and reports modem lines and
// line errors on the port's interrupt IN as 4-byte status packets (CH341: the lines in byte 2).
package cn.zenmerel.stubs.usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UartChipModel extends ChipModel {
    /** Line error codes of the status packet. */
    public static final int OVERRUN = 0x02;
    public static final int PARITY = 0x04;
    public static final int FRAME = 0x44;
    private static final int MODEM_CHANGED = 0x08;

    /** GPIO register layouts: ports A, B and C (CH910x); one 16-bit bank (CH344); groups of six (CH9104L). */
    public enum Gpio { NONE, PORTS, BANK, GROUPS }

    public enum Family {
        // product id, ports, reply to the version read, status code's byte in a status packet, GPIO
        CH341(0x7523, 1, new byte[]{0x30, 0x00}, 0, Gpio.NONE),
        CH342(0x55D2, 2, new byte[]{0x41, 0x00, 0x20}, 0, Gpio.NONE),
        CH343(0x55D3, 1, new byte[]{0x41, 0x00, 0x28}, 0, Gpio.NONE),
        CH344(0x55D5, 4, new byte[]{0x41, 0x00, 0x11}, 1, Gpio.BANK),
        CH347(0x55DA, 1, new byte[]{0x41, 0x00, 0x18}, 1, Gpio.NONE),
        CH9101(0x55D8, 1, new byte[]{0x41, 0x00, 0x30}, 0, Gpio.PORTS),
        CH9102(0x55D4, 1, new byte[]{0x41, 0x00, 0x38}, 0, Gpio.PORTS),
        CH9103(0x55D7, 2, new byte[]{0x41, 0x00, 0x43}, 0, Gpio.PORTS),
        CH9104L(0x55DF, 4, new byte[]{0x41, 0x00, 0x40, 0x00, 0x00}, 1, Gpio.GROUPS),
        CH9143(0x55D6, 1, null, 0, Gpio.NONE);

        public final int productId;
        public final int ports;
        final byte[] version;
        final int statusAt;
        final Gpio gpio;

        Family(int productId, int ports, byte[] version, int statusAt, Gpio gpio) {
            this.productId = productId;
            this.ports = ports;
            this.version = version;
            this.statusAt = statusAt;
            this.gpio = gpio;
        }
    }

    public final Family family;
    /** Last value and index written per vendor request. */
    private final Map<Integer, int[]> writes = new ConcurrentHashMap<>();
    /** CH341's registers, written by 0x9A and read by 0x95. */
    private final Map<Integer, Integer> registers = new ConcurrentHashMap<>();
    /** GPIO enable, direction and level: per port A-C, the bank, or per group. */
    private final int[] enable = new int[4];
    private final int[] dir = new int[4];
    private final int[] level = new int[4];
    /** Modem input lines per port: CTS 0x01, DSR 0x02, RI 0x04, DCD 0x08. */
    private final int[] lines = new int[4];

    public UartChipModel(Family family) {
        this.family = family;
    }

    /** Plugs in this chip. */
    public UsbDevice attach(boolean permission) {
        List<UsbInterface> interfaces = new ArrayList<>();
        if (family == Family.CH341) {
            interfaces.add(UsbBus.usbInterface(0, interrupt(0), UsbBus.bulk(bulkIn(0), 64), UsbBus.bulk(bulkOut(0), 64)));
        } else {
            for (int port = 0; port < family.ports; port++) {
                interfaces.add(UsbBus.usbInterface(2 * port, interrupt(port)));
                interfaces.add(UsbBus.usbInterface(2 * port + 1, UsbBus.bulk(bulkIn(port), 64), UsbBus.bulk(bulkOut(port), 64)));
            }
            if (family == Family.CH347) {
                // the chip's third interface (its SPI/I2C side) serves no port
                interfaces.add(UsbBus.usbInterface(2));
            }
        }
        return UsbBus.attach(0x1A86, family.productId, permission, this, interfaces.toArray(new UsbInterface[0]));
    }

    private static UsbEndpoint interrupt(int port) {
        return new UsbEndpoint(0x81 + 2 * port, 3, 64, 1);
    }

    private static int bulkIn(int port) {
        return 0x82 + 2 * port;
    }

    private static int bulkOut(int port) {
        return 0x02 + 2 * port;
    }

    /** The last (value, index) written with a vendor request, or null. */
    public int[] written(int request) {
        return writes.get(request);
    }

    /** Bytes arriving on a port's receive line. */
    public void receive(int port, byte[] data) {
        if (family == Family.CH347) {
            byte[] packet = new byte[data.length + 2];
            packet[0] = (byte) data.length;
            packet[1] = (byte) (data.length >> 8);
            System.arraycopy(data, 0, packet, 2, data.length);
            data = packet;
        }
        deliver(bulkIn(port), data);
    }

    /** The modem input lines of a port change. */
    public void setLines(int port, boolean dcd, boolean dsr, boolean cts, boolean ri) {
        lines[port] = (cts ? 0x01 : 0) | (dsr ? 0x02 : 0) | (ri ? 0x04 : 0) | (dcd ? 0x08 : 0);
        status(port, MODEM_CHANGED);
    }

    /** A line error (OVERRUN, PARITY or FRAME) on a port. */
    public void lineError(int port, int code) {
        status(port, code);
    }

    private void status(int port, int code) {
        byte[] packet = new byte[4];
        packet[family.statusAt] = (byte) code;
        // the lines travel inverted, in byte 2 on a CH340/CH341
        packet[family == Family.CH341 ? 2 : 3] = (byte) ~lines[port];
        deliver(0x81 + 2 * port, packet);
    }

    @Override
    public void out(int endpointAddress, byte[] data, int len) {
        int port = (endpointAddress - 2) / 2;
        if (family == Family.CH347) {
            int length = (data[0] & 0xff) | (data[1] & 0xff) << 8;
            byte[] payload = new byte[length];
            System.arraycopy(data, 2, payload, 0, length);
            receive(port, payload);
        } else {
            byte[] payload = new byte[len];
            System.arraycopy(data, 0, payload, 0, len);
            receive(port, payload);
        }
    }

    @Override
    public synchronized int control(int requestType, int request, int value, int index, byte[] buf, int len) {
        request &= 0xff;
        value &= 0xffff;
        index &= 0xffff;
        if ((requestType & 0x80) != 0) {
            return answer(request, value, buf, len);
        }
        writes.put(request, new int[]{value, index});
        int low = value & 0xff;
        if (request == 0x9A) {
            registers.put(value, index);
        } else if (family.gpio == Gpio.PORTS && request == 0xAA) {
            enable[0] = low;
            dir[0] = value >> 8;
            enable[1] = index & 0xff;
            dir[1] = index >> 8;
        } else if (family.gpio == Gpio.PORTS && request == 0xAC) {
            dir[2] = low;
            level[2] = value >> 8;
            enable[2] = index & 0xff;
        } else if (family.gpio == Gpio.PORTS && request == 0xAB) {
            level[0] = select(level[0], low, value >> 8);
            level[1] = select(level[1], index & 0xff, index >> 8);
        } else if (family.gpio == Gpio.BANK && request == 0xAA) {
            enable[0] = low << 8 | index & 0xff;
            dir[0] = value & 0xff00 | index >> 8;
        } else if (family.gpio == Gpio.BANK && request == 0xAB) {
            level[0] = select(level[0], low << 8 | index & 0xff, value & 0xff00 | index >> 8);
        } else if (family.gpio == Gpio.GROUPS && request == 0xAA) {
            enable[low >> 4] = index & 0xff;
            dir[low >> 4] = index >> 8;
        } else if (family.gpio == Gpio.GROUPS && request == 0xAB) {
            level[low >> 4] = select(level[low >> 4], index & 0xff, index >> 8);
        }
        // A write reports 0 bytes whatever len is, while Android's controlTransfer returns the
        // number of bytes transferred.
        return 0;
    }

    /** Pins set in mask take their level from bits. */
    private static int select(int old, int mask, int bits) {
        return old & ~mask | bits & mask;
    }

    private int answer(int request, int value, byte[] buf, int len) {
        byte[] reply;
        if (request == 0x5F && family.version != null) {
            reply = family.version;
        } else if (request == 0x95) {
            int register = registers.getOrDefault(value, 0);
            reply = new byte[]{(byte) register, (byte) (register >> 8)};
        } else if (request == 0xAD && family.gpio == Gpio.PORTS) {
            reply = new byte[]{(byte) enable[0], (byte) enable[1], (byte) enable[2]};
        } else if (request == 0xA9 && family.gpio == Gpio.PORTS) {
            reply = new byte[]{(byte) dir[0], (byte) dir[1], (byte) dir[2], (byte) level[0], (byte) level[1], (byte) level[2]};
        } else if (request == 0xAD && family.gpio == Gpio.BANK) {
            reply = new byte[]{(byte) (enable[0] >> 8), (byte) enable[0], (byte) (dir[0] >> 8), (byte) dir[0]};
        } else if (request == 0xA9 && family.gpio == Gpio.BANK) {
            reply = new byte[]{(byte) (dir[0] >> 8), (byte) dir[0], (byte) (level[0] >> 8), (byte) level[0]};
        } else if (request == 0xAD && family.gpio == Gpio.GROUPS) {
            reply = new byte[]{0, (byte) enable[value], 0, (byte) dir[value]};
        } else if (request == 0xA9 && family.gpio == Gpio.GROUPS) {
            reply = new byte[]{0, (byte) dir[value], 0, (byte) level[value]};
        } else {
            return -1;
        }
        int n = Math.min(len, reply.length);
        System.arraycopy(reply, 0, buf, 0, n);
        return n;
    }
}
