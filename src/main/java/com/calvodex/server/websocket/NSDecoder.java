/*
 * Turns an incoming text frame in java.util.Properties format (key=value lines, # comments) into a
 * Properties object, reversing what NSEncoder writes.
 */
package com.calvodex.server.websocket;

import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;

import javax.websocket.DecodeException;
import javax.websocket.Decoder;
import javax.websocket.EndpointConfig;

public class NSDecoder implements Decoder.Text<Properties>
{

	@Override
	public Properties decode(String message) throws DecodeException
	{
		Properties properties = new Properties();
		try
		{
			properties.load(new StringReader(message));
		}
		catch (IOException ex)
		{
			throw new DecodeException(message, "NSDecoder:: decode:: Unable to read the message", ex);
		}
		return properties;
	}

	@Override
	public boolean willDecode(String message)
	{
		// Any non-null text is accepted, so empty text decodes to an empty Properties.
		return message != null;
	}

	@Override
	public void init(EndpointConfig config)
	{
	}

	@Override
	public void destroy()
	{
	}
}
