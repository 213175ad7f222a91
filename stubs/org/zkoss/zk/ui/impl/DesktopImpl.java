/* Stands in for the host framework's DesktopImpl, which is not had here. */
package org.zkoss.zk.ui.impl;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.zkoss.zk.ui.Desktop;
import org.zkoss.zk.ui.Session;
import org.zkoss.zk.ui.WebApp;
import org.zkoss.zk.ui.http.SimpleSession;
import org.zkoss.zk.ui.sys.ServerPush;

public class DesktopImpl implements Desktop {
	private final String _id = UUID.randomUUID().toString();
	private final WebApp _wapp;
	private final Session _sess;
	private final Map<String, Object> _attrs = new ConcurrentHashMap<>();
	private final Storage _storage = new Storage();
	private volatile ServerPush _serverPush;

	/** A desktop with a fresh id, added to the session's desktop cache. */
	public DesktopImpl(WebApp wapp, SimpleSession sess) {
		_wapp = wapp;
		_sess = sess;
		sess.getDesktopCache().addDesktop(this);
	}

	public String getId() {
		return _id;
	}

	public Session getSession() {
		return _sess;
	}

	public WebApp getWebApp() {
		return _wapp;
	}

	public Object getAttribute(String name) {
		return _attrs.get(name);
	}

	public void setAttribute(String name, Object value) {
		_attrs.put(name, value);
	}

	public Storage getStorage() {
		return _storage;
	}

	public ServerPush getServerPush() {
		return _serverPush;
	}

	/**
	 * Only keeps the push it is given, unlike ZK's DesktopImpl, which also starts it for this
	 * desktop.
	 */
	public void enableServerPush(ServerPush serverPush) {
		_serverPush = serverPush;
	}
}
