/*
 * Holds one snapshot of the chip's GPIO state as three 16-bit masks with one bit per pin, as built
 * by the readAllStatus methods of Ch344Gpio and ChipGpioAccessor; the setters change only this
 * object, not the chip.
 */
package cn.zenmerel.uartlib.gpio;

public class GPIO_All_Status {
    short gpioenable = 0;
    short gpiodir = 0;
    short gpioval = 0;

    public GPIO_All_Status(short gpioenable, short gpiodir, short gpioval) {
        this.gpioenable = gpioenable;
        this.gpiodir = gpiodir;
        this.gpioval = gpioval;
    }

    public short getGPIODir() {
        return gpiodir;
    }

    public short getGPIOEnable() {
        return gpioenable;
    }

    public short getGPIOVal() {
        return gpioval;
    }

    public void setGPIODir(short gpiodir) {
        this.gpiodir = gpiodir;
    }

    public void setGPIOEnable(short gpioenable) {
        this.gpioenable = gpioenable;
    }

    public void setGPIOVal(short gpioval) {
        this.gpioval = gpioval;
    }

    @Override
    public String toString() {
        // The masks print as signed decimal shorts, so a mask with bit 15 set, such as 0x8000,
        // shows as -32768.
        return "GPIO_All_Status{" +
                "gpioenable=" + gpioenable +
                ", gpiodir=" + gpiodir +
                ", gpioval=" + gpioval +
                '}';
    }
}
