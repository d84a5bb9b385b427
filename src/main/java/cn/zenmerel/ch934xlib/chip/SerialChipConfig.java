/*
 * Builds and sends the command frames that set up serial ports on CH934X and CH348 chips over a
 * bulk control endpoint, and keeps the ModeManager and GpioManager caches in step with what was
 * written. configureSerialPort writes line settings in a chip-specific layout, then a FIFO byte,
 * then moves the port into or out of hard flow and records the flow flag. Port modes, GPIO
 * directions and output levels go out as whole bitmasks rebuilt from the caches. Each setter takes
 * every other port's or pin's cached state, changes only its own bits, and caches the new state
 * only after the write succeeds. GPIO pins are grouped three per serial port, so pin / 3 gives the
 * port.
 */
package cn.zenmerel.ch934xlib.chip;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import cn.zenmerel.ch934xlib.exception.UartLibException;
import cn.zenmerel.ch934xlib.gpio.GPIO_DIR;
import cn.zenmerel.ch934xlib.gpio.GPIO_VALUE;
import cn.zenmerel.ch934xlib.manager.GpioManager;
import cn.zenmerel.ch934xlib.manager.ModeManager;
import cn.zenmerel.ch934xlib.manager.ModemManager;
import cn.zenmerel.ch934xlib.util.DebugLog;

import java.util.Arrays;
import java.util.Locale;
import java.util.Random;

public class SerialChipConfig {
    private static final byte CMD_WRITE_CONFIG    = (byte) 0x80;
    private static final byte CMD_READ_CONFIG     = (byte) 0xC0;
    private static final byte HEADER_SET_PARAMS   = (byte) 0x20;
    /**
     * Added to a port's register base to reach the register that takes the DTR, RTS and hard-flow
     * values.
     */
    private static final byte CHANNEL_OFFSET_STEP = 0x04;

    /**
     * GPIO and mode frames start with 0x90 plus the port index and the device's port offset; their
     * second byte is a subcommand built from this base.
     */
    private static final byte CMD_GPIO_BASE       = (byte) 0x90;

    private static final byte FLAG_ENABLE         = 0x01;
    private static final byte FLAG_DISABLE        = 0x00;
    private static final byte FLAG_ON             = 0x01;
    private static final byte FLAG_OFF            = 0x00;

    public static final byte  PORT_NORMAL         = 0;
    public static final byte  PORT_HARDFLOW       = 2;
    public static final byte  PORT_GPIO           = 3;
    public static final byte  PORT_FOUR           = 4;

    public static final byte GPIO_PORT_SPAN       = 12;
    public static final byte PARITY_NONE          = 2;
    public static final byte STOP_ONE             = 1;
    public static final byte STOP_TWO             = 2;

    public static final byte CMD_GPIO_READ        = CMD_GPIO_BASE;
    public static final byte CMD_GPIO_DIR_MASK    = (byte) (CMD_GPIO_BASE + 7);
    public static final byte CMD_GPIO_IN_MASK     = (byte) (CMD_GPIO_BASE + 8);
    public static final byte CMD_GPIO_OUT_MASK    = (byte) (CMD_GPIO_BASE + 9);
    public static final byte CMD_GPIO_STATUS      = (byte) (CMD_GPIO_BASE + 11);
    public static final byte CMD_PARAM_SET        = (byte) 0xA1;
    public static final byte CMD_CHANNEL_C0       = (byte) (CMD_READ_CONFIG & 0xFF);
    public static final byte CMD_CHANNEL_80       = (byte) (CMD_WRITE_CONFIG & 0xFF);
    public static final byte MODE_ONE             = 0x01;

    /**
     * Rates of 921600 and above give 5. Lower rates give 15000000 / baud / 100 + 1 using integer
     * division, so 115200 gives 130 / 100 + 1 = 2 and 9600 gives 1562 / 100 + 1 = 16. The division
     * runs before the branch, so a baud of 0 throws; configureSerialPort replaces 0 with 9600.
     */
    private static int calcBaudDivisor(int baudValue) {
		int div = 15000000 / baudValue;
		if (baudValue >= 921600) {
			div = 5;
		} else {
			div = div / 100 + 1;
		}
		return div;
	}

    // bit 0 and bit 1 of the cached modem flags are switched on or off; only changed bits are sent
    private static int applyModemFlags(
            UsbDevice device,
            UsbDeviceConnection connection,
            ChipEntity chipEntity,
            int port,
            boolean dtrOn,
            boolean rtsOn,
            boolean dtrOff,
            boolean rtsOff) {

        // A port with no cached modem flags is reported as -1, so setDTR and setRTS return false
        // without sending anything.
        final Integer flags = ModemManager.getInstance().getModem(device, port);
        if (flags == null) {
            return -1;
        }

        // Example: setDTR(true) gives maskEnable 0x01 and maskDisable 0. With cached flags 0x02
        // the updated value is 0x03 and changeBits is 0x01, so only the DTR frame with value 1 is
        // sent.
        final int maskEnable = (dtrOn ? FLAG_ON : FLAG_OFF) | (rtsOn ? (FLAG_ON << 1) : FLAG_OFF);
        final int maskDisable = (dtrOff ? FLAG_ON : FLAG_OFF) | (rtsOff ? (FLAG_ON << 1) : FLAG_OFF);
        final int updated = (flags & ~maskDisable) | maskEnable;

        // When nothing changes, no USB traffic happens and 0 is returned, which setDTR and setRTS
        // treat as success.
        if (updated == flags) {
            return 0;
        }

        // Bits that differ between the old and new flags decide which frames go out. When both
        // bits change, two frames are sent and only the RTS result decides the return value and
        // the cache update.
        final int changeBits = flags ^ updated;
        int lastResult = FLAG_OFF;
        if ((changeBits & FLAG_ON) != FLAG_OFF) {
            if ((updated & FLAG_ON) != FLAG_OFF) {
                lastResult = sendChannelCommand(connection, chipEntity, port, FLAG_ON);
            } else {
                lastResult = sendChannelCommand(connection, chipEntity, port, FLAG_DISABLE);
            }
        }
        if ((changeBits & (FLAG_ON << 1)) != FLAG_OFF) {
            // RTS is sent as 0x11 when on and 0x10 when off, to the same register as DTR, whose
            // values are 1 and 0.
            lastResult = sendChannelCommand(connection, chipEntity, port,
                    (updated & (FLAG_ON << 1)) != FLAG_OFF ? ((FLAG_ON << 4) | FLAG_ON)
                            : ((FLAG_ON << 4) | FLAG_DISABLE));
        }

        // The cache is updated only when the write succeeded, so a retry after a failure sends again.
        if (lastResult >= 0) {
            ModemManager.getInstance().setModem(device, port, updated);
        }
        return lastResult;
    }

    /**
     * Writes {0x80, slot + 4, value}. CH934X slots are port*16+8. CH348 ports 0-3 use port*16, and
     * higher ports use (port-4)*16+8, so CH348 port 5 gives slot 24 and offset 28. Any other chip
     * type keeps slot 0.
     */
    private static int sendChannelCommand(UsbDeviceConnection connection,
                                            ChipEntity chipEntity,
                                            int channel,
                                            int value) {
        final byte[] payload = new byte[3];
        int slot = 0;
        if (chipEntity.getChipType() == ChipType.CH934X) {
            slot = (channel * 16) + 8;
        } else if (chipEntity.getChipType() == ChipType.CH348) {
            if (channel < 4) {
                slot = channel * 16;
            } else {
                slot = (channel - 4) * 16 + 8;
            }
        }

        final int offset = slot + CHANNEL_OFFSET_STEP;
        payload[0] = CMD_WRITE_CONFIG;
        payload[1] = (byte) offset;
        payload[2] = (byte) (value & 0xFF);

        return ControlTransfer.bulkWriteBytes(
                connection,
                chipEntity.getCtrlEpOut(),
                payload
        );
    }

    /**
     * Reads only the GpioManager cache; readGpioValues is what refreshes it from the device.
     * Throws when the pin is at or above maxPin, when its port is not in GPIO mode, or when the
     * pin is not set as input.
     */
    public static GPIO_VALUE readGpioValue(UsbDevice device, int pin, int maxPin) throws UartLibException {
        int serial = pin / 3;
        Mode serialMode = ModeManager.getInstance().getMode(device, serial);
        GPIO_DIR gpio_dir = GpioManager.getInstance().getGpioDir(device, serial, pin);

        if (pin >= maxPin) {
            throw new UartLibException("gpioNumber is invalid");
        }
        if (serialMode != Mode.GPIO) {
            throw new UartLibException("serial " + serial + " is not in GPIO mode");
        }
        if (gpio_dir != GPIO_DIR.IN) {
            throw new UartLibException(String.format(Locale.getDefault(), "the direction of GPIO %d (serial %d) is not IN",
                    pin, serial));
        }

        return GpioManager.getInstance().getGpioValue(device, serial, pin);
    }

    /**
     * Sends a status request that carries the current direction mask. It then sleeps 1 ms and
     * polls GpioManager.takeGpioValue, up to timeoutTicks times. Returns the first non-null value,
     * or null after a failed write, an interrupt or a timeout.
     */
    private static Short pollGpioStatus(
            UsbDevice device,
            UsbDeviceConnection connection,
            UsbEndpoint ctrlOut,
            int serialIndex,
            int maxPin,
            long timeoutTicks) throws UartLibException {
        byte[] payload = new byte[4];
        int offset = ChipTypeResolver.getPortOffset(device);
        short dirMask = 0;
        for (int pin = 0; pin < maxPin; pin++) {
            int serial = pin / 3;
            GPIO_DIR dir = GpioManager.getInstance().getGpioDir(device, serial, pin);
            // Pin i's direction value lands at bit i, so pins 0-15 fit the two mask bytes, which
            // are sent low byte first.
            dirMask |= dir.getValue() << pin;
        }
        // Frame layout: 0x90 + port + the device's port offset, the status subcommand 0x9B, mask
        // low byte, mask high byte.
        payload[0] = (byte) (serialIndex + CMD_GPIO_READ + offset);
        payload[1] = CMD_GPIO_STATUS;
        payload[2] = (byte) dirMask;
        payload[3] = (byte) (dirMask >> 8);

        int sent = ControlTransfer.bulkWriteBytes(connection, ctrlOut, payload);
        if (sent < 0) {
            return null;
        }

        // waits about one millisecond per tick for the reply to arrive
        for (int i = 0; i < timeoutTicks; i++) {
            try {
                Thread.sleep(1L);
            } catch (InterruptedException interruptedException) {
                interruptedException.printStackTrace();
                return null;
            }
            // Returning on the first non-null value means a reply that arrives after the timeout
            // stays in GpioManager for the next call to take.
            Short value = GpioManager.getInstance().takeGpioValue();
            if (value == null) {
                continue;
            }
            return value;
        }
        return null;
    }

    // rotates the 8-byte frame left by one bit per round, then XORs every byte with the key
    private static void shiftRegisterXor(byte[] frame, int rounds, int key) {
        byte msb;
        for (int round = 0; round < rounds; round++) {
            // The top bit of frame[0] is saved before any shift and becomes bit 0 of frame[7], so
            // the eight bytes rotate as one 64-bit value.
            msb = (byte) (frame[0] & 0x80);
            // Each compound shift narrows back to a byte and drops the bit pushed past bit 7. Each
            // byte then takes the top bit of its right-hand neighbour, so the order of these
            // statements matters.
            frame[0] <<= 1;
            frame[0] |= (frame[1] & 0x80) != 0 ? 0x01 : 0;
            frame[1] <<= 1;
            frame[1] |= (frame[2] & 0x80) != 0 ? 0x01 : 0;
            frame[2] <<= 1;
            frame[2] |= (frame[3] & 0x80) != 0 ? 0x01 : 0;
            frame[3] <<= 1;
            frame[3] |= (frame[4] & 0x80) != 0 ? 0x01 : 0;
            frame[4] <<= 1;
            frame[4] |= (frame[5] & 0x80) != 0 ? 0x01 : 0;
            frame[5] <<= 1;
            frame[5] |= (frame[6] & 0x80) != 0 ? 0x01 : 0;
            frame[6] <<= 1;
            frame[6] |= (frame[7] & 0x80) != 0 ? 0x01 : 0;
            frame[7] <<= 1;
            frame[7] |= msb != 0 ? 0x01 : 0;
        }
        for (int i = 0; i < 8; i++) {
            // Only the key's low 8 bits survive the narrowing to byte.
            frame[i] = (byte) (frame[i] ^ key);
        }
    }

    /**
     * Returns false as soon as any frame fails to send, so earlier frames may already have reached
     * the device. Returns true only after the line settings, the FIFO byte, any mode change and
     * the cached flow flag have all been applied.
     */
    public static boolean configureSerialPort(
            UsbDevice device,
            UsbDeviceConnection connection,
            int portIndex,
            int baudRate,
            int dataBits,
            int stopBits,
            int parity,
            boolean enableFlow,
            ChipEntity chipEntity,
            int serialCount,
            boolean softwareFlow) {
        // Replacing a zero baud with 9600 also keeps calcBaudDivisor from dividing by zero.
        if(baudRate == 0){
            baudRate = 9600;
        }

        int apbDivisor = FLAG_DISABLE;
        int crystalFreq;
        // Rates above 115200 use the 44236800 reference clock and turn the CH934X clock byte from
        // 0x50 into 0x51; other rates use 1843200.
        if (baudRate > 115200) {
            crystalFreq = 44236800;
            apbDivisor = FLAG_ON;
        } else {
            crystalFreq = 1843200;
        }

        // computeBaudBytes returns null for negative rates and rates above 12000000, which ends
        // configuration before any frame is sent.
        byte[] baud = computeBaudBytes(crystalFreq, baudRate);
        if (baud == null) {
            return false;
        }

        // The listed high rates get a code from 1 to 6, sent next to the divisor in the CH934X
        // frame; every other rate sends 0. The CH348 frame does not use it.
        int extendedBaud;
        switch (baudRate) {
            case 250000:
                extendedBaud = 1;
                break;
            case 500000:
                extendedBaud = 2;
                break;
            case 1000000:
                extendedBaud = 3;
                break;
            case 1500000:
                extendedBaud = 4;
                break;
            case 3000000:
                extendedBaud = 5;
                break;
            case 12000000:
                extendedBaud = 6;
                break;
            default:
                extendedBaud = 0;
                break;
        }

        // Bit 2 is set for two stop bits. Bits 3-5 encode parity (1 odd→0x08, 2 even→0x18,
        // 3 mark→0x28, 4 space→0x38, 0 none). Bits 0-1 encode data bits: 5→0, 6→1, 7→2, and
        // anything else is treated as 8 (3). For example, 8E2 gives 0x04 | 0x18 | 0x03 = 0x1F.
        int optionFlags = 0;
        // Any stop-bit value other than STOP_TWO leaves bit 2 clear, and a parity code outside 1-4
        // leaves bits 3-5 clear.
        if (stopBits == STOP_TWO) {
            optionFlags |= 0x04;
        }
        if (parity == 1) {
            optionFlags |= 0x08;
        } else if (parity == 2) {
            optionFlags |= 0x18;
        } else if (parity == 3) {
            optionFlags |= 0x28;
        } else if (parity == 4) {
            optionFlags |= 0x38;
        }

        if (dataBits == 6) {
            optionFlags |= 1;
        } else if (dataBits == 7) {
            optionFlags |= 2;
        } else if (dataBits != 5) {
            optionFlags |= 0x03;
        }

        // CH934X takes three frames at regBase = port*16+8: the clock byte at regBase+1, the
        // 6-byte divisor frame headed 0x20 at regBase+3, and then optionFlags at regBase+3 under
        // command 0xC0. Port 1 gives regBase 24.
        if (chipEntity.getChipType() == ChipType.CH934X) {
            int regBase = portIndex * 16 + 8;

            if (ControlTransfer.bulkWriteThreeBytes(
                    connection,
                    chipEntity.getCtrlEpOut(),
                    CMD_WRITE_CONFIG & 0xFF,
                    regBase + 1,
                    0x50 + apbDivisor
            ) < 0) {
                return false;
            }


            byte[] temBytes = new byte[6];
            Arrays.fill(temBytes, (byte) 0);
            temBytes[0] = HEADER_SET_PARAMS;
            temBytes[1] = (byte) (regBase + 3);
            temBytes[2] = baud[0];
            temBytes[3] = baud[1];
            temBytes[4] = (byte) extendedBaud;
            if (ControlTransfer.bulkWriteBytes(connection, chipEntity.getCtrlEpOut(), temBytes) < 0) {
                return false;
            }

            if (ControlTransfer.bulkWriteBytes(connection, chipEntity.getCtrlEpOut(), new byte[]{
                    CMD_READ_CONFIG, (byte) (regBase + 3), (byte) (optionFlags)
            }) < 0) {
                return false;
            }
        } else if (chipEntity.getChipType() == ChipType.CH348) {
            // CH348 takes one 12-byte frame: 0x90 | port, 0xA1, the port with the round count in
            // its high nibble, the baud rate big-endian, stop bits, parity, data bits, the
            // calcBaudDivisor result, and the XOR key. Parity and data bits go out as passed in,
            // not as optionFlags.
            DebugLog.log("set parameter #1");
            byte[] randomBytes = createRandomPair();
            // The round count is the low nibble of a random value below 125, so it is 0-15; the
            // key is also below 125.
            byte rounds = (byte) (randomBytes[0] & 0xF);
            byte xorKey = randomBytes[1];

            byte[] setBytes = new byte[12];
            int maskedPort = portIndex & 0xf;
            // ORing with 0xFFFFFF90 and narrowing gives 0x90 | port, so port 3 gives 0x93.
            setBytes[0] = (byte) (maskedPort | 0xFFFFFF90);
            setBytes[1] = CMD_PARAM_SET;
            // Port 5 with 3 rounds gives 0x05 | 0x30 = 0x35.
            setBytes[2] = (byte) (maskedPort | ((rounds << 4) & 0xf0));
            // Example: 115200 is 0x0001C200, so bytes 3-6 are 00 01 C2 00 before scrambling.
            setBytes[3] = (byte) (baudRate >> 24);
            setBytes[4] = (byte) (baudRate >> 16);
            setBytes[5] = (byte) (baudRate >> 8);
            setBytes[6] = (byte) (baudRate);
            // Stop bits byte: two stop bits send 2 and one sends 0. Any other value leaves 0.
            if (stopBits == STOP_TWO) {
                setBytes[7] = (byte) 0x02;
            } else if (stopBits == STOP_ONE) {
                setBytes[7] = (byte) 0x00;
            }
            setBytes[8] = (byte) parity;
            setBytes[9] = (byte) dataBits;
            // The divisor is cast to a byte, so only its low 8 bits are kept.
            setBytes[10] = (byte) calcBaudDivisor(baudRate);
            setBytes[11] = xorKey;

            // bytes 3..10 are scrambled with the random rounds and key carried in bytes 2 and 11
            byte[] frame = new byte[8];
            // Only bytes 3-10 are scrambled; bytes 0-2 and the key stay readable, so the key and
            // round count travel in the clear with the frame.
            System.arraycopy(setBytes, 3, frame, 0, 8);
            shiftRegisterXor(frame, rounds & 0xF, xorKey);
            System.arraycopy(frame, 0, setBytes, 3, 8);

            if (ControlTransfer.bulkWriteBytes(connection, chipEntity.getCtrlEpOut(), setBytes) < 0) {
                return false;
            }
        }

        DebugLog.log("set parameter #2");
        // Register base for the FIFO frame, computed the same way as in sendChannelCommand.
        int channelTag = 0;
        if (chipEntity.getChipType() == ChipType.CH934X) {
            channelTag = (portIndex * 16) + 8;
        } else if (chipEntity.getChipType() == ChipType.CH348) {
            if (portIndex < 4) {
                channelTag = (portIndex * 16);
            } else {
                channelTag = (portIndex - 4) * 16 + 8;
            }
        }

        byte[] fifoCmd = new byte[3];
        Arrays.fill(fifoCmd, (byte) 0);
        fifoCmd[0] = CMD_READ_CONFIG;
        fifoCmd[1] = (byte) (channelTag + 1);
        // Writes 0x0F at base+1 when softwareFlow is set and 0x07 otherwise, under command 0xC0.
        if (softwareFlow) {
            fifoCmd[2] = 0xf;
        } else {
            fifoCmd[2] = 0x7;
        }
        if (ControlTransfer.bulkWriteBytes(connection, chipEntity.getCtrlEpOut(), fifoCmd) < 0) {
            return false;
        }

        DebugLog.log("set parameter #3");
        Mode mode = null;
        // A failed mode lookup is only printed. It then leaves mode null, which returns false.
        try {
            mode = ModeManager.getInstance().getMode(device, portIndex);
        } catch (UartLibException e) {
            e.printStackTrace();
        }
        if (mode == null) {
            DebugLog.log("query mode is null!");
            return false;
        }
        if (enableFlow) {
            // Hard flow cannot be turned on for a port that is in GPIO mode.
            if (mode == Mode.GPIO) {
                return false;
            }
            // A failed mode write returns false and leaves the cached mode as it was.
            boolean res = setUartMode(device, connection, chipEntity.getCtrlEpOut(), portIndex, (byte) portIndex, Mode.HARDFLOW, serialCount, chipEntity.getChipType());
            if (!res) {
                return false;
            }
        } else {
            // Turning flow off sends a mode change only when the port is currently in hard flow; a
            // port in NORMAL or GPIO is left as it is.
            if (mode == Mode.HARDFLOW) {
                boolean res = setUartMode(device, connection, chipEntity.getCtrlEpOut(), portIndex, (byte) portIndex, Mode.NORMAL, serialCount, chipEntity.getChipType());
                if (!res) {
                    return false;
                }
            }
        }
        try {
            // The flow flag is cached only after every write above has succeeded.
            ModeManager.getInstance().setFlowControl(device, portIndex, enableFlow);
        } catch (UartLibException e) {
            DebugLog.log(e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Moves a port between modes. A write-config frame (0x51 to enter hard flow, 0x50 to leave it)
     * is sent only when the current mode of serialNumber and the target mode differ in that way.
     * CH348 stops there. CH934X then sends a packed two-bits-per-port mode byte for every port
     * below serialCount.
     */
    private static boolean setUartMode(UsbDevice device, UsbDeviceConnection connection, UsbEndpoint ctrlOut, int serialNumber, byte uartX, Mode mode, int serialCount, ChipType chipType) {
        byte[] send_bytes = new byte[3];
        boolean result = false;
        Mode uartMode;
        DebugLog.log("set UARTMode");
        int offset = ChipTypeResolver.getPortOffset(device);
        try {
            uartMode = ModeManager.getInstance().getMode(device, serialNumber);
        } catch (UartLibException e) {
            DebugLog.log(e.getMessage());
            return false;
        }

        int channelTag = 0;
        if (chipType == ChipType.CH934X) {
            channelTag = (serialNumber * 16);
            channelTag += 8;
        } else if (chipType == ChipType.CH348) {
            if (serialNumber < 4) {
                channelTag = (serialNumber * 16);
            } else {
                channelTag = (serialNumber - 4) * 16;
                channelTag += 8;
            }
        }

        // Only NORMAL-to-HARDFLOW and HARDFLOW-to-NORMAL send a write-config frame. An unchanged
        // mode, or a move into or out of GPIO, sends none.
        if ((mode == Mode.HARDFLOW) && (uartMode == Mode.NORMAL)) {
            send_bytes[0] = CMD_WRITE_CONFIG;
            send_bytes[1] = (byte) (channelTag + CHANNEL_OFFSET_STEP);
            send_bytes[2] = (byte) 0x51;
            if (ControlTransfer.bulkWriteBytes(connection, ctrlOut, send_bytes) < 0) {
                return result;
            }
        }
        if ((mode == Mode.NORMAL) && (uartMode == Mode.HARDFLOW)) {
            send_bytes[0] = CMD_WRITE_CONFIG;
            send_bytes[1] = (byte) (channelTag + CHANNEL_OFFSET_STEP);
            send_bytes[2] = (byte) 0x50;
            if (ControlTransfer.bulkWriteBytes(connection, ctrlOut, send_bytes) < 0) {
                return result;
            }
        }

        if (chipType == ChipType.CH348) {
            return true;
        }

        // two bits per serial port hold its mode
        int params = 0;
        // Port i takes bits 2i and 2i+1, so four ports fill the single byte sent. Other ports use
        // their cached mode, and the target port uses the new mode. A failed lookup returns false
        // before the mode frame is sent, but any write-config frame above has already gone out.
        for (int i = 0; i < serialCount; i++) {
            if (i != uartX) {
                try {
                    params |= ModeManager.getInstance().getMode(device, i).getValue() << (i * 2);
                } catch (UartLibException e) {
                    e.printStackTrace();
                    return result;
                }
            }
        }
        params |= (mode.getValue() << (uartX * 2));

        send_bytes = new byte[4];
        Arrays.fill(send_bytes, (byte) 0);
        // The mode frame reuses the header 0x90 + port + offset, followed by REQ_SET_MODE (0x97)
        // and the packed byte. The fourth byte stays zero.
        send_bytes[0] = (byte) (serialNumber + CMD_GPIO_READ + offset);
        send_bytes[1] = (byte) ControlTransfer.RequestCode.REQ_SET_MODE;
        send_bytes[2] = (byte) params;

        if (ControlTransfer.bulkWriteBytes(connection, ctrlOut, send_bytes) < 0) {
            return result;
        } else {
            result = true;
        }

        return result;
    }

    /**
     * Rebuilds the 16-bit direction mask from the cache for every pin except the one that is
     * changing, sets that pin's bit from value, and sends it low byte first with subcommand 0x98.
     * Leaves the cache alone; setGpioDirection updates it after a successful write. A failed
     * lookup returns false without sending anything.
     */
    private static boolean setGpioDirMask(UsbDevice device, UsbDeviceConnection connection, UsbEndpoint ctrlOut, int serialIndex, int serial, int pin, byte value, int maxPin) {
        byte[] payload = new byte[4];
        int offset = ChipTypeResolver.getPortOffset(device);
        boolean result = false;
        short params = 0;
        for (int i = 0; i < maxPin; i++) {
            try {
                if (i != pin) {
                    int _serial = i / 3;
                    params |= GpioManager.getInstance().getGpioDir(device, _serial, i).getValue() << i;
                }
            } catch (UartLibException e) {
                DebugLog.log(e.getMessage());
                return result;
            }
        }
        params |= (value << pin);
        payload[0] = (byte) (serialIndex + CMD_GPIO_READ + offset);
        payload[1] = CMD_GPIO_IN_MASK;
        payload[2] = (byte) params;
        payload[3] = (byte) (params >> 8);

        if (ControlTransfer.bulkWriteBytes(connection, ctrlOut, payload) < 0) {
            return result;
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Refreshes the cached level of pins 0 to maxPin-1 from one status reply, always sent with
     * port index 0. Bit i sets pin i HIGH, otherwise LOW, under port i / 3, so a reply of 0x0005
     * makes pins 0 and 2 HIGH and pin 1 LOW. Without a reply, returns false and leaves the cache
     * unchanged.
     */
    public static boolean readGpioValues(UsbDevice device, UsbDeviceConnection connection, UsbEndpoint ctrlOut, int maxPin, long timeoutTicks) throws UartLibException {
        Short gpioValue = pollGpioStatus(device, connection, ctrlOut, 0, maxPin, timeoutTicks);
        if (gpioValue != null) {
            for (int i = 0; i < maxPin; i++) {
                DebugLog.log("GPIO VALUE-->" + gpioValue);
                int serial = i / 3;
                GPIO_VALUE _gpio_value = (((1 << i) & gpioValue) != 0) ? GPIO_VALUE.HIGH : GPIO_VALUE.LOW;
                GpioManager.getInstance().setGpioValue(device, serial, i, _gpio_value);
            }
        } else {
            DebugLog.log("get GPIO value fail!");
            return false;
        }
        return true;
    }

    /**
     * Checks only that the pin's port is in GPIO mode, not the pin's current direction. The new
     * direction is cached only after a successful write.
     */
    public static boolean setGpioDirection(UsbDevice device, UsbDeviceConnection connection, UsbEndpoint ctrlOut, int pin, GPIO_DIR value, int maxPin) throws UartLibException {
        int serial = pin / 3;
        Mode serialMode = ModeManager.getInstance().getMode(device, serial);

        if (pin >= maxPin) {
            throw new UartLibException("gpioNumber is invalid");
        }
        if (serialMode != Mode.GPIO) {
            throw new UartLibException("serial " + serial + " is not in GPIO mode");
        }

        boolean success = setGpioDirMask(device, connection, ctrlOut, 0, serial, pin, (byte) value.getValue(), maxPin);
        if (success) {
            GpioManager.getInstance().setGpioDir(device, serial, pin, value);
            if (value == GPIO_DIR.IN) {
                // A pin switched to input is also cached as HIGH until readGpioValues reads its
                // real level.
                GpioManager.getInstance().setGpioValue(device, serial, pin, GPIO_VALUE.HIGH);
            }
        }
        return success;
    }

    /**
     * The output mask sent is built from the cached levels of all other pins, so whatever the
     * cache holds for them is what the device is told.
     */
    public static boolean setGpioValue(UsbDevice device, UsbDeviceConnection connection, UsbEndpoint ctrlOut, int pin, GPIO_VALUE value, int maxPin) throws UartLibException {
        int serial = pin / 3;
        Mode serialMode = ModeManager.getInstance().getMode(device, serial);
        GPIO_DIR gpio_dir = GpioManager.getInstance().getGpioDir(device, serial, pin);

        if (pin >= maxPin) {
            throw new UartLibException("gpioNumber is invalid");
        }
        if (serialMode != Mode.GPIO) {
            throw new UartLibException("serial " + serial + " is not in GPIO mode");
        }
        if (gpio_dir != GPIO_DIR.OUT) {
            throw new UartLibException(String.format(Locale.getDefault(), "the direction of GPIO %d (serial %d) is not OUT",
                    pin, serial));
        }

        boolean success = setGpioOutputMask(device, connection, ctrlOut, 0, serial, pin, (byte) value.getValue(), maxPin);
        if (success) {
            GpioManager.getInstance().setGpioValue(device, serial, pin, value);
        }
        return success;
    }

    /**
     * Does not update the cached mode; within this class only setGpioMode records a mode after
     * setUartMode succeeds.
     */
    public static boolean setHardFlow(UsbDevice device, UsbDeviceConnection connection, UsbEndpoint ctrlOut, int channelNumber, boolean value, int serialCount, ChipType chipType) {
        return setUartMode(device, connection, ctrlOut, channelNumber, (byte) channelNumber, value ? Mode.HARDFLOW : Mode.NORMAL, serialCount, chipType);
    }

    /**
     * DTR is bit 0 of the cached modem flags. A result of true means the write succeeded or
     * nothing needed to change. False means the port has no cached flags or the write failed.
     */
    public static boolean setDTR(
            UsbDevice device,
            UsbDeviceConnection connection,
            ChipEntity chipEntity,
            int portIndex,
            boolean enable) {
        return applyModemFlags(
                device,
                connection,
                chipEntity,
                portIndex,
                enable,
                false,
                !enable,
                false
        ) >= 0;
    }

    /**
     * Two values in 0-124. configureSerialPort uses the low nibble of the first as the round count
     * and the second as the XOR key.
     */
    private static byte[] createRandomPair() {
        return new byte[]{
                (byte) new Random().nextInt(125),
                (byte) new Random().nextInt(125)
        };
    }

    /**
     * Returns the rounded divisor referenceClock / 16 / baud, low byte first; 2000000 always maps
     * to {2, 0}. Example: 1843200 at 9600 gives 120 tenths, so {12, 0}. 44236800 at 500000 gives
     * 552 tenths, so 55 with remainder 2, giving {55, 0}. A baud of 0 would divide by zero, which
     * configureSerialPort prevents.
     */
    private static byte[] computeBaudBytes(int referenceClock, int baudRate) {
        byte[] bytes = new byte[2];
        if (baudRate < 0 || baudRate > 12_000_000) {
            return null;
        }

        if (baudRate == 2_000_000) {
            bytes[0] = 2;
            bytes[1] = 0;
        } else {
            // divisor rounded to the nearest integer
            int scaled = referenceClock * 10 / 16 / baudRate;
            int remainder = scaled % 10;
            scaled /= 10;
            if (remainder >= 5) {
                scaled += 1;
            }
            bytes[0] = (byte) scaled;
            bytes[1] = (byte) (scaled >> 8);
        }
        return bytes;
    }

    /**
     * Builds the mask the same way as setGpioDirMask, but from cached output levels and with
     * subcommand 0x99.
     */
    private static boolean setGpioOutputMask(UsbDevice device, UsbDeviceConnection connection, UsbEndpoint ctrlOut, int serialIndex, int serial, int pin, byte value, int maxPin) {
        byte[] payload = new byte[4];
        int offset = ChipTypeResolver.getPortOffset(device);
        boolean result = false;
        short params = 0;
        for (int i = 0; i < maxPin; i++) {
            try {
                if (i != pin) {
                    int _serial = i / 3;
                    params |= GpioManager.getInstance().getGpioValue(device, _serial, i).getValue() << i;
                }
            } catch (UartLibException e) {
                DebugLog.log(e.getMessage());
                return result;
            }
        }
        params |= (value << pin);
        payload[0] = (byte) (serialIndex + CMD_GPIO_READ + offset);
        payload[1] = CMD_GPIO_OUT_MASK;
        payload[2] = (byte) params;
        payload[3] = (byte) (params >> 8);

        if (ControlTransfer.bulkWriteBytes(connection, ctrlOut, payload) < 0) {
            return result;
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Only NORMAL and GPIO can be reached here, and a port in hard flow is refused. The port check
     * comes after the mode lookup, so the lookup runs first even for an out-of-range port.
     */
    public static boolean setGpioMode(UsbDevice device, UsbDeviceConnection connection, UsbEndpoint ctrlOut, int port, boolean gpioMode, int serialCount, ChipType chipType) throws UartLibException {
        Mode targetMode = gpioMode ? Mode.GPIO : Mode.NORMAL;
        Mode serialMode = ModeManager.getInstance().getMode(device, port);

        if (port >= serialCount) {
            throw new UartLibException("serialNumber is invalid");
        }
        if (serialMode == Mode.HARDFLOW) {
            throw new UartLibException("serial " + port + "is in HARDFLOW mode");
        }

        boolean success = setUartMode(device, connection, ctrlOut, port, (byte) port, targetMode, serialCount, chipType);
        if (success) {
            // The mode is cached only after setUartMode succeeds.
            ModeManager.getInstance().setMode(device, port, targetMode);
            if (targetMode == Mode.NORMAL) {
                // Going back to NORMAL resets the port's three pins in the cache to input and LOW;
                // port 2 covers pins 6, 7 and 8.
                int pin = port * 3;
                for (int i = pin; i < pin + 3; i++) {
                    GpioManager.getInstance().setGpioDir(device, port, i, GPIO_DIR.IN);
                    GpioManager.getInstance().setGpioValue(device, port, i, GPIO_VALUE.LOW);
                }
            }
        }
        return success;
    }

    /**
     * RTS is bit 1 of the cached modem flags. The frame sent carries 0x11 to turn it on and 0x10
     * to turn it off.
     */
    public static boolean setRTS(
            UsbDevice device,
            UsbDeviceConnection connection,
            ChipEntity chipEntity,
            int portIndex,
            boolean enable) {
        return applyModemFlags(
                device,
                connection,
                chipEntity,
                portIndex,
                false,
                enable,
                false,
                !enable
        ) >= 0;
    }
}
