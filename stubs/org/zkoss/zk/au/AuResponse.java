/* Stands in for the host framework's AuResponse, which is not had here. */
package org.zkoss.zk.au;

/** A command for the client, with its data. */
public class AuResponse {
	private final String _cmd;
	private final Object _data;

	public AuResponse(String cmd, Object data) {
		_cmd = cmd;
		_data = data;
	}

	public String getCommand() {
		return _cmd;
	}

	public Object getData() {
		return _data;
	}
}
