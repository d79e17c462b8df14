package com.google.mlkit.vision.codescanner;

import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;

/**
 * Stand-in for ML Kit's code scanner, which needs Google Play services and a camera. The camera
 * is played by the image file that the system property cctui.scanner.image names: its QR code is
 * decoded with ZXing. No setting or an unreadable file fails the scan (no camera); a picture
 * without a QR code cancels it, as a user leaving the scanner would.
 */
public class GmsBarcodeScanner {
  public Task<Barcode> startScan() {
    final CancellationTokenSource cancel = new CancellationTokenSource();
    final TaskCompletionSource<Barcode> scan =
        new TaskCompletionSource<>(cancel.getToken());
    final String path = System.getProperty("cctui.scanner.image");
    try {
      final BufferedImage picture = path == null ? null : ImageIO.read(new File(path));
      if (picture == null) {
        throw new IllegalStateException("No camera picture");
      }
      final int width = picture.getWidth();
      final int height = picture.getHeight();
      final int[] pixels = picture.getRGB(0, 0, width, height, null, 0, width);
      scan.setResult(new Barcode(new QRCodeReader().decode(new BinaryBitmap(
          new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)))).getText()));
    } catch (NotFoundException noCode) {
      cancel.cancel();
    } catch (Exception failure) {
      scan.setException(failure);
    }
    return scan.getTask();
  }
}
