package cn.zenmerel.ch934xlib.callback;

public interface IDataCallback {
    /**
     * start is the offset into data where this port's bytes begin.
     */
    void onData(int port, byte[] data, int start);
}
