/*
 * Starts the example server once and drives it over real HTTP and WebSocket connections. page()
 * fetches a session cookie and a desktop id, connect() opens a socket with them, and Client queues
 * each complete text message so that reply() can send one message and take the next one as its
 * answer. Most tests compare the endpoint's replies or close codes. The last two call the request
 * and response wrappers directly, with proxies in place of the servlet objects.
 */
package org.zkoss.zkmax.au.websocket;

import static java.util.Collections.enumeration;
import static java.util.Collections.list;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse.BodyHandlers;
import java.net.http.WebSocket;
import java.security.Principal;
import java.util.*;
import java.util.concurrent.*;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.zkoss.json.JSONValue;
import org.zkoss.zk.au.AuResponse;
import org.zkoss.zk.au.RequestOutOfSequenceException;
import org.zkoss.zk.ui.ActivationTimeoutException;
import org.zkoss.zk.ui.Desktop;
import org.zkoss.zk.ui.WebApp;
import org.zkoss.zk.ui.http.SimpleSession;
import org.zkoss.zk.ui.impl.DesktopImpl;
import org.zkoss.zkmax.ui.http.FacadeHttpServletRequest;

/** The module's jobs, through the example's embedded Tomcat and the JDK's WebSocket client. */
class WebSocketTest {
	/**
	 * One JDK client serves both the page fetches and the WebSocket builders.
	 */
	static final HttpClient HTTP = HttpClient.newHttpClient();
	static Tomcat tomcat;

	@BeforeAll
	static void start() throws Exception {
		// These are set before the server starts; the settings message checked in the open test
		// carries 1 for both.
		System.setProperty("org.zkoss.zkmax.au.websocket.WebSocketEndPoint.pingIntervalSecond", "1");
		System.setProperty("org.zkoss.zkmax.au.websocket.WebSocketEndPoint.pingTimeoutSecond", "1");
		// Port 0 lets Tomcat pick a free port, which is read back through getLocalPort.
		tomcat = ExampleServer.start(0);
	}

	/** Keeps the texts it gets and answers each ping, unless pong is off. */
	static class Client implements WebSocket.Listener {
		/**
		 * Every complete text message except a ping that was answered.
		 */
		final BlockingQueue<String> texts = new LinkedBlockingQueue<>();
		/**
		 * Completed with "code reason" when the connection closes, e.g. "1001 Idle Timeout".
		 */
		final CompletableFuture<String> closed = new CompletableFuture<>();
		/**
		 * Collects fragments until the last one arrives.
		 */
		final StringBuilder part = new StringBuilder();
		volatile boolean pong = true;
		WebSocket ws;

		/**
		 * A whole "$2$" with pong on is answered with "$3$" from another thread, so this callback
		 * never waits on the send.
		 */
		public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
			part.append(data);
			if (last) {
				if (pong && "$2$".contentEquals(part))
					CompletableFuture.runAsync(() -> send("$3$"));
				else
					texts.add(part.toString());
				part.setLength(0);
			}
			// The JDK client delivers no further message until one is requested, so without this
			// the listener would stop after the first.
			ws.request(1);
			return null;
		}

		public CompletionStage<?> onClose(WebSocket ws, int code, String reason) {
			closed.complete(code + " " + reason);
			return null;
		}

		/**
		 * Synchronized because the ping answerer and the test thread can both send, and the JDK
		 * WebSocket refuses a send while another is still pending.
		 */
		synchronized void send(String text) {
			ws.sendText(text, true).join();
		}

		/**
		 * Gives null when nothing arrives within 5 seconds.
		 */
		String next() throws InterruptedException {
			return texts.poll(5, SECONDS);
		}

		/**
		 * The next queued message is taken as the answer, so this relies on nothing else arriving
		 * in between.
		 */
		String reply(String message) throws InterruptedException {
			send(q(message));
			return next();
		}
	}

	/**
	 * Lets JSON be written without escaped quotes: {'a':1} becomes {"a":1}.
	 */
	static String q(String json) {
		return json.replace('\'', '"');
	}

	/**
	 * au("a", "b") gives
	 * {'sid':1,'content':{'cmd_0':'a','data_0':'{}','cmd_1':'b','data_1':'{}'}}, still in single
	 * quotes, so callers that use send rather than reply wrap it in q. substring(1) drops the
	 * leading comma, so at least one command is needed.
	 */
	static String au(String... cmds) {
		String content = "";
		for (int j = 0; j < cmds.length; j++)
			content += ",'cmd_" + j + "':'" + cmds[j] + "','data_" + j + "':'{}'";
		return "{'sid':1,'content':{" + content.substring(1) + "}}";
	}

	/** A new HTTP session from the example's page: its cookie and the id of the desktop it made. */
	static String[] page() throws Exception {
		var r = HTTP.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + tomcat.getConnector().getLocalPort())).build(),
				BodyHandlers.ofString());
		// Keeps only name=value from the cookie header, e.g. JSESSIONID=abc; the body is the
		// desktop id.
		return new String[] {r.headers().firstValue("set-cookie").get().split(";")[0], r.body()};
	}

	static HttpSession httpSession(String cookie) throws Exception {
		// substring(11) strips "JSESSIONID=" to look up the session in the context's manager.
		return ((Context) tomcat.getHost().findChild("")).getManager().findSession(cookie.substring(11)).getSession();
	}

	static Desktop desktop(String[] page) throws Exception {
		return ((SimpleSession) httpSession(page[0]).getAttribute("javax.zkoss.zk.ui.Session")).getDesktopCache()
				.getDesktopIfAny(page[1]);
	}

	/**
	 * Without a cookie the handshake has no HTTP session. X-Hs marks the handshake so tests can
	 * tell its headers from a message's headers.
	 */
	static Client connect(String cookie, String dtid) {
		Client c = new Client();
		WebSocket.Builder b = HTTP.newWebSocketBuilder().header("X-Hs", "handshake");
		if (cookie != null)
			b.header("Cookie", cookie);
		c.ws = b.buildAsync(URI.create("ws://127.0.0.1:" + tomcat.getConnector().getLocalPort()
				+ WebSocketListener.PATH + "?dtid=" + dtid), c).join();
		return c;
	}

	/** Connects to a desktop of a new session, the page's or one with the web app given; past the settings. */
	static Client connect(WebApp wapp, int maxInactiveInterval) throws Exception {
		String[] p = page();
		// Set before connecting; the idle test relies on this interval.
		httpSession(p[0]).setMaxInactiveInterval(maxInactiveInterval);
		if (wapp != null) {
			// A second desktop in the same session, so the cookie still finds it, but it runs the
			// given app's engine.
			DesktopImpl desktop = new DesktopImpl(wapp, (SimpleSession) desktop(p).getSession());
			desktop.enableServerPush(new WebSocketServerPush());
			p[1] = desktop.getId();
		}
		Client c = connect(p[0], p[1]);
		// Drops the settings message that the endpoint sends on open.
		c.next();
		return c;
	}

	@Test
	void handshakeStoresACopyOfTheRequestAndTheResponseOnTheDesktop() throws Exception {
		String[] p = page();
		Desktop desktop = desktop(p);
		// Unknown dtid: the socket closes and nothing is stored on the desktop.
		connect(p[0], "unknown").closed.get(5, SECONDS);
		assertNull(desktop.getAttribute("org.zkoss.zkmax.ui.websocket.handshakeHttpServletRequest"));
		connect(p[0], p[1]).next();
		HttpServletRequest copy = (HttpServletRequest) desktop.getAttribute("org.zkoss.zkmax.ui.websocket.handshakeHttpServletRequest");
		// The copy's header lookup ignores case: "x-hs" finds the X-Hs header.
		assertEquals("handshake", copy.getHeader("x-hs"));
		assertNotNull(desktop.getAttribute("org.zkoss.zkmax.ui.websocket.handshakeHttpServletResponse"));
	}

	@Test
	void eachHandshakeGetsItsOwnPrincipal() throws Exception {
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {HttpServletRequest.class}, (proxy, m, args) -> null);
		List<Principal> principals = new ArrayList<>();
		for (int i = 0; i < 2; i++)
			new WebSocketFilter().doFilter(request, null, (req, resp) -> principals.add(((HttpServletRequest) req).getUserPrincipal()));
		assertNotEquals(principals.get(0), principals.get(1));
	}

	@Test
	void openSendsTheSettingsAndHandsTheConnectionToTheServerPush() throws Exception {
		String[] p = page();
		BlockingQueue<List<Object>> calls = new LinkedBlockingQueue<>();
		((DesktopImpl) desktop(p)).enableServerPush(new WebSocketServerPush() {
			public void setWebSocketConnectionInfos(WebSocketEndPoint endpoint, HttpServletRequest request) {
				calls.add(Arrays.asList(endpoint, request));
			}

			public void setReady(boolean ready) {
				calls.add(Arrays.asList(ready));
			}
		});
		Client c = connect(p[0], p[1]);
		// The JSON is compared parsed, so key order does not matter.
		assertEquals(JSONValue.parse(q("{'$ZKMAXTEXTMSGBUFFERSIZE$':8192,'$ZK_PING_INTERVAL$':1,'$ZK_PING_TIMEOUT$':1}")),
				JSONValue.parse(c.next()));
		List<Object> handed = calls.poll(5, SECONDS);
		assertInstanceOf(WebSocketEndPoint.class, handed.get(0));
		assertInstanceOf(FacadeHttpServletRequest.class, handed.get(1));
		c.send("$ZKWS_READY$");
		// The "$ZKWS_READY$" text turns into setReady(true).
		assertEquals(Arrays.asList(true), calls.poll(5, SECONDS));
		c.ws.sendClose(WebSocket.NORMAL_CLOSURE, "");
		// On close the connection is taken back with null, null.
		assertEquals(Arrays.asList(null, null), calls.poll(5, SECONDS));
	}

	@Test
	void openClosesWithoutADesktopOrASession() throws Exception {
		String[] p = page();
		// An unknown desktop gives a normal close with an empty reason; no session gives 1011 with
		// a message.
		assertEquals("1000 ", connect(p[0], "unknown").closed.get(5, SECONDS));
		assertEquals("1011 ZK Session cannot be null!", connect(null, p[1]).closed.get(5, SECONDS));
	}

	@Test
	void auRequestGetsOneReplyWithTheEnginesResponses() throws Exception {
		Client c = connect(null, 60);
		// Each cmd_j, uuid_j and data_j becomes one request, and cmd_1 has no uuid, hence null.
		// sid 7 comes back as the ZK-SID header, with status 200.
		String reply = c.reply("{'sid':7,'content':{'cmd_0':'onClick','uuid_0':'b1','data_0':'{\\'x\\':1}','cmd_1':'onChange','data_1':'{}'}}");
		assertEquals(JSONValue.parse(q("{'rs':[['onClick',['b1',{'x':1}]],['onChange',[null,{}]]],'header':{'ZK-SID':'7'},'general':{'status':200}}")),
				JSONValue.parse(reply));
	}

	@Test
	void messageHeadersWinAndAttributesLastOneMessage() throws Exception {
		// The engine answers with the X-Hs header and attribute "a" as it finds them, then sets
		// "a".
		Client c = connect(new WebApp((exec, requests, out) -> {
			HttpServletRequest request = exec.getNativeRequest();
			out.write(new AuResponse(request.getHeader("X-Hs"), request.getAttribute("a")));
			request.setAttribute("a", "set");
		}), 60);
		// The message's own x-hs beats the handshake's, and "a" starts out unset.
		assertTrue(c.reply("{'sid':1,'header':{'x-hs':'message'},'content':{'cmd_0':'a'}}").startsWith(q("{'rs':[['message',null]]")));
		// Without a message header the handshake's value shows, and the "a" set during the
		// previous message is gone.
		assertTrue(c.reply(au("a")).startsWith(q("{'rs':[['handshake',null]]")));
	}

	@Test
	void unusualMessagesAreJoinedEchoedOrAlerted() throws Exception {
		Client c = connect(null, 60);
		// A $ZKPARTIALMESSAGE$ piece gets no reply until the rest arrives and the whole text is
		// handled.
		c.send("$ZKPARTIALMESSAGE${'sid':1,'con".replace('\'', '"'));
		assertTrue(c.reply("tent':{'cmd_0':'onJoin'}}").contains("onJoin"));
		assertEquals("$ZKWS_ECHO$", c.reply("{'$ZKWS_ECHO$':true}"));
		// A non-numeric sid and a message with no commands each give an alert instead of a reply.
		assertEquals(q("{'rs':[['alert',['Illegal message',true]]]}"), c.reply("{'sid':'x','content':{'cmd_0':'a'}}"));
		assertEquals(q("{'rs':[['alert',['Illegal request: cmd required',true]]]}"), c.reply("{'sid':1,'content':{}}"));
	}

	@Test
	void engineFailuresGiveErrorCodes() throws Exception {
		Client c = connect(new WebApp((exec, requests, out) -> {
			// The first command chooses which failure the engine throws.
			throw switch (requests.get(0).getCommand()) {
				case "seq" -> new RequestOutOfSequenceException("seq");
				case "act" -> new ActivationTimeoutException("act");
				default -> new IllegalStateException();
			};
		}), 60);
		// Out of sequence maps to ZK-Error 5501, activation timeout to 5502, and anything else to
		// status 500.
		assertTrue(c.reply(au("seq")).contains(q("'ZK-Error':5501")));
		assertTrue(c.reply(au("act")).contains(q("'ZK-Error':5502")));
		assertTrue(c.reply(au("other")).contains(q("'status':500")));
	}

	@Test
	void idleRequestsPastTheSessionsIntervalCloseTheSocket() throws Exception {
		WebApp timerKeepAlive = new WebApp();
		timerKeepAlive.getConfiguration().setTimerKeepAlive(true);
		// Each session's interval is 2 seconds and the sleep passes it. idle sends only dummy and
		// onTimer; busy sends a click; timer sends a lone onTimer on an app with timer keep-alive.
		Client idle = connect(null, 2), busy = connect(null, 2), timer = connect(timerKeepAlive, 2);
		Thread.sleep(2200);
		idle.send(q(au("dummy", "onTimer")));
		busy.send(q(au("dummy", "onClick")));
		timer.send(q(au("onTimer")));
		assertEquals("1001 Idle Timeout", idle.closed.get(5, SECONDS));
		for (Client c : List.of(busy, timer)) {
			// The reply and the echo after it show that the socket is still open.
			assertNotNull(c.next());
			assertEquals("$ZKWS_ECHO$", c.reply("{'$ZKWS_ECHO$':true}"));
		}
	}

	@Test
	void pingsAndClosesWhenNoPongComes() throws Exception {
		Client c = connect(null, 60);
		// Pings now reach the queue unanswered.
		c.pong = false;
		assertEquals("$2$", c.next());
		// Answering the first ping by hand keeps the connection open; the second ping goes
		// unanswered and the close follows within the 1-second timeout.
		c.send("$3$");
		assertEquals("$2$", c.next());
		assertEquals("1000 Pong Timeout", c.closed.get(5, SECONDS));
	}

	@Test
	void anErrorInAMessageGetsAnEmptyReply() throws Exception {
		// Text that is not JSON still gets a reply, with no responses.
		assertEquals(q("{'rs':[]}"), connect(null, 60).reply("not json"));
	}

	@Test
	void requestWrapperPrefersLowerCaseMessageHeadersAndKeepsItsOwnAttributes() {
		// The handshake proxy names headers X-A and X-B, and every other call returns ["hs"], so
		// the facade copies "hs" for both names.
		HttpServletRequest handshake = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {HttpServletRequest.class}, (proxy, m, args) -> enumeration(
						m.getName().equals("getHeaderNames") ? List.of("X-A", "X-B") : List.of("hs")));
		FacadeHttpServletRequest facade = new FacadeHttpServletRequest(handshake, false);
		RequestWrapper r = new RequestWrapper(facade, new HashMap<>(Map.of("x-a", "msg", "X-B", "upper", "x-c", " ")));
		// A message header is preferred only under its lower-case name: x-a beats X-A, but the
		// message's X-B loses to the handshake's "hs".
		assertEquals("msg", r.getHeader("X-A"));
		assertEquals("hs", r.getHeader("X-B"));
		// getHeaders merges both sources. A blank message value gives no values at all, and the
		// header names are the union of the two sets.
		assertEquals(Set.of("msg", "hs"), Set.copyOf(list(r.getHeaders("x-a"))));
		assertEquals(List.of(), list(r.getHeaders("x-c")));
		assertEquals(Set.of("x-a", "X-B", "x-c", "X-A"), Set.copyOf(list(r.getHeaderNames())));
		facade.setAttribute("f", "facade");
		// Setting null on the wrapper leaves the facade's value visible, and the wrapper's own
		// attributes never reach the facade.
		r.setAttribute("f", null);
		r.setAttribute("w", "wrapper");
		assertEquals("facade", r.getAttribute("f"));
		assertNull(facade.getAttribute("w"));
		r.removeAllAttributes();
		assertEquals(List.of(), list(r.getAttributeNames()));
	}

	@Test
	void responseWrapperKeepsCookiesHeadersAndStatusInMemory() {
		ResponseWrapper r = new ResponseWrapper((HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {HttpServletResponse.class}, (proxy, m, args) -> fail(m.getName())));
		Cookie full = new Cookie("a", "b");
		full.setPath("/p");
		full.setDomain("d");
		full.setMaxAge(5);
		full.setSecure(true);
		r.addCookie(full);
		r.addCookie(new Cookie("c", "d"));
		r.addHeader("h", "1");
		r.addHeader("h", "2");
		r.setStatus(404);
		// Set attributes are appended in the order path, domain, max-age, secure; a bare cookie is
		// only name=value.
		assertEquals(List.of("a=b;path=/p;domain=d;max-age=5;secure", "c=d"), r.getExtraHeaders().get("cookie"));
		// The later of two added values is the one returned.
		assertEquals("2", r.getHeader("h"));
		assertNull(r.getHeader("none"));
		assertEquals(Map.of("status", 404), r.getGeneral());
	}
}
