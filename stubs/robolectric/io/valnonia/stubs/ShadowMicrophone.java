package io.valnonia.stubs;

import android.media.MediaRecorder;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * Stand-in for the microphone: when recording stops, the audio of the file that the system
 * property cctui.microphone.audio names is written to the recorder's output file. With no
 * setting nothing is written, as from a silent microphone.
 */
@Implements(MediaRecorder.class)
public class ShadowMicrophone extends ShadowMediaRecorder {
  @Implementation
  @Override
  protected void stop() {
    super.stop();
    final String audio = System.getProperty("cctui.microphone.audio");
    if (audio == null) {
      return;
    }
    try {
      Files.copy(Paths.get(audio), Paths.get(getOutputPath()),
          StandardCopyOption.REPLACE_EXISTING);
    } catch (IOException failure) {
      throw new UncheckedIOException(failure);
    }
  }
}
