package cn.zenmerel.wchuart;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import cn.zenmerel.wchuart.ui.PrivacyPolicyDialog;

import com.suke.widget.SwitchButton;

/**
 * 主界面
 */
public class MainActivity extends AppCompatActivity {
    private Unbinder unbinder;

    @BindView(R.id.serialNameSpinner)
    Spinner serialNameSpinner;
    @BindView(R.id.openSerialBtn)
    Button openSerialBtn;
    @BindView(R.id.serialConfigText)
    TextView serialConfigText;
    @BindView(R.id.serialConfigBtn)
    Button serialConfigBtn;
    @BindView(R.id.modemDCD)
    CheckBox modemDCD;
    @BindView(R.id.modemDSR)
    CheckBox modemDSR;
    @BindView(R.id.modemCTS)
    CheckBox modemCTS;
    @BindView(R.id.modemRING)
    CheckBox modemRING;
    @BindView(R.id.receiveSizeText)
    TextView receiveSizeText;
    @BindView(R.id.receiveSpeedText)
    TextView receiveSpeedText;
    @BindView(R.id.receiveConfigBtn)
    Button receiveConfigBtn;
    @BindView(R.id.receiveDataText)
    TextView receiveDataText;
    @BindView(R.id.receiveClearBtn)
    Button receiveClearBtn;
    @BindView(R.id.logShareBtn)
    Button logShareBtn;
    @BindView(R.id.sendSizeText)
    TextView sendSizeText;
    @BindView(R.id.sendSpeedText)
    TextView sendSpeedText;
    @BindView(R.id.sendConfigBtn)
    Button sendConfigBtn;
    @BindView(R.id.sendDataEdit)
    EditText sendDataEdit;
    @BindView(R.id.sendClearBtn)
    Button sendClearBtn;
    @BindView(R.id.sendDataBtn)
    Button sendDataBtn;
    @BindView(R.id.showHexSwitchBtn)
    SwitchButton showHexSwitchBtn;
    @BindView(R.id.sendHexSwitchBtn)
    SwitchButton sendHexSwitchBtn;
    @BindView(R.id.mainToolbar)
    Toolbar mainToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        unbinder = ButterKnife.bind(this);
        setSupportActionBar(mainToolbar);

        showPrivacyPolicy();
    }

    /**
     * 首次启动显示隐私政策：同意后不再显示，不同意则退出
     */
    private void showPrivacyPolicy() {
        final SharedPreferences sharedPreferences = getSharedPreferences("config", MODE_PRIVATE);
        if (sharedPreferences.getBoolean("privacyPolicyAgree", false)) {
            return;
        }
        PrivacyPolicyDialog privacyPolicyDialog = PrivacyPolicyDialog.newInstance(this);
        privacyPolicyDialog.setCancelable(false);
        privacyPolicyDialog.setPrivacyPolicyCallback(new PrivacyPolicyDialog.PrivacyPolicyCallback() {
            @Override
            public void privacyPolicyEnable(boolean privacyPolicyEnable) {
                if (privacyPolicyEnable) {
                    sharedPreferences.edit().putBoolean("privacyPolicyAgree", true).apply();
                } else {
                    finish();
                }
            }
        });
        privacyPolicyDialog.show();
    }

    @Override
    protected void onDestroy() {
        unbinder.unbind();
        super.onDestroy();
    }
}
