/*
 * Keeps running totals of bytes read from and written to one serial port, cleared on close.
 */
package cn.zenmerel.wchuart.bean;

public class SerialRWBean {

    //每个串口的读数据总量
    private long readSize;

    //每个串口的写数据总量
    private long writeSize;

    public long getReadSize() {
        return readSize;
    }

    /**
     * Adds to the total rather than replacing it: with readSize at 100, setReadSize(20) leaves
     * 120. setWriteSize works the same way.
     */
    public void setReadSize(long rsize) {
        this.readSize = this.readSize + rsize;
    }

    public long getWriteSize() {
        return writeSize;
    }

    public void setWriteSize(long wsize) {
        this.writeSize = this.writeSize + wsize;
    }

    public void clearReadSize() {
        this.readSize = 0;
    }

    public void clearWriteSize() {
        this.writeSize = 0;
    }

    /**
     * 串口关闭时清空参数数据
     */
    public void close() {
        clearReadSize();
        clearWriteSize();
    }
}
