package cn.zenmerel.wchuart.bean;

public class ReceiveBean {

    //接收模式
    //0：末尾显示
    //1：清空显示
    //2：保存到文件
    private int receiveState = 0;
    /**
     * Bare file name without folder or .txt; stays null until a file is chosen, and close() sets it
     * back to null.
     */
    private String fileName;

    public int getReceiveState() {
        return receiveState;
    }

    public void setReceiveState(int receiveState) {
        this.receiveState = receiveState;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * 串口关闭时恢复默认接收模式
     */
    public void close() {
        // Back to mode 0, so the next use of the port appends to the view until a mode is chosen
        // again.
        receiveState = 0;
        fileName = null;
    }
}
