/* Stands in for the host framework's Configuration, which is not had here. */
package org.zkoss.zk.ui.util;

public class Configuration {
	private boolean _timerKeepAlive;

	/** Whether an onTimer request keeps the session alive; false unless set. */
	public boolean isTimerKeepAlive() {
		return _timerKeepAlive;
	}

	public void setTimerKeepAlive(boolean timerKeepAlive) {
		_timerKeepAlive = timerKeepAlive;
	}
}
