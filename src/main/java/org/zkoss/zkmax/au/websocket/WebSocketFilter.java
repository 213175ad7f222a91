/*
 * On each request it handles, finds the ZK desktop named by the "dtid" parameter in the caller's
 * ZK session. It stores a facade copy of the request and the raw response on that desktop, where
 * WebSocketEndPoint.onOpen reads them. The request is then passed on wrapped, so getUserPrincipal
 * returns a ZKPrinciple that pairs the real principal with a random id made for that wrapped
 * request.
 */
package org.zkoss.zkmax.au.websocket;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.security.Principal;
import java.util.UUID;

import org.zkoss.zk.ui.Desktop;
import org.zkoss.zk.ui.http.SimpleSession;
import org.zkoss.zk.ui.http.ZKWebSocket;
import org.zkoss.zk.ui.sys.DesktopCache;
import org.zkoss.zkmax.ui.http.FacadeHttpServletRequest;

public class WebSocketFilter implements Filter {

	public void init(FilterConfig filterConfig) throws ServletException {
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
	throws IOException, ServletException {

		// Back up the HTTP servlet request and response during the WebSocket handshake
		HttpSession httpSession = ((HttpServletRequest) request).getSession();
		Desktop desktop = null;
		if (httpSession != null) {
			// A missing ZK session, desktop cache or desktop leaves desktop null, and then nothing
			// is stored.
			SimpleSession session = (SimpleSession) httpSession.getAttribute("javax.zkoss.zk.ui.Session");
			if (session != null) {
				DesktopCache desktopCache = session.getDesktopCache();
				if(desktopCache != null) {
					// A missing or unknown dtid yields null here rather than an error.
					desktop = desktopCache.getDesktopIfAny(request.getParameter("dtid"));
				}
			}
		}

		if (desktop != null) {
			// store them on the desktop for the endpoint
			desktop.setAttribute("org.zkoss.zkmax.ui.websocket.handshakeHttpServletRequest", createWSHandshakeRequest(request));
			desktop.setAttribute("org.zkoss.zkmax.ui.websocket.handshakeHttpServletResponse", response);
		}
		ServletRequest wrappedRequest = new HttpServletRequestWrapper((HttpServletRequest) request) {
			// Generated once per wrapped request, so two handshakes from the same user get
			// distinct principals.
			private final String _connectionUuid = UUID.randomUUID().toString();
			@Override
			public Principal getUserPrincipal() {
				return new ZKWebSocket.ZKPrinciple(((HttpServletRequest) request).getUserPrincipal(), _connectionUuid);
			}
		};
		// The chain continues whether or not a desktop was found.
		chain.doFilter(wrappedRequest, response);
	}

	public void destroy() {
	}

	protected FacadeHttpServletRequest createWSHandshakeRequest(ServletRequest request) {
		// Can be overridden to build the handshake copy differently.
		return new FacadeHttpServletRequest((HttpServletRequest) request, false);
	}

}
