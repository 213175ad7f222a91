/* Stands in for the host framework's Exceptions, which is not had here. */
package org.zkoss.lang;

public class Exceptions {
	/** The throwable's message, or its class name when it has none. */
	public static String getMessage(Throwable t) {
		return t.getMessage() != null ? t.getMessage() : t.getClass().getName();
	}
}
