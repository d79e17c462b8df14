/*
 * Each native callback of CctuiActivity only records its name and argument in NativeHalf here; no
 * native code runs.
 */
package io.valnonia.stubs;

import io.valnonia.cctui.CctuiActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** Stand-in for the native half's side of CctuiActivity: its six callbacks reach NativeHalf. */
@Implements(CctuiActivity.class)
public class ShadowCctuiActivity extends ShadowActivity {
  @Implementation
  protected void nativeOnPairingUri(String uri) {
    NativeHalf.receive("nativeOnPairingUri", uri);
  }

  @Implementation
  protected void nativeOnScannerError(String message) {
    NativeHalf.receive("nativeOnScannerError", message);
  }

  @Implementation
  protected void nativeOnGallerySyncFinished(String summary) {
    NativeHalf.receive("nativeOnGallerySyncFinished", summary);
  }

  @Implementation
  protected void nativeOnTransferNotice(String message) {
    NativeHalf.receive("nativeOnTransferNotice", message);
  }

  @Implementation
  protected void nativeOnMediaTransferFinished(String summary) {
    NativeHalf.receive("nativeOnMediaTransferFinished", summary);
  }

  @Implementation
  protected void nativeOnVoiceEvent(String event) {
    NativeHalf.receive("nativeOnVoiceEvent", event);
  }
}
