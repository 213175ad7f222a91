/* Stands in for the host framework's edition runtime hook, which is not had here; it does nothing. */
package org.zkoss.zkex.rt;

public class Runtime {
	public static void init(Object caller) {
	}
}
