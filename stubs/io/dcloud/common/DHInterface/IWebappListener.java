/* Stand-in for the DCloud runtime's listener: told when the web app's view is made. */
package io.dcloud.common.DHInterface;

import android.view.View;

public interface IWebappListener {
	void onWebappReady(View webappView);
}
