/*
 * Callback contract for a connection's lifecycle: implementations hear when connecting starts,
 * succeeds or times out, fails with an error, disconnects with a status code, finds the device
 * invalid, and receives serial bytes.
 */
package cn.zenmerel.ch9140lib.callback;

public interface ConnectStatus {
    /**
     * 连接中
     */
    void OnConnecting();

    /**
     * 连接成功
     */
    void OnConnectSuccess(String address);

    /**
     * 连接超时
     */
    void OnConnectTimeout(String address);

    /**
     * 连接错误
     */
    void OnError(Throwable throwable);

    /**
     * 连接断开
     */
    void OnDisconnect(String address, int status);

    /**
     * 设备特征值无效
     */
    void onInvalidDevice(String address);

    /**
     * 读取到串口数据
     */
    void onSerialReadData(byte[] buf);

}
