/*
 * Draws the activity's whole window, decor included, into a bitmap and writes it out as a PNG,
 * making the target folder if needed.
 */
package com.ralvavia.ephsp.common;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ScreenShot {

	/**
	 * Saves what the activity's window shows as a PNG file at pFilePath.
	 */
	public static void shoot(Activity pActivity, String pFilePath) {
		View view = pActivity.getWindow().getDecorView();
		// A view that is not laid out yet has size 0, and createBitmap rejects that, so the size
		// is at least 1 by 1.
		int w = Math.max(view.getWidth(), 1);
		int h = Math.max(view.getHeight(), 1);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		try {
			new File(pFilePath).getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(pFilePath);
			try {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			// On a write failure the error is only printed; the caller is not told, and a partial
			// file may stay.
			e.printStackTrace();
		}
	}
}
