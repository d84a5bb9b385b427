/*
 * Edits the line settings of the current serial port. showView loads the SerialConfigBean of
 * ConfigSaveUtil's current port into the fields, and confirmConfig reads them back and passes them
 * to SerialConfigCallback. Spinner positions and bean values are converted by fixed offsets in
 * both directions, so both methods must change together with the spinner contents. The MTU field
 * is shown only when the current device has type 1.
 */
package cn.zenmerel.wchuart.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import cn.zenmerel.wchuart.R;
import cn.zenmerel.wchuart.bean.SerialConfigBean;
import cn.zenmerel.wchuart.global.ConfigSaveUtil;

/**
 * 串口配置的dialog
 */
public class SerialConfigDialog extends Dialog {
    private Context context;

    EditText baudEdit;
    Spinner dataBitSpinner;
    Spinner stopBitSpinner;
    Spinner paritySpinner;
    CheckBox flowCheckBox;
    Spinner dtrSpinner;
    Spinner rtsSpinner;
    EditText mtuEdit;
    Button cancelBtn;
    Button confirmBtn;

    private SerialConfigCallback serialConfigCallback;

    public SerialConfigDialog(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * 创建串口配置dialog实例
     * @param context 上下文
     */
    public static SerialConfigDialog newInstance(Context context) {
        return new SerialConfigDialog(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.config_serial_dialog);

        baudEdit = findViewById(R.id.baudEdit);
        dataBitSpinner = findViewById(R.id.dataBitSpinner);
        stopBitSpinner = findViewById(R.id.stopBitSpinner);
        paritySpinner = findViewById(R.id.paritySpinner);
        flowCheckBox = findViewById(R.id.flowCheckBox);
        dtrSpinner = findViewById(R.id.dtrSpinner);
        rtsSpinner = findViewById(R.id.rtsSpinner);
        mtuEdit = findViewById(R.id.mtuEdit);
        cancelBtn = findViewById(R.id.cancelBtn);
        confirmBtn = findViewById(R.id.confirmBtn);

        showView();
        setClickedListener();
    }

    /**
     * 显示当前串口的配置，MTU只对蓝牙设备显示
     */
    private void showView() {
        // With no current port, every field keeps its layout default.
        if (ConfigSaveUtil.getInstance().getCurrentSerialPortBean() == null) {
            return;
        }
        SerialConfigBean serialConfigBean = ConfigSaveUtil.getInstance().getCurrentSerialPortBean().getSerialConfigBean();
        // The spinners list data bits 5..8, stop bits 1..2, parity 0..4 and DTR/RTS 0..2 in the
        // bean's own encoding, so a value maps to its position.
        baudEdit.setText(String.valueOf(serialConfigBean.getBaud()));
        // For example, 8 data bits select position 3 and 2 stop bits select position 1.
        dataBitSpinner.setSelection(serialConfigBean.getDataBit() - 5);
        stopBitSpinner.setSelection(serialConfigBean.getStopBit() - 1);
        paritySpinner.setSelection(serialConfigBean.getParityBit());
        flowCheckBox.setChecked(serialConfigBean.isFlow());
        dtrSpinner.setSelection(serialConfigBean.getDTR());
        rtsSpinner.setSelection(serialConfigBean.getRTS());
        // MTU is filled only for device type 1. For other devices, mtuEdit keeps its layout
        // visibility and gets no text.
        if (ConfigSaveUtil.getInstance().getCurrentLocalDeviceBean() != null && ConfigSaveUtil.getInstance().getCurrentLocalDeviceBean().getDeviceType() == 1) {
            mtuEdit.setVisibility(View.VISIBLE);
            mtuEdit.setText(String.valueOf(serialConfigBean.getMtu()));
        }
    }

    private void setClickedListener() {
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmConfig();
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * 确认串口配置项
     */
    private void confirmConfig() {
        // Without a callback, confirming does nothing and the dialog stays open.
        if (serialConfigCallback == null) {
            return;
        }
        // Only the baud rate is checked for input; the spinners and the checkbox always hold a
        // value.
        if (baudEdit.getText().length() == 0) {
            Toast.makeText(context, R.string.baud_not_input, Toast.LENGTH_SHORT).show();
            return;
        }
        // An empty MTU field (always so for USB) gives 0: no MTU request.
        int mtu = mtuEdit.getText().length() == 0 ? 0 : Integer.parseInt(mtuEdit.getText().toString());
        // The offsets undo those in showView: data bit position 3 sends 8 and stop bit position 0
        // sends 1. Parity, DTR and RTS positions pass through unchanged as the bean's own codes.
        serialConfigCallback.serialConfig(Integer.parseInt(baudEdit.getText().toString()), dataBitSpinner.getSelectedItemPosition() + 5,
                stopBitSpinner.getSelectedItemPosition() + 1, paritySpinner.getSelectedItemPosition(), flowCheckBox.isChecked(),
                dtrSpinner.getSelectedItemPosition(), rtsSpinner.getSelectedItemPosition(), mtu);
        // The dialog closes only after the callback has received the values.
        dismiss();
    }

    public void setSerialConfigCallback(SerialConfigCallback serialConfigCallback) {
        this.serialConfigCallback = serialConfigCallback;
    }

    public interface SerialConfigCallback {
        /**
         * @param dtr 0：no change  1：ON  2：OFF (the same for rts)
         * @param mtu 0：no MTU request
         */
        void serialConfig(int baud, int dataBit, int stopBit, int parityBit, boolean flow, int dtr, int rts, int mtu);
    }
}
