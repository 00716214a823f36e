/*
 * Singleton that sets the shared NCProvider up as a TLS, non-server client identified by the
 * probe's region ID, then connects it.
 */
package com.calvodex.server.websocket;

import com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI;

public class NCInitializer
{

	/**
	 * Public and mutable; the test zeroes it and then expects the normal-closure code 1000 once
	 * the client is closed.
	 */
	public static int closeCode = 0;
	private static NCInitializer initializer = null;

	private NCInitializer()
	{
	}

	public static synchronized NCInitializer getInstance()
	{
		if (initializer == null)
		{
			initializer = new NCInitializer();
		}
		return initializer;
	}

	public void initializeNotificationClient(String host, int port) throws Exception
	{
		NCProvider provider = NCProvider.getInstance();
		provider.setHost(host);
		provider.setPort(port);
		provider.setSSL(true);
		provider.setIsServer(false);
		provider.setClientID(NOCServerCommAPI.getInstance().getRegionID());
		provider.connect();
	}
}
