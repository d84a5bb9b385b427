package cn.zenmerel.ch934xlib.config;

/**
 * Frame mode determines in what way the incoming data will be parsed:
 * <p>
 * NONE: After the data is read, it is directly uploaded to the app layer without disassembly and assembly.
 * FIXED_FRAME: The library reassembles the received data according to the frame length
 * according to the specified time-out time. After each time-out time, it will judge whether the received data can form a frame.
 * UNFIXED_FRAME: The library reassembles the received data according to the specified time-out time.
 * After each time-out time, it will upload the received data to the app layer.
 *
 */
public enum FrameMode {
    NONE,
    FIXED_FRAME,
    UNFIXED_FRAME;

    /**
     * The name must match a constant exactly, case included; other strings throw
     * IllegalArgumentException and null throws NullPointerException.
     */
    public static FrameMode fromString(String mode) {
        return FrameMode.valueOf(FrameMode.class, mode);
    }
}
