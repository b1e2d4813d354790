/*
 * Runs the relay's settings screen, where the user enters a store ID and a printer address, checks
 * the store through SupabaseClient, prints a test page, and starts or stops PrintRelayService.
 * Both inputs and the last verified store name live in the relay_config preferences: onCreate
 * loads them, and verifyStore and startRelay write them. Store lookups and test prints run on
 * short-lived threads and hand results back with runOnUiThread. Lines from this screen, and from
 * the service through a static callback, share one capped, time-stamped log view. isRunning drives
 * the single toggle button and is re-synced from PrintRelayService.active whenever the activity is
 * recreated.
 */
package com.belvobex.printrelay;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {

    /**
     * Only results for BT_PERMISSION_REQUEST are acted on in onRequestPermissionsResult, and the
     * startup request's answer is not handled there.
     */
    private static final int BT_PERMISSION_REQUEST = 100;
    private static final int STARTUP_PERMISSION_REQUEST = 101;

    private EditText storeIdInput;
    private EditText printerAddressInput;
    private Button btnToggle;
    private Button btnBluetooth;
    private Button btnVerifyStore;
    private Button btnTestPrint;
    private TextView storeStatus;
    private TextView logText;
    private TextView statusBadge;
    private ScrollView logScroll;

    /**
     * Used only by verifyStore, and only from a worker thread.
     */
    private final SupabaseClient supabase = new SupabaseClient();

    /**
     * Decides what the toggle does. It reflects what this screen last did or saw, not a live check
     * of the service.
     */
    private boolean isRunning = false;
    /**
     * Holds at most MAX_LOG_LINES lines, trimmed from the front by appendLog. logLineCount counts
     * every line ever appended, not the lines kept.
     */
    private StringBuilder logBuffer = new StringBuilder();
    private int logLineCount = 0;
    private static final int MAX_LOG_LINES = 50;

    /**
     * 24-hour time for log prefixes, e.g. 14:05:09.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        storeIdInput = findViewById(R.id.storeId);
        printerAddressInput = findViewById(R.id.printerAddress);
        btnToggle = findViewById(R.id.btnToggle);
        btnBluetooth = findViewById(R.id.btnBluetooth);
        btnVerifyStore = findViewById(R.id.btnVerifyStore);
        btnTestPrint = findViewById(R.id.btnTestPrint);
        storeStatus = findViewById(R.id.storeStatus);
        logText = findViewById(R.id.logText);
        statusBadge = findViewById(R.id.statusBadge);
        logScroll = findViewById(R.id.logScroll);

        // Load saved values
        SharedPreferences prefs = getSharedPreferences("relay_config", MODE_PRIVATE);
        // Missing keys load as empty strings, so the fields are blank on first launch.
        storeIdInput.setText(prefs.getString("tenant_id", ""));
        printerAddressInput.setText(prefs.getString("printer_address", ""));

        // Show last verified store name if present
        String savedVerifiedName = prefs.getString("tenant_name_verified", "");
        // The name is saved only by a successful verifyStore, and a not-found result removes it,
        // so no name appears after such a check.
        if (!savedVerifiedName.isEmpty()) {
            storeStatus.setText("✓ Connected to: " + savedVerifiedName);
            storeStatus.setBackgroundColor(0xFFD1FAE5);
            storeStatus.setTextColor(0xFF065F46);
        }

        btnVerifyStore.setOnClickListener(v -> verifyStore());
        btnTestPrint.setOnClickListener(v -> runTestPrint());

        // Log callback
        PrintRelayService.setLogCallback(this::appendLog);

        // Service still running (e.g. screen rotated): show it as running
        if (PrintRelayService.active) {
            isRunning = true;
            btnToggle.setText("STOP RELAY");
            btnToggle.setBackgroundTintList(ColorStateList.valueOf(0xFF333333));
            statusBadge.setText("RUNNING");
            statusBadge.setBackgroundColor(0xFF4CAF50);
        }

        // Toggle relay
        btnToggle.setOnClickListener(v -> {
            // Exceptions from starting or stopping are logged and toasted instead of escaping the
            // click handler.
            try {
                if (isRunning) stopRelay();
                else startRelay();
            } catch (Exception e) {
                appendLog("ERROR: " + e.getClass().getSimpleName() + ": " + e.getMessage());
                Toast.makeText(MainActivity.this, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });

        // Bluetooth picker
        btnBluetooth.setOnClickListener(v -> {
            try {
                showBluetoothPicker();
            } catch (Exception e) {
                appendLog("BT ERROR: " + e.getClass().getSimpleName() + ": " + e.getMessage());
                Toast.makeText(MainActivity.this, "Bluetooth error: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });

        // Request Bluetooth permissions on Android 12+ (API 31)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // POST_NOTIFICATIONS is always in the requested array. The check loop skips it below
            // API 33, so on API 31 and 32 only the two Bluetooth permissions decide whether to
            // ask.
            String[] btPerms = {
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.POST_NOTIFICATIONS
            };
            boolean needsPermission = false;
            // Stops at the first missing permission, since one gap is enough to request the whole
            // set.
            for (String p : btPerms) {
                if (p.equals(Manifest.permission.POST_NOTIFICATIONS) && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) continue;
                if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) {
                    needsPermission = true;
                    break;
                }
            }
            if (needsPermission) {
                ActivityCompat.requestPermissions(this, btPerms, STARTUP_PERMISSION_REQUEST);
            }
        }

        appendLog("Ready. Configure printer and tap Start.");
    }

    /**
     * Rejects an empty trimmed ID on the UI thread, shows a pending state, then looks the store up
     * on a new thread. A non-null name saves both tenant_id and the name. Null means not found and
     * removes only the saved name, leaving tenant_id as it was. An exception changes no
     * preferences. Every view update goes through runOnUiThread because the lookup runs off the
     * main thread.
     */
    private void verifyStore() {
        String tenantId = storeIdInput.getText().toString().trim();
        if (tenantId.isEmpty()) {
            storeStatus.setText("✗ Enter a Store ID first");
            storeStatus.setBackgroundColor(0xFFFEE2E2);
            storeStatus.setTextColor(0xFF991B1B);
            return;
        }

        storeStatus.setText("Checking...");
        storeStatus.setBackgroundColor(0xFFFEF3C7);
        storeStatus.setTextColor(0xFF92400E);

        new Thread(() -> {
            try {
                String name = supabase.verifyStore(tenantId);
                runOnUiThread(() -> {
                    if (name != null) {
                        storeStatus.setText("✓ Connected to: " + name);
                        storeStatus.setBackgroundColor(0xFFD1FAE5);
                        storeStatus.setTextColor(0xFF065F46);
                        getSharedPreferences("relay_config", MODE_PRIVATE)
                            .edit()
                            .putString("tenant_id", tenantId)
                            .putString("tenant_name_verified", name)
                            .apply();
                        appendLog("Store verified: " + name);
                    } else {
                        storeStatus.setText("✗ Store ID not found in database");
                        storeStatus.setBackgroundColor(0xFFFEE2E2);
                        storeStatus.setTextColor(0xFF991B1B);
                        getSharedPreferences("relay_config", MODE_PRIVATE)
                            .edit()
                            .remove("tenant_name_verified")
                            .apply();
                        appendLog("Store NOT found — check the ID");
                    }
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    storeStatus.setText("✗ Error: " + e.getMessage());
                    storeStatus.setBackgroundColor(0xFFFEE2E2);
                    storeStatus.setTextColor(0xFF991B1B);
                    appendLog("Verify error: " + e.getMessage());
                });
            }
        }).start();
    }

    /**
     * Sends a fixed job straight to PrinterManager at the typed address, without the relay service
     * and without saving the address. Conversion and printing run on a new thread, and only the
     * outcome is posted back to the log.
     */
    private void runTestPrint() {
        String address = printerAddressInput.getText().toString().trim();

        if (address.isEmpty()) {
            appendLog("Enter a printer address first (IP or Bluetooth name)");
            Toast.makeText(this, "Enter a printer address first", Toast.LENGTH_SHORT).show();
            return;
        }

        appendLog("Printing test page directly to " + address + "...");

        new Thread(() -> {
            try {
                // Each &#10; becomes a newline in EscPosConverter. The expansion and bold tags
                // bracket the title, so later lines print at normal size and weight. The current
                // Date goes in as its toString text.
                String testXml =
                    "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                    "<StarWebPrint xmlns=\"http://schema.star-m.jp\">" +
                    "<SetInit/>" +
                    "<SetAlignment alignment=\"center\"/>" +
                    "<SetCharacterExpansion widthExpansion=\"1\" heightExpansion=\"1\"/>" +
                    "<SetBold enabled=\"true\"/>" +
                    "<PrintText>POSSO PRINT RELAY TEST&#10;</PrintText>" +
                    "<SetBold enabled=\"false\"/>" +
                    "<SetCharacterExpansion widthExpansion=\"0\" heightExpansion=\"0\"/>" +
                    "<PrintText>&#10;Direct printer connection OK&#10;</PrintText>" +
                    "<PrintText>" + new Date() + "&#10;</PrintText>" +
                    "<PrintText>--------------------------------&#10;</PrintText>" +
                    "<PrintText>If you can read this, the&#10;</PrintText>" +
                    "<PrintText>printer is set up correctly.&#10;</PrintText>" +
                    "<PrintText>&#10;&#10;</PrintText>" +
                    "<CutPaper feed=\"true\" type=\"partial\"/>" +
                    "</StarWebPrint>";

                byte[] data = EscPosConverter.convert(testXml);
                PrinterManager.print(address, data);
                runOnUiThread(() -> appendLog("✅ Test page sent successfully"));
            } catch (Exception e) {
                runOnUiThread(() -> appendLog("❌ Test failed: " + e.getMessage()));
            }
        }).start();
    }

    /**
     * Both fields must be non-empty, and either gap logs an error and returns before anything is
     * saved or started. The values are written to relay_config before the service is launched,
     * with startForegroundService on API 26 and later and startService below that.
     */
    private void startRelay() {
        String tenantId = storeIdInput.getText().toString().trim();
        String address = printerAddressInput.getText().toString().trim();

        if (tenantId.isEmpty()) {
            appendLog("ERROR: Enter your Store ID first (copy from POS settings)");
            return;
        }
        if (address.isEmpty()) {
            appendLog("ERROR: Enter a printer address first");
            return;
        }

        SharedPreferences prefs = getSharedPreferences("relay_config", MODE_PRIVATE);
        prefs.edit()
            .putString("tenant_id", tenantId)
            .putString("printer_address", address)
            .apply();

        Intent intent = new Intent(this, PrintRelayService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }

        // The UI switches to running as soon as the start call returns, without waiting for the
        // service to report back.
        isRunning = true;
        btnToggle.setText("STOP RELAY");
        btnToggle.setBackgroundTintList(ColorStateList.valueOf(0xFF333333));
        statusBadge.setText("RUNNING");
        statusBadge.setBackgroundColor(0xFF4CAF50);
        appendLog("Relay started → " + address);
    }

    /**
     * Stops the service and resets the toggle and badge to stopped whether or not the service was
     * running.
     */
    private void stopRelay() {
        Intent intent = new Intent(this, PrintRelayService.class);
        stopService(intent);

        isRunning = false;
        btnToggle.setText("START RELAY");
        btnToggle.setBackgroundTintList(ColorStateList.valueOf(0xFFFF3355));
        statusBadge.setText("STOPPED");
        statusBadge.setBackgroundColor(0xFF999999);
        appendLog("Relay stopped");
    }

    /**
     * On API 31 and later without BLUETOOTH_CONNECT, this requests permissions and returns.
     * onRequestPermissionsResult calls it again once access is granted, so the picker then opens.
     */
    private void showBluetoothPicker() {
        // Android 12+ (API 31) requires BLUETOOTH_CONNECT at runtime
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT)
                    != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Requesting Bluetooth permission...", Toast.LENGTH_SHORT).show();
                ActivityCompat.requestPermissions(this,
                    new String[]{ Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN },
                    BT_PERMISSION_REQUEST);
                return;
            }
        }

        // A null adapter means the device has no Bluetooth, and a disabled adapter gets its own
        // dialog. Neither case reaches the device list.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            new AlertDialog.Builder(this)
                .setTitle("Bluetooth not available")
                .setMessage("This device does not support Bluetooth.")
                .setPositiveButton("OK", null)
                .show();
            return;
        }

        if (!adapter.isEnabled()) {
            new AlertDialog.Builder(this)
                .setTitle("Bluetooth is off")
                .setMessage("Turn on Bluetooth in Android settings, then try again.")
                .setPositiveButton("OK", null)
                .show();
            return;
        }

        try {
            // A SecurityException from listing paired devices goes to the permission dialog below
            // rather than the generic error dialog.
            List<String> devices = BluetoothPrinter.listPairedDevices();
            if (devices.isEmpty()) {
                new AlertDialog.Builder(this)
                    .setTitle("No paired printers")
                    .setMessage("Pair your printer in Android → Settings → Bluetooth first, then return here and tap Select Bluetooth Printer again.")
                    .setPositiveButton("OK", null)
                    .show();
                return;
            }

            String[] items = devices.toArray(new String[0]);
            new AlertDialog.Builder(this)
                .setTitle("Select Bluetooth Printer (" + items.length + " paired)")
                .setItems(items, (dialog, which) -> {
                    String selected = items[which];
                    // Device name format: "CMPM6 (AA:BB:CC:DD:EE:FF)" → extract address
                    String address;
                    // Uses the last pair of parentheses, so in "Desk (X1)" parenStart is 5 and
                    // parenEnd 8, giving X1. parenStart must be above 0, so an entry that starts
                    // with '(' or has no parentheses is used whole.
                    int parenStart = selected.lastIndexOf("(");
                    int parenEnd = selected.lastIndexOf(")");
                    if (parenStart > 0 && parenEnd > parenStart) {
                        address = selected.substring(parenStart + 1, parenEnd);
                    } else {
                        address = selected;
                    }
                    // Only fills the field, and nothing is saved until startRelay runs.
                    printerAddressInput.setText(address);
                    appendLog("Selected: " + selected);
                })
                .setNegativeButton("Cancel", null)
                .show();
        } catch (SecurityException e) {
            new AlertDialog.Builder(this)
                .setTitle("Bluetooth permission denied")
                .setMessage("Go to Settings → Apps → Posso Print Relay → Permissions and enable Nearby devices.")
                .setPositiveButton("OK", null)
                .show();
        } catch (Exception e) {
            new AlertDialog.Builder(this)
                .setTitle("Bluetooth error")
                .setMessage(e.getClass().getSimpleName() + ": " + e.getMessage())
                .setPositiveButton("OK", null)
                .show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == BT_PERMISSION_REQUEST) {
            // Only the first result decides, which is BLUETOOTH_CONNECT in the array sent by
            // showBluetoothPicker. An empty result array counts as denied.
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if (granted) {
                showBluetoothPicker();
            } else {
                appendLog("Bluetooth permission denied");
            }
        }
    }

    private void appendLog(String message) {
        String time = timeFormat.format(new Date());
        String line = time + "  " + message + "\n";

        // Cap log buffer
        logLineCount++;
        if (logLineCount > MAX_LOG_LINES) {
            int firstNewline = logBuffer.indexOf("\n");
            if (firstNewline >= 0) {
                logBuffer.delete(0, firstNewline + 1);
            }
        }
        logBuffer.append(line);

        logText.setText(logBuffer.toString());
        // Posting delays the scroll until the new text is laid out, so it reaches the real bottom.
        logScroll.post(() -> logScroll.fullScroll(ScrollView.FOCUS_DOWN));
    }

    @Override
    protected void onDestroy() {
        // Clears the static callback so the service stops writing into this destroyed activity's
        // views. A recreated activity installs its own callback in onCreate.
        PrintRelayService.setLogCallback(null);
        super.onDestroy();
    }
}
