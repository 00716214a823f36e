/*
 * Singleton WebSocket client that connects to the /NSHandler/{id}/{isServer} endpoint and passes
 * open, message, close and error events to an optional NCDataListener. Callers set host, port,
 * client ID and server flag, then call connect(). The lock serialises connect, send, open, message
 * and close on the shared clientSession. With no listener set, a close or error starts an
 * immediate reconnect through connect(). Handshake headers come from NCConfigurator, and
 * Properties messages go through NSEncoder and NSDecoder.
 */
package com.calvodex.server.websocket;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.websocket.ClientEndpoint;
import javax.websocket.CloseReason;
import javax.websocket.ContainerProvider;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.PongMessage;
import javax.websocket.Session;
import javax.websocket.WebSocketContainer;

@ClientEndpoint(encoders = NSEncoder.class, decoders = NSDecoder.class, configurator = NCConfigurator.class)
public class NCProvider
{

	private static final Logger LOGGER = NSLogger.getInstance().getLogger();
	private String host = null;
	private String clientID = null;
	private int port = 0;
	private boolean isSSL = false;
	private boolean isServer = false;
	private WebSocketContainer webSocketContainer = null;
	private Session clientSession = null;
	private static NCProvider client = null;
	private NCDataListener datalistener = null;
	/**
	 * Guards clientSession between caller threads (connect, sendMessage, close) and the
	 * container's callback threads.
	 */
	private final Object lock = new Object();
	/**
	 * Only ever set to true here, by a failed connect() or by close(). Callers read it through
	 * isWSConnectionFailed().
	 */
	private boolean wsConnectionFailed = false;

	private NCProvider()
	{
		init();
	}

	public void init()
	{
		webSocketContainer = ContainerProvider.getWebSocketContainer();
	}

	/**
	 * Lazy singleton. The synchronized modifier stops two first callers from building two
	 * instances and two containers.
	 */
	public static synchronized NCProvider getInstance()
	{
		if (client == null)
		{
			client = new NCProvider();
		}
		return client;
	}

	public boolean isWSConnectionFailed()
	{
		return wsConnectionFailed;
	}

	public void setClientID(String clientID)
	{
		this.clientID = clientID;
	}

	public void setHost(String host)
	{
		this.host = host;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public void setSSL(boolean isSSL)
	{
		this.isSSL = isSSL;
	}

	public void setIsServer(boolean isServer)
	{
		this.isServer = isServer;
	}

	public void setDataListener(NCDataListener datalistener)
	{
		this.datalistener = datalistener;
	}

	public NCDataListener getDataListener()
	{
		return this.datalistener;
	}

	@OnOpen
	public void onOpen(Session session)
	{
		synchronized (lock)
		{
			LOGGER.log(Level.INFO, "Connected ... {0}", session.getId());
			clientSession = session;
			// clientSession was assigned session on the line above, so this test only checks that
			// the session and a listener both exist.
			if (clientSession != null && datalistener != null)
			{
				datalistener.onOpen(session);
			} // No need to log message for else condition.
		}
	}

	@OnMessage
	public void onMessage(String message, Session session)
	{
		synchronized (lock)
		{
			// Text that arrives before onOpen, or while no listener is registered, is dropped
			// without logging.
			if (clientSession != null && datalistener != null)
			{
				datalistener.onMessage(message, session);
			} // No need to log message for else condition.

		}
	}

	@OnMessage
	public void onMessage(PongMessage pong)
	{
		try
		{
			// array() returns the whole backing array, so all of it is decoded as UTF-8. A buffer
			// with no accessible array throws, and that is only logged.
			String message = new String(pong.getApplicationData().array(), StandardCharsets.UTF_8);
			LOGGER.log(Level.FINE, "Received ping message: " + message);
		}
		catch (Exception ex)
		{
			LOGGER.log(Level.INFO, "Exception occurred while receiving pong message");
		}
	}

	@OnClose
	public void onClose(Session session, CloseReason closeReason)
	{
		LOGGER.log(Level.INFO, "Session {0} close because of {1}", new Object[] { session.getId(), closeReason });
		// Publishes the numeric close code (for example 1000 for a normal closure) through
		// NCInitializer's static field before the listener or the reconnect runs.
		NCInitializer.closeCode = closeReason.getCloseCode().getCode();
		if (datalistener != null)
		{
			datalistener.onClose(session, closeReason);
		}
		else
		{
			try
			{
				// Reconnects synchronously on the callback thread. A failure is logged and not
				// retried here, and connect() has already marked wsConnectionFailed.
				connect();
			}
			catch (Exception e)
			{
				LOGGER.log(Level.INFO, "NCProvider:: OnClose :: Exception occured while reconnecting.", e);
			}
		}

	}

	@OnError
	public void onError(Session session, Throwable t)
	{
		if (datalistener != null)
		{
			datalistener.onError(session, t);
		}
		else
		{
			try
			{
				connect();
			}
			catch (Exception e)
			{
				LOGGER.log(Level.INFO, "NCProvider:: onError :: Exception occured while reconnecting.", e);
			}
		}

	}

	public void sendMessage(Properties message)
	{
		try
		{
			synchronized (lock)
			{
				if (clientSession != null)
				{
					clientSession.getBasicRemote().sendObject(message);
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public void connect() throws Exception
	{
		try
		{
			synchronized (lock)
			{
				String protocol = "wss";
				String server = isServer ? "true" : "false";
				URI myURI = new URI(protocol + "://" + host + ":" + port + "/NSHandler/" + URLEncoder.encode(clientID, "UTF-8") + "/" + server);
				LOGGER.log(Level.INFO, "NCProvider:: connect:: webSocketContainer " + webSocketContainer);

				// The singleton itself is passed as the endpoint instance, so the annotated
				// callbacks on this object receive the session's events.
				clientSession = webSocketContainer.connectToServer(this, myURI);
				// After 30000 ms with no traffic the session is closed, which reaches onClose and,
				// without a listener, a reconnect.
				clientSession.setMaxIdleTimeout(30000);
			}
		}
		catch (Exception ex)
		{
			wsConnectionFailed = true;
			// Any failure (bad URI, encoding, handshake) is flagged first and then rethrown
			// wrapped in a plain Exception.
			throw new Exception(ex);
		}
	}

	public void close()
	{
		// The failed flag is set even when there is no session to close.
		wsConnectionFailed = true;
		synchronized (lock)
		{
			if (clientSession != null)
			{
				try
				{
					clientSession.close();
				}
				catch (IOException ex)
				{
					LOGGER.log(Level.SEVERE, "Exception while closing the websocket session", ex);
				}
			}
		}
	}

}
