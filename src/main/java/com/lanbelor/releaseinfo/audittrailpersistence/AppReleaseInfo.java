/*
 * Supplies fixed project and build metadata through the ReleaseInfo getters, each of which returns
 * a constant static field. Its main method passes this class to JReleaseInfoViewer for display
 * either as console text or in a window.
 */
package com.lanbelor.releaseinfo.audittrailpersistence;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo {


    /**
     * The build instant is held as milliseconds since the epoch, and nothing ties it to
     * buildTimeStamp below, so changing one does not update the other.
     */
    private static Date buildDate = new Date(1741478656461L);

@Override
    public Date getBuildDate(){
	return buildDate;
}

 private static String project = "AuditTrailPersistence";

@Override
    public String getProject(){
	return project;
}

 private static String buildTimeStamp = "2025-03-08T23:06:59Z";

@Override
    public String getBuildTimeStamp(){
	return buildTimeStamp;
}

 private static String copyright = "Examplesoft GmbH.";

@Override
    public String getCopyright(){
	return copyright;
}

 private static String mail = "office@examplesoft.example";

@Override
    public String getMail(){
	return mail;
}

 private static String version = "TRUNK-SNAPSHOT";

@Override
    public String getVersion(){
	return version;
}

 private static String company = "Examplesoft GmbH.";

@Override
    public String getCompany(){
	return company;
}

 private static String buildHost = "build-host.example 203.0.113.187";

@Override
    public String getBuildHost(){
	return buildHost;
}

 private static String buildNumber = "7343";

@Override
    public String getBuildNumber(){
	return buildNumber;
}

 private static String home = "http://www.examplesoft.example";

@Override
    public String getHome(){
	return home;
}


public static void main(String[] args) throws Exception {
    // The length check runs first so that an empty argument list never reaches args[0]. Only an
    // exact "-t" first argument selects text output; any other arguments show the window.
    if ((args.length != 0) && (args[0].equals("-t"))) {
	// only print the settings to the console
		JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
	view.showText();
    } else {
	// show a popup window
		JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
	view.showInfo();
    }
}

}
