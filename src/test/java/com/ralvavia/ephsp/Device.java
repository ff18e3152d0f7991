/*
 * Sets up the simulated device the tests run on and gives them helpers. ready fakes free storage
 * and memory through Robolectric shadows and starts StubServer. clientVersion writes the web
 * client's version file, waitFor pumps the main looper until a condition holds, and qrPicture
 * draws a QR code into a PNG. Tests call ready first, because the other helpers and the app under
 * test expect the faked device and the running stub.
 */
package com.ralvavia.ephsp;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.os.Environment;
import android.os.Looper;

import com.ralvavia.ephsp.model.AppGlobal;
import com.ralvavia.ephsp.stubserver.StubServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/**
 * What the tests' device and servers do: free storage and memory, the servers' stand-in, the
 * installed web client, and time passing on the main looper.
 */
public class Device {

	/** A device with freeMB of storage and memMB of memory free, and the servers up. */
	public static AppContext ready(long freeMB, long memMB) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Both the external storage and the app's own files folder get the same figures, so a
		// free-space check on either path sees them; each megabyte is given as 256 blocks, all
		// free and available, e.g. 1000 MB gives 256000 blocks.
		for (File storage : new File[] {Environment.getExternalStorageDirectory(), app.getFilesDir()}) {
			ShadowStatFs.registerStats(storage, (int) freeMB * 256, (int) freeMB * 256, (int) freeMB * 256);
		}
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		// 500 MB from ready() becomes 524288000 bytes.
		memory.availMem = memMB * 1024 * 1024;
		shadowOf((ActivityManager) app.getSystemService(Application.ACTIVITY_SERVICE)).setMemoryInfo(memory);
		StubServer.start();
		return (AppContext) app;
	}

	/**
	 * Defaults are 1000 MB of storage and 500 MB of memory.
	 */
	public static AppContext ready() throws Exception {
		return ready(1000, 500);
	}

	/** Writes the installed web client's version file. */
	public static File clientVersion(int version) throws Exception {
		File f = new File(AppGlobal.SD_AContentPath + "ephspclient/ephspclient.txt");
		f.getParentFile().mkdirs();
		// The file holds the version, a bar and a word, e.g. "1|test" for version 1.
		Files.write(f.toPath(), (version + "|test").getBytes(StandardCharsets.UTF_8));
		return f;
	}

	/** Runs the main looper until the condition holds, for ten seconds at most. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Idling once before the first check lets work already posted to the main looper run, so a
		// condition it makes true passes at once.
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; !condition.getAsBoolean(); i++) {
			// 500 rounds with a 20 ms sleep each give the ten seconds.
			if (i == 500) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** A PNG picture of a QR code that holds the text, as a camera would see it. */
	public static String qrPicture(String text) throws Exception {
		BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
		BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 200; x++) {
			for (int y = 0; y < 200; y++) {
				// Set matrix bits become black pixels and clear ones white.
				image.setRGB(x, y, m.get(x, y) ? 0 : 0xFFFFFF);
			}
		}
		File f = File.createTempFile("qrcode", ".png");
		ImageIO.write(image, "png", f);
		return f.getPath();
	}
}
