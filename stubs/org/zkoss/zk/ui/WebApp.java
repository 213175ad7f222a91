/* Stands in for the host framework's WebApp, which is not had here. */
package org.zkoss.zk.ui;

import java.util.Arrays;

import org.zkoss.zk.au.AuRequest;
import org.zkoss.zk.au.AuResponse;
import org.zkoss.zk.ui.sys.UiEngine;
import org.zkoss.zk.ui.sys.WebAppCtrl;
import org.zkoss.zk.ui.util.Configuration;

public class WebApp implements WebAppCtrl {
	private final Configuration _config = new Configuration();
	private final UiEngine _engine;

	/** A web app whose plain engine answers each request with its command, target uuid and data. */
	public WebApp() {
		this((exec, requests, out) -> {
			for (AuRequest request : requests)
				out.write(new AuResponse(request.getCommand(), Arrays.asList(request.getUuid(), request.getData())));
		});
	}

	public WebApp(UiEngine engine) {
		_engine = engine;
	}

	public Configuration getConfiguration() {
		return _config;
	}

	public UiEngine getUiEngine() {
		return _engine;
	}
}
