package com.lanbelor.releaseinfo.arrutils;

import com.lanbelor.releaseinfo.ReleaseInfo;
import com.lanbelor.releaseinfo.ReleaseInfoViewer;

/**
 * The viewer the JReleaseInfo build tool generates for this part; ReleaseInfoViewer shows the data.
 */
public class JReleaseInfoViewer extends ReleaseInfoViewer {

	public JReleaseInfoViewer(Class<? extends ReleaseInfo> releaseInfoClass) throws ReflectiveOperationException {
		super(releaseInfoClass);
	}
}
