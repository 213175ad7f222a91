/* Stands in for the host framework's UiException, which is not had here. */
package org.zkoss.zk.ui;

@SuppressWarnings("serial")
public class UiException extends RuntimeException {
	public UiException(String message) {
		super(message);
	}

	public UiException(Throwable cause) {
		super(cause);
	}
}
