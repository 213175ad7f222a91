package org.zkoss.zkmax.au.websocket;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.zkoss.json.JSONObject;
import org.zkoss.zk.au.AuResponse;
import org.zkoss.zk.au.AuWriter;

/**
 * Collects the responses written between open and close, and sends them at close through the
 * endpoint as one JSON object: "rs" holds each response as [command, data]; with a
 * {@link ResponseWrapper}, "header" holds its extra headers and "general" its status.
 */
public class WSAuWriter implements AuWriter {
	private final List<Object> _responses = new LinkedList<Object>();

	public AuWriter open(Object request, Object response) {
		_responses.clear();
		return this;
	}

	public void write(AuResponse response) {
		_responses.add(Arrays.asList(response.getCommand(), response.getData()));
	}

	@SuppressWarnings("unchecked")
	public void close(Object request, Object response) throws IOException {
		JSONObject reply = new JSONObject();
		reply.put("rs", _responses);
		if (response instanceof ResponseWrapper) {
			reply.put("header", ((ResponseWrapper) response).getExtraHeaders());
			reply.put("general", ((ResponseWrapper) response).getGeneral());
		}
		((WebSocketEndPoint) request).sendText(reply.toJSONString());
	}
}
