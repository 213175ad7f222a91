package org.zkoss.zkmax.ui.http;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A copy of a request that outlives it: the headers are copied when the facade is made, and the
 * attributes are its own, so both still answer after the container has recycled the request.
 */
public class FacadeHttpServletRequest extends HttpServletRequestWrapper {
	private final Map<String, List<String>> _headers = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
	private final Map<String, Object> _attributes = new HashMap<String, Object>(4);

	/**
	 * @param copyAttributes whether the request's attributes are copied too; if false, the facade
	 * starts with none.
	 */
	public FacadeHttpServletRequest(HttpServletRequest request, boolean copyAttributes) {
		super(request);
		for (String name : Collections.list(request.getHeaderNames()))
			_headers.put(name, Collections.list(request.getHeaders(name)));
		if (copyAttributes)
			for (String name : Collections.list(request.getAttributeNames()))
				_attributes.put(name, request.getAttribute(name));
	}

	public String getHeader(String name) {
		List<String> values = _headers.get(name);
		return values == null || values.isEmpty() ? null : values.get(0);
	}

	public Enumeration<String> getHeaders(String name) {
		return Collections.enumeration(_headers.getOrDefault(name, Collections.<String>emptyList()));
	}

	public Enumeration<String> getHeaderNames() {
		return Collections.enumeration(_headers.keySet());
	}

	public Object getAttribute(String name) {
		return _attributes.get(name);
	}

	public Enumeration<String> getAttributeNames() {
		return Collections.enumeration(_attributes.keySet());
	}

	public void setAttribute(String name, Object o) {
		_attributes.put(name, o);
	}

	public void removeAttribute(String name) {
		_attributes.remove(name);
	}

	public void removeAllAttributes() {
		_attributes.clear();
	}
}
