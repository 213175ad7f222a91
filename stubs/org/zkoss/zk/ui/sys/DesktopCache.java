/* Stands in for the host framework's DesktopCache, which is not had here. */
package org.zkoss.zk.ui.sys;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.zkoss.zk.ui.Desktop;

/** The desktops of one session, by id. */
public class DesktopCache {
	private final Map<String, Desktop> _desktops = new ConcurrentHashMap<>();

	public void addDesktop(Desktop desktop) {
		_desktops.put(desktop.getId(), desktop);
	}

	/** The desktop of that id; null when unknown or null. */
	public Desktop getDesktopIfAny(String id) {
		return id == null ? null : _desktops.get(id);
	}
}
