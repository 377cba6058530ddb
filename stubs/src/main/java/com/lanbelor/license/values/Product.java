// Stand-in for the maker's licence library (not served by any registry), written from this project's callers.
package com.lanbelor.license.values;

/** The products a licence can cover. */
public enum Product {
	ARR
}
