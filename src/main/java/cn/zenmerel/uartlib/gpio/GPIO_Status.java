/*
 * Describes a single pin by its global number, enabled flag, direction and level. GpioPinAccessor
 * creates these objects from per-group reads, and changing a field here sends nothing to the chip.
 */
package cn.zenmerel.uartlib.gpio;

public class GPIO_Status {
    /**
     * This is the global pin number; with six pins per group, position 3 of group 2 is index 15.
     */
    int gpioIndex;
    /**
     * GpioPinAccessor.setGpioValue reads this field directly within the package, as well as
     * through isEnabled.
     */
    boolean enabled;
    GPIO_DIR dir;
    GPIO_VALUE value ;

    public GPIO_Status(int gpioIndex, boolean enabled, GPIO_DIR dir, GPIO_VALUE value) {
        this.gpioIndex = gpioIndex;
        this.enabled = enabled;
        this.dir = dir;
        this.value = value;
    }

    public GPIO_DIR getDir() {
        return dir;
    }

    public int getGpioIndex() {
        return gpioIndex;
    }

    public GPIO_VALUE getValue() {
        return value;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setDir(GPIO_DIR dir) {
        this.dir = dir;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setGpioIndex(int gpioIndex) {
        this.gpioIndex = gpioIndex;
    }

    public void setValue(GPIO_VALUE value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "GPIO_Status{" +
                "gpioIndex=" + gpioIndex +
                ", enabled=" + enabled +
                ", dir=" + dir +
                ", value=" + value +
                '}';
    }
}
