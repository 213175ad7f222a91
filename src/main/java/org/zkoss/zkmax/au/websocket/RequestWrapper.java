/*
 * Lays per-message headers and a private attribute map over the request captured at handshake
 * time. Header reads lowercase the name and check the supplied map first, then fall back to the
 * wrapped request. The name and value enumerations merge both sources into a set, so duplicates
 * collapse and order is lost. Attribute writes and removals touch only the local map, while reads
 * fall back to the wrapped request. removeAllAttributes clears both layers, and the endpoint calls
 * it after each message.
 */
package org.zkoss.zkmax.au.websocket;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.zkoss.zkmax.ui.http.FacadeHttpServletRequest;

public class RequestWrapper extends HttpServletRequestWrapper {
	private Map<String, Object> _attributes = new HashMap<String, Object>(4);
	
	private Map<String, String> _headers;
	private FacadeHttpServletRequest _request;
	
	public RequestWrapper(HttpServletRequest request, Map<String, String> headers) {
        super(request);
        // The wrapped request must be a FacadeHttpServletRequest or this cast throws
        // ClassCastException; removeAllAttributes needs the facade to clear its attributes.
        _request = (FacadeHttpServletRequest) request;
        // A null header map becomes an empty one, so the lookups below need no null checks.
        _headers = headers == null ? new HashMap<String, String>(0) : headers;
    }
	
	public String getHeader(String name) {
		// Only lowercase keys in the supplied map can match, because the lookup lowercases the
		// name: "Content-Type" finds "content-type".
		String value = _headers.get(name.toLowerCase());
		return value == null ? super.getHeader(name) : value;
	}
	
	public Enumeration<String> getHeaders(String name) {
		Set<String> set = new HashSet<String>();
		String header = _headers.get(name.toLowerCase());
		// Blank overlay values are skipped here, although getHeader still returns them.
		if (header != null && !"".equals(header.trim())) {
			set.add(header);
		}
		set.addAll(Collections.<String>list(super.getHeaders(name)));
		return Collections.enumeration(set);
	}
	
	public Enumeration<String> getHeaderNames() {
		Set<String> set = new HashSet<String>();
		// Overlay keys are added as stored, so "accept" from the map and "Accept" from the wrapped
		// request both appear.
		set.addAll(_headers.keySet());
		set.addAll(Collections.<String>list(super.getHeaderNames()));
		return Collections.enumeration(set);
    }
	
	public Object getAttribute(String name) {
		Object attr = _attributes.get(name);
		// A stored null cannot shadow anything: setAttribute(name, null) leaves reads falling
		// through to the wrapped request.
		return attr == null ? super.getAttribute(name) : attr;
	}
	
	public Enumeration<String> getAttributeNames() {
		Set<String> set = new HashSet<String>();
		set.addAll(_attributes.keySet());
		set.addAll(Collections.<String>list(super.getAttributeNames()));
		return Collections.enumeration(set);
	}
	
	public void setAttribute(String name, Object o) {
		_attributes.put(name, o);
	}
	
	public void removeAttribute(String name) {
		// A same-named attribute on the wrapped request stays visible through getAttribute after
		// this.
		_attributes.remove(name);
	}
	
	protected void removeAllAttributes() {
		_attributes.clear();
		// Also clears the facade's own attributes, so nothing set during one message is seen by
		// the next.
		_request.removeAllAttributes();
	}
}
