/*
 * Builds a two-button alert whose positive and negative buttons call the given listeners.
 */
package com.QuareTo.integrate.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class DialogUtil {
	/**
	 * Shows message on the activity's thread, with a settings button and a cancel button.
	 */
	public static void alertInfoSystem(final Activity activity, final String message,
			final DialogInterface.OnClickListener onOk,
			final DialogInterface.OnClickListener onCancel) {
		// Posted to the UI thread so callers on any thread can show it; the dialog appears after
		// the call returns.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(activity).setMessage(message)
						.setPositiveButton("设置", onOk)
						.setNegativeButton("取消", onCancel).show();
			}
		});
	}
}
