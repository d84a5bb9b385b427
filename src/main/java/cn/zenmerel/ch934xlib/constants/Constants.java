package cn.zenmerel.ch934xlib.constants;

/**
 * PERMISSION_ACTION is the action of the permission PendingIntent and the key UsbEventReceiver
 * matches on.
 */
public class Constants {

    /**
     * usb permission request action
     */
    public static final String PERMISSION_ACTION = "cn.zenmerel.ch934x.permission";
}
