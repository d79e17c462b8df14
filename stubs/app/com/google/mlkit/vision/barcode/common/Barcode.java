package com.google.mlkit.vision.barcode.common;

/** Stand-in for ML Kit's barcode: the text that a scan read. */
public class Barcode {
  private final String rawValue;

  public Barcode(String rawValue) {
    this.rawValue = rawValue;
  }

  public String getRawValue() {
    return rawValue;
  }
}
