// Stand-in for the JReleaseInfo runtime the maker's build uses (not served by any registry), written from this project's callers.
package com.lanbelor.releaseinfo;

import javax.swing.JOptionPane;

/** Shows the release data of a ReleaseInfo class, as text on System.out or in a dialog. */
public class ReleaseInfoViewer {
	private final ReleaseInfo info;

	public ReleaseInfoViewer(Class<? extends ReleaseInfo> releaseInfoClass) throws ReflectiveOperationException {
		this.info = releaseInfoClass.getDeclaredConstructor().newInstance();
	}

	public void showText() {
		System.out.println(text());
	}

	public void showInfo() {
		JOptionPane.showMessageDialog(null, text(), info.getProject() + " release info", JOptionPane.INFORMATION_MESSAGE);
	}

	private String text() {
		return "Project: " + info.getProject()
				+ "\nVersion: " + info.getVersion()
				+ "\nBuild number: " + info.getBuildNumber()
				+ "\nBuild date: " + info.getBuildDate()
				+ "\nBuild time stamp: " + info.getBuildTimeStamp()
				+ "\nCompany: " + info.getCompany()
				+ "\nCopyright: " + info.getCopyright()
				+ "\nMail: " + info.getMail()
				+ "\nHome: " + info.getHome()
				+ "\nBuild host: " + info.getBuildHost();
	}
}
