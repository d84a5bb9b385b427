package cn.zenmerel.ch934xlib.config;

/**
 * frame settings that will determine frame mode when parsing frame
 */
public interface FrameSettings {

    public boolean isCheckEnabled();

    public int getTimeout();

    public FrameMode getMode();

    /**
     * Frame length is used only when the mode is FIXED_FRAME.
     */
    public int getFrameLength();
}
