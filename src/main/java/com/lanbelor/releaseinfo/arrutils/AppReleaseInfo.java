/*
 * Supplies fixed build and release metadata by overriding the ReleaseInfo getters, each of which
 * returns a static field set when the class loads. The main method opens a JReleaseInfoViewer on
 * this class, in text or info mode.
 */
package com.lanbelor.releaseinfo.arrutils;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo {
  
  
  /**
   * Held as epoch milliseconds; getBuildDate returns this one shared Date object rather than a new
   * one per call.
   */
  private static Date buildDate = new Date(1741478709715L);
  @Override
  public Date getBuildDate() {
    return buildDate;
  }
  
  private static String project = "ARRUtils";
  @Override
  public String getProject() {
    return project;
  }
  
  private static String buildTimeStamp = "2025-03-08T23:06:59Z";
  @Override
  public String getBuildTimeStamp() {
    return buildTimeStamp;
  }
  
  private static String copyright = "Example Vendor Ltd.";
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
  
  private static String company = "Example Vendor Ltd.";
  @Override
  public String getCompany() {
    return company;
  }
  
  private static String buildHost = "buildhost.example 203.0.113.187";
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
  
  public static void main (String[] args) throws Exception
  {
     // With -t as the first argument the viewer runs showText; any other first argument, or none,
     // takes the showInfo branch. Checking the length first keeps args[0] from throwing on an
     // empty array.
     if (args.length != 0 && args[0].equals ("-t"))
     {
        JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
        view.showText ();
     }
     else {
        JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
        view.showInfo ();
     }
  }
}
