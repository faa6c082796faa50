/* Stand-in for the DCloud runtime's system event types: the ones this app passes on. */
package io.dcloud.common.DHInterface;

public interface ISysEventListener {
	enum SysEventType {
		onCreateOptionMenu, onKeyDown, onKeyUp, onKeyLongPress, onActivityResult
	}
}
