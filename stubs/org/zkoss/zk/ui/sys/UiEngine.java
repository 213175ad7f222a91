/* Stands in for the host framework's UiEngine, which is not had here. */
package org.zkoss.zk.ui.sys;

import java.io.IOException;
import java.util.List;

import org.zkoss.zk.au.AuRequest;
import org.zkoss.zk.au.AuWriter;
import org.zkoss.zk.ui.http.ExecutionImpl;

public interface UiEngine {
	/** Processes the requests in the execution and writes the responses to out. */
	void execUpdate(ExecutionImpl exec, List<AuRequest> requests, AuWriter out) throws IOException;
}
