/*
 * Supplies fixed release metadata for the AuditTrailLogic project, such as build date, version,
 * build number, company and build host, through instance getters backed by static fields. main
 * passes this class to JReleaseInfoViewer and picks the text or info view from the first argument.
 */
package com.lanbelor.releaseinfo.audittraillogic;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo {
	/**
	 * Static and not final: every instance returns this one Date object, so a caller that mutates
	 * it changes the build date seen everywhere.
	 */
	private static Date buildDate = new Date(1741478674317L);
	public Date getBuildDate() {
		return buildDate;
	} // getBuildDate

	private static String project = "AuditTrailLogic";
	public String  getProject() {
		return project;
	} // getProject

	private static String buildTimeStamp = "2025-03-08T23:06:59Z";
	public String  getBuildTimeStamp() {
		return buildTimeStamp;
	} // getBuildTimeStamp

	private static String copyright = "Example Corp.";
	public String  getCopyright() {
		return copyright;
	} // getCopyright

	private static String mail = "office@company.example";
	public String  getMail() {
		return mail;
	} // getMail

	private static String version = "TRUNK-SNAPSHOT";
	public String  getVersion() {
		return version;
	} // getVersion

	private static String company = "Example Corp.";
	public  String  getCompany() {
		return company;
	} // getCompany

	private static String buildHost = "build-host.example 203.0.113.10";
	public String  getBuildHost() {
		return buildHost;
	} // getBuildHost

	private static String buildNumber = "7343";
	public String  getBuildNumber() {
		return buildNumber;
	} // getBuildNumber

	private static String home = "http://www.company.example";
	public String  getHome() {
		return home;
	} // getHome

    public static void main(String[] args) throws Exception {
        // The length check comes first so a run with no arguments goes to showInfo instead of
        // failing on args[0]; the match is case-sensitive, so only exactly -t selects showText.
        if (args.length != 0 && args[0].equals("-t")) {
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);

            view.showText();
        } // if
        else {
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);

            view.showInfo();
        } // else
    } // main
} // class AppReleaseInfo
