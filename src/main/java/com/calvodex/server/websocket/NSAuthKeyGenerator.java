/*
 * Singleton holding one random key, a UUID with its dashes removed (32 hex characters), made when
 * the instance is first created and kept for the process's lifetime.
 */
package com.calvodex.server.websocket;

import java.util.UUID;

public class NSAuthKeyGenerator
{

	private static NSAuthKeyGenerator generator = null;
	private final String authKey = UUID.randomUUID().toString().replace("-", "");

	private NSAuthKeyGenerator()
	{
	}

	public static synchronized NSAuthKeyGenerator getInstance()
	{
		if (generator == null)
		{
			generator = new NSAuthKeyGenerator();
		}
		return generator;
	}

	public String getAuthKey()
	{
		return authKey;
	}

	public boolean isValidAuthKey(String authKey)
	{
		// A null argument gives false.
		return this.authKey.equals(authKey);
	}
}
