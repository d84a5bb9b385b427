/*
 * Receives each BLE scan result from CH9140BluetoothManager.enumDevices, with the device's name,
 * address and RSSI.
 */
package cn.zenmerel.ch9140lib.callback;

import android.bluetooth.BluetoothDevice;

public interface EnumResult {
    /**
     * 扫描到设备，同一设备每次广播都会回调一次（RSSI随之更新）
     */
    void onResult(BluetoothDevice bluetoothDevice, String name, String mac, int rssi);
}
