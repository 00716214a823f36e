// Stand-in for the central's settings: the unified console view is property unified.console.
package com.me.opmanager.itomee.fw;

public class EEFrameworkUtil
{

	public static boolean isUnifiedConsoleViewEnabledCentral()
	{
		return Boolean.getBoolean("unified.console");
	}
}
