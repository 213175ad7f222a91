/* Stands in for the host framework's AuAlert, which is not had here. */
package org.zkoss.zk.au.out;

import java.util.Arrays;

import org.zkoss.zk.au.AuResponse;

/** Tells the client to alert the message; the flag goes with it. */
public class AuAlert extends AuResponse {
	public AuAlert(String message, boolean flag) {
		super("alert", Arrays.asList(message, flag));
	}
}
