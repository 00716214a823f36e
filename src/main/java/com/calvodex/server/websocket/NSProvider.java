package com.calvodex.server.websocket;

import java.net.URI;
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
import javax.websocket.Session;
import javax.websocket.WebSocketContainer;

@ClientEndpoint(encoders = NSEncoder.class, decoders = NSDecoder.class, configurator = NSConfigurator.class)
public class NSProvider {

	private static final Logger LOGGER = NSLogger.getInstance().getLogger();
    private String host = null;
    private String clientID = null;
    private int port = 0;
    private boolean isSSL = false;
    private boolean isServer = false;
    private WebSocketContainer webSocketContainer = null;
    private Session clientSession = null;
    private static NSProvider client = null;
    /**
     * Static, so the setter and getter below, though written against this, read and write one
     * listener shared by the whole class.
     */
    private static NSDataListener datalistener = null;

    private NSProvider()
    {
        init();
    }

    public void init() {
        webSocketContainer = ContainerProvider.getWebSocketContainer();
    }

    public static synchronized NSProvider getInstance() {
        if (client == null) {
            client = new NSProvider();
        }
        return client;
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

    public void setDataListener(NSDataListener datalistener)
    {
        this.datalistener = datalistener;
    }

    public NSDataListener getDataListener()
    {
        return this.datalistener;
    }

    @OnOpen
    public void onOpen(Session session) {
        LOGGER.log(Level.INFO, "Connected ... {0}", session.getId());
        // clientSession is written here on the callback thread and in connect() on the caller's
        // thread, without synchronization.
        clientSession = session;
        if (clientSession != null && datalistener != null) {
            datalistener.onOpen(session);
        } // No need to log message for else condition.
    }

    @OnMessage
    public void onMessage(String message, Session session) {
        // Text is dropped without logging until a session exists and a listener is registered.
        if (clientSession != null && datalistener != null) {
            datalistener.onMessage(message, session);
        } // No need to log message for else condition.
    }

    @OnClose
    public void onClose(Session session, CloseReason closeReason) {
        LOGGER.log(Level.INFO, "Session {0} close because of {1}", new Object[]{session.getId(), closeReason});
        if (datalistener != null) {
            datalistener.onClose(session, closeReason);
        } else {
            LOGGER.log(Level.INFO, "NSProvider:: OnClose :: Session closed.");
            // Recovery is left to NSInitializer rather than done by calling connect() directly.
            NSInitializer.getInstance().reInitializeNotificationServer();
        }

    }

    @OnError
    public void onError(Session session, Throwable t) {
        if (datalistener != null) {
            datalistener.onError(session, t);
        } else {
            LOGGER.log(Level.INFO, "NSProvider:: onError :: Exception occurred.");
            NSInitializer.getInstance().reInitializeNotificationServer();
        }

    }

    public void sendMessage(Properties message) {
        try {
            // With no session the message is dropped. A send failure prints a stack trace and the
            // message is lost.
            if (clientSession != null) {
                clientSession.getBasicRemote().sendObject(message);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void connect() throws Exception
    {
        try
        {
            String protocol = "wss";
            String server = isServer ? "true" : "false";
            URI myURI = new URI(protocol + "://" + host + ":" + port + "/NSHandler/" + clientID + "/" + server);
            LOGGER.log(Level.INFO, "NSProvider:: connect:: webSocketContainer " + webSocketContainer);
            clientSession = webSocketContainer.connectToServer(this, myURI);
        }
        catch (Exception ex)
        {
            // Any failure, including a URISyntaxException from an unusable client ID, is rethrown
            // wrapped in a plain Exception.
            throw new Exception(ex);
        }
    }

}
