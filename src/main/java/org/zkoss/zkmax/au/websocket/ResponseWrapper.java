/*
 * Captures what a ZK update writes to a servlet response so that it can be delivered over a
 * WebSocket instead. Headers, status, locale, charset and content type are kept in fields and are
 * not passed to the wrapped response. URL encoding returns URLs unchanged. Cookies are turned into
 * strings and kept in a list under the "cookie" header entry. getExtraHeaders and getGeneral hand
 * the live captured maps to callers.
 */
package org.zkoss.zkmax.au.websocket;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ResponseWrapper extends HttpServletResponseWrapper {
	/**
	 * Maps header names, matched case-sensitively, to a String, Integer or Long, or to the cookie
	 * string list.
	 */
	private Map<String, Object> _extraHeaders = new HashMap<String, Object>(4);
	/**
	 * Created lazily on the first addCookie and shared by reference with _extraHeaders under
	 * "cookie".
	 */
	private List<String> _cookies;
	private Map<String, Object> _general = new HashMap<String, Object>(4);
	/**
	 * Defaults come from the JVM, not from the wrapped response.
	 */
	private Locale _locale = Locale.getDefault();
	private String _charset = Charset.defaultCharset().toString();
	private String _contentType;
	
	public ResponseWrapper(HttpServletResponse response) {
		super(response);
	}

	public String encodeURL(String url) {
        // No session id is added; the URL is returned as given.
        return url;
	}
	
	public String encodeRedirectURL(String url) {
        return url;
	}
	
	public void addCookie(Cookie cookie) {
		if (_cookies == null) {
			_cookies = new ArrayList<String>();
			// The list is put into the map only once, so later cookies are appended to the same
			// object the map holds.
			_extraHeaders.put("cookie", _cookies);
		}
		// A nameless cookie is dropped, but the "cookie" entry has already been created.
		if (cookie.getName() != null) {
			// Example: name "a", value "b", path "/", max age 60 and secure give
			// "a=b;path=/;max-age=60;secure".
			String c = cookie.getName() + "=" + cookie.getValue();
			if (cookie.getPath() != null) {
				c += ";path=" + cookie.getPath();
			}
			if (cookie.getDomain() != null) {
				c += ";domain=" + cookie.getDomain();
			}
			// -1 is the servlet default for an unset max age, so it is left out.
			if (cookie.getMaxAge() != -1) {
				c+= ";max-age=" + cookie.getMaxAge();
			}
			if (cookie.getSecure()) {
				c += ";secure";
			}
			_cookies.add(c);
		}
	}
	
	public void setHeader(String name, String value) {
		_extraHeaders.put(name, value);
	}

	public void setIntHeader(String name, int value) {
		_extraHeaders.put(name, value);
	}

	public void setDateHeader(String name, long date) {
		_extraHeaders.put(name, date);
	}

	public void addHeader(String name, String value) {
		// Like setHeader, this replaces any earlier value for the name instead of appending a
		// second one.
		_extraHeaders.put(name, value);
	}

	public void addDateHeader(String name, long date) {
		_extraHeaders.put(name, date);
	}

	public void addIntHeader(String name, int value) {
		_extraHeaders.put(name, value);
	}
	
	public boolean containsHeader(String name) {
		// Only captured headers count; the wrapped response is not consulted.
		return _extraHeaders.containsKey(name);
	}
	
	protected Map<String, Object> getExtraHeaders() {
		// Returns the live map, so changes made by the caller change this wrapper.
		return _extraHeaders;
	}
	
	public String getHeader(String name) {
		Object value = _extraHeaders.get(name);
		// Numbers come out as decimal text, and the cookie list comes out in List.toString form,
		// e.g. "[a=b, c=d]".
		return value == null ? null : String.valueOf(value);
	}
	
	public Collection<String> getHeaders(String name) {
		// Reads from the wrapped response, not from the captured map.
		return super.getHeaders(name);
	}
	
	public Collection<String> getHeaderNames() {
		return _extraHeaders.keySet();
	}
	
	@Override
	public void setStatus(int sc) {
		// The status goes into the general map under "status"; the wrapped response's status is
		// never set.
		_general.put("status", sc);
	}
	
	public Map<String, Object> getGeneral() {
		return _general;
	}
	
	@Override
	public void setLocale(Locale loc) {
		_locale = loc;
	}
	
	@Override
	public Locale getLocale() {
		return _locale;
	}
	
	@Override
	public void setCharacterEncoding(String charset) {
		_charset = charset;
	}
	
	@Override
	public String getCharacterEncoding() {
		return _charset;
	}
	
	@Override
	public void setContentType(String type) {
		_contentType = type;
	}
	
	@Override
	public String getContentType() {
		return _contentType;
	}
}
