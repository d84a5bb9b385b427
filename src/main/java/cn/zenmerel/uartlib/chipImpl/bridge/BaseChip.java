/*
 * Keeps overrun, parity and frame counts per serial index in three parallel arrays, guarded by the
 * object's monitor. The arrays are empty until a subclass calls setSerialCount, so any record or
 * get call before that, or with an index outside 0 to count-1, throws
 * ArrayIndexOutOfBoundsException.
 */
package cn.zenmerel.uartlib.chipImpl.bridge;

/**
 * Per-port line error counters shared by the drivers: sendControl records each error reported on
 * the interrupt endpoint and mapErrorCode reads the counts back.
 */
public abstract class BaseChip {
    private int[] overrunErrors = new int[0];
    private int[] parityErrors = new int[0];
    private int[] frameErrors = new int[0];

    /**
     * Replaces all three arrays, so any earlier counts restart at zero.
     */
    protected synchronized void setSerialCount(int serialCount) {
        overrunErrors = new int[serialCount];
        parityErrors = new int[serialCount];
        frameErrors = new int[serialCount];
    }

    protected synchronized void recordOverrunError(int serialNumber) {
        overrunErrors[serialNumber]++;
    }

    protected synchronized void recordParityError(int serialNumber) {
        parityErrors[serialNumber]++;
    }

    protected synchronized void recordFrameError(int serialNumber) {
        frameErrors[serialNumber]++;
    }

    protected synchronized int getOverrunErrorCount(int serialNumber) {
        return overrunErrors[serialNumber];
    }

    protected synchronized int getParityErrorCount(int serialNumber) {
        return parityErrors[serialNumber];
    }

    protected synchronized int getFrameErrorCount(int serialNumber) {
        return frameErrors[serialNumber];
    }
}
