// Stand-in for the probe's link to its central: the probe's region id is property probe.regionID.
package com.me.opmanager.extranet.remote.communication.fw.probe;

public class NOCServerCommAPI
{

	private static final NOCServerCommAPI API = new NOCServerCommAPI();

	public static NOCServerCommAPI getInstance()
	{
		return API;
	}

	public String getRegionID()
	{
		return System.getProperty("probe.regionID");
	}
}
