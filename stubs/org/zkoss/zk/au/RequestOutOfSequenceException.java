/* Stands in for the host framework's RequestOutOfSequenceException, which is not had here. */
package org.zkoss.zk.au;

import org.zkoss.zk.ui.UiException;

@SuppressWarnings("serial")
public class RequestOutOfSequenceException extends UiException {
	public RequestOutOfSequenceException(String message) {
		super(message);
	}
}
