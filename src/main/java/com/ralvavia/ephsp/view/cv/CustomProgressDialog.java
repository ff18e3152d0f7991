/*
 * A ProgressDialog whose title and the number text beside its bar are set through two named
 * setters.
 */
package com.ralvavia.ephsp.view.cv;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The app's progress dialog for transfers: a title and a count of files done.
 */
public class CustomProgressDialog extends ProgressDialog {

	public CustomProgressDialog(Context context) {
		super(context);
	}

	public void setProgressTitle(CharSequence pTitle) {
		setTitle(pTitle);
	}

	/**
	 * Shows the files done out of all, such as "2/5", beside the bar.
	 */
	public void setFileNumberTotal(String pValue) {
		// ProgressDialog formats this text with the progress and the maximum, so a plain "2/5"
		// with no format codes is shown as given.
		setProgressNumberFormat(pValue);
	}
}
