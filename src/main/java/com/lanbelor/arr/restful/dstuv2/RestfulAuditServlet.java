/*
 * Binds the shared audit servlet to FHIR DSTU2 and supplies a single provider that serves
 * AuditEvent searches.
 */
package com.lanbelor.arr.restful.dstuv2;

import ca.uhn.fhir.context.FhirVersionEnum;
import ca.uhn.fhir.rest.server.IResourceProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Restful servlet for the audits</p>
 * 
 *
 */

public class RestfulAuditServlet extends  com.lanbelor.arr.restful.common.RestfulAuditServlet {

	private static final long serialVersionUID = 5803773260533026104L;
	@Override
	protected FhirVersionEnum getFHIRVersion() {
		return FhirVersionEnum.DSTU2;
	}

	@Override
	protected List<IResourceProvider> getProviders() {
		// The base servlet's initialize reads this once, and each call builds a new provider.
		List<IResourceProvider> ret= new ArrayList<IResourceProvider>();
 		ret.add(new AuditResourceProvider()); 
 		return ret;
	}

	
}
