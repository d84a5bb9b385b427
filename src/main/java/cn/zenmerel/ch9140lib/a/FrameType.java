package cn.zenmerel.ch9140lib.a;

/**
 * 帧类型：每帧的第一个字节
 */
public class FrameType {
    // 串口参数帧（长包）
    public static final byte CONFIG = (byte) 0x86;
    // 流控及DTR/RTS帧（短包）
    public static final byte CONTROL = (byte) 0x87;
    // 模块上报的状态帧，data[4]为modem线状态
    public static final byte STATUS = (byte) 0x88;
}
