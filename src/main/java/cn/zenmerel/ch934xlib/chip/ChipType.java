/*
 * Supported chips with their USB vendor and product IDs and a display name. The hex IDs equal the
 * decimal values in the comments, for example 0x1A86 is 6790.
 */
package cn.zenmerel.ch934xlib.chip;

public enum ChipType {
    // vid 6790 pid 21977
    CH348(0x1A86, 0x55D9, "CH348"),
    //  vid 6790 pid 57368
    CH934X(0x1A86, 0xE018, "CH934X");

    int vid;
    int pid;
    String description;

    ChipType(int vid, int pid, String description) {
        this.vid = vid;
        this.pid = pid;
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public int getPid() {
        return pid;
    }

    public int getVid() {
        return vid;
    }

    /**
     * Prints vid and pid in decimal, not hex.
     */
    @Override
    public String toString() {
        return "ChipType{" +
                "vid=" + vid +
                ", pid=" + pid +
                ", description='" + description + '\'' +
                '}';
    }
}
