/*
 * Starts the stub Central once on a free TLS port and connects a probe client for region 1 before
 * each test. The tests then check that messages flow both ways, that bad handshakes are refused,
 * and that a second connection for the same region replaces the first. Callbacks feed the static
 * queues and the log handler feeds LOGGED, so the tests wait on those. A live connection is shared
 * between tests, and connectProbe reopens it after a test closes it.
 */
package com.calvodex.server.websocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import javax.net.ssl.SSLSocketFactory;
import javax.websocket.CloseReason;
import javax.websocket.Session;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import host.Central;

public class NotificationServerTest
{

	/**
	 * OPENS and CLOSES are cleared just before the step that fills them; MESSAGES never is.
	 */
	private static final BlockingQueue<Session> OPENS = new LinkedBlockingQueue<>();
	private static final BlockingQueue<String> MESSAGES = new LinkedBlockingQueue<>();
	private static final BlockingQueue<CloseReason> CLOSES = new LinkedBlockingQueue<>();
	/**
	 * Copy-on-write, so the logging thread can append while a test thread scans it.
	 */
	private static final List<String> LOGGED = new CopyOnWriteArrayList<>();
	private static int port;

	@BeforeClass
	public static void startCentral() throws Exception
	{
		// The stubs read these: region 1 with key secret1, the central's record of region 1
		// matching that key, and agent7 as the only known agent.
		System.setProperty("probe.regionID", "1");
		System.setProperty("probe.authKey", "secret1");
		System.setProperty("probe.1.authKey", "secret1");
		System.setProperty("agent.ids", "agent7");
		NSLogger.getInstance().getLogger().addHandler(new Handler()
		{
			@Override
			public void publish(LogRecord record)
			{
				LOGGED.add(record.getMessage());
			}

			@Override
			public void flush()
			{
			}

			@Override
			public void close()
			{
			}
		});
		// Port 0 lets the OS choose a free port; the socket is closed at once so that Central can
		// bind it.
		try (ServerSocket socket = new ServerSocket(0))
		{
			port = socket.getLocalPort();
		}
		Central.start(port);
		NCProvider.getInstance().setDataListener(new NCDataListener()
		{
			@Override
			public void onOpen(Session session)
			{
				OPENS.add(session);
			}

			@Override
			public void onMessage(String message, Session session)
			{
				MESSAGES.add(message);
			}

			@Override
			public void onClose(Session session, CloseReason closeReason)
			{
				CLOSES.add(closeReason);
			}

			@Override
			public void onError(Session session, Throwable t)
			{
			}
		});
	}

	@Before
	public void connectProbe() throws Exception
	{
		// Wait first for the client's onOpen and then for the server to register the session,
		// which can lag behind it.
		if (!NSEndPoint.isClientSessionAlive("1"))
		{
			OPENS.clear();
			NCInitializer.getInstance().initializeNotificationClient("localhost", port);
			assertNotNull(OPENS.poll(10, TimeUnit.SECONDS));
			await(() -> NSEndPoint.isClientSessionAlive("1"));
		}
	}

	@Test
	public void centralMessageReachesProbe() throws Exception
	{
		NSProvider.getInstance().sendMessage(properties("clientID", "1", "content", "hello probe"));
		assertEquals("hello probe", MESSAGES.poll(10, TimeUnit.SECONDS));
	}

	@Test
	public void probeDataReachesNotifierOnlyWithUnifiedConsole() throws Exception
	{
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// The EEWSNotifier stub prints to System.out, so stdout is captured here and restored in
		// finally.
		System.setOut(new PrintStream(printed, true));
		try
		{
			System.setProperty("unified.console", "false");
			// With unified.console false the central only logs the drop, so the check goes through
			// LOGGED.
			NCProvider.getInstance().sendMessage(properties("cpu", "dropped"));
			await(() -> LOGGED.contains("Data received from client, hence dropping the request."));
			System.setProperty("unified.console", "true");
			NCProvider.getInstance().sendMessage(properties("cpu", "kept"));
			// The map's toString shows the kept data reached the notifier, and the earlier message
			// must never have been printed.
			await(() -> printed.toString().contains("{cpu=kept}"));
			assertFalse(printed.toString().contains("dropped"));
		}
		finally
		{
			System.setOut(out);
		}
	}

	@Test
	public void filterChecksPathHeadersAndKeys() throws Exception
	{
		// Expected results: an unknown id gives 404. A region header without a key, a wrong key,
		// region 3 (no recorded key) and a wrong central key give 401. The known agent with no
		// headers gives 101.
		assertEquals(404, handshakeStatus("/NSHandler/bad-id/false"));
		assertEquals(401, handshakeStatus("/NSHandler/agent7/false", "RegionID: 1"));
		assertEquals(401, handshakeStatus("/NSHandler/1/false", "RegionID: 1", "AuthKey: wrong"));
		assertEquals(401, handshakeStatus("/NSHandler/3/false", "RegionID: 3", "AuthKey: secret1"));
		assertEquals(401, handshakeStatus("/NSHandler/central/true", "AuthKey: wrong"));
		assertEquals(101, handshakeStatus("/NSHandler/agent7/false"));
	}

	@Test
	public void duplicateConnectionClosesFirstAndCloseEndsSession() throws Exception
	{
		CLOSES.clear();
		Session first = NSEndPoint.getClientSession("1");
		NCInitializer.getInstance().initializeNotificationClient("localhost", port);
		// A second client for region 1 makes the central close the first with this reason phrase.
		assertEquals("duplicate connection initiated", CLOSES.poll(10, TimeUnit.SECONDS).getReasonPhrase());
		await(() -> NSEndPoint.getClientSession("1") != null && NSEndPoint.getClientSession("1") != first);
		// the first session's close callback may come after the second session is stored
		new NSEndPoint().close(first, new CloseReason(CloseReason.CloseCodes.NORMAL_CLOSURE, null), "1", false);
		// Closing the stale first session with the false flag must leave the newer session
		// registered.
		assertTrue(NSEndPoint.isClientSessionAlive("1"));
		// Zeroed so that the last await proves closing the client set it to 1000.
		NCInitializer.closeCode = 0;
		NCProvider.getInstance().close();
		await(() -> !NSEndPoint.isClientSessionAlive("1"));
		await(() -> NCInitializer.closeCode == CloseReason.CloseCodes.NORMAL_CLOSURE.getCode());
	}

	/**
	 * Builds Properties from alternating keys and values; for example ("cpu", "kept") gives
	 * {cpu=kept}, and an odd count throws ArrayIndexOutOfBoundsException.
	 */
	private static Properties properties(String... keysAndValues)
	{
		Properties properties = new Properties();
		for (int i = 0; i < keysAndValues.length; i += 2)
		{
			properties.setProperty(keysAndValues[i], keysAndValues[i + 1]);
		}
		return properties;
	}

	/**
	 * Sends a hand-written upgrade request over TLS, trusted through the trustStore property that
	 * Central sets, and returns the code from the status line; for example "HTTP/1.1 101 " gives
	 * 101.
	 */
	private static int handshakeStatus(String path, String... headers) throws Exception
	{
		try (Socket socket = SSLSocketFactory.getDefault().createSocket("localhost", port))
		{
			StringBuilder request = new StringBuilder("GET " + path + " HTTP/1.1\r\nHost: localhost\r\nConnection: Upgrade\r\nUpgrade: websocket\r\n"
					+ "Sec-WebSocket-Version: 13\r\nSec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\n");
			for (String header : headers)
			{
				request.append(header).append("\r\n");
			}
			socket.getOutputStream().write(request.append("\r\n").toString().getBytes(StandardCharsets.US_ASCII));
			String statusLine = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII)).readLine();
			return Integer.parseInt(statusLine.split(" ")[1]);
		}
	}

	/**
	 * Polls every 20 ms for up to 10 s, then asserts once more so that a timeout fails the test.
	 */
	private static void await(BooleanSupplier condition) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
		{
			Thread.sleep(20);
		}
		assertTrue(condition.getAsBoolean());
	}
}
