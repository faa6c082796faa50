/*
 * Receives the web app's view from the runtime through onWebappReady and adds it as a child of the
 * ViewGroup passed to the constructor.
 */
package com.QuareTo.integrate;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import io.dcloud.common.DHInterface.IWebappListener;

/**
 * Puts the web app's view into the frame that SDK_WebApp shows, once the runtime has made it.
 */
public class WebappModeListener implements IWebappListener {
	ViewGroup rootView;

	public WebappModeListener(Activity activity, ViewGroup rootView) {
		this.rootView = rootView;
	}

	@Override
	public void onWebappReady(View webappView) {
		rootView.addView(webappView);
	}
}
