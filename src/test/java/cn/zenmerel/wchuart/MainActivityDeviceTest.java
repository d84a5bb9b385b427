package cn.zenmerel.wchuart;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.zenmerel.ch934xlib.CH934XManager;
import cn.zenmerel.stubs.ble.BleSerialModule;
import cn.zenmerel.stubs.usb.Ch934xModel;
import cn.zenmerel.stubs.usb.UartChipModel;
import cn.zenmerel.stubs.usb.UsbBus;
import cn.zenmerel.wchuart.bean.SerialConfigBean;
import cn.zenmerel.wchuart.global.ConfigSaveUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityDeviceTest {
    private static final String MAC = "11:22:33:44:55:66";
    MainActivity activity;

    @Before
    public void setUp() {
        // ConfigSaveUtil is a process-wide singleton: no device from an earlier test.
        ConfigSaveUtil.getInstance().setCurrentLocalDeviceBean(null);
        ConfigSaveUtil.getInstance().setCurrentSerialPortBean(null);
        ConfigSaveUtil.getInstance().clearSerialNameList();
        ConfigSaveUtil.getInstance().clearSerialPortBeanMap();
        // The agreement is stored before the activity is built, so no privacy dialog covers the
        // screen. commit writes synchronously, so onCreate sees the value.
        RuntimeEnvironment.getApplication().getSharedPreferences("config", 0).edit().putBoolean("privacyPolicyAgree", true).commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /** Runs the main looper until the library threads' callbacks have made condition true. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // This runs at most 200 rounds of 10 ms, about 2 s. The sleep lets library threads run,
        // and idle delivers what they posted to the main looper.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private RecyclerView openDeviceList() {
        shadowOf(activity).clickMenuItem(R.id.scanDevice);
        idle();
        // The device list is the most recent dialog, opened by the scanDevice menu item.
        return ShadowDialog.getLatestDialog().findViewById(R.id.scanDeviceRecyclerView);
    }

    private static TextView text(RecyclerView list, int position, int id) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so callers
        // idle before reading.
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    private static void tap(RecyclerView list, int position) {
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    /** Opens port `port` of the only USB device from the device list. */
    private void openUsbPort(int port) {
        tap(openDeviceList(), 0);
        // The spinner position is the port number. Position 3 gives serial number 3 below.
        activity.serialNameSpinner.setSelection(port);
        activity.openSerialBtn.performClick();
    }

    /**
     * The arguments are spinner positions, not values. (2, 1, 2) gives 7 data bits, 2 stop bits
     * and even parity, as the settings test asserts.
     */
    private Dialog serialSettings(int dataBitPosition, int stopBitPosition, int parity) {
        activity.serialConfigBtn.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.baudEdit)).setText("115200");
        ((Spinner) dialog.findViewById(R.id.dataBitSpinner)).setSelection(dataBitPosition);
        ((Spinner) dialog.findViewById(R.id.stopBitSpinner)).setSelection(stopBitPosition);
        ((Spinner) dialog.findViewById(R.id.paritySpinner)).setSelection(parity);
        return dialog;
    }

    /** Opens the BLE device (isModule false: one without the module's service) from the device list and its port with openSerialBtn. */
    BleSerialModule openBlePort(boolean isModule) {
        BleSerialModule module = BleSerialModule.attach(MAC, "BLE-UART", isModule);
        // The list is opened before the module advertises, because the scan runs only while the
        // list is open.
        RecyclerView list = openDeviceList();
        module.advertise(-60);
        idle();
        tap(list, 0);
        activity.openSerialBtn.performClick();
        // One second of main looper time lets the GATT connection and service discovery callbacks
        // run.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        return module;
    }

    /** USB devices of both libraries and a BLE module from the scan, its RSSI updated in place; leaving stops the scan. */
    @Test
    public void deviceListShowsBothUsbLibrariesAndTheBleScan() {
        UsbManager usbManager = activity.getSystemService(UsbManager.class);
        // 6790 and 29987 are 0x1A86 and 0x7523, listed as CH340.
        shadowOf(usbManager).addOrUpdateUsbDevice(UsbBus.device("/dev/bus/usb/001/002", 6790, 29987), true);
        // 21977 is 0x55D9, listed as CH348.
        shadowOf(usbManager).addOrUpdateUsbDevice(UsbBus.device("/dev/bus/usb/001/003", 6790, 21977), true);
        BleSerialModule module = BleSerialModule.attach(MAC, "BLE-UART", true);
        RecyclerView list = openDeviceList();
        module.advertise(-90);
        idle();
        // A second advertisement from the same MAC updates the existing row. The count of 3 and
        // the RSSI of -50 show it was not added again.
        module.advertise(-50);
        idle();

        // USB rows come before the BLE row.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("CH340", text(list, 0, R.id.usbModel).getText().toString());
        assertEquals("CH348", text(list, 1, R.id.usbModel).getText().toString());
        assertEquals(MAC, text(list, 2, R.id.bleMac).getText().toString());
        assertEquals("-50 dBm", text(list, 2, R.id.bleRssi_text).getText().toString());

        ShadowDialog.getLatestDialog().dismiss();
        // Dismissing the list must unregister every scan callback.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    /** Under a system language with its own digits (Arabic) the list still names each chip. */
    @Test
    @Config(qualifiers = "ar")
    public void deviceListNamesChipsUnderALanguageWithItsOwnDigits() {
        shadowOf(activity.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(UsbBus.device("/dev/bus/usb/001/002", 6790, 21977), true);
        // "CH348" is compared as ASCII text, so a model name built with locale-formatted numbers
        // would fail here.
        assertEquals("CH348", text(openDeviceList(), 0, R.id.usbModel).getText().toString());
    }

    /** A tap opens the device, makes it current, lists its ports and registers the data callback. */
    @Test
    public void tapOpensTheDeviceListsItsPortsAndTakesItsData() throws Exception {
        Ch934xModel chip = new Ch934xModel(8);
        UsbDevice device = chip.attach(true);
        openUsbPort(3);

        assertSame(device, ConfigSaveUtil.getInstance().getCurrentLocalDeviceBean().getUsbDevice());
        assertEquals(8, activity.serialNameSpinner.getCount());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(3, ConfigSaveUtil.getInstance().getCurrentSerialPortBean().getSerialNumber());
        // Data arrives on port 3 through a library thread, hence waitUntil rather than a single
        // idle.
        chip.receive(3, "hi".getBytes());
        waitUntil(() -> activity.receiveDataText.getText().toString().equals("hi"));
    }

    /** Without USB permission a tap asks for it; once granted the next tap opens the device. */
    @Test
    public void openingWithoutPermissionAsksAndOpensOnceGranted() {
        UsbDevice device = new Ch934xModel(4).attach(false);
        RecyclerView list = openDeviceList();
        tap(list, 0);
        // A refused tap makes no device current.
        assertNull(ConfigSaveUtil.getInstance().getCurrentLocalDeviceBean());
        assertEquals(activity.getString(R.string.no_permission), ShadowToast.getTextOfLatestToast());

        // Permission is granted on the same device, and the list that is already open is tapped
        // again.
        shadowOf(activity.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
        tap(list, 0);
        assertSame(device, ConfigSaveUtil.getInstance().getCurrentLocalDeviceBean().getUsbDevice());
    }

    /** An attach refreshes the open list; the current device's detach closes its port and device and resets the screen. */
    @Test
    public void attachRefreshesTheListAndDetachClosesTheCurrentDevice() {
        new Ch934xModel(8).attach(true);
        RecyclerView list = openDeviceList();
        new Ch934xModel(4).attach(true);
        // The second device appears in the open list without reopening it.
        assertEquals(2, list.getAdapter().getItemCount());
        tap(list, 0);
        activity.openSerialBtn.performClick();

        UsbDevice device = ConfigSaveUtil.getInstance().getCurrentLocalDeviceBean().getUsbDevice();
        // Detaching the current device clears both the current device and the current port.
        UsbBus.detach(device);
        assertNull(ConfigSaveUtil.getInstance().getCurrentLocalDeviceBean());
        assertNull(ConfigSaveUtil.getInstance().getCurrentSerialPortBean());
        assertFalse(CH934XManager.getInstance().isConnected(device));
        assertEquals(0, activity.serialNameSpinner.getCount());
        assertEquals(activity.getString(R.string.open), activity.openSerialBtn.getText().toString());
    }

    /** A BLE port opens once connected (selected, modem lines followed) and closes with the same button. */
    @Test
    public void blePortOpensOnConnectionAndCloses() {
        BleSerialModule module = openBlePort(true);
        // The BLE port is registered under the name "BLE_Serial_0" and becomes the current port.
        assertSame(ConfigSaveUtil.getInstance().getSerialPortBeanMap("BLE_Serial_0"), ConfigSaveUtil.getInstance().getCurrentSerialPortBean());
        module.raiseModemLines(true, false, false, true);
        idle();
        assertEquals(Arrays.asList(true, false, false, true), Arrays.asList(activity.modemCTS.isChecked(),
                activity.modemDCD.isChecked(), activity.modemDSR.isChecked(), activity.modemRING.isChecked()));

        // While the port is open the same button closes it. Closing clears the checkboxes and
        // closes the GATT.
        activity.openSerialBtn.performClick();
        assertNull(ConfigSaveUtil.getInstance().getCurrentSerialPortBean());
        assertFalse(activity.modemCTS.isChecked());
        assertTrue(shadowOf(shadowOf(module.device).getBluetoothGatts().get(0)).isClosed());
    }

    /** A BLE connection that times out is shown and leaves no port selected. */
    @Test
    public void bleConnectionTimeoutLeavesNoPortSelected() {
        BleSerialModule module = BleSerialModule.attach(MAC, "BLE-UART", true);
        RecyclerView list = openDeviceList();
        module.advertise(-60);
        idle();
        tap(list, 0);
        // The module goes out of range: the connection never comes up.
        shadowOf(module.device).setGattConnectionInterceptor(gatt -> { });
        activity.openSerialBtn.performClick();
        // The app's connection timeout falls within these 3 seconds of main looper time.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));

        assertNull(ConfigSaveUtil.getInstance().getCurrentSerialPortBean());
        assertEquals(activity.getString(R.string.connect_timeout), ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.open), activity.openSerialBtn.getText().toString());
    }

    /** A BLE device without the module's service shows the connection error; the next Open press connects to a module. */
    @Test
    public void bleDeviceWithoutTheServiceShowsTheErrorAndTheNextOpenConnects() {
        openBlePort(false);

        assertEquals(activity.getString(R.string.connect_error), ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.open), activity.openSerialBtn.getText().toString());
        // A device with the module's service is attached under the same MAC before Open is pressed
        // again.
        BleSerialModule.attach(MAC, "BLE-UART", true);
        activity.openSerialBtn.performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(activity.getString(R.string.close), activity.openSerialBtn.getText().toString());
    }

    /** The settings dialog applies baud, frame, flow, DTR and RTS codes (and shows MTU for BLE), keeps and shows them. */
    @Test
    public void serialSettingsAreAppliedKeptAndShown() {
        BleSerialModule module = openBlePort(true);
        Dialog dialog = serialSettings(2, 1, 2);
        ((CheckBox) dialog.findViewById(R.id.flowCheckBox)).setChecked(true);
        ((Spinner) dialog.findViewById(R.id.dtrSpinner)).setSelection(1);
        ((Spinner) dialog.findViewById(R.id.rtsSpinner)).setSelection(1);
        // 0 is View.VISIBLE. The MTU field shows only for a BLE port.
        assertEquals(0, dialog.findViewById(R.id.mtuEdit).getVisibility());
        dialog.findViewById(R.id.confirmBtn).performClick();

        // DTR spinner position 1 turns DTR on and is kept as code 1. RTS position 1 turns RTS on.
        assertEquals(Arrays.asList(115200, 7, 2, 2, true, true, true), Arrays.asList(module.baud, module.dataBits, module.stopBits,
                module.parity, module.flow, module.dtr, module.rts));
        SerialConfigBean bean = ConfigSaveUtil.getInstance().getCurrentSerialPortBean().getSerialConfigBean();
        assertEquals(Arrays.asList(115200, 7, 2, 2, true, 1), Arrays.asList(bean.getBaud(), bean.getDataBit(), bean.getStopBit(),
                bean.getParityBit(), bean.isFlow(), bean.getDTR()));
        assertTrue(activity.serialConfigText.getText().toString().startsWith("115200, 7, 2, Even"));

        // "DTR no change" leaves DTR on; "RTS off" clears RTS
        dialog = serialSettings(2, 1, 2);
        ((Spinner) dialog.findViewById(R.id.dtrSpinner)).setSelection(0);
        ((Spinner) dialog.findViewById(R.id.rtsSpinner)).setSelection(2);
        dialog.findViewById(R.id.confirmBtn).performClick();
        assertEquals(Arrays.asList(true, false), Arrays.asList(module.dtr, module.rts));
        // DTR can also be cleared directly through UARTManager, and the change reaches the module.
        assertTrue(UARTManager.getInstance().setDTR(false));
        assertFalse(module.dtr);
    }

    /** Settings applied on a ch934x port reach that port's line control register (7 data bits, 2 stop, even). */
    @Test
    public void ch934xPortSettingsReachTheLineControlRegister() {
        Ch934xModel chip = new Ch934xModel(4);
        chip.attach(true);
        openUsbPort(1);
        serialSettings(2, 1, 2).findViewById(R.id.confirmBtn).performClick();
        // The & 0x3F mask keeps only the low six bits of port 1's LCR, which these settings set.
        assertEquals(0x1E, chip.register(Ch934xModel.SET_BYTE, 1, Ch934xModel.LCR) & 0x3F);
    }

    /** The checkboxes follow the current port's modem lines, each in its place (a DCD-only change on a uartlib chip). */
    @Test
    public void modemLinesOfTheCurrentPortShowInTheirPlaces() throws Exception {
        UartChipModel chip = new UartChipModel(UartChipModel.Family.CH342);
        chip.attach(true);
        openUsbPort(1);
        // Argument order is port, dcd, dsr, cts, ri. Only DCD changes on port 1, so any other box
        // that gets checked shows a misplaced line.
        chip.setLines(1, true, false, false, false);
        waitUntil(() -> activity.modemDCD.isChecked());
        assertEquals(Arrays.asList(false, false, false), Arrays.asList(activity.modemCTS.isChecked(),
                activity.modemDSR.isChecked(), activity.modemRING.isChecked()));
    }
}
