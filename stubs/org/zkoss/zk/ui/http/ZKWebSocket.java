/* Stands in for the host framework's ZKWebSocket, which is not had here. */
package org.zkoss.zk.ui.http;

import jakarta.servlet.http.HttpSession;
import jakarta.websocket.EndpointConfig;
import jakarta.websocket.HandshakeResponse;
import jakarta.websocket.Session;
import jakarta.websocket.server.HandshakeRequest;
import jakarta.websocket.server.ServerEndpointConfig;

import java.security.Principal;
import java.util.List;

import org.zkoss.zk.ui.Desktop;

/** Binds a WebSocket connection to the desktop named by its handshake's dtid. */
public class ZKWebSocket {
	private static final String HANDSHAKE = HandshakeRequest.class.getName(), DESKTOP = Desktop.class.getName();

	/** Keeps each connection's handshake request (its HTTP session and parameters) for initZkDesktop. */
	public static class Configurator extends ServerEndpointConfig.Configurator {
		public void modifyHandshake(ServerEndpointConfig sec, HandshakeRequest request, HandshakeResponse response) {
			sec.getUserProperties().put(HANDSHAKE, request);
		}
	}

	/**
	 * Binds the connection to the desktop of the handshake's dtid, if its session has one.
	 * @throws IllegalStateException when the handshake's HTTP session holds no SimpleSession
	 */
	public static void initZkDesktop(Session wsession, EndpointConfig config) {
		final HandshakeRequest request = (HandshakeRequest) config.getUserProperties().get(HANDSHAKE);
		final HttpSession hsess = (HttpSession) request.getHttpSession();
		final SimpleSession sess = hsess == null ? null : (SimpleSession) hsess.getAttribute("javax.zkoss.zk.ui.Session");
		if (sess == null)
			throw new IllegalStateException("No ZK session in the HTTP session");
		final List<String> dtid = request.getParameterMap().get("dtid");
		final Desktop desktop = sess.getDesktopCache().getDesktopIfAny(dtid == null ? null : dtid.get(0));
		if (desktop != null)
			wsession.getUserProperties().put(DESKTOP, desktop);
	}

	/** The desktop bound to the connection, or null. */
	public static Desktop getDesktop(Session wsession) {
		return (Desktop) wsession.getUserProperties().get(DESKTOP);
	}

	/** The principal of one connection: the user's, if any, and the connection's own id. */
	public record ZKPrinciple(Principal user, String connectionId) implements Principal {
		public String getName() {
			return connectionId;
		}
	}
}
