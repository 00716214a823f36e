/*
 * Client-side handshake configurator: before each WebSocket upgrade request it adds AuthKey,
 * RegionID and IsServer headers, which NSFilter checks against the request path and credentials.
 */
package com.calvodex.server.websocket;

import com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.services.probe.DistributedProbeUtil;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.websocket.ClientEndpointConfig;

public class NCConfigurator extends ClientEndpointConfig.Configurator {

	private static final Logger LOGGER = NSLogger.getInstance().getLogger();
	@Override
	public void beforeRequest(Map<String, List<String>> headers) {
		LOGGER.log(Level.INFO, "NCConfigurator : adding authentication headers");
		// Each put replaces any existing value for that header with one value. IsServer is fixed
		// to "false", so NSFilter applies its client (probe or agent) check and not the server-key
		// check.
		headers.put("AuthKey", Collections.singletonList(DistributedProbeUtil.getAuthKey()));
		headers.put("RegionID", Collections.singletonList(NOCServerCommAPI.getInstance().getRegionID()));
		headers.put("IsServer", Collections.singletonList("false"));
		super.beforeRequest(headers);
	}
}
