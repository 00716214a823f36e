// Stand-in for the probe's settings: the probe's auth key is property probe.authKey.
package com.me.opmanager.extranet.remote.services.probe;

public class DistributedProbeUtil
{

	public static String getAuthKey()
	{
		return System.getProperty("probe.authKey");
	}
}
