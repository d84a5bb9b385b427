/*
 * Lists devices the user can open in one list behind a RecyclerView adapter: USB serial devices
 * enumerated through UARTManager, and BLE devices reported by the CH9140 scan. onCreate builds the
 * adapter over localDeviceBeanList, onStart fills the USB entries and starts the BLE scan, and
 * onStop ends the scan. A tap on a row goes from the adapter through the dialog to the
 * ScanDeviceCallback the caller set. Device type 1 marks BLE entries throughout.
 */
package cn.zenmerel.wchuart.ui;

import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.zenmerel.ch9140lib.CH9140BluetoothManager;
import cn.zenmerel.ch9140lib.callback.EnumResult;
import cn.zenmerel.ch9140lib.exception.CH9140LibException;
import cn.zenmerel.wchuart.R;
import cn.zenmerel.wchuart.UARTManager;
import cn.zenmerel.wchuart.bean.LocalDeviceBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 扫描设备的dialog：USB设备来自两个USB库的枚举，BLE设备来自扫描；关闭时停止扫描
 */
public class ScanDeviceDialog extends Dialog {
    private Context context;

    RecyclerView scanDeviceRecyclerView;

    /**
     * The adapter is built over this same list instance, so the list is changed in place and never
     * replaced. Each change needs a matching notify call on the adapter.
     */
    private List<LocalDeviceBean> localDeviceBeanList = new ArrayList<>();
    private ScanDeviceAdapter scanDeviceAdapter;
    private ScanDeviceCallback scanDeviceCallback;

    public ScanDeviceDialog(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * 创建扫描设备dialog实例
     * @param context 上下文
     */
    public static ScanDeviceDialog newInstance(Context context) {
        return new ScanDeviceDialog(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scan_device_dialog);

        scanDeviceRecyclerView = findViewById(R.id.scanDeviceRecyclerView);
        scanDeviceRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        scanDeviceAdapter = new ScanDeviceAdapter(localDeviceBeanList, new ScanDeviceAdapter.ScanDeviceAdapterCallback() {
            @Override
            public void openLocalDevice(LocalDeviceBean localDeviceBean) {
                // The caller may not have set a callback; a tap then does nothing.
                if (scanDeviceCallback != null) {
                    scanDeviceCallback.openLocalDevice(localDeviceBean);
                }
            }
        });
        scanDeviceRecyclerView.setAdapter(scanDeviceAdapter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // refreshUSBDevice uses scanDeviceAdapter, so it relies on onCreate having run before
        // onStart.
        refreshUSBDevice();
        try {
            CH9140BluetoothManager.getInstance().enumDevices(new EnumResult() {
                @Override
                public void onResult(final BluetoothDevice bluetoothDevice, final String name, final String mac, final int rssi) {
                    // Scan results may arrive on another thread; the list is only touched on the
                    // main thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            addBLEDevice(bluetoothDevice, name, mac, rssi);
                        }
                    });
                }
            });
        } catch (CH9140LibException e) {
            // If the scan cannot start, the exception is only printed and the dialog still shows
            // the USB entries.
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        UARTManager.getInstance().stopEnumBLEDevice();
        super.onStop();
    }

    /**
     * 重新枚举USB设备，BLE设备保留
     */
    public void refreshUSBDevice() {
        // BLE entries are set aside first so that clearing the list and re-enumerating USB keeps
        // the scan results. Afterwards USB entries come first and BLE entries follow.
        List<LocalDeviceBean> bleDeviceBeanList = new ArrayList<>();
        for (LocalDeviceBean localDeviceBean : localDeviceBeanList) {
            if (localDeviceBean.getDeviceType() == 1) {
                bleDeviceBeanList.add(localDeviceBean);
            }
        }
        localDeviceBeanList.clear();
        localDeviceBeanList.addAll(UARTManager.getInstance().enumUSBSerialDevice());
        localDeviceBeanList.addAll(bleDeviceBeanList);
        // A full refresh is used because the positions of all rows may have moved.
        scanDeviceAdapter.notifyDataSetChanged();
    }

    /**
     * 新设备加入列表，已有设备只更新RSSI
     */
    private void addBLEDevice(BluetoothDevice bluetoothDevice, String name, String mac, int rssi) {
        // A lookup by MAC keeps one row per BLE device. For example, two advertisements from one
        // address with RSSI -60 and then -72 leave one row showing -72. The new RSSI is passed as
        // the change payload.
        for (int i = 0; i < localDeviceBeanList.size(); i++) {
            LocalDeviceBean localDeviceBean = localDeviceBeanList.get(i);
            if (localDeviceBean.getDeviceType() == 1 && mac.equals(localDeviceBean.getBluetoothDeviceMac())) {
                localDeviceBean.setBluetoothDeviceRssi(rssi);
                scanDeviceAdapter.notifyItemChanged(i, rssi);
                return;
            }
        }
        // A new device is appended at the end, which is why the inserted position is size - 1.
        localDeviceBeanList.add(new LocalDeviceBean(1, bluetoothDevice, name, mac, rssi));
        scanDeviceAdapter.notifyItemInserted(localDeviceBeanList.size() - 1);
    }

    public void setScanDeviceCallback(ScanDeviceCallback scanDeviceCallback) {
        this.scanDeviceCallback = scanDeviceCallback;
    }

    public interface ScanDeviceCallback {
        void openLocalDevice(LocalDeviceBean localDeviceBean);
    }
}
