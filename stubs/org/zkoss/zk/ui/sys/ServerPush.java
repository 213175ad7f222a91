/* Stands in for the host framework's ServerPush, which is not had here. */
package org.zkoss.zk.ui.sys;

/** Pushes a desktop's updates to its client without a request of the client's. */
public interface ServerPush {
	void stop();
}
