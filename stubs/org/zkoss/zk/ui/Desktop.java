/* Stands in for the host framework's Desktop, which is not had here. */
package org.zkoss.zk.ui;

import java.util.concurrent.ConcurrentHashMap;

public interface Desktop {
	String getId();

	Session getSession();

	WebApp getWebApp();

	Object getAttribute(String name);

	void setAttribute(String name, Object value);

	Storage getStorage();

	/** Items that code keeps on a desktop, by key. */
	@SuppressWarnings("serial")
	class Storage extends ConcurrentHashMap<String, Object> {
		public void setItem(String key, Object value) {
			put(key, value);
		}
	}
}
