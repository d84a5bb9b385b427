/*
 * Shows scanned USB and Bluetooth devices in a RecyclerView, using one row layout that holds both
 * a USB part and a Bluetooth part. A full bind picks the part by deviceType and fills it, while a
 * partial bind with an RSSI payload refreshes only the signal text and bar image. Tapping a row
 * hands its LocalDeviceBean to the callback. The list reference passed in is kept, so the owner
 * changes that list and then notifies the adapter.
 */
package cn.zenmerel.wchuart.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.zenmerel.wchuart.R;
import cn.zenmerel.wchuart.bean.LocalDeviceBean;

import java.util.List;
import java.util.Locale;

/**
 * Function: 扫描设备适配器
 */

public class ScanDeviceAdapter extends RecyclerView.Adapter<ScanDeviceAdapter.ViewHolder> {

    /**
     * Held as passed in; getItemCount and binding read it live, so changes must be followed by a
     * notify call.
     */
    private List<LocalDeviceBean> localDeviceBeanList;
    private ScanDeviceAdapterCallback scanDeviceAdapterCallback;

    /**
     * @param localDeviceBeanList        数据列表
     * @param scanDeviceAdapterCallback 回调接口
     */
    public ScanDeviceAdapter(List<LocalDeviceBean> localDeviceBeanList, ScanDeviceAdapterCallback scanDeviceAdapterCallback) {
        this.localDeviceBeanList = localDeviceBeanList;
        this.scanDeviceAdapterCallback = scanDeviceAdapterCallback;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.scan_device_dialog_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Final so that the click listener below can capture the bean for this position.
        final LocalDeviceBean localDeviceBean = localDeviceBeanList.get(position);
        int deviceType = localDeviceBean.getDeviceType();
        // Type 0 fills the USB part and type 1 the Bluetooth part; any other value changes neither
        // part's visibility nor its text.
        if(deviceType == 0){
            holder.usbRelativeLayout.setVisibility(View.VISIBLE);
            holder.bleRelativeLayout.setVisibility(View.GONE);
            holder.usbName.setText(String.format("%s", localDeviceBean.getUsbDeviceName()));
            // The IDs appear in decimal: a VID of 1234 and a PID of 5678 show as "VID:1234
            // PID:5678".
            holder.usbID.setText(String.format(Locale.getDefault(), "VID:%d  PID:%d",localDeviceBean.getUsbDeviceVid(),localDeviceBean.getUsbDevicePid()));
            holder.usbModel.setText(String.format("%s",localDeviceBean.getUsbDeviceModel()));
        }else if(deviceType == 1){
            holder.bleRelativeLayout.setVisibility(View.VISIBLE);
            holder.usbRelativeLayout.setVisibility(View.GONE);
            holder.bleName.setText(String.format("%s",localDeviceBean.getBluetoothDeviceName()));
            holder.bleMac.setText(String.format("%s",localDeviceBean.getBluetoothDeviceMac()));
            holder.bleRssi_text.setText(String.format("%d dBm",localDeviceBean.getBluetoothDeviceRssi()));
            setRssiImage(holder,localDeviceBean.getBluetoothDeviceRssi());
        }
        // Rebinding replaces the listener, so a recycled row opens the bean it currently shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (scanDeviceAdapterCallback != null) {
                    scanDeviceAdapterCallback.openLocalDevice(localDeviceBean);
                }
            }
        });
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position , List<Object> payloads) {
        // An empty payload list means a full rebind; otherwise only the first payload is used.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {
            if(payloads.get(0) == null){
                return;
            }
            // The first payload must be an Integer RSSI; the cast unboxes it, and any other type
            // throws ClassCastException.
            int rssi = (int)payloads.get(0);
            holder.bleRssi_text.setText(String.format("%d dBm",rssi));
            setRssiImage(holder,rssi);
        }
    }

    /**
     * Maps RSSI in dBm to five bar images in 10 dB steps: -90 gives rssi0, -85 gives rssi1, -70
     * gives rssi2, -60 gives rssi3, and -55 or above gives rssi4. Every int falls into exactly one
     * branch.
     */
    private void setRssiImage(ViewHolder holder,int rssi){
        if(rssi < -85){
            holder.bleRssi_image.setImageResource(R.drawable.rssi0);
        }else if(rssi >= -85 && rssi < -75){
            holder.bleRssi_image.setImageResource(R.drawable.rssi1);
        }else if(rssi >= -75 && rssi < -65){
            holder.bleRssi_image.setImageResource(R.drawable.rssi2);
        }else if(rssi >= -65 && rssi < -55){
            holder.bleRssi_image.setImageResource(R.drawable.rssi3);
        }else if(rssi >= -55){
            holder.bleRssi_image.setImageResource(R.drawable.rssi4);
        }
    }

    @Override
    public int getItemCount() {
        return localDeviceBeanList.size();
    }

    /**
     * Looks up both the USB and the Bluetooth views once per row, so binding can switch between
     * them without further lookups.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView usbName;
        TextView usbID;
        TextView usbModel;
        TextView bleName;
        TextView bleMac;
        TextView bleRssi_text;
        ImageView bleRssi_image;
        RelativeLayout usbRelativeLayout;
        RelativeLayout bleRelativeLayout;

        public ViewHolder(View view) {
            super(view);
            usbName = view.findViewById(R.id.usbName);
            usbID = view.findViewById(R.id.usbID);
            usbModel = view.findViewById(R.id.usbModel);
            bleName = view.findViewById(R.id.bleName);
            bleMac = view.findViewById(R.id.bleMac);
            bleRssi_text = view.findViewById(R.id.bleRssi_text);
            bleRssi_image = view.findViewById(R.id.bleRssi_image);
            usbRelativeLayout = view.findViewById(R.id.usbRelativeLayout);
            bleRelativeLayout = view.findViewById(R.id.bleRelativeLayout);
        }
    }


    /**
     * Implemented by the owner to open the device the user tapped.
     */
    public interface ScanDeviceAdapterCallback {
        void openLocalDevice(LocalDeviceBean localDeviceBean);
    }
}
