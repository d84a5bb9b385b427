/*
 * Robolectric tests that boot the app and check how it starts. MyApplication lists the USB serial
 * devices added to the shadow UsbManager. On first start a privacy policy dialog appears: agreeing
 * is remembered and disagreeing finishes the activity. The policy link opens a page activity that
 * loads a bundled HTML asset. Each test builds a fresh activity through start() and reads the
 * dialog back from ShadowDialog.
 */
package cn.zenmerel.wchuart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import cn.zenmerel.ch9140lib.CH9140BluetoothManager;
import cn.zenmerel.stubs.usb.UsbBus;
import cn.zenmerel.wchuart.bean.LocalDeviceBean;
import cn.zenmerel.wchuart.ui.PrivacyPolicyActivity;
import cn.zenmerel.wchuart.ui.PrivacyPolicyDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Runs the whole create, start and resume lifecycle before returning, so anything shown during
     * startup, such as the privacy dialog, is already on screen.
     */
    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** MyApplication inits the three libraries; the main screen is bound and its Toolbar is the action bar. */
    @Test
    public void startInitsLibrariesAndBindsTheMainScreen() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        assertTrue(application instanceof MyApplication);
        UsbManager usbManager = application.getSystemService(UsbManager.class);
        // Both devices share vendor 6790 but have different product ids. The assertion below also
        // fixes the order of the results: the device on 002 maps to CH340 and the one on 003 to
        // CH348.
        shadowOf(usbManager).addOrUpdateUsbDevice(UsbBus.device("/dev/bus/usb/001/002", 6790, 29987), true);
        shadowOf(usbManager).addOrUpdateUsbDevice(UsbBus.device("/dev/bus/usb/001/003", 6790, 21977), true);
        List<String> models = new ArrayList<>();
        for (LocalDeviceBean bean : UARTManager.getInstance().enumUSBSerialDevice()) {
            models.add(bean.getUsbDeviceModel());
        }
        assertEquals(List.of("CH340", "CH348"), models);
        CH9140BluetoothManager.getInstance().stopEnumDevices();

        MainActivity activity = start();
        // field.get is called without setAccessible, so this only passes while MainActivity's View
        // fields are reachable from this package. Any private View field would throw
        // IllegalAccessException.
        for (Field field : MainActivity.class.getDeclaredFields()) {
            if (View.class.isAssignableFrom(field.getType())) {
                assertNotNull(field.getName(), field.get(activity));
            }
        }
        assertEquals(activity.getString(R.string.app_name), activity.mainToolbar.getTitle());
    }

    /** The first start asks to agree to the privacy policy; agree is remembered, so the next start asks no more. */
    @Test
    public void agreeIsRemembered() {
        start();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PrivacyPolicyDialog && dialog.isShowing());
        dialog.findViewById(R.id.agreeText).performClick();
        assertFalse(dialog.isShowing());

        // Counts the dialogs shown so far. If the second start leaves the count unchanged, the
        // agreement must have been persisted beyond the first activity instance.
        int shown = ShadowDialog.getShownDialogs().size();
        start();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    /** Disagreeing with the privacy policy closes the app. */
    @Test
    public void disagreeFinishes() {
        MainActivity activity = start();
        ShadowDialog.getLatestDialog().findViewById(R.id.notAgreeText).performClick();
        assertTrue(activity.isFinishing());
    }

    /** The link opens PrivacyPolicyActivity: its WebView loads the page shipped in assets, its Toolbar goes back. */
    @Test
    public void linkOpensThePolicyPage() throws Exception {
        MainActivity activity = start();
        TextView text = ShadowDialog.getLatestDialog().findViewById(R.id.privacyPolicyText);
        Spanned spanned = (Spanned) text.getText();
        // Clicking the first ClickableSpan in the policy text stands in for a tap on the link. The
        // shadow records the started intent instead of launching it.
        spanned.getSpans(0, spanned.length(), ClickableSpan.class)[0].onClick(text);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PrivacyPolicyActivity.class.getName(), intent.getComponent().getClassName());

        PrivacyPolicyActivity policy = Robolectric.buildActivity(PrivacyPolicyActivity.class, intent).setup().get();
        String url = shadowOf((WebView) policy.findViewById(R.id.privacyPolicyWebView)).getLastLoadedUrl();
        assertEquals("file:///android_asset/privacy_policy.html", url);
        // Opening the asset throws IOException if privacy_policy.html is not packaged. The loaded
        // URL alone doesn't prove that the file exists.
        policy.getAssets().open("privacy_policy.html").close();
        Toolbar toolbar = policy.findViewById(R.id.privacyPolicyToolbar);
        // The Toolbar's navigation button is an ImageButton child. Clicking every ImageButton
        // child presses it, which must leave the activity finishing.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(policy.isFinishing());
    }
}
