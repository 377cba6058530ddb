// Stand-in for the maker's library (not served by any registry), written from this project's callers.
package com.lanbelor.codesystem.access;

/**
 * A code system: a tree of configuration objects that can be reloaded. Listeners receive it.
 */
public interface SpiritCodeSystem {
}
