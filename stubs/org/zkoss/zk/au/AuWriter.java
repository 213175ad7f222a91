/* Stands in for the host framework's AuWriter, which is not had here. */
package org.zkoss.zk.au;

import java.io.IOException;

/** Collects the responses of one request, from open to close, and sends them at close. */
public interface AuWriter {
	AuWriter open(Object request, Object response) throws IOException;

	void write(AuResponse response) throws IOException;

	void close(Object request, Object response) throws IOException;
}
