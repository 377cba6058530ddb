/*
 * Exposes the R4 audit retrieve resource through the shared audit servlet base, answering R4 for
 * the FHIR version and supplying an AuditRetrieveProvider as its only provider; the class is
 * annotated as deprecated.
 */
package com.lanbelor.arr.restful.r4.service;

import ca.uhn.fhir.context.FhirVersionEnum;
import ca.uhn.fhir.rest.server.IResourceProvider;

import com.lanbelor.arr.restful.common.RestfulAuditServlet;
import com.lanbelor.arr.restful.r4.provider.AuditRetrieveProvider;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public class AuditRetrieveService extends RestfulAuditServlet {

  private static final long serialVersionUID = 5803773260533026104L;

  @Override
  protected FhirVersionEnum getFHIRVersion() {
    return FhirVersionEnum.R4;
  }

  @Override
  protected List<IResourceProvider> getProviders() {
    // Each call returns a fresh list holding a fresh provider.
    List<IResourceProvider> ret = new ArrayList<IResourceProvider>();
    ret.add(new AuditRetrieveProvider());
    return ret;
  }

}
