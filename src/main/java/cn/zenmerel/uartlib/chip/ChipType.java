/*
 * Lists each supported model by USB vendor and product id, with the number of serial ports it
 * exposes; setSerialParams uses that number as a bound on the port index. Vendor ids are written
 * partly in decimal and partly in hex; 6790 and 0x1A86 are the same value.
 */
package cn.zenmerel.uartlib.chip;

/**
 * 定义了各型号的类型信息
 */
public enum ChipType {
    CH340(6790, 29987, 1, "CH340"),
    CH340K(6790, 29986, 1, "CH340K"),

    /**
     * Both of these constants carry the same description, so the description alone cannot tell
     * them apart.
     */
    CH341A(6790, 21778, 1, "CH341A"),
    CH341A_1(6790, 21795, 1, "CH341A"),

    CH342(6790, 21970, 2, "CH342"),
    /**
     * These three share vendor id 4966, which differs from every other entry.
     */
    CH342F_1(4966, 34857, 2, "CH342F_1"),
    CH342F_2(4966, 34864, 2, "CH342F_2"),
    CH342F_3(4966, 34866, 2, "CH342F_3"),

    CH343(0x1A86, 0x55D3, 1, "CH343"),

    CH344(0x1A86, 0x55D5, 4, "CH344"),

    CH9101(0x1A86, 0x55D8, 1, "CH9101"),

    CH9102(0x1A86, 0x55D4, 1, "CH9102"),

    CH9103(0x1A86, 0x55D7, 2, "CH9103"),

    CH9104(0x1A86, 0x55DF, 4, "CH9104"),


    CH9143(0x1A86, 0x55D6, 1, "CH9143"),

    CH347_MODEL_0(0x1A86, 0x55DA, 2, "CH347_model_0"),
    CH347_MODEL_1(0x1A86, 0x55DB, 1, "CH347_model_1"),
    CH347_MODEL_2(0x1A86, 0x55DC, 1, "CH347_model_2"),
    CH347_MODEL_3(0x1A86, 0x55DD, 1, "CH347_model_3"),
    ;

    /**
     * Package-private and not final; the constructor is the only place in this enum that assigns
     * them.
     */
    int vid, pid, serialCount;
    String description;

    ChipType(int vid, int pid, int serialCount, String description) {
        this.vid = vid;
        this.pid = pid;
        this.description = description;
        this.serialCount = serialCount;
    }

    public String getDescription() {
        return description;
    }

    public int getPid() {
        return pid;
    }

    public int getSerialCount() {
        return serialCount;
    }

    public int getVid() {
        return vid;
    }

    @Override
    public String toString() {
        return "ChipType{" +
                "vid=" + vid +
                ", pid=" + pid +
                ", serialCount=" + serialCount +
                ", description='" + description + '\'' +
                '}';
    }
}
