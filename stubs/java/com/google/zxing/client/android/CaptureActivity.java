/*
 * Plain stand-in for the camera QR scanner (a device): instead of the camera it reads the
 * picture that the setting "ephsp.scanner.image" (a Java system property) names, decodes its QR
 * code with zxing, and returns the text under "result" and "SCAN_RESULT"; with no picture or no
 * code it cancels.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

public class CaptureActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String text = decode(System.getProperty("ephsp.scanner.image", ""));
		if (text == null) {
			setResult(RESULT_CANCELED);
		} else {
			Intent data = new Intent();
			data.putExtra("result", text);
			data.putExtra("SCAN_RESULT", text);
			setResult(RESULT_OK, data);
		}
		// Finishes at once in onCreate with its result, where the real scanner stays open on the
		// camera preview until it reads a code or is cancelled.
		finish();
	}

	private static String decode(String path) {
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		if (bitmap == null) {
			return null;
		}
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		try {
			return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)))).getText();
		} catch (Exception e) {
			return null;
		}
	}
}
