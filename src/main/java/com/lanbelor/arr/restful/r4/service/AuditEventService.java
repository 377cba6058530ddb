/*
 * Exposes the R4 audit event resource over REST: the shared audit servlet base asks its subclass
 * for a FHIR version and a provider list, and this one answers R4 and a single new
 * AuditEventProvider.
 */
package com.lanbelor.arr.restful.r4.service;

import ca.uhn.fhir.context.FhirVersionEnum;
import ca.uhn.fhir.rest.server.IResourceProvider;

import com.lanbelor.arr.restful.common.RestfulAuditServlet;
import com.lanbelor.arr.restful.r4.provider.AuditEventProvider;

import java.util.ArrayList;
import java.util.List;

public class AuditEventService extends RestfulAuditServlet {

    private static final long serialVersionUID = 5803773260533026104L;

    @Override
    protected FhirVersionEnum getFHIRVersion() {
      return FhirVersionEnum.R4;
    }

    @Override
    protected List<IResourceProvider> getProviders() {
        // A new list and provider are built on each call.
        List<IResourceProvider> ret = new ArrayList<IResourceProvider>();
        ret.add(new AuditEventProvider());
        return ret;
    }
    
}
