/*
 * Connects a native UI, hosted by a Qt activity, to Android features: pairing links from VIEW
 * intents or QR scans, gallery sync, file and camera picking, voice recording with remote
 * transcription, and verified downloads. Public methods start work and return at once. They run
 * checks on the UI thread and queue network transfers on one background thread, which runs them
 * one after another. Results go back through the native callbacks at the end of the class as JSON
 * strings or plain messages. The pending fields hold at most one outstanding gallery, media or
 * voice request each. A request is set when it starts and cleared before or as its result is
 * reported.
 */
package io.valnonia.cctui;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.mlkit.vision.codescanner.GmsBarcodeScanner;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.qtproject.qt.android.bindings.QtActivity;

/**
 * The public methods take only strings and booleans. They report their outcomes only through the
 * six native callbacks, never through return values, apart from the two getters.
 */
public final class CctuiActivity extends QtActivity {
  /**
   * The three request codes let the shared permission and activity-result callbacks tell the
   * voice, gallery and picker flows apart.
   */
  private static final int GALLERY_PERMISSION_REQUEST = 4701;
  private static final int MEDIA_PICK_REQUEST = 4702;
  private static final int VOICE_PERMISSION_REQUEST = 4703;
  /**
   * 2 GiB, which is 2147483648 bytes. Gallery items, picked files and downloads must have a size
   * in the range from 1 byte to this limit, or they are rejected.
   */
  private static final long MAX_TRANSFER_BYTES = 2L * 1024L * 1024L * 1024L;
  /**
   * 24 MiB, which is 25165824 bytes. It is used both as the recorder's file size cap and as the
   * size check before transcription.
   */
  private static final long MAX_VOICE_BYTES = 24L * 1024L * 1024L;
  /**
   * Empty means no link is waiting. It is filled on launch without any native call, so native code
   * must collect it through takePendingPairingUri.
   */
  private String pendingPairingUri = "";
  /**
   * A single thread, so uploads, downloads and transcriptions never overlap. Later jobs wait
   * behind a long upload.
   */
  private final ExecutorService transferExecutor =
      Executors.newSingleThreadExecutor();
  /**
   * Volatile because syncGallery clears it on the transfer thread, while startGallerySync reads it
   * on the UI thread.
   */
  private volatile GalleryRequest pendingGalleryRequest;
  /**
   * Set just before the picker or camera is launched and consumed by onActivityResult. It is used
   * only on the UI thread.
   */
  private MediaRequest pendingMediaRequest;
  private VoiceRequest pendingVoiceRequest;
  /**
   * MediaStore row that the camera app writes into. It is published on success and deleted on
   * cancel or failure.
   */
  private Uri pendingCaptureUri;
  /**
   * Both fields are non-null only while a recording is running. releaseVoiceRecorder and
   * discardVoiceFile reset them.
   */
  private MediaRecorder voiceRecorder;
  private File voiceFile;

  /**
   * The launch intent is handled with notifyNative false, so a valid pairing link is only stored
   * and waits to be taken.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    CctuiTransportService.start(this);
    acceptIntent(getIntent(), false);
  }

  /**
   * setIntent makes later getIntent calls see this intent. notifyNative is true, so a link
   * arriving while running goes straight to native code, and a bad one produces a scanner error.
   */
  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    acceptIntent(intent, true);
  }

  /**
   * Take-once: returns the stored link and clears it. A second call returns an empty string until
   * a new link arrives.
   */
  public String takePendingPairingUri() {
    final String value = pendingPairingUri;
    pendingPairingUri = "";
    return value;
  }

  /**
   * The path is built from the app's native library directory. The file's presence is not checked
   * here.
   */
  public String grafExecutablePath() {
    return getApplicationInfo().nativeLibraryDir + "/libgraf_exec.so";
  }

  /**
   * The scan result goes through the same validation as a VIEW intent, with native notification. A
   * missing or malformed raw value is reported as not being a pairing invitation. Cancellation and
   * failure each send their own scanner message.
   */
  public void startQrScanner() {
    runOnUiThread(() -> {
      final GmsBarcodeScanner scanner =
          GmsBarcodeScanning.getClient(this);
      scanner.startScan()
          .addOnSuccessListener(barcode ->
              acceptPairingUri(barcode.getRawValue(), true))
          .addOnCanceledListener(() ->
              nativeOnScannerError("QR scanning cancelled"))
          .addOnFailureListener(error ->
              nativeOnScannerError(
                  "QR scanner is unavailable. You can paste the pairing link instead."));
    });
  }

  public void startGallerySync(String serverUrl, String machine,
      String session, boolean attach) {
    runOnUiThread(() -> {
      // A second start while a sync is pending gets an error result and leaves the running request
      // untouched.
      if (pendingGalleryRequest != null) {
        nativeOnGallerySyncFinished(
            errorResult("A gallery sync is already in progress"));
        return;
      }
      // Stored before the permission prompt, so that beginGallerySync can find it when the
      // permission result comes back.
      pendingGalleryRequest =
          new GalleryRequest(serverUrl, machine, session, attach);
      final String[] permissions = galleryPermissions();
      // Only permissions not yet granted are requested. If none are missing, the sync is queued at
      // once.
      final ArrayList<String> missing = new ArrayList<>();
      for (final String permission : permissions) {
        if (ContextCompat.checkSelfPermission(this, permission)
            != PackageManager.PERMISSION_GRANTED) {
          missing.add(permission);
        }
      }
      if (missing.isEmpty()) {
        beginGallerySync();
      } else {
        ActivityCompat.requestPermissions(this,
            missing.toArray(new String[0]), GALLERY_PERMISSION_REQUEST);
      }
    });
  }

  public void startVoiceRecording(String serverUrl, String machine,
      String language) {
    runOnUiThread(() -> {
      // A call is refused both while waiting for the microphone permission and while recording,
      // because either state means a request is in flight.
      if (pendingVoiceRequest != null || voiceRecorder != null) {
        nativeOnVoiceEvent(voiceEvent("error",
            "A voice recording is already in progress", false));
        return;
      }
      pendingVoiceRequest =
          new VoiceRequest(serverUrl, machine, language);
      if (ContextCompat.checkSelfPermission(this,
              Manifest.permission.RECORD_AUDIO)
          == PackageManager.PERMISSION_GRANTED) {
        beginVoiceRecording();
      } else {
        ActivityCompat.requestPermissions(this,
            new String[] {Manifest.permission.RECORD_AUDIO},
            VOICE_PERMISSION_REQUEST);
      }
    });
  }

  /**
   * cancel true throws the audio away. cancel false sends it for transcription. Both are handled
   * on the UI thread, the same thread that starts recording.
   */
  public void stopVoiceRecording(boolean cancel) {
    runOnUiThread(() -> finishVoiceRecording(cancel));
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
      String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Only the first result is checked, because the voice flow requests the single RECORD_AUDIO
    // permission.
    if (requestCode == VOICE_PERMISSION_REQUEST) {
      if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        beginVoiceRecording();
      } else {
        pendingVoiceRequest = null;
        // After a denial, the rationale check returns false when the system will not prompt again.
        // The event then carries settings true, so native code can point the user to system
        // settings.
        final boolean settings =
            !ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.RECORD_AUDIO);
        nativeOnVoiceEvent(voiceEvent("error",
            "Microphone permission was not granted", settings));
      }
      return;
    }
    if (requestCode != GALLERY_PERMISSION_REQUEST) {
      return;
    }
    // The sync proceeds if any one permission was granted. For example, with only partial photo
    // access granted, it runs over whatever media the MediaStore exposes.
    boolean any = false;
    for (final int result : grantResults) {
      if (result == PackageManager.PERMISSION_GRANTED) {
        any = true;
      }
    }
    if (!any) {
      pendingGalleryRequest = null;
      nativeOnGallerySyncFinished(
          errorResult("Gallery permission was not granted"));
      return;
    }
    beginGallerySync();
  }

  /**
   * Queued behind any running transfer. The outcome arrives only through nativeOnTransferNotice.
   */
  public void startDownload(String localUrl) {
    transferExecutor.execute(() -> downloadToDevice(localUrl));
  }

  /**
   * Four kinds are supported: gallery-picker and file-picker open the document picker with
   * multiple selection, and camera-image-picker and camera-video-picker open the camera. Any other
   * kind gets an immediate error.
   */
  public void startMediaPicker(String serverUrl, String kind, String machine,
      String session, boolean attach) {
    runOnUiThread(() -> {
      if (pendingMediaRequest != null) {
        nativeOnMediaTransferFinished(
            errorResult("Another media picker is already open"));
        return;
      }
      final MediaRequest request =
          new MediaRequest(serverUrl, kind, machine, session, attach);
      final Intent intent;
      if ("gallery-picker".equals(kind) || "file-picker".equals(kind)) {
        intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.setType("*/*");
        if ("gallery-picker".equals(kind)) {
          intent.putExtra(Intent.EXTRA_MIME_TYPES,
              new String[] {"image/*", "video/*"});
        }
      } else if ("camera-image-picker".equals(kind)
          || "camera-video-picker".equals(kind)) {
        final boolean video = "camera-video-picker".equals(kind);
        // The camera writes into a MediaStore entry made in advance. The grant flags let the
        // camera app read and write that URI.
        pendingCaptureUri = createCaptureDestination(video);
        if (pendingCaptureUri == null) {
          nativeOnMediaTransferFinished(
              errorResult("Could not create a camera destination"));
          return;
        }
        intent = new Intent(video
            ? MediaStore.ACTION_VIDEO_CAPTURE
            : MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, pendingCaptureUri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
      } else {
        nativeOnMediaTransferFinished(errorResult("Unsupported media picker"));
        return;
      }
      // Assigned only after the intent is built, so the early error returns leave no pending
      // request. If no app can handle the intent, the request and any capture entry are undone.
      pendingMediaRequest = request;
      try {
        startActivityForResult(intent, MEDIA_PICK_REQUEST);
      } catch (ActivityNotFoundException missing) {
        pendingMediaRequest = null;
        discardPendingCapture();
        nativeOnMediaTransferFinished(
            errorResult("No compatible system picker is installed"));
      }
    });
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode,
      Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Other request codes belong to the parent activity or to other flows and are ignored here.
    if (requestCode != MEDIA_PICK_REQUEST) {
      return;
    }
    final MediaRequest request = pendingMediaRequest;
    pendingMediaRequest = null;
    // No pending request means there is nothing to report, so the result is dropped quietly.
    if (request == null) {
      return;
    }
    // On cancel or failure, the empty camera entry is deleted before the error is reported.
    if (resultCode != RESULT_OK) {
      discardPendingCapture();
      nativeOnMediaTransferFinished(errorResult("Selection cancelled"));
      return;
    }
    final ArrayList<Uri> selected = new ArrayList<>();
    // The camera writes to the URI given in EXTRA_OUTPUT, so that known URI is used whatever the
    // result intent holds. Otherwise multi-item ClipData is preferred over the single data URI.
    if (pendingCaptureUri != null) {
      selected.add(pendingCaptureUri);
      // Publishing clears the pending flag before upload. The field is nulled after that, so a
      // later discardPendingCapture cannot delete the saved capture.
      publishPendingCapture();
      pendingCaptureUri = null;
    } else if (data != null && data.getClipData() != null) {
      final ClipData clip = data.getClipData();
      for (int index = 0; index < clip.getItemCount(); ++index) {
        selected.add(clip.getItemAt(index).getUri());
      }
    } else if (data != null && data.getData() != null) {
      selected.add(data.getData());
    }
    if (selected.isEmpty()) {
      nativeOnMediaTransferFinished(errorResult("The picker returned no files"));
      return;
    }
    transferExecutor.execute(() -> uploadSelected(request, selected));
  }

  /**
   * Cancelling the recording also sends a cancelled event. shutdownNow drops queued transfers and
   * interrupts the running one.
   */
  @Override
  protected void onDestroy() {
    finishVoiceRecording(true);
    discardPendingCapture();
    transferExecutor.shutdownNow();
    super.onDestroy();
  }

  /**
   * Reached on the UI thread, directly or from the permission result. If the request was cleared
   * meanwhile, nothing is queued.
   */
  private void beginGallerySync() {
    final GalleryRequest request = pendingGalleryRequest;
    if (request == null) {
      return;
    }
    transferExecutor.execute(() -> syncGallery(request));
  }

  private void beginVoiceRecording() {
    final VoiceRequest request = pendingVoiceRequest;
    // Guards against a second start, for example when a permission result arrives while a recorder
    // is already live.
    if (request == null || voiceRecorder != null) {
      return;
    }
    try {
      // Recordings go under the app cache in a voice folder, named by the millisecond clock, for
      // example recording-123.m4a.
      final File directory = new File(getCacheDir(), "voice");
      if (!directory.exists() && !directory.mkdirs()) {
        throw new IllegalStateException("Could not prepare voice recording");
      }
      voiceFile = new File(directory,
          "recording-" + System.currentTimeMillis() + ".m4a");
      // Android 12 (API 31) and later use the Context constructor. Older versions use the
      // deprecated no-argument one.
      final MediaRecorder recorder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
          ? new MediaRecorder(this) : new MediaRecorder();
      recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
      recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
      recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
      // Mono 16 kHz AAC at 64 kbit/s for at most 120 s. That is about 64000 × 120 / 8 = 960000
      // bytes, far below the 24 MiB cap, so the duration limit normally ends a recording first.
      recorder.setAudioChannels(1);
      recorder.setAudioSamplingRate(16000);
      recorder.setAudioEncodingBitRate(64000);
      recorder.setMaxDuration(120000);
      recorder.setMaxFileSize(MAX_VOICE_BYTES);
      recorder.setOutputFile(voiceFile.getAbsolutePath());
      // Hitting either limit finishes the recording as a normal stop, so the audio captured so far
      // is sent for transcription.
      recorder.setOnInfoListener((mediaRecorder, what, extra) -> {
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED
            || what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
          finishVoiceRecording(false);
        }
      });
      // Assigned before prepare and start, so if either throws, the catch can release the recorder
      // through releaseVoiceRecorder.
      voiceRecorder = recorder;
      recorder.prepare();
      recorder.start();
      nativeOnVoiceEvent(voiceEvent("recording", null, false));
    } catch (Exception failure) {
      releaseVoiceRecorder();
      pendingVoiceRequest = null;
      discardVoiceFile();
      nativeOnVoiceEvent(voiceEvent("error",
          "Could not start microphone recording", false));
    }
  }

  private void finishVoiceRecording(boolean cancel) {
    final VoiceRequest request = pendingVoiceRequest;
    final MediaRecorder recorder = voiceRecorder;
    // With no recorder, for example while still waiting for the permission, only a cancel has an
    // effect: it drops the request and reports cancelled. A non-cancel stop is ignored.
    if (recorder == null) {
      if (cancel) {
        pendingVoiceRequest = null;
        discardVoiceFile();
        nativeOnVoiceEvent(voiceEvent("cancelled", null, false));
      }
      return;
    }
    boolean stopped = true;
    // MediaRecorder.stop throws a RuntimeException when no valid audio was captured, such as a
    // stop right after start. That case is treated as too short rather than as a crash.
    try {
      recorder.stop();
    } catch (RuntimeException ignored) {
      stopped = false;
    }
    releaseVoiceRecorder();
    pendingVoiceRequest = null;
    final File recording = voiceFile;
    voiceFile = null;
    // For example, stopping right after start makes stop throw, so stopped is false. The file is
    // deleted and the error reads "The recording was too short". A cancel reports cancelled with
    // no error text.
    if (cancel || !stopped || recording == null || recording.length() <= 0) {
      if (recording != null) {
        recording.delete();
      }
      nativeOnVoiceEvent(voiceEvent(cancel ? "cancelled" : "error",
          cancel ? null : "The recording was too short", false));
      return;
    }
    // The request was read before the fields were cleared, so the queued job still has the server,
    // machine and language.
    nativeOnVoiceEvent(voiceEvent("transcribing", null, false));
    transferExecutor.execute(() -> transcribeVoice(request, recording));
  }

  /**
   * The field is cleared first, so later calls see no recorder. reset may throw after a failed
   * start, but release still runs.
   */
  private void releaseVoiceRecorder() {
    final MediaRecorder recorder = voiceRecorder;
    voiceRecorder = null;
    if (recorder == null) {
      return;
    }
    try {
      recorder.reset();
    } catch (RuntimeException ignored) {
      // Releasing is still required after a failed start or stop.
    }
    recorder.release();
  }

  /**
   * Clears the field before deleting, so the file reference never outlives this call.
   */
  private void discardVoiceFile() {
    final File recording = voiceFile;
    voiceFile = null;
    if (recording != null) {
      recording.delete();
    }
  }

  /**
   * Runs on the transfer thread. The finally block deletes the recording on every path, success or
   * failure.
   */
  private void transcribeVoice(VoiceRequest request, File recording) {
    try {
      final long length = recording.length();
      // The size is checked again, because the recorder's cap does not guarantee the file stays
      // within 1 byte to 24 MiB.
      if (request == null || length <= 0 || length > MAX_VOICE_BYTES) {
        throw new IllegalStateException("Invalid voice recording");
      }
      final Uri.Builder endpoint = Uri.parse(request.serverUrl)
          .buildUpon().path("/api/stt")
          .appendQueryParameter("machine", request.machine)
          .appendQueryParameter("language", request.language);
      final HttpURLConnection connection =
          (HttpURLConnection) new URL(endpoint.build().toString())
          .openConnection();
      connection.setConnectTimeout(20000);
      connection.setReadTimeout(150000);
      connection.setDoOutput(true);
      connection.setRequestMethod("POST");
      connection.setRequestProperty("Content-Type", "audio/mp4");
      // Fixed-length streaming sends Content-Length and avoids buffering the body. copyExactly
      // writes exactly that many bytes to match.
      connection.setFixedLengthStreamingMode(length);
      try (InputStream input =
               new BufferedInputStream(new FileInputStream(recording));
           OutputStream output =
               new BufferedOutputStream(connection.getOutputStream())) {
        copyExactly(input, output, length, null);
      }
      final int status = connection.getResponseCode();
      // A 2xx response is read from the input stream, anything else from the error stream.
      // readSmall caps either at 64 KiB.
      final String body = readSmall(status >= 200 && status < 300
          ? connection.getInputStream() : connection.getErrorStream());
      connection.disconnect();
      // Only 200 counts as success. The server's JSON is passed on with state set to transcript.
      if (status != HttpURLConnection.HTTP_OK) {
        throw new IllegalStateException(
            apiError(body, "Transcription failed"));
      }
      final JSONObject result = new JSONObject(body);
      result.put("state", "transcript");
      nativeOnVoiceEvent(result.toString());
    } catch (Exception failure) {
      nativeOnVoiceEvent(voiceEvent("error",
          "Transcription failed on your machine", false));
    } finally {
      recording.delete();
    }
  }

  /**
   * Runs on the transfer thread. It walks images, then videos, oldest first by modification time.
   * It uploads each item not yet recorded in the gallery-sync-v1 preferences and marks it after a
   * successful upload. Any failed upload aborts the whole sync and reports an error, but items
   * uploaded before it stay marked, so a retry skips them.
   */
  private void syncGallery(GalleryRequest request) {
    try {
      final SharedPreferences synced =
          getSharedPreferences("gallery-sync-v1", MODE_PRIVATE);
      final JSONArray paths = new JSONArray();
      int uploaded = 0;
      int skipped = 0;
      for (final Uri baseUri : galleryCollections()) {
        final String[] projection = new String[] {
            MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.MediaColumns.SIZE,
            MediaStore.MediaColumns.DATE_MODIFIED
        };
        try (Cursor cursor = getContentResolver().query(baseUri, projection,
            null, null, MediaStore.MediaColumns.DATE_MODIFIED + " ASC")) {
          // A null cursor, for example when a collection cannot be queried, skips that collection.
          if (cursor == null) {
            continue;
          }
          final int idIndex = cursor.getColumnIndexOrThrow(
              MediaStore.MediaColumns._ID);
          final int nameIndex = cursor.getColumnIndexOrThrow(
              MediaStore.MediaColumns.DISPLAY_NAME);
          final int mimeIndex = cursor.getColumnIndexOrThrow(
              MediaStore.MediaColumns.MIME_TYPE);
          final int sizeIndex = cursor.getColumnIndexOrThrow(
              MediaStore.MediaColumns.SIZE);
          final int modifiedIndex = cursor.getColumnIndexOrThrow(
              MediaStore.MediaColumns.DATE_MODIFIED);
          while (cursor.moveToNext()) {
            final long size = cursor.getLong(sizeIndex);
            // Empty items and items over 2 GiB are passed over silently. They do not count toward
            // skipped.
            if (size <= 0 || size > MAX_TRANSFER_BYTES) {
              continue;
            }
            final Uri item = ContentUris.withAppendedId(
                baseUri, cursor.getLong(idIndex));
            // For example, m|s|<item uri>|1024|123. Because the size and modification time are in
            // the key, an edited file is uploaded again. Because the machine and session are in
            // the key, the same file syncs separately for each target.
            final String key = request.machine + "|" + request.session + "|"
                + item + "|" + size + "|"
                + cursor.getLong(modifiedIndex);
            if (synced.getBoolean(key, false)) {
              ++skipped;
              continue;
            }
            final String uploadedPath = uploadContent(request.serverUrl,
                request.machine, request.session, item,
                cursor.getString(nameIndex), cursor.getString(mimeIndex), size);
            paths.put(uploadedPath);
            // Marked only after uploadContent returned a server path. apply writes to disk in the
            // background.
            synced.edit().putBoolean(key, true).apply();
            ++uploaded;
          }
        }
      }
      final JSONObject summary = new JSONObject();
      summary.put("paths", paths);
      summary.put("uploaded", uploaded);
      summary.put("skipped", skipped);
      summary.put("attach", request.attach);
      // The request is cleared before the summary is delivered, so the native side may start the
      // next sync from the callback.
      pendingGalleryRequest = null;
      nativeOnGallerySyncFinished(summary.toString());
    } catch (Exception failure) {
      pendingGalleryRequest = null;
      nativeOnGallerySyncFinished(errorResult(failure.getMessage() == null
          ? "Gallery sync failed" : failure.getMessage()));
    }
  }

  /**
   * Runs on the transfer thread. The first invalid or failed file stops the loop, and only an
   * error is reported, even if earlier files were already uploaded.
   */
  private void uploadSelected(MediaRequest request, List<Uri> selected) {
    final JSONArray paths = new JSONArray();
    try {
      for (final Uri item : selected) {
        final MediaMetadata metadata = metadataFor(item);
        // metadataFor gives -1 when the provider reports no size, so such files fail here instead
        // of being streamed with an unknown length.
        if (metadata.size <= 0 || metadata.size > MAX_TRANSFER_BYTES) {
          throw new IllegalStateException("Selected file has an invalid size");
        }
        paths.put(uploadContent(request.serverUrl, request.machine,
            request.session, item, metadata.name, metadata.mime, metadata.size));
      }
      final JSONObject result = new JSONObject();
      result.put("paths", paths);
      result.put("uploaded", paths.length());
      result.put("skipped", 0);
      result.put("attach", request.attach);
      nativeOnMediaTransferFinished(result.toString());
    } catch (Exception failure) {
      nativeOnMediaTransferFinished(errorResult(failure.getMessage() == null
          ? "Upload failed" : failure.getMessage()));
    }
  }

  /**
   * Streams exactly size bytes from the content URI and returns file.path from the server's JSON.
   * Only 201 Created is accepted. Otherwise the server's error text, or a message with the status
   * code, is thrown.
   */
  private String uploadContent(String serverUrl, String machine,
      String session, Uri content, String name, String mime,
      long size) throws Exception {
    final Uri.Builder endpoint = Uri.parse(serverUrl).buildUpon()
        .path("/api/files/upload")
        .appendQueryParameter("machine", machine)
        .appendQueryParameter("session", session);
    final HttpURLConnection connection = (HttpURLConnection)
        new URL(endpoint.build().toString()).openConnection();
    connection.setConnectTimeout(20000);
    // The read timeout is 1800000 ms, which is 30 minutes, allowing for files up to the 2 GiB cap.
    connection.setReadTimeout(1800000);
    connection.setDoOutput(true);
    connection.setRequestMethod("POST");
    connection.setRequestProperty("Content-Type",
        mime == null ? "application/octet-stream" : mime);
    // The name is cleaned by safeName and then URI-encoded, so the header stays ASCII.
    connection.setRequestProperty("X-CCTUI-File-Name",
        Uri.encode(safeName(name)));
    connection.setRequestProperty("X-CCTUI-File-Length",
        Long.toString(size));
    connection.setFixedLengthStreamingMode(size);
    // If the provider yields fewer bytes than size, copyExactly throws. Extra bytes beyond size
    // are never read.
    try (InputStream input =
             new BufferedInputStream(requireContent(content));
         OutputStream output =
             new BufferedOutputStream(connection.getOutputStream())) {
      copyExactly(input, output, size, null);
    } catch (Exception failure) {
      connection.disconnect();
      throw failure;
    }
    final int status = connection.getResponseCode();
    final String body = readSmall(status >= 200 && status < 300
        ? connection.getInputStream() : connection.getErrorStream());
    connection.disconnect();
    if (status != HttpURLConnection.HTTP_CREATED) {
      throw new IllegalStateException(apiError(body,
          "Upload failed (" + status + ")"));
    }
    return new JSONObject(body).getJSONObject("file").getString("path");
  }

  /**
   * Runs on the transfer thread. It fetches localUrl, requires 200 and a declared length from 1
   * byte to 2 GiB, and hashes the bytes while writing them. It keeps the file only if the hash
   * matches the X-CCTUI-SHA256 header. Every failure removes the partial output and reports its
   * message through nativeOnTransferNotice.
   */
  private void downloadToDevice(String localUrl) {
    Uri destination = null;
    File partial = null;
    try {
      final HttpURLConnection connection =
          (HttpURLConnection) new URL(localUrl).openConnection();
      connection.setConnectTimeout(20000);
      connection.setReadTimeout(1800000);
      final int status = connection.getResponseCode();
      if (status != HttpURLConnection.HTTP_OK) {
        final String body = readSmall(connection.getErrorStream());
        connection.disconnect();
        throw new IllegalStateException(apiError(body,
            "Download failed (" + status + ")"));
      }
      // getContentLengthLong returns -1 when the server sends no length, for example with chunked
      // transfer, so such responses are rejected.
      final long length = connection.getContentLengthLong();
      if (length <= 0 || length > MAX_TRANSFER_BYTES) {
        connection.disconnect();
        throw new IllegalStateException("Invalid host file length");
      }
      final String expectedDigest =
          connection.getHeaderField("X-CCTUI-SHA256");
      final Uri requestUri = Uri.parse(localUrl);
      // The saved name comes from the path query parameter. For example, path=/home/u/report.pdf
      // saves as report.pdf.
      final String name = safeName(requestUri.getQueryParameter("path"));
      final String mime = connection.getContentType();
      final MessageDigest digest = MessageDigest.getInstance("SHA-256");
      final OutputStream output;
      // On Android 10 (API 29) and later, the entry is created as pending in Downloads/CCTUI, so
      // other apps cannot see it until it is verified.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        final ContentValues values = new ContentValues();
        values.put(MediaStore.Downloads.DISPLAY_NAME, name);
        values.put(MediaStore.Downloads.MIME_TYPE,
            mime == null ? "application/octet-stream" : mime);
        values.put(MediaStore.Downloads.RELATIVE_PATH,
            Environment.DIRECTORY_DOWNLOADS + "/CCTUI");
        values.put(MediaStore.Downloads.IS_PENDING, 1);
        destination = getContentResolver().insert(
            MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
        if (destination == null) {
          throw new IllegalStateException("Could not create the device download");
        }
        // openOutputStream can return null. That is checked below together with the pre-Android 10
        // branch.
        output = getContentResolver().openOutputStream(destination, "w");
      } else {
        final File directory = new File(
            getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "CCTUI");
        if (!directory.exists() && !directory.mkdirs()) {
          throw new IllegalStateException("Could not create the app download folder");
        }
        // Before Android 10, the file goes into this app's own external downloads folder and has
        // no pending state. It is deleted in the catch below if anything fails.
        final File file = new File(directory, name);
        // FileOutputStream truncates an existing file of the same name, so a repeated download
        // overwrites it.
        output = new FileOutputStream(file);
        partial = file;
      }
      if (output == null) {
        throw new IllegalStateException("Could not open the device download");
      }
      try (InputStream input =
               new BufferedInputStream(connection.getInputStream());
           OutputStream target = new BufferedOutputStream(output)) {
        copyExactly(input, target, length, digest);
      }
      connection.disconnect();
      final String actualDigest = hex(digest.digest());
      // A missing digest header counts as a mismatch, so unverifiable downloads are always
      // discarded.
      if (expectedDigest == null
          || !actualDigest.equalsIgnoreCase(expectedDigest)) {
        throw new IllegalStateException("Downloaded file digest mismatch");
      }
      // Only after verification is the pending flag cleared, which makes the file visible.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
          && destination != null) {
        final ContentValues ready = new ContentValues();
        ready.put(MediaStore.Downloads.IS_PENDING, 0);
        getContentResolver().update(destination, ready, null, null);
      }
      nativeOnTransferNotice("Saved " + name + " to Downloads/CCTUI");
    } catch (Exception failure) {
      // Deletes the MediaStore row on Android 10 and later, or the partial file before that, so no
      // unverified data is left behind.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && destination != null) {
        getContentResolver().delete(destination, null, null);
      }
      if (partial != null) {
        partial.delete();
      }
      nativeOnTransferNotice(failure.getMessage() == null
          ? "Download failed" : failure.getMessage());
    }
  }

  /**
   * openInputStream can return null for some providers. That case is turned into an exception that
   * names the URI.
   */
  private InputStream requireContent(Uri uri) throws Exception {
    final InputStream input = getContentResolver().openInputStream(uri);
    if (input == null) {
      throw new IllegalStateException("Could not read " + uri);
    }
    return input;
  }

  /**
   * The MIME type comes from the resolver, and the name and size from OpenableColumns. Without a
   * name, the last path segment is used. Without a size, the value is -1. Query failures leave
   * these defaults.
   */
  private MediaMetadata metadataFor(Uri uri) {
    String name = null;
    String mime = getContentResolver().getType(uri);
    long size = -1;
    final String[] projection =
        new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
    try (Cursor cursor = getContentResolver().query(uri, projection, null,
        null, null)) {
      if (cursor != null && cursor.moveToFirst()) {
        final int nameIndex =
            cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        final int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
        if (nameIndex >= 0) {
          name = cursor.getString(nameIndex);
        }
        if (sizeIndex >= 0) {
          size = cursor.getLong(sizeIndex);
        }
      }
    } catch (Exception ignored) {
      // Metadata is optional; the defaults below are used instead.
    }
    if (name == null) {
      name = uri.getLastPathSegment();
    }
    return new MediaMetadata(safeName(name),
        mime == null ? "application/octet-stream" : mime, size);
  }

  /**
   * The display name uses the millisecond clock, for example cctui-camera-123.jpg. On Android 10
   * and later, the entry goes to Pictures/CCTUI or Movies/CCTUI and is pending until published.
   * Any failure returns null, which the caller reports.
   */
  private Uri createCaptureDestination(boolean video) {
    try {
      final ContentValues values = new ContentValues();
      final String extension = video ? ".mp4" : ".jpg";
      values.put(MediaStore.MediaColumns.DISPLAY_NAME,
          "cctui-camera-" + System.currentTimeMillis() + extension);
      values.put(MediaStore.MediaColumns.MIME_TYPE,
          video ? "video/mp4" : "image/jpeg");
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        values.put(MediaStore.MediaColumns.RELATIVE_PATH,
            (video ? Environment.DIRECTORY_MOVIES
                   : Environment.DIRECTORY_PICTURES) + "/CCTUI");
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
      }
      final Uri collection = video
          ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
          : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
      return getContentResolver().insert(collection, values);
    } catch (Exception failure) {
      return null;
    }
  }

  /**
   * Before Android 10, no pending flag was set, so there is nothing to publish.
   */
  private void publishPendingCapture() {
    if (pendingCaptureUri == null
        || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
      return;
    }
    final ContentValues values = new ContentValues();
    values.put(MediaStore.MediaColumns.IS_PENDING, 0);
    getContentResolver().update(pendingCaptureUri, values, null, null);
  }

  /**
   * Removes the entry and the field together. The field is cleared even when no entry existed.
   */
  private void discardPendingCapture() {
    if (pendingCaptureUri != null) {
      getContentResolver().delete(pendingCaptureUri, null, null);
    }
    pendingCaptureUri = null;
  }

  /**
   * Copies exactly length bytes and never asks for more than remaining. For example, length 100000
   * reads at most 65536 and then at most 34464. Early end of stream throws, and each chunk also
   * updates the digest when one is given.
   */
  private static void copyExactly(InputStream input, OutputStream output,
      long length, MessageDigest digest) throws Exception {
    final byte[] buffer = new byte[64 * 1024];
    long remaining = length;
    while (remaining > 0) {
      final int read = input.read(buffer, 0,
          (int)Math.min(buffer.length, remaining));
      if (read < 0) {
        throw new IllegalStateException("File ended before its declared length");
      }
      output.write(buffer, 0, read);
      if (digest != null) {
        digest.update(buffer, 0, read);
      }
      remaining -= read;
    }
  }

  /**
   * Reads at most 64 KiB and drops the rest. A null stream gives an empty string. The stream is
   * always closed.
   */
  private static String readSmall(InputStream input) throws Exception {
    if (input == null) {
      return "";
    }
    final byte[] data = new byte[64 * 1024];
    int used = 0;
    try (InputStream source = input) {
      while (used < data.length) {
        final int read = source.read(data, used, data.length - used);
        if (read < 0) break;
        used += read;
      }
    }
    return new String(data, 0, used, "UTF-8");
  }

  /**
   * Uses the JSON body's error field. A missing field, an empty body or non-JSON text all fall
   * back to the given message.
   */
  private static String apiError(String body, String fallback) {
    try {
      return new JSONObject(body).optString("error", fallback);
    } catch (Exception failure) {
      return fallback;
    }
  }

  /**
   * File.getName drops directories, and the replacements turn any remaining slashes or backslashes
   * into underscores. For example, ../a\b.txt becomes a_b.txt. Null, blank or empty results become
   * cctui-download-<millis>.
   */
  private static String safeName(String value) {
    if (value == null || value.trim().isEmpty()) {
      return "cctui-download-" + System.currentTimeMillis();
    }
    final String name = new File(value).getName()
        .replace('/', '_').replace('\\', '_').trim();
    return name.isEmpty() ? "cctui-download-" + System.currentTimeMillis() : name;
  }

  /**
   * Lower-case, two digits per byte. The & 0xff masks sign extension, so byte -1 becomes ff
   * instead of a negative value.
   */
  private static String hex(byte[] data) {
    final StringBuilder value = new StringBuilder(data.length * 2);
    for (final byte item : data) {
      value.append(String.format(Locale.ROOT, "%02x", item & 0xff));
    }
    return value.toString();
  }

  /**
   * Produces {"error": message}. If building the object throws, a fixed error JSON is returned
   * instead.
   */
  private static String errorResult(String message) {
    try {
      return new JSONObject().put("error", message).toString();
    } catch (Exception failure) {
      return "{\"error\":\"Operation failed\"}";
    }
  }

  /**
   * The keys error and settings appear only when set. The states sent from this class are
   * recording, transcribing, cancelled and error. The transcript state is added in
   * transcribeVoice.
   */
  private static String voiceEvent(String state, String error,
      boolean settings) {
    try {
      final JSONObject result = new JSONObject().put("state", state);
      if (error != null) {
        result.put("error", error);
      }
      if (settings) {
        result.put("settings", true);
      }
      return result.toString();
    } catch (Exception failure) {
      return "{\"state\":\"error\",\"error\":\"Voice recording failed\"}";
    }
  }

  /**
   * Android 14 adds the partial-access permission, Android 13 splits images and video, and older
   * versions use READ_EXTERNAL_STORAGE.
   */
  private static String[] galleryPermissions() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      return new String[] {Manifest.permission.READ_MEDIA_IMAGES,
          Manifest.permission.READ_MEDIA_VIDEO,
          Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED};
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      return new String[] {Manifest.permission.READ_MEDIA_IMAGES,
          Manifest.permission.READ_MEDIA_VIDEO};
    }
    return new String[] {Manifest.permission.READ_EXTERNAL_STORAGE};
  }

  private static Uri[] galleryCollections() {
    return new Uri[] {MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
        MediaStore.Video.Media.EXTERNAL_CONTENT_URI};
  }

  /**
   * Only ACTION_VIEW intents with a data URI are considered. Anything else is ignored silently.
   */
  private void acceptIntent(Intent intent, boolean notifyNative) {
    if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) {
      return;
    }
    final Uri data = intent.getData();
    if (data != null) {
      acceptPairingUri(data.toString(), notifyNative);
    }
  }

  /**
   * A valid link is stored even when native code is also notified, so takePendingPairingUri
   * returns it too. Invalid links are reported only when notifyNative is true.
   */
  private void acceptPairingUri(String value, boolean notifyNative) {
    if (!validPairingUri(value)) {
      if (notifyNative) {
        nativeOnScannerError("That QR code is not a CCTUI pairing invitation");
      }
      return;
    }
    pendingPairingUri = value;
    if (notifyNative) {
      nativeOnPairingUri(value);
    }
  }

  private static boolean validPairingUri(String value) {
    if (value == null || value.length() > 16 * 1024) {
      return false;
    }
    final Uri uri = Uri.parse(value);
    return "cctui".equalsIgnoreCase(uri.getScheme())
        && "pair".equalsIgnoreCase(uri.getHost())
        && uri.getPathSegments().size() == 1
        && !uri.getPathSegments().get(0).isEmpty()
        && uri.getQuery() == null
        && uri.getFragment() == null
        && uri.getUserInfo() == null
        && uri.getPort() == -1;
  }

  /**
   * Fixed snapshot of the call's arguments, read by the transfer thread after the UI thread stored
   * it.
   */
  private static final class GalleryRequest {
    final String serverUrl, machine, session; final boolean attach;
    GalleryRequest(String url, String targetMachine,
        String targetSession, boolean inject) {
      serverUrl = url;
      machine = targetMachine;
      session = targetSession;
      attach = inject;
    }
  }

  /**
   * Fixed snapshot of the picker call's arguments, handed from onActivityResult to uploadSelected.
   */
  private static final class MediaRequest {
    final String serverUrl, kind, machine, session; final boolean attach;
    MediaRequest(String url, String selectionKind,
        String targetMachine, String targetSession, boolean inject) {
      serverUrl = url;
      kind = selectionKind;
      machine = targetMachine;
      session = targetSession;
      attach = inject;
    }
  }

  /**
   * A size of -1 means the provider reported no size.
   */
  private static final class MediaMetadata {
    final String name, mime; final long size;
    MediaMetadata(String fileName, String contentType, long bytes) {
      name = fileName; mime = contentType; size = bytes;
    }
  }

  /**
   * Fixed snapshot of the recording call. A null or empty language becomes en.
   */
  private static final class VoiceRequest {
    final String serverUrl, machine, language;

    VoiceRequest(String url, String targetMachine, String spokenLanguage) {
      serverUrl = url;
      machine = targetMachine;
      language = spokenLanguage == null || spokenLanguage.isEmpty()
          ? "en" : spokenLanguage;
    }
  }

  /**
   * nativeOnGallerySyncFinished, nativeOnMediaTransferFinished and nativeOnVoiceEvent are called
   * from both the UI thread and the transfer thread. nativeOnTransferNotice is called only from
   * the transfer thread.
   */
  private native void nativeOnPairingUri(String uri);
  private native void nativeOnScannerError(String message);
  private native void nativeOnGallerySyncFinished(String summary);
  private native void nativeOnTransferNotice(String message);
  private native void nativeOnMediaTransferFinished(String summary);
  private native void nativeOnVoiceEvent(String event);
}
