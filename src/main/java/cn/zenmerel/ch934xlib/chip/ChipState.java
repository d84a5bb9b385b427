/*
 * Holder for a chip status value plus a flag that is set when a read produced it.
 */
package cn.zenmerel.ch934xlib.chip;

public class ChipState {
    private int value;
    private boolean flag;
    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    public boolean isFlag() {
        return flag;
    }
}
