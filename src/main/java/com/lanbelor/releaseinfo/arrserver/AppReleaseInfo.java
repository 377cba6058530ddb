package com.lanbelor.releaseinfo.arrserver;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

/**
 * The Class AppReleaseInfo.
 */
public class AppReleaseInfo extends ReleaseInfo {
	
	/** The build date. */
	private static Date buildDate = new Date(1741478779709L);
	
	/* (non-Javadoc)
	 * @see com.lanbelor.releaseinfo.ReleaseInfo#getBuildDate()
	 */
	@Override
	public Date getBuildDate() {
		// All values are static fields set at build time, so every instance reports the same
		// release data. The same Date object is returned on each call, so changing it changes it
		// for every later caller.
		return buildDate;
	}
	
	/** The project. */
	private static String project = "ARRServer";
	
	/* (non-Javadoc)
	 * @see com.lanbelor.releaseinfo.ReleaseInfo#getProject()
	 */
	@Override
	public String getProject() {
		return project;
	}
	
	/** The build time stamp. */
	private static String buildTimeStamp = "2025-03-08T23:06:59Z";
	
	/* (non-Javadoc)
	 * @see com.lanbelor.releaseinfo.ReleaseInfo#getBuildTimeStamp()
	 */
	@Override
	public String getBuildTimeStamp() {
		return buildTimeStamp;
	}
	
	/** The copyright. */
	private static String copyright = "Example Vendor GmbH.";
	
	/* (non-Javadoc)
	 * @see com.lanbelor.releaseinfo.ReleaseInfo#getCopyright()
	 */
	@Override
	public String getCopyright() {
		return copyright;
	}
	
	/** The mail. */
	private static String mail = "office@vendor.example";
	
	/* (non-Javadoc)
	 * @see com.lanbelor.releaseinfo.ReleaseInfo#getMail()
	 */
	@Override
	public String getMail() {
		return mail;
	}
	
	/** The version. */
	private static String version = "TRUNK-SNAPSHOT";
	
	/* (non-Javadoc)
	 * @see com.lanbelor.releaseinfo.ReleaseInfo#getVersion()
	 */
	@Override
	public String getVersion() {
		return version;
	}
	
	/** The company. */
	private static String company = "Example Vendor GmbH.";
	
	/* (non-Javadoc)
	 * @see com.lanbelor.releaseinfo.ReleaseInfo#getCompany()
	 */
	@Override
	public String getCompany() {
		return company;
	}
	
	/** The build host. */
	private static String buildHost = "build-host.example 203.0.113.10";
	
	/* (non-Javadoc)
	 * @see com.lanbelor.releaseinfo.ReleaseInfo#getBuildHost()
	 */
	@Override
	public String getBuildHost() {
		return buildHost;
	}
	
	/** The build number. */
	private static String buildNumber = "7343";
	
	/* (non-Javadoc)
	 * @see com.lanbelor.releaseinfo.ReleaseInfo#getBuildNumber()
	 */
	@Override
	public String getBuildNumber() {
		return buildNumber;
	}
	
	/** The home. */
	private static String home = "http://www.vendor.example";
	
	/* (non-Javadoc)
	 * @see com.lanbelor.releaseinfo.ReleaseInfo#getHome()
	 */
	@Override
	public String getHome() {
		return home;
	}
	
	/**
	 * Main.
	 *
	 * @param args the arguments
	 * @throws Exception the exception
	 */
	public static void main(String[] args) throws Exception {
		// Only an exact, case-sensitive "-t" as the first argument selects text output; no
		// arguments, or any other first argument, opens the viewer through showInfo. Further
		// arguments are ignored.
		if ((args.length == 0) || (!args[0].equals("-t"))) {
			JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showInfo();
		} else {
			JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showText();
		}
	}
}
