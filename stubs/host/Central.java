// Stand-in for the central monitoring server that hosts the notification server: it serves NSFilter and
// NSEndPoint in embedded Tomcat over TLS (key store stubs/ns.p12), connects the central's own client through
// NSInitializer, and sends each typed line "<clientID> <content>" to that client through NSProvider.
package host;

import com.calvodex.server.websocket.NSEndPoint;
import com.calvodex.server.websocket.NSFilter;
import com.calvodex.server.websocket.NSInitializer;
import com.calvodex.server.websocket.NSProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Properties;

import org.apache.catalina.Context;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.servlets.DefaultServlet;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;
import org.apache.tomcat.websocket.server.WsSci;

public class Central
{

	private static final String KEY_STORE = new File("stubs/ns.p12").getAbsolutePath();

	public static void main(String[] args) throws Exception
	{
		Tomcat tomcat = start(Integer.parseInt(args[0]));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = in.readLine()) != null)
		{
			String[] parts = line.trim().split("\\s+", 2);
			if (parts.length == 2)
			{
				Properties message = new Properties();
				message.setProperty("clientID", parts[0]);
				message.setProperty("content", parts[1]);
				NSProvider.getInstance().sendMessage(message);
			}
		}
		tomcat.stop();
		tomcat.destroy();
	}

	public static Tomcat start(int port) throws Exception
	{
		trustKeyStore();
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir("target/tomcat." + port);
		Connector connector = new Connector();
		connector.setPort(port);
		connector.setSecure(true);
		connector.setScheme("https");
		connector.setProperty("SSLEnabled", "true");
		connector.setProperty("keystoreFile", KEY_STORE);
		connector.setProperty("keystorePass", "changeit");
		connector.setProperty("keystoreType", "PKCS12");
		tomcat.setConnector(connector);

		Context ctx = tomcat.addContext("", null);
		FilterDef filterDef = new FilterDef();
		filterDef.setFilterName("NSFilter");
		filterDef.setFilter(new NSFilter());
		ctx.addFilterDef(filterDef);
		FilterMap filterMap = new FilterMap();
		filterMap.setFilterName("NSFilter");
		filterMap.addURLPattern("/NSHandler/*");
		ctx.addFilterMap(filterMap);
		Tomcat.addServlet(ctx, "default", new DefaultServlet());
		ctx.addServletMappingDecoded("/", "default");
		ctx.addServletContainerInitializer(new WsSci(), Collections.singleton(NSEndPoint.class));
		tomcat.start();

		NSInitializer.getInstance().initializeNotificationServer("localhost", port);
		return tomcat;
	}

	static void trustKeyStore()
	{
		System.setProperty("javax.net.ssl.trustStore", KEY_STORE);
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
	}
}
