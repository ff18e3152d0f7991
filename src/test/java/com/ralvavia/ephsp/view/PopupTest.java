/*
 * Checks two popups of a signed-in student's HomeActivity on a 1024 by 768 dp screen: the
 * full-screen image viewer and the draggable recorder. The image test writes blank PNGs wider or
 * smaller than the screen to see the viewer take the screen width and pick FIT_CENTER or CENTER
 * scaling. The recorder test drags its top bar and checks the container stays inside the screen.
 */
package com.ralvavia.ephsp.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.ralvavia.ephsp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp")
public class PopupTest {
	private HomeActivity home;

	@Before
	public void setUp() throws Exception {
		home = Page.ofStudent().home;
	}

	/**
	 * Writes a black w by h PNG to a temp file and returns its path.
	 */
	private static String image(int w, int h) throws Exception {
		File f = File.createTempFile("image", ".png");
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", f);
		return f.getPath();
	}

	@Test
	public void showsALocalImageFullScreen() throws Exception {
		View anchor = home.findViewById(R.id.wv_al_home_webbrowser);
		int sw = home.appContext.getMyAppGlobal().getMyScreenWidth();
		// An image 100 px wider than the screen makes the popup exactly screen-wide and fits the
		// picture inside.
		home.showMyImagePW(anchor, image(sw + 100, 50));
		ImageView large = (ImageView) home.pw_imageview.getContentView().findViewById(R.id.iv_vl_pw_showmyimage_im);
		assertTrue(home.pw_imageview.isShowing());
		assertEquals(sw, home.pw_imageview.getWidth());
		assertEquals(ImageView.ScaleType.FIT_CENTER, large.getScaleType());

		// A 20 by 20 image, smaller than the screen, is shown unscaled.
		home.showMyImagePW(anchor, image(20, 20));
		ImageView small = (ImageView) home.pw_imageview.getContentView().findViewById(R.id.iv_vl_pw_showmyimage_im);
		assertEquals(ImageView.ScaleType.CENTER, small.getScaleType());
		home.pw_imageview.getContentView().findViewById(R.id.btn_vl_pw_showmyimage_close).performClick();
		assertTrue(!home.pw_imageview.isShowing());
	}

	private static void touch(View v, int action, float x, float y) {
		// Dispatched as a real touch, so the bar's listener sees down and move as from a finger;
		// times and meta state are 0.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	@Test
	public void theRecorderPopupDragsWithinTheScreenAndCloses() throws Exception {
		home.findViewById(R.id.btn_al_home_test).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(home.pw_recorder.isShowing());
		View popup = home.pw_recorder.getContentView();
		View container = popup.findViewById(R.id.rl_vl_pw_recorder_container);
		View bar = popup.findViewById(R.id.v_vl_pw_recorder_topbar);
		int left = container.getLeft();
		touch(bar, MotionEvent.ACTION_DOWN, 10, 10);
		// From (10,10) to (60,40) the container moves by 50 px in x.
		touch(bar, MotionEvent.ACTION_MOVE, 60, 40);
		assertEquals(left + 50, container.getLeft());
		// Huge moves are clamped: left and top stop at 0 and the right edge at the screen width.
		touch(bar, MotionEvent.ACTION_MOVE, -5000, -5000);
		assertEquals(0, container.getLeft());
		assertEquals(0, container.getTop());
		touch(bar, MotionEvent.ACTION_MOVE, 5000, 5000);
		assertEquals(home.appContext.getMyAppGlobal().getMyScreenWidth(), container.getRight());

		popup.findViewById(R.id.btn_vl_pw_recorder_close).performClick();
		assertTrue(!home.pw_recorder.isShowing());
	}
}
