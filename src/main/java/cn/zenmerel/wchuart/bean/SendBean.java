/*
 * Tracks one port's send state, chosen file path and interval. close restores all three to their
 * defaults.
 */
package cn.zenmerel.wchuart.bean;

public class SendBean {

    //当前发送状态
    //0：未发送
    //1：发送中
    private int sendState = 0;
    private String sendFilePath;
    private int interval = 10;

    public int getSendState() {
        return sendState;
    }

    public void setSendState(int sendState) {
        this.sendState = sendState;
    }

    public String getSendFilePath() {
        return sendFilePath;
    }

    public void setSendFilePath(String sendFilePath) {
        this.sendFilePath = sendFilePath;
    }

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    /**
     * Puts the fields back to their initial values, so a reused bean starts not sending, with no
     * file and an interval of 10.
     */
    public void close() {
        sendState = 0;
        sendFilePath = null;
        interval = 10;
    }
}
