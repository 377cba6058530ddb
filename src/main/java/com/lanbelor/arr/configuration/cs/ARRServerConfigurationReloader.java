package com.lanbelor.arr.configuration.cs;

import com.lanbelor.arr.configuration.ARRConfiguration;
import com.lanbelor.codesystem.access.CSListener;
import com.lanbelor.codesystem.access.SpiritCodeSystem;
import com.lanbelor.susi.core.SusiCfg;

/**
 * Reloads the configuration of the audit server once the code system has been reloaded.
 */
public class ARRServerConfigurationReloader implements CSListener
{
	/**
	 * Called when a reload of the code system starts.
	 */
	public void reloadStart(final SpiritCodeSystem cs)
	{
		// No method body
	}

	/**
	 * Called when a reload of the code system has finished; reloads the audit server configuration.
	 */
	@Override
	public void reloadFinihsed(final SpiritCodeSystem cs)
	{
		try
		{
			// The cast requires the reloaded code system to be a SusiCfg. Any failure, including
			// that cast, is rethrown unchecked, so the listener methods declare no checked
			// exceptions.
			ARRConfiguration.getInstance().reload((SusiCfg) cs);
		}
		catch (final Exception e)
		{
			throw new RuntimeException("Error occured ", e);
		}
	}
}
