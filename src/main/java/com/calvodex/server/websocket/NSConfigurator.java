/*
 * Client handshake hook that adds two headers to every outgoing upgrade request: AuthKey, carrying
 * this process's generated key, and IsServer, set to true.
 */
package com.calvodex.server.websocket;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.websocket.ClientEndpointConfig;

public class NSConfigurator extends ClientEndpointConfig.Configurator {

	private static final Logger LOGGER = NSLogger.getInstance().getLogger();
	@Override
	public void beforeRequest(Map<String, List<String>> headers) {
		LOGGER.log(Level.INFO, "NSConfigurator : adding authentication headers");
		// Each value is an immutable one-element list, and put replaces any earlier value for that
		// header.
		headers.put("AuthKey", Collections.singletonList(NSAuthKeyGenerator.getInstance().getAuthKey()));
		headers.put("IsServer", Collections.singletonList("true"));
		super.beforeRequest(headers);
	}
}
