/*
 * Serves the R4 audit record endpoint by telling the base restful audit servlet to use FHIR R4 and
 * handing it one AuditRecordProvider.
 */
package com.lanbelor.arr.restful.r4.service;

import ca.uhn.fhir.context.FhirVersionEnum;
import ca.uhn.fhir.rest.server.IResourceProvider;

import com.lanbelor.arr.restful.common.RestfulAuditServlet;
import com.lanbelor.arr.restful.r4.provider.AuditRecordProvider;

import java.util.ArrayList;
import java.util.List;

public class AuditRecordService extends RestfulAuditServlet {

	private static final long serialVersionUID = 5803773260533026104L;

	@Override
	protected FhirVersionEnum getFHIRVersion() {
		return FhirVersionEnum.R4;
	}

	@Override
	protected List<IResourceProvider> getProviders() {
		// A new list and provider are built on every call.
		List<IResourceProvider> ret = new ArrayList<>();
		ret.add(new AuditRecordProvider());
		return ret;
	}
			

}
