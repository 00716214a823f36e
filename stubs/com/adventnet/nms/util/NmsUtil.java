// Stand-in for the host monitoring server's utility class: only the members this project calls.
package com.adventnet.nms.util;

public class NmsUtil
{

	public static boolean isMSPEdition = Boolean.getBoolean("msp.edition");

	public static String GetString(String key)
	{
		if ("webclient.map.errormessage.pathnotfound".equals(key))
		{
			return "The requested path was not found.";
		}
		if ("jsp.commonstr.Unauthorized".equals(key))
		{
			return "Unauthorized";
		}
		return key;
	}
}
