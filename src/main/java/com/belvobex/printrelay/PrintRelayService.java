/*
 * Runs as a started foreground service that reads the store id and printer address from the
 * relay_config preferences once. A background thread then polls SupabaseClient for that store's
 * pending jobs every five seconds. It converts each job's content with EscPosConverter, sends it
 * through PrinterManager and marks it printed. Log lines are posted to the main thread and handed
 * to whichever callback setLogCallback last set. onDestroy clears running and interrupts the
 * thread, which ends the loop at its next check or sleep.
 */
package com.belvobex.printrelay;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import org.json.JSONArray;
import org.json.JSONObject;

// Foreground service: polls Supabase for the store's pending jobs and prints them to the saved printer
public class PrintRelayService extends Service {

    public interface LogCallback {
        void onLog(String message);
    }

    private static final String CHANNEL_ID = "print_relay";
    private static final int NOTIFICATION_ID = 1;
    private static final long POLL_INTERVAL_MS = 5000;

    /**
     * Read inside the runnable that log posts to the main thread; volatile so a callback set from
     * another thread is seen there.
     */
    private static volatile LogCallback logCallback;
    static volatile boolean active;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Written by onDestroy on the main thread and read by the poll thread, so it must be volatile
     * for the loop to see the stop.
     */
    private volatile boolean running;
    private Thread pollThread;

    public static void setLogCallback(LogCallback callback) {
        logCallback = callback;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on every start command before anything else, because a service started as a
        // foreground service must call startForeground promptly or the system stops it.
        startForeground(NOTIFICATION_ID, buildNotification());
        active = true;
        // Only the first start creates the thread. Later starts, including a sticky restart with a
        // null intent, only refresh the notification, so settings saved after that take effect
        // only once the service is destroyed and started again.
        if (pollThread == null) {
            SharedPreferences prefs = getSharedPreferences("relay_config", MODE_PRIVATE);
            // Missing preferences become empty strings and are passed on unchanged. An empty
            // address fails the IPv4 match in PrinterManager and goes to the Bluetooth lookup.
            String tenantId = prefs.getString("tenant_id", "");
            String address = prefs.getString("printer_address", "");
            running = true;
            pollThread = new Thread(() -> pollLoop(tenantId, address));
            pollThread.start();
        }
        return START_STICKY;
    }

    private void pollLoop(String tenantId, String address) {
        SupabaseClient supabase = new SupabaseClient();
        log("Polling jobs for store " + tenantId);
        while (running) {
            try {
                JSONArray jobs = supabase.fetchPendingJobs(tenantId);
                // The running check stops a batch part-way when the service is destroyed, and the
                // unprinted jobs stay pending for the next start.
                for (int i = 0; i < jobs.length() && running; i++) {
                    JSONObject job = jobs.getJSONObject(i);
                    String id = job.getString("id");
                    try {
                        // The job is printed before it is marked. If markPrinted fails after a
                        // successful print, the job stays pending and is printed again on the next
                        // poll.
                        PrinterManager.print(address, EscPosConverter.convert(job.getString("content")));
                        supabase.markPrinted(id);
                        log("✅ Printed job " + id);
                    } catch (Exception e) {
                        log("❌ Job " + id + " failed: " + e.getMessage());
                    }
                }
            } catch (Exception e) {
                // A failed fetch is logged and the loop carries on after the usual sleep.
                log("Poll error: " + e.getMessage());
            }
            try {
                Thread.sleep(POLL_INTERVAL_MS);
            } catch (InterruptedException e) {
                // Leaves at once when onDestroy interrupts the sleep, instead of waiting out the
                // remaining interval.
                break;
            }
        }
    }

    private void log(String message) {
        mainHandler.post(() -> {
            // The callback is read when the runnable runs, so one cleared in the meantime is not
            // called.
            LogCallback callback = logCallback;
            if (callback != null) callback.onLog(message);
        });
    }

    private Notification buildNotification() {
        // Notification channels exist only from API 26. Creating a channel with an existing id
        // again does not fail, so this may run on every start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Print relay", NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        return new NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.app_name))
            .setContentText("Relaying print jobs")
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setOngoing(true)
            .build();
    }

    @Override
    public void onDestroy() {
        running = false;
        active = false;
        if (pollThread != null) pollThread.interrupt();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started and stopped.
        return null;
    }
}
