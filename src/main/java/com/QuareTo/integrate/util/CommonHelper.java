/*
 * Keeps a single static ProgressDialog. showProgress dismisses any current one before creating the
 * next, and the other methods act on the latest.
 */
package com.QuareTo.integrate.util;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * One progress dialog at a time, shared by the whole app.
 */
public class CommonHelper {
	private static ProgressDialog progress;

	public static void showProgress(Context context, String message) {
		closeProgress();
		progress = new ProgressDialog(context);
		progress.setMessage(message);
		progress.show();
	}

	public static void closeProgress() {
		if (progress != null) {
			progress.dismiss();
		}
	}

	/**
	 * Does nothing when no dialog has been shown yet.
	 */
	public static void setProgressCancelable(boolean cancelable) {
		if (progress != null) {
			progress.setCancelable(cancelable);
		}
	}
}
