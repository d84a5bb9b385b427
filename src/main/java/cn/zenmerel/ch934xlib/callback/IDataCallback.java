package cn.zenmerel.ch934xlib.callback;

public interface IDataCallback {
    /**
     * length is the number of this port's bytes at the start of data.
     */
    void onData(int port, byte[] data, int length);
}
