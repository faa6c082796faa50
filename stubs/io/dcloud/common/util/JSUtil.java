/* Stand-in for the DCloud runtime's callback helper: hands a feature's answer to the web view. */
package io.dcloud.common.util;

import io.dcloud.common.DHInterface.IWebview;

public class JSUtil {
	public static final int OK = 1;

	public static void execCallback(IWebview webview, String callBackID, String message, int status, boolean keepCallback) {
		// keepCallback is ignored here; in DCloud it keeps the page's callback registered for
		// later calls.
		webview.onCallback(callBackID, message, status);
	}
}
