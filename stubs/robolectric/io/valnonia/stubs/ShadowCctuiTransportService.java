package io.valnonia.stubs;

import io.valnonia.cctui.CctuiTransportService;

import java.io.File;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowService;

/**
 * Stand-in for the native half's transport entry points: nativeStart starts CompanionTransport on
 * the data directory it is given and returns its URL; nativeStop stops it.
 */
@Implements(CctuiTransportService.class)
public class ShadowCctuiTransportService extends ShadowService {
  private static CompanionTransport transport;

  @Implementation
  protected static String nativeStart(String dataDirectory, String runtimeDirectory,
      String graphicsExecutablePath, String marker) throws IOException {
    transport = new CompanionTransport(new File(dataDirectory));
    NativeHalf.receive("nativeStart", dataDirectory, runtimeDirectory,
        graphicsExecutablePath, marker, transport.url());
    return transport.url();
  }

  @Implementation
  protected static void nativeStop() {
    transport.stop();
    NativeHalf.receive("nativeStop");
  }
}
