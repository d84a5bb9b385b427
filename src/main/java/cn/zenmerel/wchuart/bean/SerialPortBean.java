/*
 * Groups the per-port state for one serial number on a USB device: config, read/write counters,
 * receive state and send state. close resets all four in place rather than replacing them.
 */
package cn.zenmerel.wchuart.bean;

import android.hardware.usb.UsbDevice;

public class SerialPortBean {

    private UsbDevice usbDevice;
    private int serialNumber;

    /**
     * Created with the bean and never replaced, so these getters do not return null and callers
     * share the same instances.
     */
    private SerialConfigBean serialConfigBean = new SerialConfigBean();
    private SerialRWBean serialRWBean = new SerialRWBean();
    private ReceiveBean receiveBean = new ReceiveBean();
    private SendBean sendBean = new SendBean();


    /**
     * Leaves usbDevice null and serialNumber 0.
     */
    public SerialPortBean() {
    }

    public SerialPortBean(UsbDevice usbDevice, int serialNumber) {
        this.usbDevice = usbDevice;
        this.serialNumber = serialNumber;
    }

    public int getSerialNumber() {
        return serialNumber;
    }

    public UsbDevice getUsbDevice() {
        return usbDevice;
    }

    public SerialConfigBean getSerialConfigBean() {
        return serialConfigBean;
    }

    public SerialRWBean getSerialRWBean() {
        return serialRWBean;
    }

    public ReceiveBean getReceiveBean() {
        return receiveBean;
    }

    public SendBean getSendBean() {
        return sendBean;
    }

    public void close() {
        serialConfigBean.close();
        serialRWBean.close();
        receiveBean.close();
        sendBean.close();
    }

}
