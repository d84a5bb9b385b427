/*
 * Initializes the device libraries once per process when the application starts, before any
 * activity can use them.
 */
package cn.zenmerel.wchuart;

import android.app.Application;

import cn.zenmerel.ch9140lib.CH9140BluetoothManager;
import cn.zenmerel.ch9140lib.exception.CH9140LibException;
import cn.zenmerel.ch934xlib.CH934XManager;
import cn.zenmerel.uartlib.WCHUARTManager;
import cn.zenmerel.uartlib.chipImpl.type.ChipType2;

public class MyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        initLibrary();
    }

    private void initLibrary() {
        WCHUARTManager.getInstance().init(this);
        // Registers VID 6790 / PID 21976 as CH9101UH with the UART library, after that library's
        // init.
        WCHUARTManager.addNewHardwareAndChipType(6790,21976, ChipType2.CHIP_CH9101UH);
        CH934XManager.getInstance().init(this);

        try {
            CH9140BluetoothManager.getInstance().init(this);
        } catch (CH9140LibException e) {
            e.printStackTrace();
        }
    }

}
