/*
 * Reports fixed build and project metadata through the ReleaseInfo getters, each returning a
 * static value set in this class. Run directly, it opens a release-info viewer in text or
 * graphical form.
 */
package com.lanbelor.releaseinfo.auditrecordrepositoryweb;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo {

	/**
	 * The build moment is held as milliseconds since the epoch, separately from the string
	 * timestamp field.
	 */
	private static Date buildDate = new Date(1741478724997L);

	@Override
	public Date getBuildDate() {
		return buildDate;
	}

	private static String project = "AuditRecordRepositoryWeb";

	@Override
	public String getProject() {
		return project;
	}

	private static String buildTimeStamp = "2025-03-08T23:06:59Z";

	@Override
	public String getBuildTimeStamp() {
		return buildTimeStamp;
	}

	private static String copyright = "Example Vendor GmbH.";

	@Override
	public String getCopyright() {
		return copyright;
	}

	private static String mail = "office@vendor.example";

	@Override
	public String getMail() {
		return mail;
	}

	private static String version = "TRUNK-SNAPSHOT";

	@Override
	public String getVersion() {
		return version;
	}

	private static String company = "Example Vendor GmbH.";

	@Override
	public String getCompany() {
		return company;
	}

	private static String buildHost = "build-host.example 203.0.113.10";

	@Override
	public String getBuildHost() {
		return buildHost;
	}

	private static String buildNumber = "7343";

	@Override
	public String getBuildNumber() {
		return buildNumber;
	}

	private static String home = "http://www.vendor.example";

	@Override
	public String getHome() {
		return home;
	}

	/**
	 * Passing "-t" as the first argument shows the information as text; no arguments or any other
	 * first argument shows the regular info view.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length != 0 && args[0].equals("-t")) {
			JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showText();
		} else {
			JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showInfo();
		}
	}
}
