package org.zkoss.zkmax.au.websocket;

import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;
import jakarta.servlet.annotation.WebListener;
import jakarta.websocket.DeploymentException;
import jakarta.websocket.server.ServerContainer;
import jakarta.websocket.server.ServerEndpointConfig;

import org.zkoss.zk.ui.http.ZKWebSocket;

/**
 * Registers {@link WebSocketEndPoint} at {@link #PATH} with the container, and
 * {@link WebSocketFilter} on the same path so that it runs on every handshake before the upgrade.
 */
@WebListener
public class WebSocketListener implements ServletContextListener {
	public static final String PATH = "/zkws";

	public void contextInitialized(ServletContextEvent sce) {
		final ServletContext ctx = sce.getServletContext();
		try {
			((ServerContainer) ctx.getAttribute(ServerContainer.class.getName())).addEndpoint(
					ServerEndpointConfig.Builder.create(WebSocketEndPoint.class, PATH)
							.configurator(new ZKWebSocket.Configurator()).build());
		} catch (DeploymentException e) {
			throw new IllegalStateException(e);
		}
		ctx.addFilter("zkWebSocketFilter", WebSocketFilter.class).addMappingForUrlPatterns(null, false, PATH);
	}

	public void contextDestroyed(ServletContextEvent sce) {
		WebSocketEndPoint.shutdownPingExecutor();
	}
}
