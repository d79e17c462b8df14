package io.valnonia.cctui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;

import io.valnonia.stubs.NativeHalf;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in Robolectric as Android does, from the launcher or, with -Dcctui.link, from a
 * VIEW intent carrying that link, and prints what the native half's stand-in receives and asks.
 * Not part of the test run: mvn -q test -Dtest=CctuiStart [-Dcctui.link=cctui://pair/TOKEN]
 */
@RunWith(RobolectricTestRunner.class)
public class CctuiStart {
  @Test
  public void start() throws Exception {
    final String link = System.getProperty("cctui.link");
    final Intent intent = link == null
        ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    final CctuiActivity activity =
        Robolectric.buildActivity(CctuiActivity.class, intent).setup().get();
    // Android sets the native library folder at install; Robolectric leaves it null.
    activity.getApplicationInfo().nativeLibraryDir =
        new File(activity.getApplicationInfo().dataDir, "lib").getPath();
    final CctuiTransportService service = Robolectric.buildService(CctuiTransportService.class,
        shadowOf(activity.getApplication()).getNextStartedService()).create().startCommand(0, 1).get();
    System.out.println("transport: " + NativeHalf.next("nativeStart")[4]);
    final Notification notification =
        shadowOf(service.getSystemService(NotificationManager.class)).getNotification(4700);
    System.out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    System.out.println("takePendingPairingUri: " + activity.takePendingPairingUri());
    System.out.println("grafExecutablePath: " + activity.grafExecutablePath());
  }
}
