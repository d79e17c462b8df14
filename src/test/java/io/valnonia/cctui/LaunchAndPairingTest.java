/*
 * Robolectric tests for how the app starts and how pairing links reach it. A launch starts the
 * transport service, and a link can arrive in the launch intent, in a later VIEW intent or from a
 * QR scan. The test reads back each native call the app made through NativeHalf.next with the
 * call's name, then checks that call's arguments. setUp runs before every test and clears
 * NativeHalf. It also sets the native library folder, from which the executable path is built.
 * tearDown removes the scanner picture property so that a picture from one test never reaches the
 * next.
 */
package io.valnonia.cctui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import io.valnonia.stubs.NativeHalf;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class LaunchAndPairingTest {
  private static final String NATIVE_LIBRARY_DIR = "/data/app/io.valnonia.cctui/lib/arm64";

  @Before
  public void setUp() {
    NativeHalf.clear();
    // Android sets the native library folder at install; Robolectric leaves it null.
    RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir =
        NATIVE_LIBRARY_DIR;
  }

  @After
  public void tearDown() {
    System.clearProperty("cctui.scanner.image");
  }

  @Test
  public void launchRunsTheTransportInTheForegroundUntilDestroyed() throws Exception {
    final CctuiActivity activity = launch(
        new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).get();
    // The executable path is the library folder from setUp plus libgraf_exec.so, so that folder
    // must be set before launch.
    assertEquals(NATIVE_LIBRARY_DIR + "/libgraf_exec.so", activity.grafExecutablePath());
    // The activity only asks for the service. Robolectric records the intent, and the test builds
    // and starts the service from that intent itself.
    final Intent started = shadowOf(activity.getApplication()).getNextStartedService();
    final ServiceController<CctuiTransportService> controller =
        Robolectric.buildService(CctuiTransportService.class, started).create().startCommand(0, 1);
    final CctuiTransportService service = controller.get();

    // The nativeStart arguments are read by position. Index 0 is the companion folder under files,
    // 1 is a fresh cache folder named cctui- plus 12 hex digits, 2 is the executable path and 4 is
    // the transport's base URL.
    final String[] start = NativeHalf.next("nativeStart");
    assertEquals(service.getFilesDir() + "/companion", start[0]);
    assertTrue(new File(start[0]).isDirectory());
    assertTrue(start[1].matches(service.getCacheDir() + "/cctui-[0-9a-f]{12}"));
    assertTrue(new File(start[1]).isDirectory());
    assertEquals(NATIVE_LIBRARY_DIR + "/libgraf_exec.so", start[2]);
    // This makes a real HTTP request to the given URL. Any positive status passes, because the
    // test only shows that a server answers there.
    final HttpURLConnection connection =
        (HttpURLConnection) new URL(start[4] + "/api/stt").openConnection();
    assertTrue(connection.getResponseCode() > 0);
    // The foreground notification is the one posted under id 4700, so a later post to that id
    // changes what the running service shows.
    assertEquals(shadowOf(service).getLastForegroundNotification(), notification(service));
    assertEquals("Connected sessions remain available",
        notification(service).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    controller.destroy();
    // After destroy, the test expects a recorded nativeStop call.
    NativeHalf.next("nativeStop");
  }

  @Test
  public void notificationTellsWhenTheTransportCouldNotStart() throws Exception {
    // A plain file where the companion folder belongs keeps the folder from being made, so the
    // transport cannot start.
    final File blocked = new File(RuntimeEnvironment.getApplication().getFilesDir(), "companion");
    assertTrue(blocked.createNewFile());
    final CctuiTransportService service =
        Robolectric.buildService(CctuiTransportService.class).create().get();
    String text = "";
    // The failure text arrives later, from off the test thread. The loop polls up to 100 times at
    // 50 ms, about five seconds, until the text starts with "Open".
    for (int tries = 0; tries < 100 && !text.startsWith("Open"); ++tries) {
      Thread.sleep(50);
      text = notification(service).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }
    assertEquals("Open CCTUI to restore the secure connection", text);
  }

  @Test
  public void pairingLinkAtLaunchIsKeptOnceAndLaterLinksReachTheNativeHalf() throws Exception {
    final ActivityController<CctuiActivity> controller = launch(view("cctui://pair/first"));
    assertEquals("cctui://pair/first", controller.get().takePendingPairingUri());
    // A link that came at launch is handed out once: the second take gives an empty string.
    assertEquals("", controller.get().takePendingPairingUri());
    // Once the activity runs, a new link goes straight to nativeOnPairingUri instead of being
    // held.
    controller.newIntent(view("cctui://pair/second"));
    assertEquals("cctui://pair/second", NativeHalf.next("nativeOnPairingUri")[0]);
  }

  @Test
  public void linksThatBreakThePairingRulesAreRefused() throws Exception {
    assertEquals("", launch(view("cctui://other/token")).get().takePendingPairingUri());
    final ActivityController<CctuiActivity> controller = launch(view("cctui://pair/kept"));
    // Each link breaks one rule. They are, in order: a different scheme, a different host, a
    // query, a port, an empty path, two path segments, user info and a fragment. The kept launch
    // link must survive them all.
    for (final String link : new String[] {"https://pair/token", "cctui://other/token",
        "cctui://pair/token?next=1", "cctui://pair:4700/token", "cctui://pair/",
        "cctui://pair/a/b", "cctui://user@pair/token", "cctui://pair/token#part"}) {
      controller.newIntent(view(link));
      assertEquals(link, "That QR code is not a CCTUI pairing invitation",
          NativeHalf.next("nativeOnScannerError")[0]);
    }
    assertEquals("cctui://pair/kept", controller.get().takePendingPairingUri());
  }

  @Test
  public void scannedPairingLinkIsAccepted() throws Exception {
    final CctuiActivity activity = launch(new Intent(Intent.ACTION_MAIN)).get();
    // A scanned link is both sent to nativeOnPairingUri and held for takePendingPairingUri.
    scan(activity, qrPicture("cctui://pair/scanned"));
    assertEquals("cctui://pair/scanned", NativeHalf.next("nativeOnPairingUri")[0]);
    assertEquals("cctui://pair/scanned", activity.takePendingPairingUri());
  }

  @Test
  public void scansOfOtherCodesNoCodeOrNoCameraReportErrors() throws Exception {
    final CctuiActivity activity = launch(new Intent(Intent.ACTION_MAIN)).get();
    scan(activity, qrPicture("https://example.com/pair/token"));
    assertEquals("That QR code is not a CCTUI pairing invitation",
        NativeHalf.next("nativeOnScannerError")[0]);
    final File blank = File.createTempFile("blank", ".png");
    ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "png", blank);
    scan(activity, blank);
    assertEquals("QR scanning cancelled", NativeHalf.next("nativeOnScannerError")[0]);
    scan(activity, new File("missing.png"));
    assertEquals("QR scanner is unavailable. You can paste the pairing link instead.",
        NativeHalf.next("nativeOnScannerError")[0]);
  }

  private static ActivityController<CctuiActivity> launch(Intent intent) {
    return Robolectric.buildActivity(CctuiActivity.class, intent).setup();
  }

  private static Intent view(String link) {
    return new Intent(Intent.ACTION_VIEW, Uri.parse(link));
  }

  private static Notification notification(CctuiTransportService service) {
    return shadowOf(service.getSystemService(NotificationManager.class)).getNotification(4700);
  }

  /** The camera of the scanner's stand-in sees this picture. */
  private static void scan(CctuiActivity activity, File picture) {
    System.setProperty("cctui.scanner.image", picture.getPath());
    activity.startQrScanner();
    // Idling the main looper runs the scan task's listeners, which report the result.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static File qrPicture(String text) throws Exception {
    final BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
    final BufferedImage picture = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
    for (int y = 0; y < 200; ++y) {
      for (int x = 0; x < 200; ++x) {
        // A set module becomes a black pixel and a clear one white, giving a 200 by 200 picture
        // that ZXing can read back.
        picture.setRGB(x, y, code.get(x, y) ? 0x000000 : 0xffffff);
      }
    }
    final File file = File.createTempFile("code", ".png");
    ImageIO.write(picture, "png", file);
    return file;
  }
}
