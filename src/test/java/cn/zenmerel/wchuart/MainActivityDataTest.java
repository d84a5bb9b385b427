package cn.zenmerel.wchuart;

import static android.os.Looper.getMainLooper;
import static cn.zenmerel.wchuart.MainActivityDeviceTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.Spinner;

import cn.zenmerel.wchuart.bean.SendBean;
import cn.zenmerel.wchuart.global.ConfigSaveUtil;

import com.suke.widget.SwitchButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** Receiving, sending and sharing on the open port of the BLE module stand-in, which sends back what it is sent. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityDataTest {
    /**
     * This reuses MainActivityDeviceTest's setUp and helpers, then reads its activity field.
     */
    private final MainActivityDeviceTest device = new MainActivityDeviceTest();
    private MainActivity activity;

    @Before
    public void setUp() {
        device.setUp();
        activity = device.activity;
        device.openBlePort(true);
    }

    private void send(String text) {
        activity.sendDataEdit.setText(text);
        activity.sendDataBtn.performClick();
    }

    /** Turns a SwitchButton on: its state changes when its animation ends. */
    private static void switchOn(SwitchButton switchButton) {
        switchButton.setChecked(true);
        // The checked state only changes when the animation ends, and 1 s of main looper time is
        // enough for that.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private File recordFile(String name) {
        // Record files live under the app's external files directory. The share test below maps
        // this directory to the "record" path of the file provider.
        return new File(activity.getExternalFilesDir(null), "Record/" + name);
    }

    /** Chooses receive mode 2 with this file name; returns the dialog. */
    private Dialog receiveToFile(String name) {
        activity.receiveConfigBtn.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // This radio button selects receive mode 2, which saves received data to a file.
        dialog.findViewById(R.id.saveFileRadioBtn).performClick();
        ((EditText) dialog.findViewById(R.id.fileNameEdit)).setText(name);
        dialog.findViewById(R.id.confirmBtn).performClick();
        return dialog;
    }

    private void chooseSendFile(String name, int interval) {
        activity.sendConfigBtn.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        Spinner files = dialog.findViewById(R.id.sendFileSpinner);
        for (int i = 0; i < files.getCount(); i++) {
            // The item is matched by its shown name. If no item matches, the spinner keeps its
            // current selection.
            if (name.equals(files.getItemAtPosition(i))) files.setSelection(i);
        }
        ((EditText) dialog.findViewById(R.id.intervalEdit)).setText(String.valueOf(interval));
        dialog.findViewById(R.id.confirmBtn).performClick();
    }

    /** Received data is appended as text with its total and rate; receiveClearBtn clears text and total. */
    @Test
    public void receivedDataIsShownCountedAndCleared() {
        send("HI");
        send("!");
        assertEquals("HI!", activity.receiveDataText.getText().toString());
        assertEquals("3 B", activity.receiveSizeText.getText().toString());
        // The rate is taken over a 1 s window. 3 bytes in that second shows "3 B/s".
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("3 B/s", activity.receiveSpeedText.getText().toString());

        activity.receiveClearBtn.performClick();
        assertEquals("", activity.receiveDataText.getText().toString());
        assertEquals("0 B", activity.receiveSizeText.getText().toString());
    }

    /** With showHexSwitchBtn on, "HI" sent as text shows as "48 49". */
    @Test
    public void hexDisplayShowsTheBytes() {
        switchOn(activity.showHexSwitchBtn);
        send("HI");
        // The hex text may carry a trailing separator, so it is trimmed before comparing.
        assertEquals("48 49", activity.receiveDataText.getText().toString().trim());
    }

    /** sendHexSwitchBtn sends "48 49" as the two bytes 0x48 0x49, counted in the send total and rate. */
    @Test
    public void hexSendWritesTheBytes() {
        switchOn(activity.sendHexSwitchBtn);
        send("48 49");
        assertEquals("HI", activity.receiveDataText.getText().toString());
        assertEquals("2 B", activity.sendSizeText.getText().toString());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("2 B/s", activity.sendSpeedText.getText().toString());
        activity.sendClearBtn.performClick();
        assertEquals("0 B", activity.sendSizeText.getText().toString());
    }

    /** Receive mode 2 and sharing: received bytes go to Record/<name>.txt, not to the text view; share sends that file. */
    @Test
    public void saveModeWritesTheFileAndShareSendsIt() throws Exception {
        receiveToFile("log");
        send("HI");
        // In mode 2 nothing is appended to the text view.
        assertEquals("", activity.receiveDataText.getText().toString());
        // The name "log" is stored as log.txt, holding the raw received bytes.
        assertEquals("HI", new String(Files.readAllBytes(recordFile("log.txt").toPath())));

        activity.logShareBtn.performClick();
        // Sharing starts a chooser. The real ACTION_SEND intent is its EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is shared through the app's file provider under the "record" path, not as a
        // file: URI.
        assertEquals("content://cn.zenmerel.wchuart.fileprovider/record/log.txt", uri.toString());
    }

    /** Out of mode 2, share sends the received text. */
    @Test
    public void shareSendsTheReceivedText() {
        send("HI");
        activity.logShareBtn.performClick();
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("HI", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** A receive file that is the chosen send file is refused. */
    @Test
    public void receiveFileEqualToTheSendFileIsRefused() throws Exception {
        // Files.write does not create parent directories, so Record/ is made first.
        recordFile("a.txt").getParentFile().mkdirs();
        Files.write(recordFile("a.txt").toPath(), "x".getBytes());
        chooseSendFile("a.txt", 10);
        // The name "a" becomes a.txt, the same file just chosen for sending.
        Dialog dialog = receiveToFile("a");
        idle();
        // On refusal the dialog stays open and receiveState stays 0.
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.file_cannot_be_operated_simultaneously), ShadowToast.getTextOfLatestToast());
        assertEquals(0, ConfigSaveUtil.getInstance().getCurrentSerialPortBean().getReceiveBean().getReceiveState());
    }

    /** A chosen file goes out in pieces `interval` ms apart while sendState is 1; a second press stops it. */
    @Test
    public void fileSendGoesInPiecesAndStopsWhenPressedAgain() throws Exception {
        recordFile("f.txt").getParentFile().mkdirs();
        // The file holds 200 zero bytes.
        Files.write(recordFile("f.txt").toPath(), new byte[200]);
        chooseSendFile("f.txt", 100);
        SendBean sendBean = ConfigSaveUtil.getInstance().getCurrentSerialPortBean().getSendBean();
        assertNotNull(sendBean.getSendFilePath());

        activity.sendDataBtn.performClick();
        idle();
        assertEquals(1, sendBean.getSendState());
        // The first 64-byte piece goes out at the press.
        assertEquals("64 B", activity.sendSizeText.getText().toString());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        // A second piece goes out after one 100 ms interval: 64 + 64 = 128.
        assertEquals("128 B", activity.sendSizeText.getText().toString());

        activity.sendDataBtn.performClick();
        assertEquals(0, sendBean.getSendState());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The total stays at 128 for a full second, so no further piece is sent once sendState is
        // 0.
        assertEquals("128 B", activity.sendSizeText.getText().toString());
    }
}
