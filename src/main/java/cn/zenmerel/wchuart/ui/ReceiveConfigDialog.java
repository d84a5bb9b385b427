/*
 * Lets the user choose how received serial data is handled: state 0, 1 or 2 from three radio
 * buttons, where state 2 also needs a file name. onCreate binds the views, preloads the current
 * serial port's saved ReceiveBean from ConfigSaveUtil, and only then attaches the listeners, so
 * the preloaded checks do not fire them. Confirming passes the state to the callback, plus the
 * name for state 2 only, and closes the dialog; cancel just closes it.
 */
package cn.zenmerel.wchuart.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import cn.zenmerel.wchuart.R;
import cn.zenmerel.wchuart.bean.ReceiveBean;
import cn.zenmerel.wchuart.global.ConfigSaveUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 接收配置的dialog
 */

public class ReceiveConfigDialog extends Dialog {
    private Unbinder unbinder;
    private Context context;

    @BindView(R.id.showEndRadioBtn)
    RadioButton showEndRadioBtn;
    @BindView(R.id.showClearRadioBtn)
    RadioButton showClearRadioBtn;
    @BindView(R.id.saveFileRadioBtn)
    RadioButton saveFileRadioBtn;
    @BindView(R.id.cancelBtn)
    Button cancelBtn;
    @BindView(R.id.confirmBtn)
    Button confirmBtn;
    @BindView(R.id.fileNameRelativeLayout)
    RelativeLayout fileNameRelativeLayout;
    @BindView(R.id.fileNameEdit)
    EditText fileNameEdit;
    @BindView(R.id.refreshText)
    TextView refreshText;

    /**
     * Confirm does nothing while this is unset, and the dialog then stays open.
     */
    private ReceiveConfigCallback receiveConfigCallback;

    /**
     * Tracks the checked option as 0, 1 or 2, set by the radio listeners or by setRadioBtnCheck.
     */
    private int receiveState = 0;

    public ReceiveConfigDialog(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * 创建接收配置dialog实例
     * @param context 上下文
     */
    public static ReceiveConfigDialog newInstance(Context context) {
        return new ReceiveConfigDialog(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.config_receive_dialog);

        unbinder = ButterKnife.bind(this);

        showView();
        setClickedListener();
    }

    private void showView() {
        // With no current serial port bean, the radios keep their layout defaults and receiveState
        // stays 0.
        if(ConfigSaveUtil.getInstance().getCurrentSerialPortBean() == null)
        {
            return;
        }
        ReceiveBean receiveBean = ConfigSaveUtil.getInstance().getCurrentSerialPortBean().getReceiveBean();
        setRadioBtnCheck(receiveBean.getReceiveState(),receiveBean.getFileName());
    }

    private void setClickedListener() {
        showEndRadioBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    receiveState = 0;
                }
            }
        });

        showClearRadioBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    receiveState = 1;
                }
            }
        });

        saveFileRadioBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    receiveState = 2;
                    // Each time this option becomes checked, the name field is replaced with a
                    // fresh time-based name, even if the user typed one earlier; unchecking hides
                    // the field.
                    fileNameRelativeLayout.setVisibility(View.VISIBLE);
                    fileNameEdit.setText(getTimeFileName());
                }else {
                    fileNameRelativeLayout.setVisibility(View.GONE);
                }
            }
        });

        refreshText.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                fileNameEdit.setText(getTimeFileName());
            }
        });

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmConfig();
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDialog();
            }
        });
    }

    /**
     * 确认接收配置项
     */
    private void confirmConfig() {
        if(receiveConfigCallback == null)
        {
            return;
        }

        if(receiveState != 2){
            receiveConfigCallback.receiveModel(receiveState,null);
        }else {
            // An empty name blocks saving mode with a toast and keeps the dialog open.
            if(fileNameEdit.getText().length() == 0){
                showToast(context.getResources().getString(R.string.file_name_not_input));
                return;
            }
            String fileName = fileNameEdit.getText().toString();
            // The name becomes a .txt path in the app's external files folder used only for this
            // comparison; the callback receives just the bare name.
            String filePath = context.getExternalFilesDir(null) + "/Record/" + fileName + ".txt";
            // In saving mode, a missing current serial port bean returns without calling back or
            // closing.
            if(ConfigSaveUtil.getInstance().getCurrentSerialPortBean() == null){
                return;
            }
            // If the current send file path equals this path, ignoring case, a toast is shown and
            // the choice is not sent.
            if(ConfigSaveUtil.getInstance().getCurrentSerialPortBean().getSendBean().getSendFilePath() != null && ConfigSaveUtil.getInstance().getCurrentSerialPortBean().getSendBean().getSendFilePath().equalsIgnoreCase(filePath)){
                showToast(context.getResources().getString(R.string.file_cannot_be_operated_simultaneously));
                return;
            }
            receiveConfigCallback.receiveModel(receiveState,fileName);
        }
        closeDialog();
    }

    /**
     * 设置当前的接收状态
     * @param receiveState 状态
     */
    private void setRadioBtnCheck(int receiveState,String fileName) {
        // Assigned directly because, when this runs from showView, the listeners are not attached
        // yet, so setChecked here does not update receiveState or the file field.
        this.receiveState = receiveState;
        if(receiveState == 0){
            showEndRadioBtn.setChecked(true);
        }else if(receiveState == 1){
            showClearRadioBtn.setChecked(true);
        }else if(receiveState == 2){
            saveFileRadioBtn.setChecked(true);
            // Shown by hand for the same reason; a null saved name leaves the field as the layout
            // holds it. States outside 0 to 2 check no button.
            fileNameRelativeLayout.setVisibility(View.VISIBLE);
            if(fileName != null){
                fileNameEdit.setText(fileName);
            }
        }
    }

    public void setReceiveConfigCallback(ReceiveConfigCallback receiveConfigCallback) {
        this.receiveConfigCallback = receiveConfigCallback;
    }

    public interface ReceiveConfigCallback {
        void receiveModel(int receiveState,String fileName);
    }

    /**
     * 获取文件名
     * @return 以时间为基础的文件名
     */
    private String getTimeFileName() {
        Date date = new Date(System.currentTimeMillis());
        // Uses time of day only, down to milliseconds: 14:05:09.123 gives 140509123, and the name
        // holds no date.
        SimpleDateFormat format = new SimpleDateFormat("HHmmssSSS");    // 格式化时间
        return format.format(date);
    }

    /**
     * 显示提示信息
     * @param s 显示的信息内容
     */
    private void showToast(final String s)
    {
        // Posting to the main looper lets this be called from any thread; the toast appears on a
        // later pass of the main loop.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable(){
            @Override
            public void run() {
                Toast.makeText(context,s,Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 关闭dialog
     */
    private void closeDialog() {
        // Unbind nulls the bound views and throws if called twice, so the dialog must close only
        // once per bind.
        unbinder.unbind();
        dismiss();
    }
}
