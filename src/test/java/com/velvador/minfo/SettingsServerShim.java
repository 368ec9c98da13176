package com.velvador.minfo;

import server.MinfoServer;

/** TEMPORARY until AppTestSupport.server() exists. */
public final class SettingsServerShim {
	private static MinfoServer server;

	public static synchronized MinfoServer server() throws Exception {
		if (server == null) {
			server = new MinfoServer();
			server.start(new java.net.URL(com.velvador.android.utils.HttpUtils.HOST).getPort());
		}
		return server;
	}
}
