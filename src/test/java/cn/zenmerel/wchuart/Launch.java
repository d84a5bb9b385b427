/*
 * Attaches one USB chip for each library and one BLE module before building MainActivity. It then
 * accepts the agreement dialog, prints the view tree, saves a PNG of the window, opens the device
 * list and prints that too.
 */
package cn.zenmerel.wchuart;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.zenmerel.stubs.ble.BleSerialModule;
import cn.zenmerel.stubs.usb.Ch934xModel;
import cn.zenmerel.stubs.usb.UartChipModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app on one stand-in device of each kind: prints the main window's view tree and the device list, and
 * writes target/launch.png. Run: mvn -B -ntp test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void launch() throws Exception {
        new UartChipModel(UartChipModel.Family.CH343).attach(true);
        new Ch934xModel(8).attach(true);
        BleSerialModule module = BleSerialModule.attach("11:22:33:44:55:66", "BLE-UART", true);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // No agreement is stored beforehand, so launching shows the agreement dialog and its agree
        // view is clicked.
        ShadowDialog.getLatestDialog().findViewById(R.id.agreeText).performClick();
        // Runs the work posted to the main looper by the click, so the tree that gets printed is
        // the one after agreement.
        shadowOf(getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        print(root, "");

        // The bitmap takes the decor view's laid-out size. The class-level NATIVE graphics mode is
        // what makes `draw` produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory of the test run.
        File png = new File("target/launch.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());

        shadowOf(activity).clickMenuItem(R.id.scanDevice);
        // The advertisement is sent after the menu click, so the scan started for the device list
        // can receive it at an RSSI of -60.
        module.advertise(-60);
        shadowOf(getMainLooper()).idle();
        System.out.println("device list:");
        print(ShadowDialog.getLatestDialog().findViewById(R.id.scanDeviceRecyclerView), "");
    }

    private static void print(View view, String indent) {
        // Views with an id print as "#name" from their resource entry; views without one print no
        // id.
        String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        if (view.getVisibility() != View.VISIBLE) {
            text += " (hidden)";
        }
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Each level of depth adds two spaces of indent.
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
