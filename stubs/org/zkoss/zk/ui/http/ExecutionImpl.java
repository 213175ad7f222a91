/* Stands in for the host framework's ExecutionImpl, which is not had here. */
package org.zkoss.zk.ui.http;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.zkoss.zk.ui.Desktop;

/** One execution of a desktop's requests. */
public class ExecutionImpl {
	private final HttpServletRequest _request;
	private String _requestId;

	public ExecutionImpl(ServletContext ctx, HttpServletRequest request, HttpServletResponse response,
			Desktop desktop, Object page) {
		_request = request;
	}

	public void setRequestId(String requestId) {
		_requestId = requestId;
	}

	public HttpServletRequest getNativeRequest() {
		return _request;
	}
}
