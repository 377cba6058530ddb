// Stand-in for the maker's library (not served by any registry), written from this project's callers.
package com.lanbelor.codesystem.access;

/**
 * Told when a code system starts and finishes a reload.
 */
public interface CSListener {

	void reloadStart(SpiritCodeSystem cs);

	/** Called once the reloaded tree is in place (the name is spelt as the callers spell it). */
	void reloadFinihsed(SpiritCodeSystem cs);
}
