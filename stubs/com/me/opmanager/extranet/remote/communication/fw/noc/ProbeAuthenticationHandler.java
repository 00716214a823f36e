// Stand-in for the central's record of its probes' keys: property probe.<regionId>.authKey.
package com.me.opmanager.extranet.remote.communication.fw.noc;

public class ProbeAuthenticationHandler
{

	private static final ProbeAuthenticationHandler HANDLER = new ProbeAuthenticationHandler();

	public static ProbeAuthenticationHandler getInstance()
	{
		return HANDLER;
	}

	public Boolean validateAuthKey(String regionId, String authKey)
	{
		String recordedKey = System.getProperty("probe." + regionId + ".authKey");
		return recordedKey == null ? null : recordedKey.equals(authKey);
	}
}
