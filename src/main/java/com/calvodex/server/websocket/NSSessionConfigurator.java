/*
 * Server handshake hook that copies the request's HTTP session (null when there is none) into the
 * endpoint config's user properties under httpSession, then defers to the default behaviour.
 */
package com.calvodex.server.websocket;

import javax.websocket.HandshakeResponse;
import javax.websocket.server.HandshakeRequest;
import javax.websocket.server.ServerEndpointConfig;

public class NSSessionConfigurator extends ServerEndpointConfig.Configurator
{

	@Override
	public void modifyHandshake(ServerEndpointConfig config, HandshakeRequest request, HandshakeResponse response)
	{
		config.getUserProperties().put("httpSession", request.getHttpSession());
		super.modifyHandshake(config, request, response);
	}
}
