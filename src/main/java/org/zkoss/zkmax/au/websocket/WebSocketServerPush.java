package org.zkoss.zkmax.au.websocket;

import jakarta.servlet.http.HttpServletRequest;

import org.zkoss.zk.ui.sys.ServerPush;

/**
 * The server push of a desktop whose client is connected by WebSocket: it holds the connection
 * that is handed to it and whether the client has said it is ready.
 */
public class WebSocketServerPush implements ServerPush {
	private volatile WebSocketEndPoint _endpoint;
	private volatile HttpServletRequest _request;
	private volatile boolean _ready;

	/** Hands the connection and its handshake request to this push; null, null takes them back. */
	public void setWebSocketConnectionInfos(WebSocketEndPoint endpoint, HttpServletRequest request) {
		_endpoint = endpoint;
		_request = request;
	}

	public void setReady(boolean ready) {
		_ready = ready;
	}

	public void stop() {
		_ready = false;
	}
}
