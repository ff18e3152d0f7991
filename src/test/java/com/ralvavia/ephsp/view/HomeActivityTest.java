/*
 * Drives HomeActivity, its WebView and its JavaScript bridge through the Page helper, with
 * StubServer answering the network requests. Each test sends numbered requests with ask, send or
 * sendRaw and checks the answer's code, message and data. It then looks at what the requests leave
 * behind: files, database rows, settings, started activities and toasts. setUp signs in a student
 * through Page.ofStudent and keeps the home screen and its WebView in fields.
 */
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
	private Page page;
	private HomeActivity home;
	private WebView web;

	@Before
	public void setUp() throws Exception {
		page = Page.ofStudent();
		app = (AppContext) page.home.getApplication();
		home = page.home;
		web = page.web;
	}

	private String[] ask(int action, String json) throws Exception {
		return page.ask(action, json);
	}

	private File answerDir() {
		// The answer folder of the content currently being answered; its ID comes from AppGlobal
		// after startAnswer.
		return new File(MyUtils.getAContentFileDir(7, "1001", 2, app.getMyAppGlobal().getAcContentID()));
	}

	@Test
	public void uploadsAndDownloadsTheAnswer() throws Exception {
		assertEquals("0", page.startAnswer(51, 7, "drawing")[0]);
		File photo = new File(answerDir(), "i_1001_1.png");
		photo.getParentFile().mkdirs();
		Files.write(photo.toPath(), "photo".getBytes(StandardCharsets.UTF_8));

		// Request 11 uploads the answer folder, and the photo must then be among the stub's
		// uploads for content 51.
		assertEquals("0", ask(11, "{\"if_stop\":0,\"if_submit\":0}")[0]);
		assertTrue(new File(StubServer.uploads(51), "i_1001_1.png").isFile());

		// Request 12 sends the content, which the stub stores under the same ID.
		assertEquals("0", ask(12, "{\"type\":1}")[0]);
		assertEquals("drawing", StubServer.acontent(51).getString("content"));
		// A reply shaped like the server's is fed to AContent.Parse to check that the stored
		// record reads back.
		String reply = new org.json.JSONObject().put("resultcode", 0).put("resultmessage", "").put("acontent", StubServer.acontent(51)).toString();
		com.ralvavia.ephsp.model.AContent parsed = com.ralvavia.ephsp.model.AContent.Parse(new java.io.ByteArrayInputStream(reply.getBytes(StandardCharsets.UTF_8)));
		assertEquals(51, parsed.getID());
		assertEquals("drawing", parsed.getContent());

		photo.delete();
		// Request 4 downloads the answer files again and restores the deleted photo.
		assertEquals("0", ask(4, null)[0]);
		assertEquals("photo", new String(Files.readAllBytes(photo.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void uploadAndDownloadWithTheServerDownAnswerAnError() throws Exception {
		page.startAnswer(52, 7, "x");
		answerDir().mkdirs();
		Files.write(new File(answerDir(), "a.txt").toPath(), new byte[] {1});
		StubServer.stop();
		// With the stub down, upload answers 3 and download answers 1; the stub is restarted in
		// finally even if an assertion fails.
		try {
			assertEquals("3", ask(11, "{\"if_stop\":0,\"if_submit\":0}")[0]);
			assertEquals("1", ask(4, null)[0]);
		} finally {
			StubServer.start();
		}

		com.ralvavia.ephsp.common.upload.HttpMultipartPost cancelled = new com.ralvavia.ephsp.common.upload.HttpMultipartPost(home, "", "http://server.example/app/index.php/Activities/upload_zipfile");
		cancelled.execute();
		// Cancelling the running post must clear its sending flag and close its progress dialog.
		cancelled.cancel(true);
		Device.waitFor(() -> !cancelled.getISSending());
		assertTrue(!org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
	}
	private String lastUrl() {
		return shadowOf(web).getLastLoadedUrl();
	}

	@Test
	public void startsOnTheUsersPageOrTheLoginScreen() throws Exception {
		assertTrue(lastUrl().endsWith("ephspclient/view/activity/activity_manager_student.html"));
		// A teacher's login makes the next HomeActivity open the teacher page.
		app.apiUserLogin("teacher1", "pass2", 0);
		HomeActivity teacher = Robolectric.buildActivity(HomeActivity.class).setup().get();
		WebView page = teacher.findViewById(R.id.wv_al_home_webbrowser);
		assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("activity_manager_teacher.html"));

		app.onCreate();
		// After the app is reloaded with its login field cleared, a new HomeActivity sends the
		// user to LoginActivity and finishes.
		org.robolectric.util.ReflectionHelpers.setField(app, "login", false);
		HomeActivity signedOut = Robolectric.buildActivity(HomeActivity.class).setup().get();
		assertEquals(LoginActivity.class.getName(), shadowOf(signedOut).getNextStartedActivity().getComponent().getClassName());
		assertTrue(signedOut.isFinishing());
	}

	@Test
	public void opensOutsideSitesInTheBrowser() {
		android.webkit.WebViewClient client = shadowOf(web).getWebViewClient();
		String own = "file://" + com.ralvavia.ephsp.model.AppGlobal.SD_AContentPath + "ephspclient/view/activity/redirect.html";
		// The client's own file URL loads in the WebView.
		client.shouldOverrideUrlLoading(web, own);
		assertEquals(own, lastUrl());
		// An outside address isn't loaded in the WebView; it becomes an ACTION_VIEW intent
		// instead.
		client.shouldOverrideUrlLoading(web, "https://outside.example/page");
		assertEquals(own, lastUrl());
		android.content.Intent browser = shadowOf(home).getNextStartedActivity();
		assertEquals(android.content.Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://outside.example/page", browser.getDataString());
	}

	@Test
	public void keepsTheScreenLandscapeOnRotation() {
		// With the display turned to 90 degrees, the screen asks for reverse landscape.
		shadowOf(home.getWindowManager().getDefaultDisplay()).setRotation(android.view.Surface.ROTATION_90);
		home.onConfigurationChanged(home.getResources().getConfiguration());
		assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, home.getRequestedOrientation());
	}

	@Test
	public void answersEmptyAndUnreadableRequests() throws Exception {
		// Without this annotation, the page's JavaScript could not reach bapiStartAction.
		assertTrue(HomeActivity.WebAppInterface.class.getMethod("bapiStartAction", int.class, String.class, String.class)
				.isAnnotationPresent(android.webkit.JavascriptInterface.class));
		// No JSON answers 1 with the no-content message, and unparsable JSON answers 2.
		String[] empty = ask(1, null);
		assertEquals("1", empty[0]);
		assertEquals(home.getString(R.string.T_Error_Message_NoJsonContent), empty[1]);
		assertEquals("2", ask(1, "{not json")[0]);
		// A payload that isn't base64, sent through sendRaw, answers 2 with the content-error
		// message.
		page.sendRaw(3, "@@not~base64@@");
		String[] notBase64 = page.answer(3);
		assertEquals("2", notBase64[0]);
		assertEquals(home.getString(R.string.T_Error_Message_JsonContentError), notBase64[1]);
	}

	@Test
	public void savesTheUserAndTheLanguage() throws Exception {
		// Request 1 saves the user with stay_signed_in; app.onCreate below reloads the app to show
		// that the password and signed status were stored.
		assertEquals("0", ask(1, "{\"user_id\":\"1001\",\"username\":\"student1\",\"password\":\"new\",\"stay_signed_in\":1}")[0]);
		assertEquals("t1001", app.getCurrentUser().getCD_EsmartToken());
		assertEquals(2, app.getCurrentUser().get_usertype());
		// Language 2 gives en, which is also written to the app config.
		assertEquals("0", ask(2, "{\"user_id\":\"1001\",\"lan\":2}")[0]);
		assertEquals("en", app.getLanguage());
		assertEquals("en", com.ralvavia.ephsp.AppConfig.getAppConfig(app).get("lan.name"));
		app.onCreate();
		assertEquals("new", app.getCurrentUser().getPassword());
		assertEquals(1, app.getCurrentUser().getCD_SingedStatus());
		assertEquals("en", app.getLanguage());
	}

	@Test
	public void savesDeletesChecksAndRemovesTheAnswersFiles() throws Exception {
		assertEquals("0", page.startAnswer(53, 7, "abcd")[0]);
		assertEquals("abcd", com.ralvavia.ephsp.common.DBHelperUtils.getAContent(AppContext.DB_HELPER, 53).getContent());
		File dir = answerDir();
		dir.mkdirs();
		File photo = new File(dir, "p.png");
		Files.write(photo.toPath(), new byte[2 * 1024 * 1024]);

		// A file name that climbs out of the answer folder is refused with 3.
		assertEquals("3", ask(9, "{\"id\":\"x\",\"fn\":\"../../53\"}")[0]);
		String check = "{\"activity_id\":7,\"user_id\":\"1001\",\"assignment_id\":3,\"file_maxsize\":%d,\"draw_maxsize\":%d}";
		// Request 10 checks the folder against limits. The 2 MiB photo passes 3 << 20 bytes but
		// answers 3 at 2 << 20, with the limit shown as 2M. The four-character content passes
		// draw_maxsize 5 and answers 4 at 4.
		assertEquals("0", ask(10, String.format(check, 3 << 20, 5))[0]);
		String[] tooLarge = ask(10, String.format(check, 2 << 20, 5));
		assertEquals("3", tooLarge[0]);
		assertTrue(tooLarge[1], tooLarge[1].contains("2M"));
		assertEquals("4", ask(10, String.format(check, 3 << 20, 4))[0]);

		// Request 9 deletes one named file; request 18 clears the rest of the folder.
		assertEquals("0", ask(9, "{\"id\":\"x\",\"fn\":\"p.png\"}")[0]);
		assertTrue(!photo.exists());
		Files.write(photo.toPath(), new byte[1]);
		assertEquals("0", ask(18, null)[0]);
		assertTrue(!photo.exists());
	}

	private void loseTheNetwork() {
		// Mobile and Wi-Fi, as well as the active network, all report disconnected.
		android.net.NetworkInfo lost = org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.DISCONNECTED,
				android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.DISCONNECTED);
		org.robolectric.shadows.ShadowConnectivityManager network = shadowOf((android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE));
		network.setNetworkInfo(android.net.ConnectivityManager.TYPE_MOBILE, lost);
		network.setNetworkInfo(android.net.ConnectivityManager.TYPE_WIFI, lost);
		network.setActiveNetworkInfo(lost);
	}

	@Test
	public void tellsALostNetworkInTheLanguageSet() throws Exception {
		ask(2, "{\"user_id\":\"1001\",\"lan\":2}");
		loseTheNetwork();
		// The broadcast is handled once the main looper idles, and the toast is in English because
		// language 2 was set first.
		app.sendBroadcast(new android.content.Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(home.getString(R.string.T_Alert_Message_NetworkNotConnect_en), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void readsStateOfTheDevice() throws Exception {
		org.json.JSONObject info = new org.json.JSONObject(ask(16, null)[2]);
		assertEquals("1001", info.getString("user_id"));
		// The signed-in student's language is hk until it is changed.
		assertEquals("hk", info.getString("lan"));

		assertEquals("{\"ifnetworkok\":1}", ask(22, null)[2]);
		loseTheNetwork();
		// After the loss, the check answers 0 and also shows the toast, this time in the default
		// language.
		assertEquals("{\"ifnetworkok\":0}", ask(22, null)[2]);
		assertEquals(home.getString(R.string.T_Alert_Message_NetworkNotConnect), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

		File list = new File(com.ralvavia.ephsp.model.AppGlobal.SD_AContentPath + "ephspclient/images/content_bg/imagelist.xml");
		list.getParentFile().mkdirs();
		Files.write(list.toPath(), "<images/>".getBytes(StandardCharsets.UTF_8));
		// Request 30 answers the installed client's image list as it is.
		assertEquals("<images/>", ask(30, null)[2]);
	}

	@Test
	public void downloadsAndDeletesResourceImages() throws Exception {
		StubServer.uploads(61).mkdirs();
		Files.write(new File(StubServer.uploads(61), "res_1.png").toPath(), new byte[] {1, 2});
		Files.write(new File(StubServer.uploads(61), "res_2.png").toPath(), new byte[] {3});
		// imagecount 2 with imagename res.png means res_1.png and res_2.png under imgeurl; action
		// 1 downloads them into the client's resources folder, and action 2 deletes them.
		String json = "{\"action\":%d,\"imgeurl\":\"http://app.example/ephss1.2/assets/uploads/acontents/61\",\"imagename\":\"res.png\",\"imagecount\":2}";
		assertEquals("0", ask(19, String.format(json, 1))[0]);
		File image = new File(com.ralvavia.ephsp.model.AppGlobal.SD_AContentPath + "ephspclient/images/resources/res_2.png");
		assertEquals(1, image.length());
		assertEquals("0", ask(19, String.format(json, 2))[0]);
		assertTrue(!image.exists());
	}

	@Test
	public void logsOutToTheLoginScreen() throws Exception {
		app.saveUserInfo("1001", "student1", "pass1", 1);
		// Request 20 signs out: the home screen finishes and starts LoginActivity.
		page.sendRaw(20, "");
		Device.waitFor(home::isFinishing);
		android.content.Intent login = shadowOf(home).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// With a client version file present, LoginActivity's dialog closes and it starts no other
		// screen.
		Device.clientVersion(1);
		LoginActivity screen = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
		Device.waitFor(() -> !screen.progressDialog.isShowing());
		assertEquals(null, shadowOf(screen).getNextStartedActivity());
	}

	@Test
	@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
	public void savesAScreenshotOfThePage() throws Exception {
		page.startAnswer(54, 7, "");
		assertEquals("0", ask(26, null)[0]);
		java.awt.image.BufferedImage png = javax.imageio.ImageIO.read(new File(answerDir(), "ac_thumbnail.png"));
		assertEquals(home.getWindow().getDecorView().getWidth(), png.getWidth());
	}
}
