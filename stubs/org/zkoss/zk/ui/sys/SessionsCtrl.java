/* Stands in for the host framework's SessionsCtrl, which is not had here. */
package org.zkoss.zk.ui.sys;

import org.zkoss.zk.ui.Session;

public class SessionsCtrl {
	private static final ThreadLocal<Session> CURRENT = new ThreadLocal<>();

	/** Sets the current thread's session; null clears it. */
	public static void setCurrent(Session sess) {
		CURRENT.set(sess);
	}
}
