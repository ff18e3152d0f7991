/*
 * Small UI shortcuts: short toasts from a string or a string resource id, new screens started from
 * the given activity, and ending the app through AppManager.
 */
package com.ralvavia.ephsp.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.ralvavia.ephsp.AppManager;
import com.ralvavia.ephsp.view.HomeActivity;
import com.ralvavia.ephsp.view.LoginActivity;
import com.ralvavia.ephsp.view.SysRecActivity;

public class UIHelper {

	public static void ToastMessage(Context pContext, int pMessageID) {
		Toast.makeText(pContext, pMessageID, Toast.LENGTH_SHORT).show();
	}

	public static void ToastMessage(Context pContext, String pMessage) {
		Toast.makeText(pContext, pMessage, Toast.LENGTH_SHORT).show();
	}

	public static void ShowHome(Activity pActivity) {
		pActivity.startActivity(new Intent(pActivity, HomeActivity.class));
	}

	public static void ShowLogin(Activity pActivity) {
		pActivity.startActivity(new Intent(pActivity, LoginActivity.class));
	}

	public static void showSysRec(Activity pActivity) {
		pActivity.startActivity(new Intent(pActivity, SysRecActivity.class));
	}

	/**
	 * Ends all the app's activities.
	 */
	public static void Exit(Activity pActivity) {
		// Only activities that called AppManager.addActivity are ended; pActivity itself is
		// finished only if it registered.
		AppManager.getAppManager().finishAllActivity();
	}
}
