/*
 * Runs an embedded Tomcat on loopback with the WebSocket module started the way a web.xml would
 * start it. A page servlet plays the host framework's part: each GET makes a desktop in the
 * caller's session, gives it a WebSocketServerPush and answers with the desktop id, which a client
 * then sends as dtid when it opens the socket. The tests start it on port 0.
 */
package org.zkoss.zkmax.au.websocket;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.websocket.server.WsSci;
import org.zkoss.zk.ui.WebApp;
import org.zkoss.zk.ui.http.SimpleSession;
import org.zkoss.zk.ui.impl.DesktopImpl;

/**
 * Embedded Tomcat on loopback with the WebSocket module started as a web.xml would, and a page
 * servlet standing in for the host framework's: GET / makes a desktop and answers its id.
 */
@SuppressWarnings("serial")
public class ExampleServer extends HttpServlet {
	/**
	 * One app for every desktop the page makes; its default engine echoes each request's command,
	 * uuid and data as a response.
	 */
	private static final WebApp WEB_APP = new WebApp();

	public static void main(String[] args) throws LifecycleException {
		// The port comes from the system property "port" and is 8080 when that is unset; await
		// blocks until the server is shut down.
		start(Integer.getInteger("port", 8080)).getServer().await();
	}

	static Tomcat start(int port) throws LifecycleException {
		Tomcat tomcat = new Tomcat();
		tomcat.setPort(port);
		// Accepts connections from the local machine only.
		tomcat.getConnector().setProperty("address", "127.0.0.1");
		Context ctx = tomcat.addContext("", null);
		ctx.setParentClassLoader(ExampleServer.class.getClassLoader());
		// WsSci puts Tomcat's ServerContainer in the context attributes, and WebSocketListener
		// reads it from there when it registers the endpoint.
		ctx.addServletContainerInitializer(new WsSci(), null);
		ctx.addApplicationListener(WebSocketListener.class.getName());
		Tomcat.addServlet(ctx, "page", new ExampleServer());
		ctx.addServletMappingDecoded("/", "page");
		tomcat.start();
		return tomcat;
	}

	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		HttpSession hsess = req.getSession();
		SimpleSession sess = (SimpleSession) hsess.getAttribute("javax.zkoss.zk.ui.Session");
		// The SimpleSession constructor stores itself in the HTTP session, so a second GET in the
		// same session reuses it and adds its desktop to the same cache.
		DesktopImpl desktop = new DesktopImpl(WEB_APP, sess != null ? sess : new SimpleSession(hsess));
		desktop.enableServerPush(new WebSocketServerPush());
		resp.setContentType("text/plain");
		resp.getWriter().print(desktop.getId());
	}
}
