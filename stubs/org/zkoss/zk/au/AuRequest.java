/* Stands in for the host framework's AuRequest, which is not had here. */
package org.zkoss.zk.au;

import java.util.Map;

import org.zkoss.zk.ui.Desktop;

/** A command of the client's, to a component of the desktop (its uuid) or to none. */
public class AuRequest {
	private final String _uuid, _cmd;
	private final Map<String, Object> _data;

	public AuRequest(Desktop desktop, String uuid, String cmd, Map<String, Object> data) {
		_uuid = uuid;
		_cmd = cmd;
		_data = data;
	}

	public AuRequest(Desktop desktop, String cmd, Map<String, Object> data) {
		this(desktop, null, cmd, data);
	}

	public String getCommand() {
		return _cmd;
	}

	public String getUuid() {
		return _uuid;
	}

	public Map<String, Object> getData() {
		return _data;
	}
}
