/*
 * Receives the outcome of an MTU request made through CH9140BluetoothManager.setMTU.
 */
package cn.zenmerel.ch9140lib.callback;

import android.bluetooth.BluetoothGatt;

public interface CH9140MTUCallback {
    /**
     * MTU设置结果，status为0表示成功
     */
    void onMTUChanged(BluetoothGatt gatt, int mtu, int status);
}
