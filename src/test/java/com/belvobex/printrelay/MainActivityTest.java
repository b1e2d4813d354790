package com.belvobex.printrelay;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

// Each job run from MainActivity, against the Supabase and printer stand-ins in stubs/
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    SupabaseStub supabase;
    PrinterStub printer;
    ActivityController<MainActivity> screen;
    MainActivity activity;
    ServiceController<PrintRelayService> service;
    Application app;

    @Before
    public void setUp() throws Exception {
        supabase = new SupabaseStub(0);
        supabase.insert("tenants", new JSONObject().put("id", "store-1").put("name", "Corner Cafe"));
        System.setProperty("supabase.url", supabase.url());
        printer = new PrinterStub();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        if (service != null) service.destroy();
        supabase.stop();
        printer.stop();
    }

    SharedPreferences prefs() {
        return app.getSharedPreferences("relay_config", 0);
    }

    void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("timed out", i < 500);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    void launch() {
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        activity = screen.get();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    void type(int id, String value) {
        ((TextView) activity.findViewById(id)).setText(value);
    }

    void click(int id) {
        activity.findViewById(id).performClick();
    }

    String verify(String storeId) throws InterruptedException {
        type(R.id.storeId, storeId);
        click(R.id.btnVerifyStore);
        await(() -> !text(R.id.storeStatus).equals("Checking..."));
        return text(R.id.storeStatus);
    }

    @Test
    public void launchRestoresSavedValuesAndAsksPermissions() {
        prefs().edit().putString("tenant_id", "store-1").putString("printer_address", "10.0.0.5")
            .putString("tenant_name_verified", "Corner Cafe").commit();
        launch();
        assertEquals("store-1", text(R.id.storeId));
        assertEquals("10.0.0.5", text(R.id.printerAddress));
        assertEquals("✓ Connected to: Corner Cafe", text(R.id.storeStatus));
        assertEquals("START RELAY", text(R.id.btnToggle));
        assertEquals("STOPPED", text(R.id.statusBadge));
        assertArrayEquals(new String[] { Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.POST_NOTIFICATIONS }, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void verifyStoreAnswersEachCase() throws Exception {
        launch();
        assertEquals("✓ Connected to: Corner Cafe", verify("store-1"));
        assertEquals("Corner Cafe", prefs().getString("tenant_name_verified", null));
        assertEquals("store-1", prefs().getString("tenant_id", null));
        assertEquals("✗ Store ID not found in database", verify("no-such-store"));
        assertNull(prefs().getString("tenant_name_verified", null));
        assertEquals("✗ Enter a Store ID first", verify(" "));
        supabase.stop();
        assertTrue(verify("store-1").startsWith("✗ Error: "));
    }

    @Test
    public void testPrintReachesNetworkPrinter() throws Exception {
        launch();
        click(R.id.btnTestPrint);
        assertTrue(text(R.id.logText).contains("Enter a printer address first"));
        type(R.id.printerAddress, printer.address());
        click(R.id.btnTestPrint);
        await(() -> text(R.id.logText).contains("✅ Test page sent successfully"));
        String page = new String(printer.received().get(0), "UTF-8");
        assertTrue(page.startsWith("\u001B@") && page.endsWith("\u001DV\u0001"));
        assertTrue(page.contains("POSSO PRINT RELAY TEST\n"));
        printer.stop();
        click(R.id.btnTestPrint);
        await(() -> text(R.id.logText).contains("❌ Test failed: "));
    }

    BluetoothDevice pair(boolean enabled, String... names) {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(enabled);
        HashSet<BluetoothDevice> bonded = new HashSet<>();
        BluetoothDevice device = null;
        for (int i = 0; i < names.length; i++) {
            device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:5" + i);
            shadowOf(device).setName(names[i]);
            bonded.add(device);
        }
        shadowOf(adapter).setBondedDevices(bonded);
        return device;
    }

    @Test
    public void testPrintReachesBluetoothPrinter() throws Exception {
        BluetoothDevice device = pair(true, "Receipt Printer");
        launch();
        type(R.id.printerAddress, device.getAddress());
        click(R.id.btnTestPrint);
        await(() -> text(R.id.logText).contains("✅ Test page sent successfully"));
        InputStream sink = shadowOf(device.createRfcommSocketToServiceRecord(
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))).getOutputStreamSink();
        assertTrue(new String(sink.readNBytes(sink.available()), "UTF-8").contains("POSSO PRINT RELAY TEST"));
    }

    String dialogTitle() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    @Test
    public void bluetoothPickerFillsAddress() {
        pair(true, "Printer A", "Printer B");
        launch();
        click(R.id.btnBluetooth);
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        List<CharSequence> items = List.of(dialog.getItems());
        assertTrue(items.contains("Printer A (00:11:22:33:44:50)"));
        dialog.clickOnItem(items.indexOf("Printer B (00:11:22:33:44:51)"));
        assertEquals("00:11:22:33:44:51", text(R.id.printerAddress));
        pair(true);
        click(R.id.btnBluetooth);
        assertEquals("No paired printers", dialogTitle());
        pair(false, "Printer A");
        click(R.id.btnBluetooth);
        assertEquals("Bluetooth is off", dialogTitle());
    }

    @Test
    public void startAndStopRelay() {
        launch();
        click(R.id.btnToggle);
        assertTrue(text(R.id.logText).contains("ERROR: Enter your Store ID first"));
        assertNull(shadowOf(app).getNextStartedService());
        type(R.id.storeId, "store-1");
        type(R.id.printerAddress, printer.address());
        click(R.id.btnToggle);
        assertEquals(PrintRelayService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("RUNNING", text(R.id.statusBadge));
        click(R.id.btnToggle);
        assertEquals(PrintRelayService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals("STOPPED", text(R.id.statusBadge));
    }

    @Test
    public void logStampsTimeAndKeepsLastFiftyLines() {
        launch();
        assertTrue(text(R.id.logText).matches("\\d\\d:\\d\\d:\\d\\d  Ready\\. Configure printer and tap Start\\.\n"));
        for (int i = 0; i < 60; i++) click(R.id.btnToggle);
        assertEquals(50, text(R.id.logText).split("\n").length);
        assertFalse(text(R.id.logText).contains("Ready."));
    }

    // The relay service: START saves the settings and starts it; Robolectric runs the started service
    void addJob(String id, String tenant, String createdAt, String text) throws Exception {
        supabase.insert("print_jobs", new JSONObject().put("id", id).put("tenant_id", tenant)
            .put("status", "pending").put("created_at", createdAt).put("content", receipt(text)));
    }

    static String receipt(String text) {
        return "<StarWebPrint><PrintText>" + text + "</PrintText><CutPaper/></StarWebPrint>";
    }

    String status(String id) {
        for (JSONObject row : supabase.rows("print_jobs")) if (row.optString("id").equals(id)) return row.optString("status");
        return null;
    }

    void startRelay() throws Exception {
        addJob("2", "store-1", "2026-12-01T10:05:00Z", "Second");
        addJob("1", "store-1", "2026-12-01T10:00:00Z", "First");
        addJob("3", "store-2", "2026-12-01T09:00:00Z", "Other store");
        launch();
        type(R.id.storeId, "store-1");
        type(R.id.printerAddress, printer.address());
        click(R.id.btnToggle);
        Intent started = shadowOf(app).getNextStartedService();
        service = Robolectric.buildService(PrintRelayService.class, started).create().startCommand(0, 1);
    }

    @Test
    public void relayPrintsPendingJobsOfTheStoreInOrder() throws Exception {
        startRelay();
        await(() -> "printed".equals(status("1")) && "printed".equals(status("2")));
        assertEquals(2, printer.received().size());
        assertArrayEquals(EscPosConverter.convert(receipt("First")), printer.received().get(0));
        assertArrayEquals(EscPosConverter.convert(receipt("Second")), printer.received().get(1));
        assertEquals("pending", status("3"));
        await(() -> text(R.id.logText).contains("✅ Printed job 2"));
        assertEquals(1, shadowOf(service.get()).getLastForegroundNotificationId());
        activity = screen.recreate().get();
        assertEquals("RUNNING", text(R.id.statusBadge));
        click(R.id.btnToggle);
        assertEquals(PrintRelayService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void relayLeavesJobPendingWhenPrinterIsDown() throws Exception {
        printer.stop();
        startRelay();
        await(() -> text(R.id.logText).contains("❌ Job 1 failed: "));
        assertEquals("pending", status("1"));
    }
}
