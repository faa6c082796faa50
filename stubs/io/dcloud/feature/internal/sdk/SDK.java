/* Stand-in for the DCloud runtime's integration modes: the one this app uses. */
package io.dcloud.feature.internal.sdk;

public class SDK {
	public enum IntegratedMode {
		WEBAPP
	}
}
