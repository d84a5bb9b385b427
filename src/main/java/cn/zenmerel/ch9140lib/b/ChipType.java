/*
 * Enumerates chip models, each holding a byte array and a label, with toString returning the
 * label.
 */
package cn.zenmerel.ch9140lib.b;

public enum ChipType {
    CH9140(new byte[] {}, ""),
    CH9141(new byte[] {}, ""),
    CH9143(new byte[] {}, ""),
    UNKNOWN(new byte[] {}, "UNKNOWN"),
    ;

    private byte[] bytes;
    private String label;

    ChipType(byte[] array, String label) {
        bytes = array;
        this.label = label;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public static ChipType fromName(String name) {
        // Enum.valueOf needs the exact constant name and throws IllegalArgumentException for any
        // other.
        return valueOf(ChipType.class, name);
    }

    @Override
    public String toString() {
        return label;
    }
}
