/*
 * Lists the supported chip variants as enum constants. Each carries a vendor id, product id, port
 * count, feature code, extended flag, pin count and display name, and several constants share a
 * product id and differ only in feature code.
 */
package cn.zenmerel.uartlib.gpio;

public enum ChipModel {
    CHIP_CH342F(0x1A86, 0x55D2, 2, 0x48,false,0,"CH342F"),
    CHIP_CH342K(0x1A86, 0x55D2, 2, 0x41,false,0,"CH342GJK"),
    CHIP_CH343GP(0x1A86, 0x55D3, 1, 0x08,false,0,"CH343G"),
    CHIP_CH343G_AUTOBAUD(0x1A86, 0x55D3, 1, 0x18,false,0,"CH343G_AUTOBAUD"),
    CHIP_CH343K(0x1A86, 0x55D3, 1, 0x01,false,0,"CH343K"),
    CHIP_CH343J(0x1A86, 0x55D3, 1, 0x02,false,0,"CH343J"),
    CHIP_CH344L(0x1A86, 0x55D5, 4, 0xC0,true,12,"CH344L"),
    CHIP_CH344Q(0x1A86, 0x55D5, 4, 0xC1,true,16,"CH344Q"),
    CHIP_CH9101UH(0x1A86, 0x55D8, 1, 0x08,true,6,"CH9101UH"),
    CHIP_CH9101RY(0x1A86, 0x55D8, 1, 0x0A,true,4,"CH9101RY"),
    CHIP_CH9102F(0x1A86, 0x55D4, 1, 0x08,true,5,"CH9102F"),
    CHIP_CH9102X(0x1A86, 0x55D4, 1, 0x09,true,6,"CH9102X"),
    CHIP_CH9103M(0x1A86, 0x55D7, 2, 0x4B,true,12,"CH9103M"),
    CHIP_CH9104L(0x1A86, 0x55DF, 2, 0xC0,true,24,"CH9104L"),
    ;
    int vendorId;
    int productId;
    int portCount;
    int featureCode;
    String chipName;
    int pinCount;

    /**
     * This is the only public field; the other fields are package-private.
     */
    public boolean isExtended;

    /**
     * Arguments arrive in constructor order, which puts isExtended and pinCount before chipName;
     * every constant with isExtended false has pinCount 0.
     */
    ChipModel(int vendorId, int productId, int portCount, int featureCode,boolean isExtended,int pinCount,String chipName) {
        this.vendorId = vendorId;
        this.productId = productId;
        this.portCount = portCount;
        this.featureCode = featureCode;
        this.chipName=chipName;
        this.isExtended=isExtended;
        this.pinCount=pinCount;
    }
    /**
     * Looks up by the constant's identifier, not by the chipName string; as with Enum.valueOf, an
     * unknown name throws IllegalArgumentException and null throws NullPointerException.
     */
    public static ChipModel fromName(String name){
        return  ChipModel.valueOf(ChipModel.class,name);
    }
}
