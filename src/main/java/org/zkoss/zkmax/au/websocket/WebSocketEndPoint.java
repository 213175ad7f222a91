/*
 * Serves one WebSocket connection bound to a ZK desktop. onOpen finds the desktop and picks up the
 * HTTP request and response that WebSocketFilter stored during the handshake. It then registers a
 * text handler and sends the client a JSON greeting with the buffer size and ping settings. Each
 * message is rebuilt from prefixed fragments and then handled as a pong, a ready signal, an echo
 * or a batch of AU commands. Commands run through the UI engine with wrapper objects, and
 * WSAuWriter writes the answer back. A shared executor sends "$2$" pings and closes quiet sockets;
 * _lock serializes ping scheduling, sending and cleanup in onClose.
 */
package org.zkoss.zkmax.au.websocket;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;
import jakarta.websocket.CloseReason;
import jakarta.websocket.Endpoint;
import jakarta.websocket.EndpointConfig;
import jakarta.websocket.MessageHandler;
import jakarta.websocket.Session;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zkoss.json.JSONObject;
import org.zkoss.json.JSONValue;
import org.zkoss.lang.Exceptions;
import org.zkoss.lang.Library;
import org.zkoss.zk.au.AuRequest;
import org.zkoss.zk.au.RequestOutOfSequenceException;
import org.zkoss.zk.au.out.AuAlert;
import org.zkoss.zk.ui.ActivationTimeoutException;
import org.zkoss.zk.ui.Desktop;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.WebApp;
import org.zkoss.zk.ui.http.ExecutionImpl;
import org.zkoss.zk.ui.http.I18Ns;
import org.zkoss.zk.ui.http.SimpleSession;
import org.zkoss.zk.ui.http.WebManager;
import org.zkoss.zk.ui.http.ZKWebSocket;
import org.zkoss.zk.ui.impl.DesktopImpl;
import org.zkoss.zk.ui.sys.SessionsCtrl;
import org.zkoss.zk.ui.sys.WebAppCtrl;
import org.zkoss.zk.ui.util.Configuration;

public class WebSocketEndPoint extends Endpoint implements Serializable {

	private static final Logger log = LoggerFactory.getLogger(WebSocketEndPoint.class);
	
	/**
	 * Ping interval in seconds, default 25; a value of 0 or less disables pinging because the
	 * executor is then never created.
	 */
	private static final int PING_INTERVAL_SECONDS = Library.getIntProperty(
			"org.zkoss.zkmax.au.websocket.WebSocketEndPoint.pingIntervalSecond", 25);

	private static final int PING_TIMEOUT_SECONDS = Library.getIntProperty(
			"org.zkoss.zkmax.au.websocket.WebSocketEndPoint.pingTimeoutSecond", 20);

	/**
	 * Static and shared by every endpoint; it stays null when pinging is disabled, and each ping
	 * method checks for that.
	 */
	private static ScheduledExecutorService PING_EXECUTOR;

	static {
		if (PING_INTERVAL_SECONDS > 0) {
			PING_EXECUTOR = Executors.newScheduledThreadPool(
				Library.getIntProperty("org.zkoss.zkmax.au.websocket.WebSocketEndPoint.pingSchedulingPoolSize", 1));
		}
	}
	
	private transient HttpSession _httpSession;
	private transient HttpServletRequest _httpServletRequest;
	private transient HttpServletResponse _httpServletResponse;
	private transient WebSocketServerPush _wssp;
	private transient Session _wsession;
	private transient org.zkoss.zk.ui.Session _session;
	/**
	 * The HTTP session timeout in seconds, read at open and applied again before each command
	 * batch.
	 */
	private int _maxInactiveInterval;
	private transient ServletContext _ctx;
	private transient Desktop _desktop;
	/**
	 * Collects fragments across handler calls; the first message without the prefix completes and
	 * flushes it.
	 */
	private StringBuilder _partialMessage = new StringBuilder();
	private final String PARTIAL_MESSAGE_PREFIX = "$ZKPARTIALMESSAGE$";
	private final String MAX_TEXT_MSG_BUFFER_SIZE = "$ZKMAXTEXTMSGBUFFERSIZE$";
	private final String PING_INTERVAL = "$ZK_PING_INTERVAL$";
	private final String PING_TIMEOUT = "$ZK_PING_TIMEOUT$";

	private transient ScheduledFuture<?> _pingIntervalSchedule;
	private transient ScheduledFuture<?> _pingTimeoutSchedule;
	private ReentrantLock _lock = new ReentrantLock();

	public void onOpen(Session wsession, EndpointConfig config) {
		org.zkoss.zkex.rt.Runtime.init(this);

		// Initialize the ZK desktop of this WebSocket
		try {
			// An IllegalStateException here means there is no ZK session: the socket is closed
			// with UNEXPECTED_CONDITION, and only a failing close rethrows.
			ZKWebSocket.initZkDesktop(wsession, config);
		} catch (IllegalStateException ee) {
			try {
				wsession.close(new CloseReason(CloseReason.CloseCodes.UNEXPECTED_CONDITION,
						"ZK Session cannot be null!"));
				return;
			} catch (IOException e) {
				throw new IllegalStateException("ZK Session cannot be null!");
			}
		}
		
		final Desktop desktop = ZKWebSocket.getDesktop(wsession);
		if (desktop != null) {
			_desktop = desktop;
			_wsession = wsession;
			_session = desktop.getSession();
			// Put here by WebSocketFilter under these exact keys; if the filter never saw this
			// desktop, both are null.
			_httpServletRequest = (HttpServletRequest) desktop
					.getAttribute("org.zkoss.zkmax.ui.websocket.handshakeHttpServletRequest");
			_httpServletResponse = (HttpServletResponse) desktop
					.getAttribute("org.zkoss.zkmax.ui.websocket.handshakeHttpServletResponse");
			_httpSession = (HttpSession) _session.getNativeSession();
			_ctx = _httpSession.getServletContext();
			_maxInactiveInterval = _httpSession.getMaxInactiveInterval();
			// Converts seconds to milliseconds: 1800 becomes 1,800,000, and -1 passes through
			// unchanged.
			wsession.setMaxIdleTimeout(_maxInactiveInterval == -1 ? -1 : _maxInactiveInterval * 1000);
			
			// The server push receives this endpoint and the handshake request, so later pushes go
			// through this connection.
			_wssp = (WebSocketServerPush) ((DesktopImpl)desktop).getServerPush();
			if(_wssp != null) {
				_wssp.setWebSocketConnectionInfos(this, _httpServletRequest);
			}
			desktop.getStorage().setItem("org.zkoss.zkmax.au.websocket.WebSocketServerPush", this);
			wsession.addMessageHandler(new MessageHandler.Whole<String>() {
				public void onMessage(String message) {
					// Any message, fragment or not, moves the close deadline to interval plus
					// timeout, 25 + 20 = 45 seconds by default.
					try {
						// before message process, always reset timeout
						resetPingTimeout(PING_INTERVAL_SECONDS + PING_TIMEOUT_SECONDS);
						if (message != null && message.startsWith(PARTIAL_MESSAGE_PREFIX)) {
							_partialMessage.append(message.substring(PARTIAL_MESSAGE_PREFIX.length()));
						} else {
							if (_partialMessage.length() > 0) {
								// Example: "$ZKPARTIALMESSAGE$ab" followed by "cd" is handled as
								// the single message "abcd".
								message = _partialMessage.append(message).toString();
								_partialMessage.setLength(0);
							}
							// pong from the client
							if ("$3$".equals(message)) {
								// A pong only arms the next ping; the timeout was already reset
								// above.
								schedulePing();
							} else {
								process(wsession, message);
							}
						}
					} catch (Exception x) {
						// onMessage cannot throw checked exceptions, so failures are rethrown as
						// unchecked.
						throw new UiException(x);
					}
				}
			});

			try {
				JSONObject obj = new JSONObject();
				int bufferSize = wsession.getMaxTextMessageBufferSize();
				// A reported size of 0 is replaced by 65536 and applied to the session, so the
				// client is told a concrete limit.
				if (bufferSize == 0) {
					bufferSize = 65536;
					wsession.setMaxTextMessageBufferSize(bufferSize);
				}
				obj.put(MAX_TEXT_MSG_BUFFER_SIZE, bufferSize);
				obj.put(PING_INTERVAL, PING_INTERVAL_SECONDS);
				obj.put(PING_TIMEOUT, PING_TIMEOUT_SECONDS);
				// The first text on the connection; its keys are the marker constants declared
				// above.
				sendText(obj.toJSONString());
				// Arms the first ping; no close deadline exists until that ping fires or a message
				// arrives.
				schedulePing();
			} catch (IOException e) {
				throw new UiException(e);
			}
		} else {
			// no desktop found for this connection
			try {
				// No desktop matches this connection, so it is closed straight away.
				wsession.close();
			} catch (IOException e) {
				log.warn("SERVER ERROR", e);
			}
		}
	}

	/**
	 * Replaces any pending ping with one due in PING_INTERVAL_SECONDS; pings repeat only while
	 * pongs keep calling this again.
	 */
	private void schedulePing() {
		if (PING_EXECUTOR != null) {
			_lock.lock();
			try {
				if (_pingIntervalSchedule != null) _pingIntervalSchedule.cancel(true);
				_pingIntervalSchedule = PING_EXECUTOR.schedule(() -> {
					// Sent through the async remote rather than sendText, and followed by a
					// deadline of PING_TIMEOUT_SECONDS for the pong.
					_wsession.getAsyncRemote().sendText("$2$");
					resetPingTimeout(PING_TIMEOUT_SECONDS);
				}, PING_INTERVAL_SECONDS, TimeUnit.SECONDS);
			} finally {
				_lock.unlock();
			}
		}
	}

	/**
	 * Replaces any pending close with one due in the given number of seconds, which closes the
	 * socket with "Pong Timeout" unless it is reset first.
	 */
	private void resetPingTimeout(int timeout) {
		if (PING_EXECUTOR != null) {
			_lock.lock();
			try {
				// cancel(true) may interrupt a close that is already running.
				if (_pingTimeoutSchedule != null) _pingTimeoutSchedule.cancel(true);
				_pingTimeoutSchedule = PING_EXECUTOR.schedule(() -> {
					try {
						_wsession.close(new CloseReason(CloseReason.CloseCodes.NORMAL_CLOSURE, "Pong Timeout"));
					} catch (IOException e) {
						log.error("Ping or close error", e);
					}
				}, timeout, TimeUnit.SECONDS);
			} finally {
				_lock.unlock();
			}
		}
	}

	public void onClose(Session wsession, CloseReason closeReason) {
		if (_wssp != null) {
			_wssp.stop();
			// Detaches the push so it no longer writes to this closed connection.
			_wssp.setWebSocketConnectionInfos(null, null);
			_wssp = null;
		}
		_lock.lock();
		try {
			if (_pingIntervalSchedule != null) {
				_pingIntervalSchedule.cancel(true);
				_pingIntervalSchedule = null;
			}
			if (_pingTimeoutSchedule != null) {
				_pingTimeoutSchedule.cancel(true);
				_pingTimeoutSchedule = null;
			}
		} finally {
			_lock.unlock();
		}
	}

	/**
	 * Timeouts are logged at info level and IOExceptions are ignored. Any other error opens and
	 * closes an empty writer with no response before a warning is logged, and the finally block
	 * logs even when the writer throws.
	 */
	public void onError(Session wsession, Throwable throwable) {
		WSAuWriter out = new WSAuWriter();
		if (throwable instanceof SocketTimeoutException || throwable instanceof TimeoutException) {
			log.info("WebSocket Timeout");
		} else if (!(throwable instanceof IOException)) {
			try {
				out.open(this, null);
				out.close(this, null);
			} catch (IOException e) {
				throw new UiException(e);
			} finally {
				log.warn("SERVER ERROR", throwable);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void process(Session wsession, String message) throws IOException {

		// The ready marker only flips the server push to ready; no desktop lookup is done.
		if ("$ZKWS_READY$".equals(message)) {
			// the client signals that the WebSocket is ready
			_wssp.setReady(true);
			return;
		}
		
		final Desktop desktop = ZKWebSocket.getDesktop(wsession);
		if (desktop == null) {
			log.warn("Desktop already destroyed");
			return;
		}
		
		_httpSession.setMaxInactiveInterval(_maxInactiveInterval);
		
		JSONObject req;
		List<AuRequest> aureqs;
		try {
			req = (JSONObject) JSONValue.parse(message);
			// An echo request is answered with the marker, and nothing else in it is processed.
			if (Boolean.TRUE.equals(req.get("$ZKWS_ECHO$"))) {
				sendText("$ZKWS_ECHO$");
				return;
			}
			JSONObject reqParams = (JSONObject) req.get("content");
			aureqs = new LinkedList<AuRequest>();
			// Commands are read as cmd_0, cmd_1, … and scanning stops at the first missing index:
			// cmd_0, cmd_1 and cmd_3 give two requests.
			for (int j = 0;; ++j) { //fetch all commands
				final String cmdId = (String) reqParams.get("cmd_" + j);
				if (cmdId == null)
					break; //no more
	
				final String uuid = (String) reqParams.get("uuid_" + j);
				final String data = (String) reqParams.get("data_" + j);
				Map<String, Object> decData = (Map<String, Object>) JSONValue.parse(data);
				// A null or empty uuid builds a request with no target component.
				aureqs.add(uuid != null && uuid.length() != 0 ? new AuRequest(desktop, uuid, cmdId, decData) 
						: new AuRequest(desktop, cmdId, decData));
			}
		} catch (UnsupportedEncodingException e) {
			log.warn("", e);
			responseError(Exceptions.getMessage(e));
			return;
		}

		// create wrapper servlet request
		final RequestWrapper request = new RequestWrapper(_httpServletRequest,
				(Map<String, String>) req.get("header"));
		// Binds the desktop to the wrapper request so that ZK code can find it from the request.
		WebManager.setDesktop(request, desktop);

		// request id sent via WebSocket, must be numeric
		final String sid = req.get("sid").toString();
		try {
			// Only checks that the id parses as an int and keeps the string as it is: "12" passes,
			// while "12a" or anything above Integer.MAX_VALUE gets an alert.
			Integer.parseInt(sid);
		} catch (NumberFormatException e) {
			responseError("Illegal message");
			return;
		}

		final WebApp wapp = desktop.getWebApp();
		Configuration config = wapp.getConfiguration();
		boolean keepAlive = false;
		try {
			boolean timerKeepAlive = config.isTimerKeepAlive();
			for (AuRequest aureq : aureqs) {
				final String cmdId = aureq.getCommand();
				// Stops at the first command that keeps the session alive. With timer keep-alive
				// off, [onTimer] gives false and [onTimer, onClick] gives true at onClick; "dummy"
				// never counts.
				keepAlive = (timerKeepAlive || !"onTimer".equals(cmdId)) && !"dummy".equals(cmdId);
				if (keepAlive)
					break; //done
			}
		} catch (Throwable ex) {
			log.warn("", ex);
			responseError(Exceptions.getMessage(ex));
			return;
		}

		// Runs after the keep-alive scan, so a message without cmd_0 ends here with an alert.
		if (aureqs.isEmpty()) {
			final String errmsg = "Illegal request: cmd required";
			log.debug(errmsg);
			responseError(errmsg);
			return;
		}

		Object old = null;
		try {
			((SimpleSession) _session).notifyClientRequest(keepAlive);

			// create response servlet response
			final WSAuWriter out = new WSAuWriter();
			final ResponseWrapper response = new ResponseWrapper(_httpServletResponse);

			// Returns the previous locale state, which cleanup in the finally block restores.
			old = I18Ns.setup(_session, request, response, "UTF-8");

			// create zk execution
			{
				final ExecutionImpl exec = new ExecutionImpl(_ctx, request, response, desktop, null);
				exec.setRequestId(sid);
				SessionsCtrl.setCurrent(_session);
				try {
					out.open(this, response);
					// The ResponseWrapper captures both values before execUpdate runs.
					response.setHeader("ZK-SID", sid);
					response.setStatus(HttpServletResponse.SC_OK);
					((WebAppCtrl) wapp).getUiEngine().execUpdate(exec, aureqs, out);
				} catch (ActivationTimeoutException ex) {
					log.warn(ex.getMessage());
					// Error codes go out as int headers while the status captured above stays 200.
					response.setIntHeader("ZK-Error", 5502);
				} catch (RequestOutOfSequenceException ex) {
					log.warn(ex.getMessage());
					response.setIntHeader("ZK-Error", 5501);
				} catch (Exception ex) {
					log.error("", ex);
					response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				} finally {
					// Runs on every path, so the client gets a reply even after a failure.
					out.close(this, response);
				}
			}

		} finally {
			SessionsCtrl.setCurrent((org.zkoss.zk.ui.Session) null);
			if (((SimpleSession) _session).isInvalidated()) {
				// An invalidated ZK session also ends the socket, with GOING_AWAY.
				wsession.close(new CloseReason(CloseReason.CloseCodes.GOING_AWAY, "Idle Timeout"));
			}
			I18Ns.cleanup(request, old);
			
			// clean up attributes so they don't leak into the next request
			request.removeAllAttributes();
		}
	}

	/**
	 * Sends one AuAlert through a writer that has no servlet response.
	 */
	private void responseError(final String errmsg) throws IOException {
		WSAuWriter out = new WSAuWriter();
		out.open(this, null);
		out.write(new AuAlert(errmsg, true));
		out.close(this, null);
	}
	
	/**
	 * Holding _lock keeps whole texts from interleaving with each other; text for a closed session
	 * is dropped without an error.
	 */
	protected void sendText(String text) throws IOException {
		_lock.lock();
		try {
			if (_wsession.isOpen()) {
				_wsession.getBasicRemote().sendText(text);
			}
		} finally {
			_lock.unlock();
		}
	}
	
	protected void setWebSocketServerPush(WebSocketServerPush wssp) {
		_wssp = wssp;
	}

	/**
	 * After shutdown, PING_EXECUTOR stays non-null, and any later schedule call is rejected with
	 * RejectedExecutionException.
	 */
	static void shutdownPingExecutor() {
		if (PING_EXECUTOR != null) {
			PING_EXECUTOR.shutdown();
		}
	}
}
