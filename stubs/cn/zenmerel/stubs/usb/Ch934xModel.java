// Stands in for the multi-port serial chips ch934xlib drives (its ChipType CH348 with 8 ports and
// CH934X with 4), as ch934xlib addresses them: one interface with endpoints 1 (status/commands) and
// 2 (data). It keeps every register write, answers the port-count read and the GPIO read, loops the
// bytes sent to a port back to that port in the chip's 32-byte slots and reports the port's send
// buffer empty after each write. receive() puts bytes on a port's line.
package cn.zenmerel.stubs.usb;

import android.hardware.usb.UsbDevice;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Ch934xModel extends ChipModel {
    public static final int CTRL_IN = 0x81;
    public static final int CTRL_OUT = 0x01;
    public static final int BULK_IN = 0x82;
    public static final int BULK_OUT = 0x02;
    /** Command bytes of the 3-byte register writes: [command][register][value]. */
    public static final int SET_BITS = 0x80;
    public static final int SET_BYTE = 0xC0;
    /** [0x20][register][divisor low][divisor high][extended rate][0]. */
    public static final int SET_DIVISOR = 0x20;
    /** Register offsets within a port's block. */
    public static final int LCR = 3;
    public static final int MCR = 4;

    private static final int SLOT = 32;
    private final int ports;
    /** Port ids on the wire are port + tag: 4 on the 4-port chip, 0 on the 8-port one. */
    private final int tag;
    private final Map<Integer, Integer> registers = new ConcurrentHashMap<>();
    private final Map<Integer, byte[]> lines = new ConcurrentHashMap<>();
    private volatile int modes;
    private volatile int gpioDir;
    private volatile int gpioOut;
    private volatile int gpioIn = 0xFFFF;

    public Ch934xModel(int ports) {
        this.ports = ports;
        this.tag = ports == 4 ? 4 : 0;
    }

    /** Plugs in this chip: 8 ports as product 0x55D9, 4 ports as 0xE018 (vendor 0x1A86). */
    public UsbDevice attach(boolean permission) {
        return UsbBus.attach(0x1A86, ports == 4 ? 0xE018 : 0x55D9, permission, this,
                UsbBus.usbInterface(0, UsbBus.bulk(CTRL_IN, 64), UsbBus.bulk(CTRL_OUT, 64),
                        UsbBus.bulk(BULK_IN, 64), UsbBus.bulk(BULK_OUT, 64)));
    }

    /** Bytes arriving on a port's receive line. */
    public void receive(int port, byte[] data) {
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        for (int i = 0; i < data.length; i += SLOT - 2) {
            byte[] slot = new byte[SLOT];
            int n = Math.min(SLOT - 2, data.length - i);
            slot[0] = (byte) (port + tag);
            slot[1] = (byte) n;
            System.arraycopy(data, i, slot, 2, n);
            packet.write(slot, 0, SLOT);
            if (packet.size() == 64) {
                deliver(BULK_IN, packet.toByteArray());
                packet.reset();
            }
        }
        if (packet.size() > 0) {
            deliver(BULK_IN, packet.toByteArray());
        }
    }

    /** A kept register of a port (command SET_BITS, SET_BYTE or SET_DIVISOR); 0 if never written. */
    public int register(int command, int port, int offset) {
        return registers.getOrDefault(command << 8 | (base(port) + offset), 0);
    }

    /** The line settings last sent to a port of the 8-port chip, unscrambled: baud (4 bytes, high
     * first), stop bits code, parity, data bits, divisor. */
    public byte[] line(int port) {
        return lines.get(port);
    }

    /** The mode the chip holds for a port (two bits each: 0 normal, 2 GPIO, 3 hard flow). */
    public int mode(int port) {
        return (modes >> (port * 2)) & 3;
    }

    public int gpioDirections() {
        return gpioDir;
    }

    public int gpioOutputs() {
        return gpioOut;
    }

    /** Sets the level an input pin reads (inputs are pulled high). */
    public void setGpioInput(int pin, boolean high) {
        gpioIn = high ? gpioIn | (1 << pin) : gpioIn & ~(1 << pin);
    }

    private int base(int port) {
        if (ports == 4) {
            return port * 16 + 8;
        }
        return port < 4 ? port * 16 : (port - 4) * 16 + 8;
    }

    @Override
    public int control(int requestType, int request, int value, int index, byte[] buf, int len) {
        if (requestType == 0xC0 && request == 0x96 && len >= 2) {
            Arrays.fill(buf, 0, len, (byte) 0);
            buf[1] = (byte) ports;
            return len;
        }
        return -1;
    }

    @Override
    public void out(int endpointAddress, byte[] data, int len) {
        if (endpointAddress == CTRL_OUT) {
            command(data, len);
        } else if (endpointAddress == BULK_OUT && len >= 3) {
            int port = (data[0] & 0xFF) - tag;
            int size = Math.min((data[1] & 0xFF) | (data[2] & 0xFF) << 8, len - 3);
            if (port < 0 || port >= ports) {
                return;
            }
            receive(port, Arrays.copyOfRange(data, 3, 3 + size));
            deliver(CTRL_IN, new byte[]{(byte) (port + tag), 0x02, 0});
        }
    }

    private void command(byte[] data, int len) {
        int command = data[0] & 0xFF;
        int key = command << 8 | (data[1] & 0xFF);
        if ((command == SET_BYTE || command == SET_BITS) && len == 3) {
            int value = data[2] & 0xFF;
            if (command == SET_BITS) {
                // value is (bit << 4) | on
                int bit = 1 << (value >> 4);
                int old = registers.getOrDefault(key, 0);
                value = (value & 1) != 0 ? old | bit : old & ~bit;
            }
            registers.put(key, value);
        } else if (command == SET_DIVISOR && len >= 5) {
            registers.put(key, (data[2] & 0xFF) | (data[3] & 0xFF) << 8 | (data[4] & 0xFF) << 16);
        } else if ((command & 0xF0) == 0x90 && len >= 4) {
            int mask = (data[2] & 0xFF) | (data[3] & 0xFF) << 8;
            switch (data[1] & 0xFF) {
                case 0x97:
                    modes = mask;
                    break;
                case 0x98:
                    gpioDir = mask;
                    break;
                case 0x99:
                    gpioOut = mask;
                    break;
                case 0x9B:
                    int levels = (gpioDir & gpioOut) | (~gpioDir & gpioIn);
                    deliver(CTRL_IN, new byte[]{data[0], data[1], (byte) levels, (byte) (levels >> 8)});
                    break;
                case 0xA1:
                    if (len == 12) {
                        lines.put(command & 0x0F, unscramble(data));
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /** Bytes 3-10 go out rotated left by the count in byte 2's high nibble and XORed with byte 11. */
    private static byte[] unscramble(byte[] data) {
        ByteBuffer frame = ByteBuffer.allocate(8);
        for (int i = 3; i < 11; i++) {
            frame.put((byte) (data[i] ^ data[11]));
        }
        long plain = Long.rotateRight(frame.getLong(0), (data[2] >> 4) & 0x0F);
        return ByteBuffer.allocate(8).putLong(plain).array();
    }
}
