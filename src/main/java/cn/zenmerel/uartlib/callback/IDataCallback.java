package cn.zenmerel.uartlib.callback;

/**
 * Bytes of data past length carry no received data.
 */
public interface IDataCallback {
    /**
     * length is the number of valid bytes of data, counted from index 0.
     */
    void onData(int serialNumber, byte[] data, int length);
}
