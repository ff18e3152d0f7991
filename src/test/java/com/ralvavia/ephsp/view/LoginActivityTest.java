/*
 * Drives LoginActivity under Robolectric against the server played by StubServer and the device
 * prepared by Device. The tests cover the form's language, sign-in by form, remembered account, QR
 * code and another app's post data, the web-client and app-version update prompts, low-storage and
 * low-memory warnings, and quitting. Every test builds a fresh activity through start, which waits
 * until the progress dialog is gone, so assertions run only after the start-up work has settled.
 * signIn, confirm and dialog act on the form, the toasts and the latest alert, and startedActivity
 * reads which activity was launched next.
 */
package com.ralvavia.ephsp.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Base64;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.ralvavia.ephsp.AppContext;
import com.ralvavia.ephsp.Device;
import com.ralvavia.ephsp.R;
import com.ralvavia.ephsp.common.DeCryptQR;
import com.ralvavia.ephsp.common.MyUtils;
import com.ralvavia.ephsp.stubserver.StubServer;

import com.google.zxing.client.android.CaptureActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;


@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
	/**
	 * The application object from Device.ready; tests read the signed-in user from it and change
	 * its language and saved user info.
	 */
	private AppContext app;

	@Before
	public void setUp() throws Exception {
		app = Device.ready();
		// With 1 the start-up offers no web-client download; updatesTheWebClientFromTheServer sets
		// 0 to get the prompt.
		Device.clientVersion(1);
	}

	private LoginActivity start(Intent intent) throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		// setup() runs the activity through onResume; the wait ends once no progress dialog is
		// showing, so start-up checks and automatic sign-in have shown their outcome before the
		// caller asserts.
		Device.waitFor(() -> login.progressDialog == null || !login.progressDialog.isShowing());
		return login;
	}

	private LoginActivity start() throws Exception {
		return start(new Intent());
	}

	private void signIn(LoginActivity login, String account, String password) throws Exception {
		((TextView) login.findViewById(R.id.atv_al_login_account)).setText(account);
		((EditText) login.findViewById(1)).setText(password);
		// Clearing toasts first makes the wait below end on this attempt's toast, not one left
		// from an earlier attempt.
		ShadowToast.reset();
		login.findViewById(R.id.btn_al_login_login).performClick();
		// Ends when the activity finishes (success) or shows a toast (refusal), so the caller
		// always sees this attempt's outcome.
		Device.waitFor(() -> login.isFinishing() || ShadowToast.getTextOfLatestToast() != null);
	}

	private String startedActivity(LoginActivity login) {
		// Each call consumes the next started intent, so a second call sees a later one or null.
		Intent next = shadowOf(login).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	/** Confirms the alert that shows. */
	private void confirm() {
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs what the button's handler posted before the caller asserts.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private AlertDialog dialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Fails the test when no alert was shown or the latest one is already closed.
		assertTrue(dialog != null && dialog.isShowing());
		return dialog;
	}

	@Test
	public void opensTheLoginFormInTheLanguageSet() throws Exception {
		LoginActivity login = start();
		assertNotNull(login.findViewById(R.id.atv_al_login_account));
		assertEquals("登入", ((Button) login.findViewById(R.id.btn_al_login_login)).getText().toString());

		// The empty user id and 2 switch the app's language, so the next activity shows English
		// where the first showed the default Chinese label.
		app.setLangage("", 2);
		login = start();
		assertEquals("Sign in", ((Button) login.findViewById(R.id.btn_al_login_login)).getText().toString());
	}

	@Test
	public void signsInOrSaysWhatIsWrong() throws Exception {
		LoginActivity login = start();
		// An empty account and an empty password each get their own hint toast; a wrong password
		// gets the login-fail toast.
		signIn(login, "", "pass1");
		assertEquals(login.getString(R.string.login_account_hint2), ShadowToast.getTextOfLatestToast());
		signIn(login, "student1", "");
		assertEquals(login.getString(R.string.login_password_hint2), ShadowToast.getTextOfLatestToast());
		signIn(login, "student1", "wrong");
		assertEquals(login.getString(R.string.T_Alert_Message_Login_Fail), ShadowToast.getTextOfLatestToast());

		signIn(login, "student1", "pass1");
		assertEquals(HomeActivity.class.getName(), startedActivity(login));
		assertTrue(login.isFinishing());
		// student1 signs in as user 1001 with user type 2.
		assertEquals("1001", app.getCurrentUser().getID());
		assertEquals(2, app.getCurrentUser().get_usertype());
	}

	@Test
	public void staysSignedInAtTheNextStart() throws Exception {
		LoginActivity login = start();
		((CheckBox) login.findViewById(R.id.iv_al_login_auto_login)).setChecked(true);
		signIn(login, "teacher1", "pass2");

		// Calling the application's onCreate again imitates a relaunch; the new activity then
		// signs in by itself and finishes.
		app.onCreate();
		LoginActivity again = start();
		Device.waitFor(again::isFinishing);
		assertEquals(HomeActivity.class.getName(), startedActivity(again));
		assertEquals("teacher1", app.getCurrentUser().getUserName());

		// Saves user 2001 with a changed password, so the next automatic sign-in is refused.
		app.saveUserInfo("2001", "teacher1", "changed", 1);
		app.onCreate();
		// Dialogs shown before this start are counted so only the new ones are checked: the
		// refusal shows a toast and leaves none of its dialogs open.
		int before = org.robolectric.shadows.ShadowDialog.getShownDialogs().size();
		LoginActivity refused = start();
		assertEquals(refused.getString(R.string.T_Alert_Message_Login_Fail), ShadowToast.getTextOfLatestToast());
		java.util.List<android.app.Dialog> shown = org.robolectric.shadows.ShadowDialog.getShownDialogs();
		assertTrue(shown.size() > before && shown.subList(before, shown.size()).stream().noneMatch(android.app.Dialog::isShowing));
	}

	/** The QR payload's cipher, the inverse of DeCryptQR.decrypt. */
	private static String encrypt(String text) {
		// Character i is shifted by key character i mod the key length and cut to a byte; with a
		// key of length 32, i = 33 uses key character 1. The bytes are then Base64-encoded without
		// line breaks.
		String key = DeCryptQR.encryptToMD5(DeCryptQR.SKEY);
		byte[] out = new byte[text.length()];
		for (int i = 0; i < out.length; i++) {
			out[i] = (byte) (text.charAt(i) + key.charAt(i % key.length()));
		}
		return Base64.encodeToString(out, Base64.NO_WRAP);
	}

	private void scan(LoginActivity login, String text) throws Exception {
		// The CaptureActivity used in tests reads the picture named by this property instead of a
		// camera; Device.qrPicture gives the path of a picture encoding the text.
		System.setProperty("ephsp.scanner.image", Device.qrPicture(text));
		login.findViewById(R.id.iv_al_login_qrcode).performClick();
		// The QR icon asks for a result; the test runs the scanner on that intent itself and hands
		// its code and data back to the login activity, as the system would.
		Intent request = shadowOf(login).getNextStartedActivityForResult().intent;
		CaptureActivity scanner = Robolectric.buildActivity(CaptureActivity.class, request).setup().get();
		shadowOf(login).receiveResult(request, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void signsInByQRCode() throws Exception {
		LoginActivity login = start();
		scan(login, "hello");
		// Text without the expected fields is refused as not a login code; account=A&pwd=A has the
		// fields but yields no usable account, so the empty-account hint shows.
		assertEquals(login.getString(R.string.qr_code_warning), ShadowToast.getTextOfLatestToast());
		scan(login, "account=A&pwd=A");
		assertEquals(login.getString(R.string.login_account_hint2), ShadowToast.getTextOfLatestToast());

		scan(login, "account=" + encrypt("student1") + "&pwd=" + encrypt("pass1"));
		Device.waitFor(login::isFinishing);
		assertEquals(HomeActivity.class.getName(), startedActivity(login));
		assertEquals("student1", app.getCurrentUser().getUserName());
	}

	@Test
	public void signsInWithAnotherAppsPostData() throws Exception {
		// The postdata extra carries the user id and token as JSON encoded with
		// MyUtils.createTwoBase64; the activity signs in from it without the form.
		String postData = MyUtils.createTwoBase64("{\"user_id\":\"1001\",\"token\":\"t1001\"}");
		LoginActivity login = start(new Intent().putExtra("postdata", postData));
		Device.waitFor(login::isFinishing);
		Intent home = shadowOf(login).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());

		// The home page first loads redirect.html; once it reports finished, the activity calls
		// the page's wapiStartAction with action 2.
		HomeActivity page = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
		android.webkit.WebView web = page.findViewById(R.id.wv_al_home_webbrowser);
		String url = shadowOf(web).getLastLoadedUrl();
		assertTrue(url, url.endsWith("ephspclient/view/activity/redirect.html"));
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:wapiStartAction(2,'"));
	}

	@Test
	public void updatesTheWebClientFromTheServer() throws Exception {
		// clientVersion(0) returns the file that holds the local web-client version; with 0 the
		// start-up offers the download.
		File version = Device.clientVersion(0);
		LoginActivity login = start();
		assertEquals(login.getString(R.string.T_Hint_Message_DownClientFile), shadowOf(dialog()).getMessage());
		confirm();
		Device.waitFor(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()
				.equals(login.getString(R.string.T_Hint_Message_DownClientFile_Comp)));
		// After the download the version file starts with 1| as written by the update.
		assertTrue(new String(Files.readAllBytes(version.toPath()), StandardCharsets.UTF_8).startsWith("1|"));
		confirm();
		assertTrue(login.isFinishing());

		// With the server stopped the start-up shows the socket error toast; finally restarts it
		// so later tests still reach it.
		StubServer.stop();
		try {
			LoginActivity offline = start();
			assertEquals(offline.getString(R.string.socket_exception_error), ShadowToast.getTextOfLatestToast());
		} finally {
			StubServer.start();
		}
	}

	@Test
	public void opensTheStoreForANewerAppVersion() throws Exception {
		// With this property at 2 the start-up sees a newer app version and asks to open the
		// store; it is cleared in finally so other tests see no update.
		System.setProperty("stub.app_version", "2");
		try {
			LoginActivity login = start();
			assertEquals(login.getString(R.string.app_version_updata), shadowOf(dialog()).getMessage());
			confirm();
			// Confirming opens the store page for the app's own package.
			assertEquals("market://details?id=com.ralvavia.ephsp", shadowOf(login).getNextStartedActivity().getDataString());
		} finally {
			System.clearProperty("stub.app_version");
		}
		// Without the property the next start shows no store prompt.
		start();
		assertTrue(!ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void warnsAndEndsOnLowStorageOrMemory() throws Exception {
		// The first argument at 99 gives the storage warning; below, the second at 9 gives the
		// memory warning. Both end the activity once confirmed.
		Device.ready(99, 500);
		LoginActivity login = start();
		assertEquals(login.getString(R.string.device_stroge_warning), shadowOf(dialog()).getMessage());
		confirm();
		assertTrue(login.isFinishing());

		Device.ready(1000, 9);
		login = start();
		assertEquals(login.getString(R.string.device_memory_warning), shadowOf(dialog()).getMessage());
		confirm();
		assertTrue(login.isFinishing());
	}

	@Test
	public void quitsOnShutDownAndBack() throws Exception {
		LoginActivity login = start();
		// The shutdown button asks first; only confirming finishes the activity.
		login.findViewById(R.id.btn_al_shutdown_app).performClick();
		confirm();
		assertTrue(login.isFinishing());

		LoginActivity first = start();
		LoginActivity second = start();
		// Back on the second of two login activities finishes both, so back quits instead of
		// returning to the first.
		second.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_BACK));
		assertTrue(first.isFinishing() && second.isFinishing());
	}
}
