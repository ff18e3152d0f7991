/*
 * Runs SysRecActivity, which the home page's bridge starts, for camera photos (action 6), gallery
 * pictures (action 5), videos and QR scans (action 17), playing the camera, gallery or scanner and
 * checking the JSON the page gets back. setUp signs student1 in, starts an answer with action 3
 * and creates that answer's file folder, where stored files are looked up. sysRec builds the
 * activity from the intent the home screen started and returns the request it makes. back hands it
 * the result, resumes the home screen and reads the answer under the action kept in the app's
 * SysRec; current carries the activity between the two helpers.
 */
package com.ralvavia.ephsp.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.ralvavia.ephsp.AppContext;
import com.ralvavia.ephsp.Device;
import com.ralvavia.ephsp.common.MyUtils;

import com.google.zxing.client.android.CaptureActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Random;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SysRecActivityTest {
	private AppContext app;
	private Page page;
	private SysRecActivity current;

	@Before
	public void setUp() throws Exception {
		page = Page.ofStudent();
		app = (AppContext) page.home.getApplication();
		page.startAnswer(81, 9, "");
		// The folder getAContentFileDir names for activity 9, user 1001, 2 and acontent 81 is
		// where the stored files are checked.
		new File(MyUtils.getAContentFileDir(9, "1001", 2, 81)).mkdirs();
	}

	/** A picture of random pixels, w by h, as PNG. */
	private static File picture(File f, int w, int h) throws Exception {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		// The fixed seed 1 gives the same pixels every run; random pixels compress badly, so a
		// 1920 square PNG is over 1 MB.
		Random random = new Random(1);
		for (int x = 0; x < w; x++) {
			for (int y = 0; y < h; y++) {
				image.setRGB(x, y, random.nextInt());
			}
		}
		ImageIO.write(image, "png", f);
		return f;
	}

	/** Runs the SysRecActivity that the page's request started, up to the intent it starts. */
	private ShadowActivity.IntentForResult sysRec() {
		Intent start = shadowOf(page.home).getNextStartedActivity();
		SysRecActivity sysRec = Robolectric.buildActivity(SysRecActivity.class, start).setup().get();
		current = sysRec;
		// Takes the request SysRecActivity made when it started, such as the camera intent.
		return shadowOf(sysRec).getNextStartedActivityForResult();
	}

	/** Answers the intent SysRecActivity started, then the home screen comes back. */
	private String[] back(ShadowActivity.IntentForResult request, int result, Intent data) throws Exception {
		// The result must finish SysRecActivity; pausing and resuming the home screen lets it take
		// up the outcome before the answer is awaited under the stored action.
		shadowOf(current).receiveResult(request.intent, result, data);
		assertTrue(current.isFinishing());
		page.controller.pause().resume();
		return page.answer(app.getMyAppGlobal().getMySysRec().getAction());
	}

	@Test
	public void takesAPhotoWithTheCamera() throws Exception {
		// file_img_maxsize 1048576 is 1 MB, the size the stored photo must end within.
		page.send(6, "{\"file_img_maxsize\":1048576}");
		ShadowActivity.IntentForResult camera = sysRec();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		File photo = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		// The camera is told to write i_, the user id, 14 digits and .png.
		assertTrue(photo.getName(), photo.getName().matches("i_1001_\\d{14}\\.png"));
		picture(photo, 1920, 1920);
		assertTrue(photo.length() > 1024 * 1024);

		String[] answer = back(camera, Activity.RESULT_OK, null);
		assertEquals("0", answer[0]);
		JSONObject json = new JSONObject(answer[2]);
		assertEquals(photo.getName(), json.getString("fn"));
		// The 1920 by 1920 photo is reported as 480 by 480, and its file is cut to 1 MB or less.
		assertEquals("480", json.getString("w"));
		assertEquals("480", json.getString("h"));
		assertTrue(photo.length() <= 1024 * 1024);

		page.send(6, "{\"file_img_maxsize\":1048576}");
		// Cancelling the camera gives the page code 1.
		assertEquals("1", back(sysRec(), Activity.RESULT_CANCELED, null)[0]);
	}

	/** The gallery: MediaStore answers the picked item's DATA column with the file's path. */
	private static void gallery(String path) {
		ContentProvider media = new ContentProvider() {
			@Override
			public boolean onCreate() {
				return true;
			}

			@Override
			public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
				// Every query answers one row with the given path, whatever the URI or projection.
				MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
				cursor.addRow(new Object[] {path});
				return cursor;
			}

			@Override
			public String getType(Uri uri) {
				return null;
			}

			@Override
			public Uri insert(Uri uri, ContentValues values) {
				return null;
			}

			@Override
			public int delete(Uri uri, String selection, String[] args) {
				return 0;
			}

			@Override
			public int update(Uri uri, ContentValues values, String selection, String[] args) {
				return 0;
			}
		};
		media.attachInfo(org.robolectric.RuntimeEnvironment.getApplication(), null);
		org.robolectric.shadows.ShadowContentResolver.registerProviderInternal("media", media);
	}

	@Test
	public void picksAPhotoFromTheGallery() throws Exception {
		File picked = picture(File.createTempFile("picked", ".jpg"), 300, 200);
		gallery(picked.getPath());
		page.send(5, "{\"file_img_maxsize\":1048576}");
		Intent uri = new Intent().setData(Uri.parse("content://media/external/images/media/5"));
		String[] answer = back(sysRec(), Activity.RESULT_OK, uri);
		assertEquals("0", answer[0]);
		JSONObject json = new JSONObject(answer[2]);
		// A picked JPEG is copied into the answer folder under a new i_1001 name ending in .jpg.
		assertTrue(json.getString("fn").matches("i_1001_\\d{14}\\.jpg"));
		assertEquals("300", json.getString("w"));
		assertTrue(new File(MyUtils.getAContentFileDir(9, "1001", 2, 81), json.getString("fn")).isFile());

		// Language 2 for user 1001 makes the refusal toast English; an empty .gif is refused with
		// code 1.
		app.setLangage("1001", 2);
		gallery(File.createTempFile("picked", ".gif").getPath());
		page.send(5, "{\"file_img_maxsize\":1048576}");
		assertEquals("1", back(sysRec(), Activity.RESULT_OK, uri)[0]);
		assertEquals("Please select png, jpeg, jpg image file", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void storesAPickedOrRecordedVideo() throws Exception {
		File video = File.createTempFile("video", ".mp4");
		java.nio.file.Files.write(video.toPath(), new byte[] {1, 2, 3});
		gallery(video.getPath());
		Intent uri = new Intent().setData(Uri.parse("content://media/external/video/media/7"));
		// Both values of setIFUseMediaLibrary must store the same 3-byte file under a v_1001 name.
		for (int library : new int[] {1, 0}) {
			// The request goes straight into the app's SysRec and the activity is built with no
			// intent, so SysRecActivity has to take its request from there.
			com.ralvavia.ephsp.model.SysRec request = new com.ralvavia.ephsp.model.SysRec();
			request.setAction(5);
			request.setCallbackFunName("cb");
			request.setAnswerMode(5);
			request.setIFUseMediaLibrary(library);
			app.getMyAppGlobal().setMySysRec(request);
			current = Robolectric.buildActivity(SysRecActivity.class).setup().get();
			String[] answer = back(shadowOf(current).getNextStartedActivityForResult(), Activity.RESULT_OK, uri);
			assertEquals("0", answer[0]);
			String fn = new JSONObject(answer[2]).getString("fn");
			assertTrue(fn, fn.matches("v_1001_\\d{14}\\.mp4"));
			assertEquals(3, new File(MyUtils.getAContentFileDir(9, "1001", 2, 81), fn).length());
		}
	}

	private String[] scan(String picture) throws Exception {
		// The CaptureActivity used in tests decodes the picture this property names.
		System.setProperty("ephsp.scanner.image", picture);
		page.send(17, null);
		ShadowActivity.IntentForResult request = sysRec();
		CaptureActivity scanner = Robolectric.buildActivity(CaptureActivity.class, request.intent).setup().get();
		return back(request, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
	}

	@Test
	public void scansAQRCodeForThePage() throws Exception {
		String[] answer = scan(Device.qrPicture("class \"42\""));
		assertEquals("0", answer[0]);
		assertEquals("class \"42\"", new JSONObject(answer[2]).getString("result"));
		// A random-pixel picture has no QR code, so the scanner cancels and the page gets code 1.
		assertEquals("1", scan(picture(File.createTempFile("blank", ".png"), 50, 50).getPath())[0]);
	}
}
