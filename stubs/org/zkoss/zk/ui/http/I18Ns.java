/* Stands in for the host framework's I18Ns, which is not had here. */
package org.zkoss.zk.ui.http;

import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;

import org.zkoss.zk.ui.Session;

public class I18Ns {
	/** Sets the response's character encoding; returns what cleanup restores, nothing here. */
	public static Object setup(Session sess, ServletRequest request, ServletResponse response, String charset) {
		response.setCharacterEncoding(charset);
		return null;
	}

	public static void cleanup(ServletRequest request, Object old) {
	}
}
