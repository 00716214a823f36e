/*
 * Servlet filter for the WebSocket handshake. It accepts only /NSHandler/{id}/{true|false} paths
 * and compares the optional RegionID and IsServer headers with the path. It then checks
 * credentials by role. A client passes if its id is a cached agent device outside the MSP edition,
 * or if ProbeAuthenticationHandler accepts the region and key. A server needs an AuthKey that
 * NSAuthKeyGenerator accepts. On success it stores isValidWebsocketRequest and isServer in the
 * HTTP session for NSEndPoint.open and continues the chain. Otherwise it responds with 404 or 401.
 */
package com.calvodex.server.websocket;

import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.agent.utils.AgentUtil;
import com.me.opmanager.extranet.remote.communication.fw.noc.ProbeAuthenticationHandler;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class NSFilter implements Filter {

	private static final Logger LOGGER = NSLogger.getInstance().getLogger();

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {

	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest httpRequest = (HttpServletRequest) request;

		// matches() must cover the whole undecoded request URI. For example,
		// "/NSHandler/probe_7/false" gives probe_7 and false, while "/NSHandler/probe-7/false"
		// fails on the hyphen, and so does any prefix before /NSHandler. Both cases get a 404.
		Pattern p = Pattern.compile("\\/NSHandler\\/([\\p{L}\\p{N}_\\s]+)\\/(true|false)");
		Matcher m = p.matcher(httpRequest.getRequestURI());

		if (!m.matches()) {
			LOGGER.log(Level.INFO, "NSFilter : requestURI pattern mismatches");
			((HttpServletResponse) response).sendError(HttpServletResponse.SC_NOT_FOUND, NmsUtil.GetString("webclient.map.errormessage.pathnotfound"));
			return;
		}

		String isServerHeader = httpRequest.getHeader("IsServer");
		String regionIDHeader = httpRequest.getHeader("RegionID");
		String authKey = httpRequest.getHeader("AuthKey");
		String uniqueid = m.group(1);
		// Each header is compared only if present, so a missing header passes this check. For
		// example, RegionID "p1" on path id "p2" gets a 401.
		if ((regionIDHeader != null && !regionIDHeader.equals(uniqueid)) || (isServerHeader != null && !isServerHeader.equals(m.group(2)))) {
			LOGGER.log(Level.INFO, "NSFilter : RegionID or IsServer header mismatches with requestURI :: "+httpRequest.getRequestURI());
			LOGGER.log(Level.INFO, "NSFilter : IsServer ::"+isServerHeader);
			LOGGER.log(Level.INFO, "NSFilter : RegionID ::"+regionIDHeader);
			((HttpServletResponse) response).sendError(HttpServletResponse.SC_UNAUTHORIZED, NmsUtil.GetString("jsp.commonstr.Unauthorized"));
			return;
		}

		boolean isServer = Boolean.parseBoolean(m.group(2));
		boolean isValidAuthKey ;

		if (!isServer)
		{
			// The agent check runs first and short-circuits. The probe check receives the RegionID
			// header, which is null when that header is absent.
			isValidAuthKey = isValidAgentDevice(uniqueid) || isValidProbeAuthKey(regionIDHeader, authKey);
		}
		else
		{
			isValidAuthKey = isValidServerAuthKey(authKey);
		}
		LOGGER.log(Level.INFO, "NSFilter : isValidAuthKey :: "+ isValidAuthKey);
		LOGGER.log(Level.INFO, "NSFilter : regionID :: "+ uniqueid);
		LOGGER.log(Level.INFO, "NSFilter : isServer :: "+ isServer);

		if (isValidAuthKey) {
			// getSession() creates an HTTP session if none exists, so the attributes always have
			// somewhere to go.
			httpRequest.getSession().setAttribute("isValidWebsocketRequest", "true");
			httpRequest.getSession().setAttribute("isServer", String.valueOf(isServer));
			chain.doFilter(request, response);
		} else {
			((HttpServletResponse) response).sendError(HttpServletResponse.SC_UNAUTHORIZED, NmsUtil.GetString("jsp.commonstr.Unauthorized"));
		}
	}

	@Override
	public void destroy() {

	}

	private boolean isValidAgentDevice(String uniqueid)
	{
		return !NmsUtil.isMSPEdition && AgentUtil.isAgentDeviceInCache(uniqueid);
	}

	private boolean isValidProbeAuthKey(String regionId, String authKey)
	{
		Boolean isValidProbeAuthKey = ProbeAuthenticationHandler.getInstance().validateAuthKey(regionId, authKey);
		// A null result from the handler counts as invalid.
		return isValidProbeAuthKey != null ? isValidProbeAuthKey : false;
	}

	private boolean isValidServerAuthKey(String authKey)
	{
		return NSAuthKeyGenerator.getInstance().isValidAuthKey(authKey);
	}
}
