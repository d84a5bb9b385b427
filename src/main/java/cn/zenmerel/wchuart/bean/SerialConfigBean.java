/*
 * Holds one port's serial settings as plain values: baud, framing, DTR/RTS modes and a Bluetooth
 * MTU. It also keeps a flag marking whether the port has been configured. close puts the fields
 * back to their defaults for reuse.
 */
package cn.zenmerel.wchuart.bean;

public class SerialConfigBean {

    //默认开机是未配置串口
    private boolean isConfig = false;
    //波特率
    private int baud = 1200;
    //数据位
    //5,6,7,8
    private int dataBit = 8;
    //停止位
    //1,1.5,2
    private int stopBit = 1;
    //校验位
    //0:None,1:Odd,2:Even,3:Mark,4:Space
    private int parityBit = 0;
    //是否使能硬件流
    private boolean flow;
    //DTR
    //0:no change  1:ON  2:OFF
    private int DTR = 0;
    //RTS
    //0：no change  1：ON  2：OFF
    private int RTS = 0;
    //蓝牙MTU请求大小
    private int mtu;

    /**
     * Starts false and is reset to false by close. Nothing in this class reads it.
     */
    private boolean isNon = false;

    public boolean isConfig() {
        return isConfig;
    }

    public void setConfig(boolean config) {
        isConfig = config;
    }

    public int getBaud() {
        return baud;
    }

    /**
     * No validation is done. The value is stored as given, including values outside the listed
     * ranges.
     */
    public void setBaud(int baud) {
        this.baud = baud;
    }

    public int getDataBit() {
        return dataBit;
    }

    public void setDataBit(int dataBit) {
        this.dataBit = dataBit;
    }

    public int getStopBit() {
        return stopBit;
    }

    public void setStopBit(int stopBit) {
        this.stopBit = stopBit;
    }

    public int getParityBit() {
        return parityBit;
    }

    public void setParityBit(int parityBit) {
        this.parityBit = parityBit;
    }

    public boolean isFlow() {
        return flow;
    }

    public void setFlow(boolean flow) {
        this.flow = flow;
    }

    public int getRTS() {
        return RTS;
    }

    public void setRTS(int RTS) {
        this.RTS = RTS;
    }

    public int getDTR() {
        return DTR;
    }

    public void setDTR(int DTR) {
        this.DTR = DTR;
    }

    public boolean isNon() {
        return isNon;
    }

    public void setNon(boolean non) {
        isNon = non;
    }

    public int getMtu() {
        return mtu;
    }

    public void setMtu(int mtu) {
        this.mtu = mtu;
    }

    /**
     * Restores the field defaults and marks the port unconfigured. mtu differs: a new bean starts
     * with 0, but close sets 23, so a closed bean is not identical to a fresh one.
     */
    public void close() {
        baud = 1200;
        dataBit = 8;
        stopBit = 1;
        parityBit = 0;
        flow = false;
        DTR = 0;
        RTS = 0;
        isNon = false;
        isConfig = false;
        mtu=23;
    }
}
