package io.valnonia.stubs;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the native Qt/C++ half, which is not in this repository and can't run here: what
 * the Java side calls on it is printed and kept in order for whoever plays that half.
 */
public final class NativeHalf {
  private static final BlockingQueue<String[]> received = new LinkedBlockingQueue<>();

  private NativeHalf() {}

  static void receive(String call, String... values) {
    System.out.println(call + " " + Arrays.toString(values));
    final String[] entry = new String[values.length + 1];
    entry[0] = call;
    System.arraycopy(values, 0, entry, 1, values.length);
    received.add(entry);
  }

  /** Waits up to ten seconds for the next call, which must be the one named, and returns its values. */
  public static String[] next(String call) throws InterruptedException {
    final String[] entry = received.poll(10, TimeUnit.SECONDS);
    if (entry == null || !entry[0].equals(call)) {
      throw new AssertionError("Expected " + call + ", received "
          + (entry == null ? "nothing" : Arrays.toString(entry)));
    }
    return Arrays.copyOfRange(entry, 1, entry.length);
  }

  /** Forgets what earlier runs received. */
  public static void clear() {
    received.clear();
  }
}
