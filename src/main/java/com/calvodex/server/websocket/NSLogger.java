/*
 * Singleton that hands out one java.util.logging logger named after this package; NSConfigurator,
 * NSInitializer and the test's capture handler share it.
 */
package com.calvodex.server.websocket;

import java.util.logging.Logger;

public class NSLogger
{

	private static NSLogger nsLogger = null;
	private final Logger logger = Logger.getLogger("com.calvodex.server.websocket");

	private NSLogger()
	{
	}

	public static synchronized NSLogger getInstance()
	{
		if (nsLogger == null)
		{
			nsLogger = new NSLogger();
		}
		return nsLogger;
	}

	public Logger getLogger()
	{
		return logger;
	}
}
