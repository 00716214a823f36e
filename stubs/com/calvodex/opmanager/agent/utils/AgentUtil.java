// Stand-in for the host monitoring server's agent cache: the agents are the ids in the comma-separated property agent.ids.
package com.calvodex.opmanager.agent.utils;

import java.util.Arrays;
import java.util.Date;
import java.util.logging.Logger;

public class AgentUtil
{

	private static final Logger LOGGER = Logger.getLogger(AgentUtil.class.getName());

	public static boolean isAgentDeviceInCache(String id)
	{
		return Arrays.asList(System.getProperty("agent.ids", "").split(",")).contains(id);
	}

	public static void updateAgentLastComTime(String id)
	{
		LOGGER.info("AgentUtil : last communication time of " + id + " :: " + new Date());
	}
}
