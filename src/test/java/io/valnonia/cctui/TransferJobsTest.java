/*
 * Robolectric tests for the transfers the activity runs against the transport: gallery sync,
 * picked files, camera captures, voice transcription and downloads. setUp registers TestMediaStore
 * as MediaStore, starts the activity, then creates the service from the intent the activity sent.
 * It takes the transport URL from the nativeStart arguments. Uploads land under the companion
 * folder as machine/session/name, and the tests read them there through machine. Each job reports
 * as JSON in the first argument of a named native callback, which result parses. tearDown destroys
 * the service, stops any fake server and clears the microphone property.
 */
package io.valnonia.cctui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpServer;

import io.valnonia.stubs.NativeHalf;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class TransferJobsTest {
  private TestMediaStore media;
  private CctuiActivity activity;
  private ServiceController<CctuiTransportService> service;
  private String serverUrl;
  /**
   * This is the folder where the transport keeps uploads for machine "laptop". A path such as
   * main/one.jpg resolves under it.
   */
  private File machine;
  /**
   * This is set only by fakeServer, and tearDown stops it when present.
   */
  private HttpServer fake;

  @Before
  public void setUp() throws Exception {
    NativeHalf.clear();
    // Registering under the authority "media" makes resolver calls on MediaStore URIs reach this
    // provider.
    media = Robolectric.setupContentProvider(TestMediaStore.class, "media");
    activity = Robolectric.buildActivity(CctuiActivity.class).setup().get();
    // create alone starts the transport, since the next line reads its nativeStart call without
    // any startCommand.
    service = Robolectric.buildService(CctuiTransportService.class,
        shadowOf(activity.getApplication()).getNextStartedService()).create();
    serverUrl = NativeHalf.next("nativeStart")[4];
    machine = new File(service.get().getFilesDir(), "companion/machines/laptop");
  }

  @After
  public void tearDown() {
    service.destroy();
    if (fake != null) {
      fake.stop(0);
    }
    System.clearProperty("cctui.microphone.audio");
  }

  @Test
  public void gallerySyncUploadsEachImageAndVideoOnce() throws Exception {
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
        Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
    media.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "one.jpg", "image/jpeg", bytes("one"));
    media.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "two.png", "image/png", bytes("two"));
    media.add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "clip.mp4", "video/mp4", bytes("clip"));
    // The arguments are the server, machine, session and attach flag, and the result echoes the
    // flag.
    activity.startGallerySync(serverUrl, "laptop", "main", true);
    final JSONObject first = result("nativeOnGallerySyncFinished");
    assertEquals(3, first.getInt("uploaded"));
    assertEquals(0, first.getInt("skipped"));
    assertTrue(first.getBoolean("attach"));
    final JSONArray paths = first.getJSONArray("paths");
    final String[] names = {"one.jpg", "two.png", "clip.mp4"};
    for (int index = 0; index < names.length; ++index) {
      assertEquals("main/" + names[index], paths.getString(index));
      // Each file holds the bytes of its name's stem, so one.jpg holds "one".
      assertArrayEquals(bytes(names[index].substring(0, names[index].indexOf('.'))),
          Files.readAllBytes(new File(machine, paths.getString(index)).toPath()));
    }
    // A second sync of unchanged media uploads nothing and counts all three as skipped.
    activity.startGallerySync(serverUrl, "laptop", "main", false);
    final JSONObject second = result("nativeOnGallerySyncFinished");
    assertEquals(0, second.getInt("uploaded"));
    assertEquals(3, second.getInt("skipped"));
    assertEquals(0, second.getJSONArray("paths").length());
  }

  @Test
  public void gallerySyncRefusesASecondSyncAndReportsADeniedPermission() throws Exception {
    activity.startGallerySync(serverUrl, "laptop", "main", true);
    // No permission was granted, so the first sync waits on the permission request and this second
    // call is refused at once.
    activity.startGallerySync(serverUrl, "laptop", "main", true);
    assertEquals("A gallery sync is already in progress",
        result("nativeOnGallerySyncFinished").getString("error"));
    // Denying the pending request ends the first sync with the permission error.
    denyRequestedPermissions();
    assertEquals("Gallery permission was not granted",
        result("nativeOnGallerySyncFinished").getString("error"));
  }

  @Test
  public void pickedFilesAreUploaded() throws Exception {
    final Uri notes = media.add(MediaStore.Files.getContentUri("external"), "notes.txt",
        "text/plain", bytes("notes"));
    final Uri report = media.add(MediaStore.Files.getContentUri("external"), "report.pdf",
        "application/pdf", bytes("report"));
    activity.startMediaPicker(serverUrl, "file-picker", "laptop", "main", false);
    final Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
    // ClipData with two URIs plays a picker returning several documents, and their paths come back
    // in that order.
    final ClipData chosen = ClipData.newRawUri("", notes);
    chosen.addItem(new ClipData.Item(report));
    final Intent data = new Intent();
    data.setClipData(chosen);
    shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, data);
    final JSONObject summary = result("nativeOnMediaTransferFinished");
    // org.json writes a slash as \/ when it makes the array's text.
    assertEquals("[\"main\\/notes.txt\",\"main\\/report.pdf\"]",
        summary.getJSONArray("paths").toString());
    assertEquals(2, summary.getInt("uploaded"));
    assertFalse(summary.getBoolean("attach"));
    assertArrayEquals(bytes("report"),
        Files.readAllBytes(new File(machine, "main/report.pdf").toPath()));
  }

  @Test
  public void cameraCaptureIsPublishedAndUploaded() throws Exception {
    activity.startMediaPicker(serverUrl, "camera-image-picker", "laptop", "main", true);
    final Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
    // The app creates the output item before opening the camera. The test then writes the photo
    // into it, as a camera app would.
    final Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
    try (OutputStream picture = activity.getContentResolver().openOutputStream(output)) {
      picture.write(bytes("photo"));
    }
    shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
    final String path = result("nativeOnMediaTransferFinished").getJSONArray("paths").getString(0);
    assertTrue(path.matches("main/cctui-camera-[0-9]+\\.jpg"));
    assertArrayEquals(bytes("photo"), Files.readAllBytes(new File(machine, path).toPath()));
    // After the upload, the item is published with IS_PENDING set to 0.
    assertEquals(0, (int) media.row(output).getAsInteger(MediaStore.MediaColumns.IS_PENDING));
  }

  @Test
  public void pickerFailuresAreReported() throws Exception {
    activity.startMediaPicker(serverUrl, "contacts-picker", "laptop", "main", true);
    assertEquals("Unsupported media picker",
        result("nativeOnMediaTransferFinished").getString("error"));

    // The open camera-video picker makes the file-picker request fail. Cancelling that camera then
    // reports "Selection cancelled" and removes its output row.
    activity.startMediaPicker(serverUrl, "camera-video-picker", "laptop", "main", true);
    activity.startMediaPicker(serverUrl, "file-picker", "laptop", "main", true);
    assertEquals("Another media picker is already open",
        result("nativeOnMediaTransferFinished").getString("error"));
    final Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
    final Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
    shadowOf(activity).receiveResult(camera, Activity.RESULT_CANCELED, null);
    assertEquals("Selection cancelled", result("nativeOnMediaTransferFinished").getString("error"));
    assertNull(media.row(output));

    final Uri empty = media.add(MediaStore.Files.getContentUri("external"), "empty.txt",
        "text/plain", new byte[0]);
    // A zero-byte file is refused for its size.
    pick(serverUrl, empty);
    assertEquals("Selected file has an invalid size",
        result("nativeOnMediaTransferFinished").getString("error"));

    final Uri large = media.add(MediaStore.Files.getContentUri("external"), "large.bin",
        "application/octet-stream", bytes("large"));
    // The fake answers 413 with an error body, and the app reports that body's error text.
    pick(fakeServer(413, "{\"error\":\"The file is too large\"}", 0), large);
    assertEquals("The file is too large",
        result("nativeOnMediaTransferFinished").getString("error"));
  }

  @Test
  public void voiceIsRecordedAndTranscribed() throws Exception {
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    final File audio = File.createTempFile("voice", ".m4a");
    // A 1234-byte file is set as the microphone audio. Transcription must report the same byte
    // count and the language "de".
    Files.write(audio.toPath(), new byte[1234]);
    System.setProperty("cctui.microphone.audio", audio.getPath());
    activity.startVoiceRecording(serverUrl, "laptop", "de");
    assertEquals("recording", result("nativeOnVoiceEvent").getString("state"));
    activity.stopVoiceRecording(false);
    assertEquals("transcribing", result("nativeOnVoiceEvent").getString("state"));
    final JSONObject transcript = result("nativeOnVoiceEvent");
    assertEquals("transcript", transcript.getString("state"));
    assertEquals(1234, transcript.getInt("bytes"));
    assertEquals("de", transcript.getString("language"));
  }

  @Test
  public void voiceCancelSilenceAndDenialAreReported() throws Exception {
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    activity.startVoiceRecording(serverUrl, "laptop", null);
    assertEquals("recording", result("nativeOnVoiceEvent").getString("state"));
    activity.stopVoiceRecording(true);
    // Cancelling reports exactly {"state":"cancelled"}, with no error, and leaves the voice cache
    // folder empty.
    assertEquals("{\"state\":\"cancelled\"}", NativeHalf.next("nativeOnVoiceEvent")[0]);
    assertEquals(0, new File(activity.getCacheDir(), "voice").list().length);

    activity.startVoiceRecording(serverUrl, "laptop", "en");
    // No audio property is set here. The recording event still comes first, and then stopping
    // reports the recording as too short.
    activity.stopVoiceRecording(false);
    assertEquals("recording", result("nativeOnVoiceEvent").getString("state"));
    assertEquals("The recording was too short", result("nativeOnVoiceEvent").getString("error"));

    shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
    activity.startVoiceRecording(serverUrl, "laptop", "en");
    // The denied microphone ends with an error that also sets settings to true.
    denyRequestedPermissions();
    assertEquals("{\"state\":\"error\",\"error\":\"Microphone permission was not granted\","
        + "\"settings\":true}", NativeHalf.next("nativeOnVoiceEvent")[0]);
  }

  @Test
  public void downloadIsSavedToDownloads() throws Exception {
    Files.createDirectories(new File(machine, "docs").toPath());
    Files.write(new File(machine, "docs/report.txt").toPath(), bytes("quarterly report"));
    // The path is URL-encoded, as docs%2Freport.txt, and the transport decodes it back to
    // docs/report.txt under the machine.
    activity.startDownload(serverUrl + "/api/files/download?machine=laptop&path=docs%2Freport.txt");
    assertEquals("Saved report.txt to Downloads/CCTUI", NativeHalf.next("nativeOnTransferNotice")[0]);
    final Uri saved = Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "1");
    // The row's relative path is Download/CCTUI, while the notice says Downloads/CCTUI.
    assertEquals("Download/CCTUI", media.row(saved).getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
    assertEquals(0, (int) media.row(saved).getAsInteger(MediaStore.MediaColumns.IS_PENDING));
    assertArrayEquals(bytes("quarterly report"), media.content(saved));
  }

  @Test
  public void downloadFailuresAreReportedAndLeaveNoDownload() throws Exception {
    activity.startDownload(serverUrl + "/api/files/download?machine=laptop&path=missing.txt");
    // The transport answers 404, and its error text becomes the notice.
    assertEquals("No such file on the machine", NativeHalf.next("nativeOnTransferNotice")[0]);
    // The length 4 matches the body "body", so only the digest "00" fails.
    activity.startDownload(fakeServer(200, "body", 4) + "/download?path=a.txt");
    assertEquals("Downloaded file digest mismatch", NativeHalf.next("nativeOnTransferNotice")[0]);
    // The fake field is about to be replaced, so the first fake server is stopped here.
    fake.stop(0);
    // A length of 0 sends the body chunked, without Content-Length, and the app reports the length
    // as invalid.
    activity.startDownload(fakeServer(200, "body", 0) + "/download?path=a.txt");
    assertEquals("Invalid host file length", NativeHalf.next("nativeOnTransferNotice")[0]);
    // None of the failed downloads may leave a row in Downloads.
    try (Cursor downloads = activity.getContentResolver().query(
        MediaStore.Downloads.EXTERNAL_CONTENT_URI, new String[] {"_id"}, null, null, null)) {
      assertEquals(0, downloads.getCount());
    }
  }

  private void pick(String server, Uri item) {
    activity.startMediaPicker(server, "file-picker", "laptop", "main", true);
    // A single item comes back through setData rather than ClipData.
    shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
        Activity.RESULT_OK, new Intent().setData(item));
  }

  /**
   * A few-line server that answers every request with this status and body, and a wrong digest;
   * a length of 0 sends the body chunked, with no length.
   */
  private String fakeServer(int status, String body, long length) throws Exception {
    // Port 0 lets the system pick a free loopback port, which the returned URL then carries.
    fake = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    fake.createContext("/", exchange -> {
      // The request body is read in full before answering, so an upload's writes finish.
      exchange.getRequestBody().readAllBytes();
      // "00" can never equal a SHA-256 digest in hex.
      exchange.getResponseHeaders().set("X-CCTUI-SHA256", "00");
      // HttpServer takes a positive length as the exact Content-Length and 0 as chunked.
      exchange.sendResponseHeaders(status, length);
      try (OutputStream output = exchange.getResponseBody()) {
        output.write(bytes(body));
      }
    });
    fake.start();
    return "http://127.0.0.1:" + fake.getAddress().getPort();
  }

  private static JSONObject result(String call) throws Exception {
    return new JSONObject(NativeHalf.next(call)[0]);
  }

  private static byte[] bytes(String text) {
    return text.getBytes(StandardCharsets.UTF_8);
  }

  /** Plays the permission dialog: every permission of the last request is denied. */
  private void denyRequestedPermissions() {
    final ShadowActivity.PermissionsRequest request =
        shadowOf(activity).getLastRequestedPermission();
    final int[] results = new int[request.requestedPermissions.length];
    Arrays.fill(results, PackageManager.PERMISSION_DENIED);
    // This calls the result handler directly, with the last request's code and every permission
    // denied.
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
  }
}
