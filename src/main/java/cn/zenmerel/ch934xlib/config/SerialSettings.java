/*
 * Keeps one shared framing configuration for the process, created lazily by getInstance, and hands
 * consumers a FrameSettings copy through getSettings. The two setters switch the mode and store
 * its parameters. A copy taken earlier keeps the values it had, so a setter change only reaches
 * consumers that call getSettings again.
 */
package cn.zenmerel.ch934xlib.config;

import android.app.Application;

/**
 * Global settings
 */
public class SerialSettings {

    /**
     * Until a setter runs, the settings are NONE mode with zero timeout and zero frame length, so
     * data passes through unframed.
     */
    private int timeout = 0;
    private int frameLength = 0;
    private FrameMode mode = FrameMode.NONE;
    private boolean checkEnabled = false;

    /**
     * Volatile so that the double-checked locking in getInstance hands other threads a fully built
     * object.
     */
    private static volatile SerialSettings instance;

    public static SerialSettings getInstance() {
        if (instance == null) {
            synchronized (SerialSettings.class) {
                if (instance == null) {
                    instance = new SerialSettings();
                }
            }
        }
        return instance;
    }

    public FrameSettings getSettings() {
        return new ConfigSnapshot(mode, frameLength, timeout, checkEnabled);
    }

    public SerialSettings() {
    }

    /**
     * Only timeout and mode are set here; frameLength and checkEnabled keep their earlier values,
     * and timeout is stored without a range check.
     */
    public void setUnfixedFrame(Application appContext, int timeout) {
        this.timeout = timeout;
        this.mode = FrameMode.UNFIXED_FRAME;
    }

    public void setFixedFrame(Application appContext, int frameLen, int timeout, boolean checkEnabled) {
        // Both checks run before any field is written, so a rejected call leaves the settings as
        // they were. A zero frame length is rejected, while a zero timeout is accepted.
        if (timeout < 0 || frameLen < 0) {
            throw new RuntimeException("timeout mustn't be negative");
        }
        if (frameLen == 0) {
            throw new RuntimeException("frameLen must be positive");
        }
        this.frameLength = frameLen;
        this.timeout = timeout;
        this.checkEnabled = checkEnabled;
        this.mode = FrameMode.FIXED_FRAME;
    }

    private static class ConfigSnapshot implements FrameSettings {

        public FrameMode mode = FrameMode.NONE;
        public int frameLength = 0;
        public int timeout = 0;
        public boolean checkEnabled = false;

        public ConfigSnapshot(FrameMode mode, int frameLength, int timeout, boolean checkEnabled) {
            this.mode = mode;
            this.frameLength = frameLength;
            this.timeout = timeout;
            this.checkEnabled = checkEnabled;
        }

        @Override
        public boolean isCheckEnabled() {
            return checkEnabled;
        }

        @Override
        public int getTimeout() {
            return timeout;
        }

        @Override
        public FrameMode getMode() {
            return mode;
        }

        @Override
        public int getFrameLength() {
            return frameLength;
        }
    }
}
