package cn.zenmerel.ch934xlib.config.frame;

/**
 * a listener that will be triggered while frame finished parsing
 */
public interface FrameListener {
    /**
     * Only the first len bytes of frame are valid data.
     */
    void onPortData(int portNum, byte[] frame, int len);
}
