/*
 * Runs a foreground Android service that loads a native bridge library and starts a native
 * transport on a background thread, with an ongoing notification whose text reports how start-up
 * went. onCreate creates the notification channel, enters the foreground, then queues
 * startTransport. startTransport prepares a private data directory and a cache runtime directory,
 * then passes both, plus the path of a bundled executable, to nativeStart. A failure or an empty
 * result only changes the notification text. onDestroy calls nativeStop only once a static flag
 * shows the library is loaded.
 */
package io.valnonia.cctui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Private foreground owner for paired machine connections and detached sessions. */
public final class CctuiTransportService extends Service {
    private static final String CHANNEL_ID = "cctui-transport";
    private static final int NOTIFICATION_ID = 4700;
    private static final String LOG_TAG = "CctuiTransport";
    /**
     * Set by ensureNativeLoaded and read by onDestroy, so nativeStop is never called before its
     * library has been loaded.
     */
    private static volatile boolean nativeLoaded = false;

    /**
     * A single thread keeps native start-up off the main thread and runs queued starts one at a
     * time.
     */
    private final ExecutorService transportExecutor = Executors.newSingleThreadExecutor();

    /**
     * startForegroundService requires the service to call startForeground soon after creation,
     * which onCreate does.
     */
    public static void start(Context context) {
        ContextCompat.startForegroundService(
            context,
            new Intent(context, CctuiTransportService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();
        startForeground(
            NOTIFICATION_ID,
            notification("Connected sessions remain available"));
        // The work is queued only after startForeground, so the foreground deadline is met even if
        // the native start is slow.
        transportExecutor.execute(this::startTransport);
    }

    private void startTransport() {
        try {
            ensureNativeLoaded();
            File dataDirectory = new File(getFilesDir(), "companion");
            // The folder name is "cctui-" plus 12 hex characters from runtimeKey, so it stays
            // stable for the same data path.
            File runtimeDirectory =
                new File(getCacheDir(), "cctui-" + runtimeKey(dataDirectory.getAbsolutePath()));
            // mkdirs returns false when the folder already exists, so isDirectory separates that
            // case from a real failure.
            if (!dataDirectory.mkdirs() && !dataDirectory.isDirectory()) {
                throw new IllegalStateException("private data directory unavailable");
            }
            if (!runtimeDirectory.mkdirs() && !runtimeDirectory.isDirectory()) {
                throw new IllegalStateException("private runtime directory unavailable");
            }
            String executablePath =
                getApplicationInfo().nativeLibraryDir + "/libgraf_exec.so";
            String url = nativeStart(
                dataDirectory.getAbsolutePath(),
                runtimeDirectory.getAbsolutePath(),
                executablePath,
                "");
            // A null or empty URL does not stop the service; only the notification text changes.
            if (url == null || url.isEmpty()) {
                updateNotification("Waiting to restore the secure connection");
            }
        } catch (Throwable error) {
            Log.e(LOG_TAG, "Secure companion transport failed to start", error);
            updateNotification("Open CCTUI to restore the secure connection");
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is ignored; START_STICKY asks the system to recreate the service after it is
        // killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        transportExecutor.shutdownNow();
        if (nativeLoaded) {
            nativeStop();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Synchronized so that concurrent callers load the library once.
     */
    private static synchronized void ensureNativeLoaded() {
        if (nativeLoaded) {
            return;
        }
        System.loadLibrary("cctui_appbridge");
        nativeLoaded = true;
    }

    private void createNotificationChannel() {
        // Notification channels exist only from API 26; older versions use the builder without a
        // channel.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID,
            "CCTUI connections",
            NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("Keeps paired machine connections and detached sessions available");
        getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    private Notification notification(String text) {
        Intent open = new Intent(this, CctuiActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_UPDATE_CURRENT refreshes the existing pending intent when the notification is
        // rebuilt.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent content = PendingIntent.getActivity(this, 0, open, flags);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(this, CHANNEL_ID)
            : new Notification.Builder(this);
        return builder
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle("CCTUI Companion")
            .setContentText(text)
            .setContentIntent(content)
            .setOngoing(true)
            .setCategory(Notification.CATEGORY_SERVICE)
            .build();
    }

    private void updateNotification(String text) {
        // Reusing NOTIFICATION_ID replaces the foreground notification in place instead of adding
        // a second one.
        getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, notification(text));
    }

    private static String runtimeKey(String value) throws Exception {
        byte[] digest =
            MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
        StringBuilder result = new StringBuilder(12);
        // Six digest bytes give 12 hex characters; a negative byte such as -1 is formatted as
        // "ff".
        for (int index = 0; index < 6; ++index)
            result.append(String.format("%02x", digest[index]));
        return result.toString();
    }

    private static native String nativeStart(
        String dataDirectory, String runtimeDirectory, String graphicsExecutablePath, String marker);
    private static native void nativeStop();
}
