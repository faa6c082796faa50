/* Stand-in for the DCloud runtime's web view: it receives what a feature calls back with. */
package io.dcloud.common.DHInterface;

public interface IWebview {
	void onCallback(String callBackID, String message, int status);
}
