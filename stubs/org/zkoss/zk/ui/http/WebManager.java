/* Stands in for the host framework's WebManager, which is not had here. */
package org.zkoss.zk.ui.http;

import jakarta.servlet.ServletRequest;

import org.zkoss.zk.ui.Desktop;

public class WebManager {
	/** Keeps the desktop that the request is for as a request attribute. */
	public static void setDesktop(ServletRequest request, Desktop desktop) {
		request.setAttribute("javax.zkoss.zk.ui.desktop", desktop);
	}
}
