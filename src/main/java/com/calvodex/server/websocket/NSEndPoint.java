/*
 * Server endpoint at /NSHandler/{uniqueid}/{isServer} that relays messages from one server
 * connection to many client connections. An open is accepted only if NSFilter has marked the HTTP
 * session as valid. The server connection is kept in serverSession, and each client in
 * CLIENT_SESSIONS_MAP keyed by its path id. A new connection for the same role or id closes the
 * older one. Clients are refused until a server connection exists. Server messages naming a
 * clientID and content are forwarded to that client as text. Client messages go to EEWSNotifier
 * only when the unified console view is enabled.
 */
package com.calvodex.server.websocket;

import com.calvodex.opmanager.agent.utils.AgentUtil;
import com.me.opmanager.itomee.fw.EEFrameworkUtil;
import com.me.opmanager.itomee.fw.EEWSNotifier;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpSession;
import javax.websocket.CloseReason;
import javax.websocket.EndpointConfig;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.PathParam;
import javax.websocket.server.ServerEndpoint;

@ServerEndpoint(value = "/NSHandler/{uniqueid}/{isServer}", configurator = NSSessionConfigurator.class, encoders = NSEncoder.class, decoders = NSDecoder.class)
public class NSEndPoint
{

	/**
	 * Shared by the container's callback threads and the static helpers below, hence the
	 * concurrent map.
	 */
	private static final ConcurrentHashMap<String, Session> CLIENT_SESSIONS_MAP = new ConcurrentHashMap<>();
	private static final Logger LOGGER = NSLogger.getInstance().getLogger();
	/**
	 * Set by a server open and cleared only when the current server session closes. Client opens
	 * are refused while it is false.
	 */
	private static boolean isServerInitialized = false;
	private static Session serverSession = null;

	@OnOpen
	public void open(Session session, @PathParam("uniqueid") String uniqueid, @PathParam("isServer") boolean isServer, EndpointConfig config) throws Exception
	{

		// Reads the HttpSession stored under "httpSession" in the endpoint's user properties. Its
		// attributes are the ones NSFilter sets after validating the handshake. Throwing here
		// rejects the open before any session is recorded.
		HttpSession httpSession = (HttpSession) config.getUserProperties().get("httpSession");
		if (!Boolean.parseBoolean((String) httpSession.getAttribute("isValidWebsocketRequest")))
		{
			throw new Exception("Unauthorized request. Hence dropping the request.");
		}
		// The role comes from the session attribute set by NSFilter, not from the isServer path
		// parameter.
		boolean isServerRequest = Boolean.parseBoolean((String) httpSession.getAttribute("isServer"));
		if (isServerRequest)
		{
			// Any earlier server session is closed with a "duplicate connection" reason before the
			// new one takes its place.
			closeSession(serverSession);
			isServerInitialized = true;
			serverSession = session;
		}
		// For example, a probe that connects before any server session exists is refused here.
		if (!isServerInitialized)
		{
			throw new Exception("Central Not Initialized. Hence dropping probe request.");
		}
		LOGGER.log(Level.FINEST, "SESSIONID ************************************** {0}", session.getId());
		if (!isServerRequest)
		{
			// The old session for the same id is closed before the map entry is replaced.
			closeSession(getClientSession(uniqueid));
			CLIENT_SESSIONS_MAP.put(uniqueid, session);
			if (AgentUtil.isAgentDeviceInCache(uniqueid))
			{
				LOGGER.log(Level.INFO, "[AGENT MONITORING] :: Socket connection established for the agent " + uniqueid);
			}
		}
	}

	@OnClose
	public void close(Session session, CloseReason closeReason, @PathParam("uniqueid") String uniqueid, @PathParam("isServer") boolean isServer)
	{
		try
		{
			if(session != null)
			{
				if (isServer)
				{
					// Clearing only when the closing session is the current one stops a replaced,
					// older server session from wiping out its successor when it closes later.
					if (session == serverSession)
					{
						serverSession = null;
						isServerInitialized = false;
					}
				}
				else
				{
					// The agent's last communication time is updated before its session entry is
					// removed.
					AgentUtil.updateAgentLastComTime(uniqueid);
					// remove(key, value) deletes the entry only if it still maps to this session.
					// For example, if "p1" reconnects, S2 is stored and S1 is closed, and S1's
					// close leaves S2 in place.
					CLIENT_SESSIONS_MAP.remove(uniqueid, session);
					if (AgentUtil.isAgentDeviceInCache(uniqueid))
					{
						LOGGER.log(Level.INFO, "[AGENT MONITORING] :: Socket connection closed for the agent " + uniqueid);
					}
				}
			}
		}
		catch (Exception e)
		{
			if (AgentUtil.isAgentDeviceInCache(uniqueid))
			{
				LOGGER.log(Level.INFO, "[AGENT MONITORING] :: Exception occured during closing the socket connection with the agent " + uniqueid);
			}
			e.printStackTrace();
		}
	}

	@OnError
	public void onError(Throwable error)
	{
		LOGGER.log(Level.INFO, "ServerEndpoint:: OnError ::", error);
	}


	@OnMessage
	public void handleMessage(Properties message, @PathParam("uniqueid") String uniqueid, @PathParam("isServer") boolean isServer, Session session)
	{
		LOGGER.log(Level.INFO, "NS Received message is .... {0}", message);
		try
		{
			if (isServer)
			{
				// The path id of a server connection is itself checked as an auth key. A message
				// such as {clientID=p1, content=ping} is forwarded to p1 if p1 is connected, and
				// skipped silently otherwise.
				if (NSAuthKeyGenerator.getInstance().isValidAuthKey(uniqueid) && message != null && message.getProperty("clientID") != null && message.getProperty("content") != null)
				{
					Session clientSession = getClientSession(message.getProperty("clientID"));
					if (clientSession != null)
					{
						sendToClient(clientSession, message.getProperty("content"), message.getProperty("clientID"));
					}
				}
				else
				{
					LOGGER.log(Level.INFO, "ServerEndpoint:: handleMessage:: Invalid parameters.");
				}
			}
			else
			{
				if (EEFrameworkUtil.isUnifiedConsoleViewEnabledCentral())
				{
					HashMap<String, String> receivedMap = new HashMap<String, String>();
					// Copies the Properties entries into a String map through a raw cast, with no
					// per-entry type check.
					receivedMap.putAll((Map<? extends String, ? extends String>) (Map) message);
					EEWSNotifier.getInstance().sendClientData(receivedMap);
				}
				else
				{
					LOGGER.log(Level.INFO, "Data received from client, hence dropping the request.");
				}
			}
		}catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Returns the live registry, so changes by callers affect the routing done here.
	 */
	public static ConcurrentHashMap<String, Session> getAllClientSessions()
	{
		return CLIENT_SESSIONS_MAP;
	}

	public static Session getClientSession(String clientID)
	{
		return CLIENT_SESSIONS_MAP.get(clientID);
	}

	/**
	 * The null guard is needed because ConcurrentHashMap.remove throws on a null key.
	 */
	public static void removeClientSession(String clientID)
	{
		if (clientID == null)
		{
			return;
		}
		CLIENT_SESSIONS_MAP.remove(clientID);
	}

	/**
	 * Reports only whether an entry is registered. It does not check whether the session is still
	 * open.
	 */
	public static boolean isClientSessionAlive(String clientID)
	{
		return CLIENT_SESSIONS_MAP.containsKey(clientID);
	}

	/**
	 * Agent pings are sent asynchronously and the returned Future is not checked. Everything else
	 * is sent blocking. An IOException from a blocking send removes the client from the registry,
	 * while other exceptions are only logged.
	 */
	public static void sendToClient(Session session, String message, String clientID)
	{
		boolean isAgentClient = false;
		try
		{
			if (session != null)
			{
				isAgentClient = AgentUtil.isAgentDeviceInCache(clientID);
				if(isAgentClient && "ping".equals(message))
				{
					session.getAsyncRemote().sendText(message);
				}
				else
				{
					session.getBasicRemote().sendText(message);
				}
				if (isAgentClient)
				{
					LOGGER.log(Level.INFO, "[AGENT MONITORING] :: Message "+ message +" sent to agent " + clientID);
				}
			}
		}
		catch (IOException ex)
		{
			String logMessage = "ServerEndpoint:: sendToClient:: ";
			if (isAgentClient)
			{
				logMessage = "[AGENT MONITORING] :: IO Error occured while notifying agent " + clientID;
			}
			removeClientSession(clientID);
			LOGGER.log(Level.INFO, logMessage, ex);
		}
		catch(Exception e)
		{
			String logMessage = "ServerEndpoint:: sendToClient:: ";
			if (isAgentClient)
			{
				logMessage = "[AGENT MONITORING] :: Error occured while notifying agent " + clientID;
			}
			LOGGER.log(Level.INFO, logMessage, e);

		}
	}

	/**
	 * Accepts null as a no-op. A failure to close is logged and does not stop the caller from
	 * replacing the session.
	 */
	private void closeSession(Session session)
	{
		if (session == null)
		{
			return;
		}
		try
		{
			session.close(new CloseReason(CloseReason.CloseCodes.NORMAL_CLOSURE, "duplicate connection initiated"));
		}
		catch (Exception ex)
		{
			LOGGER.log(Level.SEVERE, "ServerEndpoint:: Exception occurred while closing session :: " + session.getId(), ex);
		}
	}
}
