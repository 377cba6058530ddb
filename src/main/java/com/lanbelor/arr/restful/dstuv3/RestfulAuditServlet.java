/*
 * Configures the shared audit servlet for FHIR DSTU3, giving it a single AuditEvent resource
 * provider.
 */
package com.lanbelor.arr.restful.dstuv3;

import ca.uhn.fhir.context.FhirVersionEnum;
import ca.uhn.fhir.rest.server.IResourceProvider;

import java.util.ArrayList;
import java.util.List;

public class RestfulAuditServlet extends com.lanbelor.arr.restful.common.RestfulAuditServlet {

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 5803773260533026104L;

	@Override
	protected FhirVersionEnum getFHIRVersion() {
		return FhirVersionEnum.DSTU3;
	}
	
	@Override
	protected List<IResourceProvider> getProviders() {
		// A new provider is created on each call.
		List<IResourceProvider> ret = new ArrayList<>();
		ret.add(new AuditResourceProvider());
		return ret;
		
	}

}
