/*
 * Drives a serial terminal screen. The user opens a USB or BLE device from the scan dialog, picks
 * one of its ports from the spinner and configures it, then sends text, hex or a file, while
 * received bytes are appended, replace the view or go to a file. ConfigSaveUtil's singleton holds
 * the shared state: the current device, the current port bean with its counters and receive and
 * send settings, and the name list the spinner shows. The data, modem, connection and plug
 * callbacks post to the UI thread before touching views or that state. One main-looper Handler
 * runs both the once-a-second speed readout and the paced file send.
 */
package cn.zenmerel.wchuart;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import cn.zenmerel.ch9140lib.utils.FormatUtil;
import cn.zenmerel.wchuart.bean.LocalDeviceBean;
import cn.zenmerel.wchuart.bean.ReceiveBean;
import cn.zenmerel.wchuart.bean.SendBean;
import cn.zenmerel.wchuart.bean.SerialConfigBean;
import cn.zenmerel.wchuart.bean.SerialPortBean;
import cn.zenmerel.wchuart.global.ConfigSaveUtil;
import cn.zenmerel.wchuart.ui.PrivacyPolicyDialog;
import cn.zenmerel.wchuart.ui.ReceiveConfigDialog;
import cn.zenmerel.wchuart.ui.ScanDeviceDialog;
import cn.zenmerel.wchuart.ui.SendConfigDialog;
import cn.zenmerel.wchuart.ui.SerialConfigDialog;

import com.suke.widget.SwitchButton;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

/**
 * 主界面
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Released in onDestroy, after the handler is cleared, so no posted runnable touches views
     * once they are unbound.
     */
    private Unbinder unbinder;

    /**
     * The view fields below are filled by ButterKnife.bind in onCreate and stay null until then.
     */
    @BindView(R.id.serialNameSpinner)
    Spinner serialNameSpinner;
    @BindView(R.id.openSerialBtn)
    Button openSerialBtn;
    @BindView(R.id.serialConfigText)
    TextView serialConfigText;
    @BindView(R.id.serialConfigBtn)
    Button serialConfigBtn;
    /**
     * These four boxes are display only: showModem sets them from modem notifications, and
     * closeSerial clears them.
     */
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
    /**
     * Read for each received chunk, so toggling it affects only data that arrives afterwards; text
     * already shown keeps its format.
     */
    @BindView(R.id.showHexSwitchBtn)
    SwitchButton showHexSwitchBtn;
    /**
     * Read only when sendData sends the text box; file sends ignore it.
     */
    @BindView(R.id.sendHexSwitchBtn)
    SwitchButton sendHexSwitchBtn;
    @BindView(R.id.mainToolbar)
    Toolbar mainToolbar;

    /**
     * Replaced on each showScanDeviceDialog call and null before the first; the plug callbacks
     * check for null and isShowing before refreshing it.
     */
    private ScanDeviceDialog scanDeviceDialog;
    /**
     * Shows ConfigSaveUtil's port name list itself: notified whenever that list changes.
     */
    private ArrayAdapter<String> serialNameAdapter;
    /**
     * Name of the port opened with openSerialBtn, null when none; for BLE it is set while the
     * connection is pending, before the port becomes current.
     */
    private String openSerialName;

    /**
     * Bytes written per piece when a file is sent.
     */
    private static final int SEND_PIECE_SIZE = 64;
    /**
     * Bound to the main looper, so speedRunnable and sendFileRunnable run on the UI thread and may
     * touch views directly.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Non-null only while a file send runs: sendData opens it, sendFileRunnable reads from it, and
     * stopSendFile closes and nulls it.
     */
    private FileInputStream sendFileStream;
    /**
     * Totals seen at the previous speedRunnable tick; the difference from the current totals is
     * the shown rate.
     */
    private long lastReadSize;
    private long lastWriteSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Binding must come before any view field is used, including the toolbar passed to
        // setSupportActionBar just below.
        unbinder = ButterKnife.bind(this);
        setSupportActionBar(mainToolbar);
        serialNameAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, ConfigSaveUtil.getInstance().getSerialNameList());
        serialNameSpinner.setAdapter(serialNameAdapter);

        // show does not block, so the listeners and timers below are installed whether or not the
        // user later agrees.
        showPrivacyPolicy();
        setClickListener();
        // Registered once for the activity's lifetime: attach and detach refresh the scan dialog,
        // and a detach can close the current USB device.
        UARTManager.getInstance().setUSBSerialStateListener(usbSerialPlugCallback);
        showSize();
        // Starts the speed loop; speedRunnable reposts itself every 1000 ms until onDestroy clears
        // the handler.
        handler.postDelayed(speedRunnable, 1000);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.scanDevice) {
            showScanDeviceDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * 首次启动显示隐私政策：同意后不再显示，不同意则退出
     */
    private void showPrivacyPolicy() {
        // The flag is written only on agreement, so declining leaves it false and the dialog
        // appears again on the next launch.
        final SharedPreferences sharedPreferences = getSharedPreferences("config", MODE_PRIVATE);
        if (sharedPreferences.getBoolean("privacyPolicyAgree", false)) {
            return;
        }
        PrivacyPolicyDialog privacyPolicyDialog = PrivacyPolicyDialog.newInstance(this);
        // Not cancelable, so a back press or an outside tap cannot dismiss it without a choice.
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

    /**
     * 设备列表：USB设备及扫描到的BLE设备，点击打开
     */
    private void showScanDeviceDialog() {
        // A BLE scan finds nothing without the location permission.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // The dialog below opens without waiting for the answer to this request.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }
        // A new dialog is built on each call; the field keeps the latest one for openDevice and
        // the plug callbacks.
        scanDeviceDialog = ScanDeviceDialog.newInstance(this);
        scanDeviceDialog.setScanDeviceCallback(new ScanDeviceDialog.ScanDeviceCallback() {
            @Override
            public void openLocalDevice(LocalDeviceBean localDeviceBean) {
                openDevice(localDeviceBean);
            }
        });
        scanDeviceDialog.show();
    }

    /**
     * 打开设备：成功则设为当前设备，列出串口并注册数据回调
     */
    private void openDevice(LocalDeviceBean localDeviceBean) {
        // Any current device and its port are closed first, so a newly opened device starts with
        // no port carried over.
        closeDevice();
        // Result codes used here: 1 means opened, -1 means no USB permission, and any other value
        // means failure.
        int result = UARTManager.getInstance().openLocalDevice(localDeviceBean);
        if (result == 1) {
            ConfigSaveUtil.getInstance().setCurrentLocalDeviceBean(localDeviceBean);
            // The return value is ignored; the spinner refresh below shows whatever the shared
            // name list now holds.
            UARTManager.getInstance().getLocalDeviceSerialCount(localDeviceBean);
            UARTManager.getInstance().registerUSBSerialDataCallback(localDeviceBean, usbSerialDataCallback);
            serialNameAdapter.notifyDataSetChanged();
            // Not null here, because openDevice is reached only from that dialog's callback.
            scanDeviceDialog.dismiss();
        } else if (result == -1) {
            // After the permission request the user must pick the device again; nothing retries
            // the open.
            UARTManager.getInstance().requestOpenUSBDevicePermission(localDeviceBean, this);
            showToast(getString(R.string.no_permission));
        } else {
            showToast(getString(R.string.open_failed));
        }
    }

    /**
     * 关闭当前串口及设备，恢复界面
     */
    private void closeDevice() {
        // With no current device there is nothing to close, and the port and spinner are left as
        // they are.
        LocalDeviceBean localDeviceBean = ConfigSaveUtil.getInstance().getCurrentLocalDeviceBean();
        if (localDeviceBean == null) {
            return;
        }
        // Closing the port first also stops a running file send and resets the port widgets before
        // the device goes.
        closeSerial();
        UARTManager.getInstance().closeLocalDevice(localDeviceBean, this);
        serialNameAdapter.notifyDataSetChanged();
    }

    private void setClickListener() {
        openSerialBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // openSerialName is the toggle state. It is set while a BLE connection is still
                // pending, so a press during the wait takes the close path.
                if (openSerialName != null) {
                    closeSerial();
                } else if (serialNameSpinner.getSelectedItem() != null) {
                    openSerial((String) serialNameSpinner.getSelectedItem());
                }
            }
        });

        serialConfigBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSerialConfigDialog();
            }
        });

        receiveConfigBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showReceiveConfigDialog();
            }
        });

        receiveClearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                receiveDataText.setText("");
                // The counters belong to the current port bean; with no port open, only the text
                // is cleared.
                if (ConfigSaveUtil.getInstance().getCurrentSerialPortBean() != null) {
                    ConfigSaveUtil.getInstance().getCurrentSerialPortBean().getSerialRWBean().clearReadSize();
                }
                showSize();
            }
        });

        logShareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareReceiveData();
            }
        });

        sendConfigBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSendConfigDialog();
            }
        });

        sendClearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendDataEdit.setText("");
                // Only the write counter is reset; the receive counter and any running file send
                // are left alone.
                if (ConfigSaveUtil.getInstance().getCurrentSerialPortBean() != null) {
                    ConfigSaveUtil.getInstance().getCurrentSerialPortBean().getSerialRWBean().clearWriteSize();
                }
                showSize();
            }
        });

        sendDataBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendData();
            }
        });
    }

    /**
     * 打开串口：USB串口立即成为当前串口，BLE串口在连接成功后
     */
    private void openSerial(String serialName) {
        // Set before the call and cleared again if the call fails, so a failed open leaves the
        // toggle closed.
        openSerialName = serialName;
        if (!UARTManager.getInstance().openSerialPort(serialName, bleSerialDataCallback)) {
            openSerialName = null;
            showToast(getString(R.string.open_failed));
        } else if (ConfigSaveUtil.getInstance().getCurrentSerialPortBean() != null) {
            showSerialOpened();
        }
    }

    /**
     * Shared by the immediate open path and OnConnectSuccess. Disabling the spinner keeps the
     * selected name matching openSerialName.
     */
    private void showSerialOpened() {
        openSerialBtn.setText(R.string.close);
        serialNameSpinner.setEnabled(false);
        // Modem notifications start only once a port is in use, and their callback still filters
        // by the current port's number.
        UARTManager.getInstance().registerSerialModemNotify(serialModemCallback);
    }

    /**
     * 关闭串口，恢复界面
     */
    private void closeSerial() {
        if (openSerialName == null) {
            return;
        }
        // Cleared first: the BLE disconnect this close causes must not close the port again.
        String serialName = openSerialName;
        openSerialName = null;
        // The file send stops before the port closes, so no pending piece is posted toward a
        // closed port.
        stopSendFile();
        UARTManager.getInstance().closeSerialPort(serialName);
        openSerialBtn.setText(R.string.open);
        serialNameSpinner.setEnabled(true);
        serialConfigText.setText("");
        showModem(false, false, false, false);
        showSize();
    }

    /**
     * 串口配置：应用并保存到当前串口的SerialConfigBean
     */
    private void showSerialConfigDialog() {
        if (ConfigSaveUtil.getInstance().getCurrentSerialPortBean() == null) {
            showToast(getString(R.string.no_port_open));
            return;
        }
        SerialConfigDialog serialConfigDialog = SerialConfigDialog.newInstance(this);
        serialConfigDialog.setSerialConfigCallback(new SerialConfigDialog.SerialConfigCallback() {
            @Override
            public void serialConfig(int baud, int dataBit, int stopBit, int parityBit, boolean flow, int dtr, int rts, int mtu) {
                // Looked up again when the dialog reports, not when it was opened.
                SerialConfigBean serialConfigBean = ConfigSaveUtil.getInstance().getCurrentSerialPortBean().getSerialConfigBean();
                // Kept before applying: setSerialFlow and the BLE DTR/RTS paths resend the other
                // values from the bean.
                serialConfigBean.setBaud(baud);
                serialConfigBean.setDataBit(dataBit);
                serialConfigBean.setStopBit(stopBit);
                serialConfigBean.setParityBit(parityBit);
                serialConfigBean.setFlow(flow);
                serialConfigBean.setDTR(dtr);
                serialConfigBean.setRTS(rts);
                serialConfigBean.setConfig(true);
                UARTManager.getInstance().setSerialParameter(baud, dataBit, stopBit, parityBit);
                UARTManager.getInstance().setSerialFlow(flow);
                // dtr and rts have three states: 0 leaves the line untouched, 1 sets it, and any
                // other value clears it. For example, dtr 2 calls setDTR(false).
                if (dtr != 0) {
                    UARTManager.getInstance().setDTR(dtr == 1);
                }
                if (rts != 0) {
                    UARTManager.getInstance().setRTS(rts == 1);
                }
                // An mtu of 0 or less skips the request and leaves the stored MTU unchanged.
                if (mtu > 0) {
                    serialConfigBean.setMtu(mtu);
                    UARTManager.getInstance().setMtu(mtu, new UARTManager.BLESerialMTUCallback() {
                        @Override
                        public void onResult(boolean status) {
                            if (!status) {
                                showToast(getString(R.string.mtu_failed));
                            }
                        }
                    });
                }
                // parityBit indexes the R.array.parity labels, so it must lie within that array.
                // For example, 115200, 8, 1 with parity 0 and flow on shows "115200, 8, 1, <label
                // 0>, <flow text>".
                serialConfigText.setText(String.format(Locale.getDefault(), "%d, %d, %d, %s%s", baud, dataBit, stopBit,
                        getResources().getStringArray(R.array.parity)[parityBit], flow ? ", " + getString(R.string.flow) : ""));
            }
        });
        serialConfigDialog.show();
    }

    /**
     * 接收配置：模式保存到当前串口的ReceiveBean
     */
    private void showReceiveConfigDialog() {
        if (ConfigSaveUtil.getInstance().getCurrentSerialPortBean() == null) {
            showToast(getString(R.string.no_port_open));
            return;
        }
        ReceiveConfigDialog receiveConfigDialog = ReceiveConfigDialog.newInstance(this);
        receiveConfigDialog.setReceiveConfigCallback(new ReceiveConfigDialog.ReceiveConfigCallback() {
            @Override
            public void receiveModel(int receiveState, String fileName) {
                // Mode and file name are stored together; with mode 2, each later chunk goes to
                // getRecordFile(fileName).
                ReceiveBean receiveBean = ConfigSaveUtil.getInstance().getCurrentSerialPortBean().getReceiveBean();
                receiveBean.setReceiveState(receiveState);
                receiveBean.setFileName(fileName);
            }
        });
        receiveConfigDialog.show();
    }

    /**
     * 显示或保存当前串口收到的数据
     */
    private void showReceiveData(SerialPortBean serialPortBean, byte[] data) {
        // Counted before the mode is checked, so bytes saved to the file also appear in the totals
        // and the speed.
        serialPortBean.getSerialRWBean().setReadSize(data.length);
        showSize();
        ReceiveBean receiveBean = serialPortBean.getReceiveBean();
        // Mode 2 writes raw bytes and shows nothing on screen; the file is opened and closed once
        // per chunk.
        if (receiveBean.getReceiveState() == 2) {
            File file = getRecordFile(receiveBean.getFileName());
            // mkdirs creates Record/ on first use; its result is not checked, and a failed open
            // below lands in the catch.
            file.getParentFile().mkdirs();
            // Append mode keeps earlier chunks and earlier sessions that used the same name; on
            // IOException only a stack trace is printed, and that chunk is missing from the file.
            try (FileOutputStream fileOutputStream = new FileOutputStream(file, true)) {
                fileOutputStream.write(data);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return;
        }
        // In text mode each chunk is decoded on its own with the default charset.
        String text = showHexSwitchBtn.isChecked() ? FormatUtil.bytesToHexString(data) : new String(data);
        // Mode 1 replaces the text with just this chunk; mode 0 and any other value append.
        if (receiveBean.getReceiveState() == 1) {
            receiveDataText.setText(text);
        } else {
            receiveDataText.append(text);
        }
    }

    /**
     * 接收文件：应用外部文件夹下的Record/文件名.txt
     */
    private File getRecordFile(String fileName) {
        // For example, the name "log1" gives <external files dir>/Record/log1.txt.
        // shareReceiveData uses this same path, so the two stay in step.
        return new File(getExternalFilesDir(null), "Record/" + fileName + ".txt");
    }

    /**
     * 分享接收的数据：保存文件模式下分享文件，否则分享显示的文本
     */
    private void shareReceiveData() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        SerialPortBean serialPortBean = ConfigSaveUtil.getInstance().getCurrentSerialPortBean();
        // A file is shared only when a port is in use and in mode 2; otherwise the visible text is
        // sent, even if it is empty.
        if (serialPortBean != null && serialPortBean.getReceiveBean().getReceiveState() == 2) {
            File file = getRecordFile(serialPortBean.getReceiveBean().getFileName());
            // The authority is the package name plus ".fileprovider", which must match the app's
            // FileProvider; the read grant lets the chosen app open the URI.
            intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent.putExtra(Intent.EXTRA_TEXT, receiveDataText.getText().toString());
        }
        startActivity(Intent.createChooser(intent, getString(R.string.share)));
    }

    /**
     * 发送配置：发送文件及间隔保存到当前串口的SendBean
     */
    private void showSendConfigDialog() {
        if (ConfigSaveUtil.getInstance().getCurrentSerialPortBean() == null) {
            showToast(getString(R.string.no_port_open));
            return;
        }
        SendConfigDialog sendConfigDialog = SendConfigDialog.newInstance(this);
        sendConfigDialog.setSendConfigCallback(new SendConfigDialog.SendConfigCallback() {
            @Override
            public void sendModel(String sendFilePath, int interval) {
                // Any non-null path makes sendData send that file instead of the text box.
                SendBean sendBean = ConfigSaveUtil.getInstance().getCurrentSerialPortBean().getSendBean();
                sendBean.setSendFilePath(sendFilePath);
                // The interval is the pause in milliseconds between file pieces, passed to
                // Handler.postDelayed.
                sendBean.setInterval(interval);
            }
        });
        sendConfigDialog.show();
    }

    /**
     * 发送：选了文件则按间隔分段发送文件（再按一次停止），否则发送输入框的文本或十六进制
     */
    private void sendData() {
        SerialPortBean serialPortBean = ConfigSaveUtil.getInstance().getCurrentSerialPortBean();
        if (serialPortBean == null) {
            showToast(getString(R.string.no_port_open));
            return;
        }
        SendBean sendBean = serialPortBean.getSendBean();
        // sendState 1 marks a running file send, so the same button stops it.
        if (sendBean.getSendState() == 1) {
            stopSendFile();
        } else if (sendBean.getSendFilePath() != null) {
            try {
                // Opened once per run; each sendFileRunnable tick reads the next piece from this
                // stream.
                sendFileStream = new FileInputStream(sendBean.getSendFilePath());
            } catch (IOException e) {
                showToast(getString(R.string.open_failed));
                return;
            }
            sendBean.setSendState(1);
            sendDataBtn.setText(R.string.stop);
            // The first piece is posted at once; later pieces are spaced by the interval.
            handler.post(sendFileRunnable);
        } else {
            String text = sendDataEdit.getText().toString();
            // In hex mode the box text is parsed by hexStringToBytes; otherwise it is encoded with
            // the default charset.
            byte[] data = sendHexSwitchBtn.isChecked() ? FormatUtil.hexStringToBytes(text) : text.getBytes();
            // An empty box still reaches writeData, with length 0.
            writeData(serialPortBean, data, data.length);
        }
    }

    private void writeData(SerialPortBean serialPortBean, byte[] data, int length) {
        // Only a positive result reaches setWriteSize and the display; 0 or a negative value is
        // dropped without notice.
        int result = UARTManager.getInstance().writeData(data, length);
        if (result > 0) {
            serialPortBean.getSerialRWBean().setWriteSize(result);
            showSize();
        }
    }

    /**
     * Sends one piece per run and reposts itself. For example, a 150-byte file with interval 100
     * goes out as 64, 64 and 22 bytes about 100 ms apart; the fourth run reads -1 and stops.
     */
    private final Runnable sendFileRunnable = new Runnable() {
        @Override
        public void run() {
            SerialPortBean serialPortBean = ConfigSaveUtil.getInstance().getCurrentSerialPortBean();
            byte[] piece = new byte[SEND_PIECE_SIZE];
            int length;
            try {
                // read may fill fewer than 64 bytes, so only length bytes of the buffer are
                // written.
                length = sendFileStream.read(piece);
            } catch (IOException e) {
                length = -1;
            }
            // No current port, end of file and a read error all end the send through stopSendFile.
            if (serialPortBean == null || length <= 0) {
                stopSendFile();
                return;
            }
            writeData(serialPortBean, piece, length);
            // The interval is read again on every run, so a changed setting applies from the next
            // piece.
            handler.postDelayed(this, serialPortBean.getSendBean().getInterval());
        }
    };

    /**
     * Called when a send ends or is stopped, and from closeSerial on every close. With no send
     * running, it only resets the state and the button label.
     */
    private void stopSendFile() {
        // Removing the callback first ensures no further piece is read from the stream about to be
        // closed.
        handler.removeCallbacks(sendFileRunnable);
        if (sendFileStream != null) {
            try {
                sendFileStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            sendFileStream = null;
        }
        // The send state lives on the port bean; closeSerial calls this while the port is still
        // current.
        if (ConfigSaveUtil.getInstance().getCurrentSerialPortBean() != null) {
            ConfigSaveUtil.getInstance().getCurrentSerialPortBean().getSendBean().setSendState(0);
        }
        sendDataBtn.setText(R.string.send);
    }

    private void showSize() {
        SerialPortBean serialPortBean = ConfigSaveUtil.getInstance().getCurrentSerialPortBean();
        // With no port in use, both counters show 0 B.
        receiveSizeText.setText(String.format(Locale.getDefault(), "%d B", serialPortBean == null ? 0 : serialPortBean.getSerialRWBean().getReadSize()));
        sendSizeText.setText(String.format(Locale.getDefault(), "%d B", serialPortBean == null ? 0 : serialPortBean.getSerialRWBean().getWriteSize()));
    }

    /**
     * 每秒显示收发速度
     */
    private final Runnable speedRunnable = new Runnable() {
        @Override
        public void run() {
            SerialPortBean serialPortBean = ConfigSaveUtil.getInstance().getCurrentSerialPortBean();
            // For example, totals of 5000 and then 6200 one tick later show 1200 B/s.
            long readSize = serialPortBean == null ? 0 : serialPortBean.getSerialRWBean().getReadSize();
            long writeSize = serialPortBean == null ? 0 : serialPortBean.getSerialRWBean().getWriteSize();
            // A clear makes the total drop: that second shows 0.
            receiveSpeedText.setText(String.format(Locale.getDefault(), "%d B/s", Math.max(readSize - lastReadSize, 0)));
            sendSpeedText.setText(String.format(Locale.getDefault(), "%d B/s", Math.max(writeSize - lastWriteSize, 0)));
            lastReadSize = readSize;
            lastWriteSize = writeSize;
            // Reposting every 1000 ms makes each delta cover about one second; onDestroy's
            // removeCallbacksAndMessages ends the loop.
            handler.postDelayed(this, 1000);
        }
    };

    private void showModem(boolean cts, boolean dcd, boolean dsr, boolean ri) {
        modemCTS.setChecked(cts);
        modemDCD.setChecked(dcd);
        modemDSR.setChecked(dsr);
        modemRING.setChecked(ri);
    }

    private final UARTManager.SerialModemCallback serialModemCallback = new UARTManager.SerialModemCallback() {
        @Override
        public void onModem(int deviceType, final int serialNumber, final boolean ctsState, final boolean dcdState, final boolean dsrState, final boolean riState) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SerialPortBean serialPortBean = ConfigSaveUtil.getInstance().getCurrentSerialPortBean();
                    // Each event carries a port number that is matched against the current port,
                    // so a notification for another port is ignored.
                    if (serialPortBean != null && serialPortBean.getSerialNumber() == serialNumber) {
                        showModem(ctsState, dcdState, dsrState, riState);
                    }
                }
            });
        }
    };

    private final UARTManager.USBSerialDataCallback usbSerialDataCallback = new UARTManager.USBSerialDataCallback() {
        @Override
        public void onData(final int serialNumber, byte[] buffer, int length) {
            // The library may reuse its buffer once this returns.
            final byte[] data = Arrays.copyOf(buffer, length);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The current port is read when the post runs, not when the data arrived, so
                    // data that lands after a close is dropped.
                    SerialPortBean serialPortBean = ConfigSaveUtil.getInstance().getCurrentSerialPortBean();
                    if (serialPortBean != null && serialPortBean.getSerialNumber() == serialNumber) {
                        showReceiveData(serialPortBean, data);
                    }
                }
            });
        }
    };

    private final UARTManager.BLESerialDataCallback bleSerialDataCallback = new UARTManager.BLESerialDataCallback() {
        @Override
        public void OnConnectSuccess(String mac, final String serialName) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A BLE port becomes current only here, looked up by name; until then sendData
                    // and the config dialogs see no open port.
                    ConfigSaveUtil.getInstance().setCurrentSerialPortBean(ConfigSaveUtil.getInstance().getSerialPortBeanMap(serialName));
                    showSerialOpened();
                }
            });
        }

        @Override
        public void OnConnectTimeout(String mac) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // closeSerial returns early when openSerialName is already null, so a timeout
                    // after a manual close only shows the toast.
                    closeSerial();
                    showToast(getString(R.string.connect_timeout));
                }
            });
        }

        @Override
        public void OnDisconnect(String mac, int errorCode) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The check skips the toast for disconnects caused by closeSerial itself,
                    // which clears openSerialName before closing the port.
                    if (openSerialName != null) {
                        closeSerial();
                        showToast(getString(R.string.disconnected));
                    }
                }
            });
        }

        @Override
        public void OnError() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    closeSerial();
                    showToast(getString(R.string.connect_error));
                }
            });
        }

        @Override
        public void OnSerialReadData(final byte[] data) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SerialPortBean serialPortBean = ConfigSaveUtil.getInstance().getCurrentSerialPortBean();
                    // BLE data is not filtered by port number, only by there being a current port.
                    if (serialPortBean != null) {
                        showReceiveData(serialPortBean, data);
                    }
                }
            });
        }
    };

    /**
     * 插入刷新打开的设备列表，拔出当前设备则关闭
     */
    private final UARTManager.USBSerialPlugCallback usbSerialPlugCallback = new UARTManager.USBSerialPlugCallback() {
        @Override
        public void USBSerialAttach(UsbDevice usbDevice) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Attach only refreshes a visible scan dialog; it never opens a device.
                    if (scanDeviceDialog != null && scanDeviceDialog.isShowing()) {
                        scanDeviceDialog.refreshUSBDevice();
                    }
                }
            });
        }

        @Override
        public void USBSerialDetach(final UsbDevice usbDevice) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LocalDeviceBean localDeviceBean = ConfigSaveUtil.getInstance().getCurrentLocalDeviceBean();
                    // Only a USB device (type 0) equal to the current one triggers closeDevice;
                    // BLE devices and other USB devices are ignored.
                    if (localDeviceBean != null && localDeviceBean.getDeviceType() == 0 && usbDevice.equals(localDeviceBean.getUsbDevice())) {
                        closeDevice();
                    }
                    if (scanDeviceDialog != null && scanDeviceDialog.isShowing()) {
                        scanDeviceDialog.refreshUSBDevice();
                    }
                }
            });
        }
    };

    /**
     * 显示提示信息
     */
    private void showToast(String s) {
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onDestroy() {
        // Passing null removes every pending runnable, ending both the speed loop and any file
        // send, before the views are unbound.
        handler.removeCallbacksAndMessages(null);
        unbinder.unbind();
        super.onDestroy();
    }
}
