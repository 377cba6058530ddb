/*
 * Holds fixed build and release metadata as static values that this ReleaseInfo subclass exposes
 * through instance getters. It also provides a command-line entry point that shows the metadata
 * through JReleaseInfoViewer. Every instance shares the same static values.
 */
package com.lanbelor.releaseinfo.arrserverconfiguration;

import com.lanbelor.releaseinfo.ReleaseInfo;

public class AppReleaseInfo extends 	ReleaseInfo {
	 
	//	**************************************************************************+
	//	*********************  BUILD INFORMATION   * Begin ****************************+
	//	**************************************************************************
	 

	
	private static java.util.Date buildDate = new java.util.Date(1741478700046L);
	/**
	 * Returns the single Date built once at class load. Each call hands back that same object, not
	 * a copy, so a change made by one caller is seen by later callers.
	 */
	public java.util.Date getBuildDate() {
		return buildDate;
	}
				
		
	private static String project = "ARRServerConfiguration";
	public String getProject() {
		return project;
	}
				
		
	private static String buildTimeStamp = "2025-03-08T23:06:59Z";
	public String getBuildTimeStamp() {
		return buildTimeStamp;
	}
				
		
	private static String copyright = "Acme Corp.";
	public String getCopyright() {
		return copyright;
	}
				
		
	private static String mail = "office@acme.example";
	public String getMail() {
		return mail;
	}
				
		
	private static String version = "TRUNK-SNAPSHOT";
	public String getVersion() {
		return version;
	}
				
		
	private static String company = "Acme Corp.";
	public String getCompany() {
		return company;
	}
				
		
	private static String buildHost = "build-host.acme.example 203.0.113.10";
	public String getBuildHost() {
		return buildHost;
	}
				
		
	private static String buildNumber = "7343";
	public String getBuildNumber() {
		return buildNumber;
	}
				
		
	private static String home = "http://www.acme.example";
	public String getHome() {
		return home;
	}
				

	public static void main (String[] args) throws Exception {
		// Only args[0] is checked, and the comparison is case-sensitive. For example, "-t extra"
		// selects showText, while "-T" or no arguments select showInfo.
		if (args.length==0 || !args[0].equals("-t")) {
			
					JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
					view.showInfo();
				
			
		} else {
					JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
					view.showText();
				
		}
	}

}
