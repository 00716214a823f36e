/*
 * Singleton that sets the shared NSProvider up as a TLS connection with the server flag on and the
 * generated auth key as its client ID, then connects it. It can later call connect on the same
 * provider again without setting anything anew.
 */
package com.calvodex.server.websocket;

import java.util.logging.Level;
import java.util.logging.Logger;

public class NSInitializer
{

	private static final Logger LOGGER = NSLogger.getInstance().getLogger();
	private static NSInitializer initializer = null;

	private NSInitializer()
	{
	}

	public static synchronized NSInitializer getInstance()
	{
		if (initializer == null)
		{
			initializer = new NSInitializer();
		}
		return initializer;
	}

	public void initializeNotificationServer(String host, int port) throws Exception
	{
		NSProvider provider = NSProvider.getInstance();
		provider.setHost(host);
		provider.setPort(port);
		provider.setSSL(true);
		provider.setIsServer(true);
		provider.setClientID(NSAuthKeyGenerator.getInstance().getAuthKey());
		provider.connect();
	}

	public void reInitializeNotificationServer()
	{
		try
		{
			// Exceptions are logged at INFO and swallowed, so callers get no signal that
			// reconnecting failed.
			NSProvider.getInstance().connect();
		}
		catch (Exception e)
		{
			LOGGER.log(Level.INFO, "NSInitializer:: reInitializeNotificationServer :: Exception occured while reconnecting.", e);
		}
	}
}
