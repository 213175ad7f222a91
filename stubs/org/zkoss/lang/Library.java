/* Stands in for the host framework's Library, which is not had here. */
package org.zkoss.lang;

public class Library {
	/** The Java system property of that name as an int, else def. */
	public static int getIntProperty(String key, int def) {
		return Integer.getInteger(key, def);
	}
}
