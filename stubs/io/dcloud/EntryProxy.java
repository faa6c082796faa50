/*
 * Stand-in for the DCloud HTML5+ runtime's entry point: only what this app calls. It makes the
 * web app's view (a plain WebView) and hands it to the app's listener, and keeps the name of
 * each activity event that the app passes to it in events. No web app runs in it.
 */
package io.dcloud;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import io.dcloud.common.DHInterface.ISysEventListener;
import io.dcloud.common.DHInterface.IWebappListener;
import io.dcloud.feature.internal.sdk.SDK;

import java.util.ArrayList;
import java.util.List;

public class EntryProxy {
	public final List<String> events = new ArrayList<String>();
	private final IWebappListener listener;

	private EntryProxy(IWebappListener listener) {
		this.listener = listener;
	}

	public static EntryProxy init(Activity activity, IWebappListener listener) {
		return new EntryProxy(listener);
	}

	public void onCreate(Activity activity, Bundle savedInstanceState, SDK.IntegratedMode mode, Object args) {
		events.add("onCreate");
		listener.onWebappReady(new WebView(activity));
	}

	/** The runtime consumes no event here, so the activity goes on with its own handling. */
	public boolean onActivityExecute(Activity activity, ISysEventListener.SysEventType type, Object args) {
		events.add(type.name());
		return false;
	}

	public void onPause(Activity activity) {
		events.add("onPause");
	}

	public void onResume(Activity activity) {
		events.add("onResume");
	}

	public void onConfigurationChanged(Activity activity, int orientation) {
		events.add("onConfigurationChanged");
	}
}
