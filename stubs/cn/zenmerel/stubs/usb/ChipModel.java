// Stands in for the chip inside a USB serial adapter: what it answers on control transfers, what it
// does with bytes sent to its OUT endpoints and what it hands back on its IN endpoints. Each chip
// family extends it; the shadows of UsbDeviceConnection and UsbRequest carry transfers to it.
package cn.zenmerel.stubs.usb;

import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.function.Predicate;

public abstract class ChipModel {
    /** IN data not yet read, per endpoint address. */
    private final Map<Integer, ArrayDeque<byte[]>> pending = new HashMap<>();
    /** Queued IN requests waiting for data, per endpoint address. */
    private final Map<Integer, ArrayDeque<Queued>> queued = new HashMap<>();
    /** Completed requests, in the order requestWait hands them out. */
    private final ArrayDeque<UsbRequest> completed = new ArrayDeque<>();
    private boolean closed;
    private volatile Predicate<byte[]> refused = data -> false;

    /** A control transfer; returns the length transferred or a negative value (stall). */
    public abstract int control(int requestType, int request, int value, int index, byte[] buf, int len);

    /** Bytes sent to a bulk or interrupt OUT endpoint. */
    public abstract void out(int endpointAddress, byte[] data, int len);

    /** OUT transfers whose bytes match fail (-1) without reaching the chip, as a stalled write. */
    public void refuseOut(Predicate<byte[]> which) {
        refused = which;
    }

    boolean refuses(byte[] data) {
        return refused.test(data);
    }

    /** Queues data on an IN endpoint; a queued request or a waiting bulkTransfer takes it. */
    protected synchronized void deliver(int endpointAddress, byte[] data) {
        pending.computeIfAbsent(endpointAddress, k -> new ArrayDeque<>()).add(data.clone());
        serve(endpointAddress);
        notifyAll();
    }

    synchronized void open() {
        closed = false;
        pending.clear();
        queued.clear();
        completed.clear();
    }

    public synchronized boolean isClosed() {
        return closed;
    }

    synchronized void close() {
        closed = true;
        notifyAll();
    }

    /** Blocking IN transfer: waits up to timeout ms (0: no limit) for data; -1 on timeout or close. */
    synchronized int read(int endpointAddress, byte[] buf, int offset, int len, int timeout) {
        long end = System.currentTimeMillis() + timeout;
        ArrayDeque<byte[]> queue = pending.computeIfAbsent(endpointAddress, k -> new ArrayDeque<>());
        while (queue.isEmpty()) {
            long left = end - System.currentTimeMillis();
            if (closed || (timeout > 0 && left <= 0) || !waitFor(timeout > 0 ? left : 0)) {
                return -1;
            }
        }
        return take(queue, ByteBuffer.wrap(buf, offset, len));
    }

    /** An IN request filling view; buffer's position follows view's, as after a real dequeue. */
    synchronized void queue(UsbRequest request, int endpointAddress, ByteBuffer buffer, ByteBuffer view) {
        queued.computeIfAbsent(endpointAddress, k -> new ArrayDeque<>()).add(new Queued(request, buffer, view));
        serve(endpointAddress);
    }

    synchronized void complete(UsbRequest request) {
        completed.add(request);
        notifyAll();
    }

    /** Takes the request out of its queue and hands it to requestWait; false if it wasn't queued. */
    synchronized boolean cancel(UsbRequest request) {
        for (ArrayDeque<Queued> queue : queued.values()) {
            for (Iterator<Queued> it = queue.iterator(); it.hasNext(); ) {
                if (it.next().request == request) {
                    it.remove();
                    complete(request);
                    return true;
                }
            }
        }
        return false;
    }

    /** The next completed request; null once closed, or after timeout ms (negative: no limit). */
    synchronized UsbRequest requestWait(long timeout) {
        long end = System.currentTimeMillis() + timeout;
        while (completed.isEmpty() && !closed) {
            long left = end - System.currentTimeMillis();
            if ((timeout >= 0 && left <= 0) || !waitFor(timeout < 0 ? 0 : left)) {
                return null;
            }
        }
        return completed.poll();
    }

    private void serve(int endpointAddress) {
        ArrayDeque<byte[]> data = pending.get(endpointAddress);
        ArrayDeque<Queued> requests = queued.get(endpointAddress);
        while (data != null && !data.isEmpty() && requests != null && !requests.isEmpty()) {
            Queued next = requests.poll();
            take(data, next.view);
            next.buffer.position(next.view.position());
            complete(next.request);
        }
    }

    /** Moves the head of queue into buffer at its position; what doesn't fit stays queued. */
    private static int take(ArrayDeque<byte[]> queue, ByteBuffer buffer) {
        byte[] head = queue.poll();
        int n = Math.min(head.length, buffer.remaining());
        buffer.put(head, 0, n);
        if (n < head.length) {
            byte[] rest = new byte[head.length - n];
            System.arraycopy(head, n, rest, 0, rest.length);
            queue.addFirst(rest);
        }
        return n;
    }

    private boolean waitFor(long millis) {
        try {
            wait(millis);
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    private static final class Queued {
        final UsbRequest request;
        final ByteBuffer buffer;
        final ByteBuffer view;

        Queued(UsbRequest request, ByteBuffer buffer, ByteBuffer view) {
            this.request = request;
            this.buffer = buffer;
            this.view = view;
        }
    }
}
