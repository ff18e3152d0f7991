/*
 * Wraps a HomeActivity built under Robolectric so tests can call its JavaScript bridge and read
 * its replies. send and sendRaw invoke bapiStartAction with the callback name cb. answer then
 * waits until the WebView's last loaded URL is the bapiStartActionCallback for that action, and
 * splits it into code, message and decoded JSON. ofStudent signs student1 in before the activity
 * is built, so the page acts as that user.
 */
package com.ralvavia.ephsp.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.ralvavia.ephsp.Device;
import com.ralvavia.ephsp.R;
import com.ralvavia.ephsp.common.MyUtils;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Plays the web page in HomeActivity: calls the bridge the activity registered as "Android" and
 * reads the answers it loads into the WebView.
 */
public class Page {
	public final ActivityController<HomeActivity> controller;
	public final HomeActivity home;
	public final WebView web;

	public Page() {
		controller = Robolectric.buildActivity(HomeActivity.class).setup();
		home = controller.get();
		web = home.findViewById(R.id.wv_al_home_webbrowser);
	}

	public String lastUrl() {
		return shadowOf(web).getLastLoadedUrl();
	}

	/** Sends a request: action and JSON (null for none). */
	public void send(int action, String json) {
		sendRaw(action, json == null ? "" : MyUtils.createTwoBase64(json));
	}

	/** Sends a request with its json argument as given, not encoded. */
	public void sendRaw(int action, String encoded) {
		// Loading about:blank first replaces the last URL, so answer cannot match a callback left
		// from an earlier request for the same action.
		web.loadUrl("about:blank");
		HomeActivity.WebAppInterface bridge = (HomeActivity.WebAppInterface) shadowOf(web).getJavascriptInterface("Android");
		bridge.bapiStartAction(action, encoded, "cb");
		// Runs the work the bridge posted to the main thread.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** Waits for the answer to the action: its code, message and JSON. */
	public String[] answer(int action) throws Exception {
		Device.waitFor(() -> lastUrl().startsWith("javascript:bapiStartActionCallback(" + action + ","));
		String url = lastUrl();
		// The split stops at 5 parts, so commas inside the last argument stay whole; part 1 is the
		// code, 2 the message and 3 the encoded JSON, and quotes are stripped from the last two.
		String[] args = url.substring(url.indexOf('(') + 1, url.lastIndexOf(')')).split(",", 5);
		String json = args[3].replace("'", "");
		return new String[] {args[1], args[2].replace("'", ""), json.isEmpty() ? "" : MyUtils.getTwoBase64(json)};
	}

	public String[] ask(int action, String json) throws Exception {
		send(action, json);
		return answer(action);
	}

	/** The home screen of a student signed in. */
	public static Page ofStudent() throws Exception {
		Device.ready().apiUserLogin("student1", "pass1", 0);
		return new Page();
	}

	/** Starts an answer as the page does, with action 3. */
	public String[] startAnswer(int acontentId, int activityId, String content) throws Exception {
		// Always for assignment 3 and user 1001, student1's id, with the given answer content.
		return ask(3, "{\"acontent_id\":" + acontentId + ",\"activity_id\":" + activityId + ",\"assignment_id\":3,\"user_id\":1001,"
				+ "\"ctype\":1,\"mark_user_id\":\"\",\"mark_acontent_id\":0,\"content\":\"" + content + "\",\"lastupdatetime\":\"2026-12-15\"}");
	}
}
