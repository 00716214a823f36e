// Stand-in for the central's console notifier: prints the data that a probe sends, one line a call.
package com.me.opmanager.itomee.fw;

import java.util.HashMap;

public class EEWSNotifier
{

	private static final EEWSNotifier NOTIFIER = new EEWSNotifier();

	public static EEWSNotifier getInstance()
	{
		return NOTIFIER;
	}

	public void sendClientData(HashMap<String, String> data)
	{
		System.out.println("EEWSNotifier : client data :: " + data);
	}
}
