package com.velvador.minfo;

import com.velvador.android.utils.HttpUtils;

import java.net.URL;

import server.MinfoServer;

/**
 * The stand-in server, started once per JVM on the minfo.server port (HttpUtils.HOST).
 * Stop-gap until AppTestSupport.server() takes this over.
 */
public final class SettingsServerShim {

	private static MinfoServer server;

	private SettingsServerShim() {
	}

	public static synchronized MinfoServer server() throws Exception {
		if (server == null) {
			server = new MinfoServer();
			server.start(new URL(HttpUtils.HOST).getPort());
		}
		return server;
	}
}
