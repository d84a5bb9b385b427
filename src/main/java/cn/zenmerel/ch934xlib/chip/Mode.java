/*
 * Port operating modes, each pairing a readable name with the byte value it carries; toString
 * shows only the name.
 */
package cn.zenmerel.ch934xlib.chip;

public enum Mode {
    NORMAL("normal", (byte) 0x00),
    HARDFLOW("hardFlow", (byte) 0x03),
    GPIO("gpio", (byte) 0x02),
    ;
    private String des = "";

    public String getDes() {
        return des;
    }

    public byte getValue() {
        return value;
    }

    private byte value;

    Mode(String des, byte value) {
        this.des = des;
        this.value = value;
    }

    @Override
    public String toString() {
        return "Mode{" +
                "des='" + des + '\'' +
                '}';
    }
}
