// Stand-in for the probe monitoring server: connects the probe to its central through NCInitializer, prints what
// the central sends, and sends each typed line of space-separated key=value pairs as one message through NCProvider.
package host;

import com.calvodex.server.websocket.NCDataListener;
import com.calvodex.server.websocket.NCInitializer;
import com.calvodex.server.websocket.NCProvider;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.websocket.CloseReason;
import javax.websocket.Session;

public class Probe
{

	public static void main(String[] args) throws Exception
	{
		Central.trustKeyStore();
		NCProvider provider = NCProvider.getInstance();
		provider.setDataListener(new NCDataListener()
		{
			@Override
			public void onOpen(Session session)
			{
				System.out.println("Probe : open :: " + session.getId());
			}

			@Override
			public void onMessage(String message, Session session)
			{
				System.out.println("Probe : message :: " + message);
			}

			@Override
			public void onClose(Session session, CloseReason closeReason)
			{
				System.out.println("Probe : close :: " + closeReason);
			}

			@Override
			public void onError(Session session, Throwable t)
			{
				System.out.println("Probe : error :: " + t);
			}
		});
		NCInitializer.getInstance().initializeNotificationClient(args[0], Integer.parseInt(args[1]));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = in.readLine()) != null)
		{
			Properties message = new Properties();
			for (String pair : line.trim().split("\\s+"))
			{
				String[] keyValue = pair.split("=", 2);
				if (keyValue.length == 2)
				{
					message.setProperty(keyValue[0], keyValue[1]);
				}
			}
			if (!message.isEmpty())
			{
				provider.sendMessage(message);
			}
		}
		provider.close();
	}
}
