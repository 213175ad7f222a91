/* Stands in for the host framework's Session, which is not had here. */
package org.zkoss.zk.ui;

public interface Session {
	/** The HTTP session this session lives in. */
	Object getNativeSession();
}
