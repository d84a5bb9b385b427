package cn.zenmerel.ch9140lib.a;

public class FrameVerifier {

    /**
     * 判断当前接收包是短包
     * @param data 需要验证的数据
     * @return 是则返回true，否则返回false
     */
    public static boolean isShortFrame(byte[] data) {
        return data != null && data.length == 8 && data[0] == FrameType.CONTROL;
    }

    /**
     * 判断当前接收包是长包
     * @param data 需要验证的数据
     * @return 是则返回true，否则返回false
     */
    public static boolean isLongFrame(byte[] data) {
        return data != null && data.length == 12 && data[0] == FrameType.CONFIG;
    }
}
