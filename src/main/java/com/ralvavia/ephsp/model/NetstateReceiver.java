/*
 * A connectivity broadcast with no connected network shows a short toast, while a regained network
 * shows nothing. The language is a static field, so it applies to every instance and must be set
 * before broadcasts arrive.
 */
package com.ralvavia.ephsp.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ralvavia.ephsp.R;
import com.ralvavia.ephsp.common.UIHelper;

/**
 * Hears network changes and tells a lost network in the language setLang gave.
 */
public class NetstateReceiver extends BroadcastReceiver {
	private static String lang = "hk";

	public static void setLang(String pLang) {
		lang = pLang;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			// Only "en" picks the English text; any other value, the default "hk" included, picks
			// T_Alert_Message_NetworkNotConnect.
			UIHelper.ToastMessage(context, "en".equals(lang) ? R.string.T_Alert_Message_NetworkNotConnect_en : R.string.T_Alert_Message_NetworkNotConnect);
		}
	}
}
