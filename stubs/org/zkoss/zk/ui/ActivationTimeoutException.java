/* Stands in for the host framework's ActivationTimeoutException, which is not had here. */
package org.zkoss.zk.ui;

@SuppressWarnings("serial")
public class ActivationTimeoutException extends UiException {
	public ActivationTimeoutException(String message) {
		super(message);
	}
}
