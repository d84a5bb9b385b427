package cn.zenmerel.uartlib.callback;

public interface IModemStatus {
    /**
     * The lines come in the order the drivers pass them: DCD, DSR, CTS, RI.
     */
    void onStatusChanged(int serialNumber, boolean isDCDRaised, boolean isDSRRaised, boolean isCTSRaised, boolean isRINGRaised);

    /**
     * Ch341Port never calls the three error callbacks.
     */
    void onOverrunError(int serialNumber);

    void onParityError(int serialNumber);

    void onFrameError(int serialNumber);
}
