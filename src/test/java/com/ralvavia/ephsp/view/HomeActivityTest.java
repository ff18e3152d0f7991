package com.ralvavia.ephsp.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.ralvavia.ephsp.AppContext;
import com.ralvavia.ephsp.Device;
import com.ralvavia.ephsp.R;
import com.ralvavia.ephsp.common.MyUtils;
import com.ralvavia.ephsp.stubserver.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
	private AppContext app;
	private HomeActivity home;
	private WebView web;

	@Before
	public void setUp() throws Exception {
		app = Device.ready();
		assertEquals(0, app.apiUserLogin("student1", "pass1", 0).getResultCode());
		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		web = home.findViewById(R.id.wv_al_home_webbrowser);
	}

	/** The page's request: action, JSON (null for none); the answer's code, message and JSON. */
	private String[] ask(int action, String json) throws Exception {
		web.loadUrl("about:blank");
		HomeActivity.WebAppInterface bridge = (HomeActivity.WebAppInterface) shadowOf(web).getJavascriptInterface("Android");
		bridge.bapiStartAction(action, json == null ? "" : MyUtils.createTwoBase64(json), "cb");
		Device.waitFor(() -> shadowOf(web).getLastLoadedUrl().startsWith("javascript:bapiStartActionCallback("));
		String url = shadowOf(web).getLastLoadedUrl();
		String[] args = url.substring(url.indexOf('(') + 1, url.lastIndexOf(')')).split(",", 5);
		assertEquals(String.valueOf(action), args[0]);
		String answer = args[3].replace("'", "");
		return new String[] {args[1], args[2].replace("'", ""), answer.isEmpty() ? "" : MyUtils.getTwoBase64(answer)};
	}

	private static String answerJson(int acontentId, String content) {
		return "{\"acontent_id\":" + acontentId + ",\"activity_id\":7,\"assignment_id\":3,\"user_id\":1001,\"ctype\":1,"
				+ "\"mark_user_id\":\"\",\"mark_acontent_id\":0,\"content\":\"" + content + "\",\"lastupdatetime\":\"2026-12-15\"}";
	}

	private File answerDir() {
		return new File(MyUtils.getAContentFileDir(7, "1001", 2, app.getMyAppGlobal().getAcContentID()));
	}

	@Test
	public void uploadsAndDownloadsTheAnswer() throws Exception {
		assertEquals("0", ask(3, answerJson(51, "drawing"))[0]);
		File photo = new File(answerDir(), "i_1001_1.png");
		photo.getParentFile().mkdirs();
		Files.write(photo.toPath(), "photo".getBytes(StandardCharsets.UTF_8));

		assertEquals("0", ask(11, "{\"if_stop\":0,\"if_submit\":0}")[0]);
		assertTrue(new File(StubServer.uploads(51), "i_1001_1.png").isFile());

		assertEquals("0", ask(12, "{\"type\":1}")[0]);
		assertEquals("drawing", StubServer.acontent(51).getString("content"));

		photo.delete();
		assertEquals("0", ask(4, null)[0]);
		assertEquals("photo", new String(Files.readAllBytes(photo.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void uploadWithTheServerDownAnswers3() throws Exception {
		ask(3, answerJson(52, "x"));
		answerDir().mkdirs();
		Files.write(new File(answerDir(), "a.txt").toPath(), new byte[] {1});
		StubServer.stop();
		try {
			assertEquals("3", ask(11, "{\"if_stop\":0,\"if_submit\":0}")[0]);
		} finally {
			StubServer.start();
		}
	}
}
