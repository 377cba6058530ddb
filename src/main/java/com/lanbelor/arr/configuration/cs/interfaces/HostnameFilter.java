/*
 * Exposes the hostname criterion of an ARRFilter as one string.
 */
package com.lanbelor.arr.configuration.cs.interfaces;

public interface HostnameFilter {
	public String getValue();
}
