/*
 * Buffers serial bytes for one port and passes them to a FrameListener in the way the settings'
 * mode asks: straight through, cut into fixed-length frames, or flushed in one piece after a
 * timeout. start() must run first: it allocates a 1024-byte buffer, copies frame length, check
 * flag and timeout from the settings, and starts a timer that calls triggerEvent(null, 0) every 10
 * ms so timeouts are handled without new data. Data calls and timer ticks meet in the synchronized
 * triggerEvent, and the buffer helpers also take a fair lock. The mode is read on every call, but
 * the other settings are fixed at start().
 */
package cn.zenmerel.ch934xlib.config.frame;

import cn.zenmerel.ch934xlib.config.FrameMode;
import cn.zenmerel.ch934xlib.config.FrameSettings;
import cn.zenmerel.ch934xlib.util.DebugLog;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A class responsible for serial port data frame assembly
 */
public class FrameAssembler {
    /**
     * One array is reused for every fixed frame, so the listener gets the same array each time and
     * its contents change with the next frame.
     */
    byte[] frameBytes;

    int frameLength;

    private ByteBuffer buffer;

    boolean checkEnabled;

    int timeout;

    /**
     * portNum
     */
    private int address = 0;

    private final int bufferSize = 1024;

    private volatile boolean active = true;

    private volatile boolean ready = true;

    private final FrameSettings settings;
    private final FrameListener listener;

    private final Lock lock = new ReentrantLock(true);

    /**
     * Starting at 0, the first event measures elapsed time from the epoch, so it takes the timeout
     * branch.
     */
    private volatile long lastActivityTime = 0;

    private ScheduledExecutorService scheduler;

    public FrameAssembler(int address, FrameSettings settings, FrameListener dataListener) {
        this.settings = settings;
        this.listener = dataListener;
        this.address = address;
    }

    /**
     * 从缓存中读出{@code dst.length}长度的数据
     */
    private int readBytes(byte[] dst) {
        if (buffer == null) {
            return -1;
        }
        // The buffer stays in write mode, with position equal to the bytes held; flip, get and
        // compact take dst.length bytes from the front and move the rest to the start. Example:
        // with 10 held, reading 4 leaves 6 and position 6.
        if (buffer.position() == 0 || buffer.position() < dst.length) {  //未收到数据，直接退出
            return -2;
        }
        try {
            lock.lock();
            ((Buffer) buffer).flip();
            buffer.get(dst);
            buffer.compact();  //未读的部分需要在分割到这里
        } finally {
            lock.unlock();
        }
        return dst.length;
    }

    /**
     * 结束计时器线程
     */
    private void shutdownScheduler() {
        scheduler.shutdown();
        scheduler = null;
    }

    /**
     * 将数据添加到内部缓存
     */
    private void appendBytes(byte[] src, int len) {
        if (src == null || len <= 0) return;
        try {
            lock.lock();
            // A full buffer is emptied before storing, dropping everything it held; if the new
            // bytes don't all fit, only the part that does is kept. Example: 1020 held and 10
            // arriving stores 4, and the next append clears all 1024.
            if (buffer.remaining() == 0) {
                ((Buffer) buffer).clear();
            }
            if (buffer.remaining() >= len) {
                buffer.put(src, 0, len);
            } else {  //空间已经满了
                buffer.put(src, 0, buffer.remaining());
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * 判断收到的数据是否可以组成一帧
     */
    private boolean checkFrameReady(final int flen) {
        // Delivers every complete frame held.
        if (buffer.position() >= flen) {
            // Example: frame length 8 with 20 bytes held gives two deliveries and leaves 4 bytes.
            while (readBytes(frameBytes) > 0) {
                listener.onPortData(address, frameBytes, frameBytes.length);
            }
            return true;
        } else {
            return false;
        }
    }

    private void flushPending() {
        if (buffer.position() > 0) {
            // Everything held goes to the listener as one new array.
            byte[] bytes = drainBuffer();
            if (bytes != null) {
                listener.onPortData(address, bytes, bytes.length);
            }
        }
    }

    /**
     * 丢弃缓存中的数据
     */
    private void clearBuffer() {
        if (buffer == null) return;
        if (buffer.position() == 0) return;
        try {
            lock.lock();
            ((Buffer) buffer).clear();
        } finally {
            lock.unlock();
        }
    }

    /**
     * 将缓存中的数据全部读出
     */
    private byte[] drainBuffer() {
        if (buffer == null) {
            return null;
        }
        if (buffer.position() == 0) {
            return null;
        }
        byte[] bytes;
        try {
            lock.lock();
            bytes = new byte[buffer.position()];
            ((Buffer) buffer).flip();
            buffer.get(bytes);
            buffer.compact();
        } finally {
            lock.unlock();
        }
        return bytes;
    }

    private synchronized void updateActivityTime() {
        lastActivityTime = System.currentTimeMillis();
    }


    private void startCountTime() {
        DebugLog.debug("startCountTime--->");
        scheduler = Executors.newScheduledThreadPool(1);
        scheduler.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                triggerEvent(null, 0);
            }
        }, 0, 10, TimeUnit.MILLISECONDS);
    }

    private void stopCountTime() {
        DebugLog.debug("stopCountTime--->");
        // Needs a prior start(), since it uses the scheduler made there and then clears the
        // reference.
        scheduler.shutdownNow();
        scheduler = null;
    }

    /**
     * 处理数据
     */
    public synchronized void triggerEvent(byte[] bytes, int len) {
        DebugLog.debug("triggerEvent-->");
        FrameMode mode = settings.getMode();

        if (mode == FrameMode.NONE) {
            // Timer ticks pass null, so in NONE mode they end here.
            if (bytes == null || len == 0) {
                return;
            }
            listener.onPortData(address, bytes, len);
            return;
        }
        if (mode == FrameMode.FIXED_FRAME) {
            // The window is counted from the last delivery, because activity time is updated only
            // after a frame goes out or the timeout branch runs. Ticks add no bytes but can still
            // deliver frames.
            if (System.currentTimeMillis() - lastActivityTime <= timeout) {
                appendBytes(bytes, len);
                // Bytes left after a delivered frame are kept for the next frame.
                if (!checkFrameReady(frameLength)) {
                    return;
                }
            } else {
                //timeout
                checkFrameReady(frameLength);
                // On the timeout branch the complete frames already held are delivered and the
                // rest is dropped; the passed bytes then start the next frame.
                clearBuffer();
                appendBytes(bytes, len);
            }
        } else if (mode == FrameMode.UNFIXED_FRAME) {
            //超时时间到了，就应该将收到的数据全部返回给app层
            appendBytes(bytes, len);
            // After the timeout, everything held is flushed and the time is reset even if nothing
            // was held, so a quiet line keeps restarting the window and new bytes wait up to one
            // timeout.
            if (System.currentTimeMillis() - lastActivityTime <= timeout) {
                return;
            } else {
                //timeout
                flushPending();
            }
        } else {
            return;
        }
        updateActivityTime();
    }


    /**
     * 停止扫描线程
     */
    public void stop() {
        stopCountTime();
    }

    /**
     * 开始扫描线程
     */
    public void start() {
        // A new buffer on each start discards any bytes held from before.
        buffer = ByteBuffer.allocate(bufferSize);
        if (settings.getMode() == FrameMode.FIXED_FRAME) {
            frameBytes = new byte[settings.getFrameLength()];
        }
        frameLength = settings.getFrameLength();
        checkEnabled = settings.isCheckEnabled();
        timeout = settings.getTimeout();
        // The timer starts last: its first run, at once, needs the buffer and frame array.
        startCountTime();
    }

}
