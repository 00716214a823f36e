/*
 * Serialises an outgoing Properties message with Properties.store, so that NSDecoder can read it
 * back on the other side.
 */
package com.calvodex.server.websocket;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Properties;

import javax.websocket.EncodeException;
import javax.websocket.Encoder;
import javax.websocket.EndpointConfig;

public class NSEncoder implements Encoder.Text<Properties>
{

	@Override
	public String encode(Properties message) throws EncodeException
	{
		StringWriter writer = new StringWriter();
		try
		{
			// Even with a null comment, store writes a leading # date line, which load skips; keys
			// come out in no fixed order.
			message.store(writer, null);
		}
		catch (IOException ex)
		{
			throw new EncodeException(message, "NSEncoder:: encode:: Unable to write the message", ex);
		}
		return writer.toString();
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
