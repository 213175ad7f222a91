/* Stands in for the host framework's SimpleSession, which is not had here. */
package org.zkoss.zk.ui.http;

import jakarta.servlet.http.HttpSession;

import org.zkoss.zk.ui.Session;
import org.zkoss.zk.ui.sys.DesktopCache;

/** The session of an HTTP session, kept in it under javax.zkoss.zk.ui.Session. */
public class SimpleSession implements Session {
	private final HttpSession _hsess;
	private final DesktopCache _desktopCache = new DesktopCache();
	private volatile long _lastKeepAlive = System.currentTimeMillis();
	private volatile boolean _invalidated;

	public SimpleSession(HttpSession hsess) {
		_hsess = hsess;
		hsess.setAttribute("javax.zkoss.zk.ui.Session", this);
	}

	public Object getNativeSession() {
		return _hsess;
	}

	public DesktopCache getDesktopCache() {
		return _desktopCache;
	}

	/**
	 * A keep-alive request records its time; any other request, coming after the HTTP session's
	 * max inactive interval has passed since then, invalidates this session.
	 */
	public void notifyClientRequest(boolean keepAlive) {
		final long now = System.currentTimeMillis(), max = _hsess.getMaxInactiveInterval() * 1000L;
		if (keepAlive)
			_lastKeepAlive = now;
		else if (max > 0 && now - _lastKeepAlive > max)
			_invalidated = true;
	}

	public boolean isInvalidated() {
		return _invalidated;
	}
}
