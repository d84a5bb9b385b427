/*
 * Builds the frames that set serial parameters (baud, parity, data and stop bits) and line control
 * (flow control, RTS, DTR). Each builder fills a fixed little-endian buffer, then appendChecksum
 * copies it into an array one byte longer, giving 12- and 8-byte frames.
 */
package cn.zenmerel.ch9140lib.a;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class FrameBuilder {

    public static byte[] buildConfigFrame(int baud, int parityBits, int dataBits, int stopBits) {
        ByteBuffer buffer = ByteBuffer.allocate(11).order(ByteOrder.LITTLE_ENDIAN);

        buffer.put(FrameType.CONFIG);
        buffer.put(new byte[]{0x00, 0x09});
        buffer.put((byte) 0x00);
        // Little-endian order puts the lowest baud byte first, so 9600 is written as 80 25 00 00.
        buffer.putInt(baud);
        buffer.put((byte) parityBits);
        buffer.put((byte) dataBits);
        buffer.put((byte) stopBits);

        return appendChecksum(buffer.array());
    }

    public static byte[] buildControlFrame(boolean flowControl, int rts, int dtr) {
        ByteBuffer buffer = ByteBuffer.allocate(7).order(ByteOrder.LITTLE_ENDIAN);

        buffer.put(FrameType.CONTROL);
        buffer.put(new byte[] {0x00, 0x05});
        buffer.put((byte) 0x00);
        buffer.put(flowControl ? (byte) 0x01 : (byte) 0x00);
        buffer.put((byte) rts);
        buffer.put((byte) dtr);
        return appendChecksum(buffer.array());
    }

    // 从第4个字节起累加求和，取低8位作为校验字节追加到末尾
    private static byte[] appendChecksum(byte[] data) {
        int sum = 0;
        for (int i = 3; i < data.length; i++) {
            // Masking keeps bytes at or above 0x80 positive; without it 0x80 would add -128 to the
            // sum.
            sum += data[i] & 0xFF;
        }
        ByteBuffer bufferWithChecksum = ByteBuffer.allocate(data.length + 1);
        bufferWithChecksum.put(data);
        // Only the low 8 bits survive the cast; for baud 9600, parity 0, data 8, stop 1, the sum
        // from index 3 is 0xAE.
        bufferWithChecksum.put((byte) sum);
        return bufferWithChecksum.array();
    }
}
