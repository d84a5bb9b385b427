/*
 * Lets the user pick a file from the app's Record folder, or no file, plus a send interval, and
 * hands the absolute path and the interval to SendConfigCallback. showView fills the spinner and
 * preloads the current port's SendBean from ConfigSaveUtil. confirmConfig checks the input and
 * refuses a file the current port is writing received data into. The dialog closes itself after a
 * successful confirm or after cancel.
 */
package cn.zenmerel.wchuart.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import cn.zenmerel.wchuart.R;
import cn.zenmerel.wchuart.bean.SendBean;
import cn.zenmerel.wchuart.bean.SerialPortBean;
import cn.zenmerel.wchuart.global.ConfigSaveUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 发送配置的dialog：从Record文件夹选择发送文件，设置发送间隔
 */
public class SendConfigDialog extends Dialog {
    private Context context;

    Spinner sendFileSpinner;
    EditText intervalEdit;
    Button cancelBtn;
    Button confirmBtn;

    private SendConfigCallback sendConfigCallback;
    /**
     * Set in showView and used again in confirmConfig to build the chosen file's path, so
     * confirming relies on onCreate having run.
     */
    private File recordDir;
    /**
     * Entry 0 is "no file"; entry i > 0 is the file named fileNameList.get(i) in the Record folder.
     */
    private List<String> fileNameList = new ArrayList<>();

    public SendConfigDialog(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * 创建发送配置dialog实例
     * @param context 上下文
     */
    public static SendConfigDialog newInstance(Context context) {
        return new SendConfigDialog(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.config_send_dialog);

        sendFileSpinner = findViewById(R.id.sendFileSpinner);
        intervalEdit = findViewById(R.id.intervalEdit);
        cancelBtn = findViewById(R.id.cancelBtn);
        confirmBtn = findViewById(R.id.confirmBtn);

        showView();
        setClickedListener();
    }

    private void showView() {
        recordDir = new File(context.getExternalFilesDir(null), "Record");
        fileNameList.add(context.getResources().getString(R.string.no_file));
        // File.list returns null when the folder does not exist or cannot be read; then only the
        // placeholder entry is offered. Files appear in whatever order list returns them.
        String[] names = recordDir.list();
        if (names != null) {
            for (String name : names) {
                fileNameList.add(name);
            }
        }
        sendFileSpinner.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, fileNameList));

        // Without a current port, the interval field stays empty and the spinner stays on the
        // first entry.
        if (ConfigSaveUtil.getInstance().getCurrentSerialPortBean() == null) {
            return;
        }
        SendBean sendBean = ConfigSaveUtil.getInstance().getCurrentSerialPortBean().getSendBean();
        intervalEdit.setText(String.valueOf(sendBean.getInterval()));
        if (sendBean.getSendFilePath() != null) {
            // Only the file name is matched, so a saved path is found whenever a file of that name
            // is in Record. A name not in the list gives -1, which is clamped to 0, the no-file
            // entry.
            int index = fileNameList.indexOf(new File(sendBean.getSendFilePath()).getName());
            sendFileSpinner.setSelection(Math.max(index, 0));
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
     * 确认发送配置项
     */
    private void confirmConfig() {
        // Without a callback, confirming does nothing and the dialog stays open.
        if (sendConfigCallback == null) {
            return;
        }
        if (intervalEdit.getText().length() == 0) {
            Toast.makeText(context, R.string.interval_not_input, Toast.LENGTH_SHORT).show();
            return;
        }
        int position = sendFileSpinner.getSelectedItemPosition();
        // The send file may not be the file the current port is saving into.
        SerialPortBean serialPortBean = ConfigSaveUtil.getInstance().getCurrentSerialPortBean();
        // Receive state 2 together with a name equal, ignoring case, to the receive file name plus
        // .txt marks the file that is being saved. For example, a receive file name of log blocks
        // both log.txt and LOG.TXT.
        if (position > 0 && serialPortBean != null && serialPortBean.getReceiveBean().getReceiveState() == 2
                && fileNameList.get(position).equalsIgnoreCase(serialPortBean.getReceiveBean().getFileName() + ".txt")) {
            Toast.makeText(context, R.string.file_cannot_be_operated_simultaneously, Toast.LENGTH_SHORT).show();
            return;
        }
        // Position 0 yields a null path, which the callback reads as sending the edit text.
        String sendFilePath = position > 0 ? new File(recordDir, fileNameList.get(position)).getAbsolutePath() : null;
        // Only emptiness of the interval field is checked; parseInt turns its text into the
        // interval.
        sendConfigCallback.sendModel(sendFilePath, Integer.parseInt(intervalEdit.getText().toString()));
        dismiss();
    }

    public void setSendConfigCallback(SendConfigCallback sendConfigCallback) {
        this.sendConfigCallback = sendConfigCallback;
    }

    public interface SendConfigCallback {
        /**
         * @param sendFilePath absolute path of the file to send, null to send the edit text
         * @param interval     ms between two pieces of the file
         */
        void sendModel(String sendFilePath, int interval);
    }
}
