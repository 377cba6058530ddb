/*
 * Base HAPI FHIR server for the audit repository. Subclasses choose the FHIR version and the
 * resource providers. initialize wires these into a FhirContext together with a narrative
 * generator, an in-memory paging provider and two interceptors.
 */
package com.lanbelor.arr.restful.common;

import ca.uhn.fhir.context.FhirContext;
import ca.uhn.fhir.context.FhirVersionEnum;
import ca.uhn.fhir.narrative.DefaultThymeleafNarrativeGenerator;
import ca.uhn.fhir.narrative.INarrativeGenerator;
import ca.uhn.fhir.rest.server.FifoMemoryPagingProvider;
import ca.uhn.fhir.rest.server.IResourceProvider;
import ca.uhn.fhir.rest.server.RestfulServer;
import ca.uhn.fhir.rest.server.interceptor.ResponseHighlighterInterceptor;

import com.lanbelor.audit.AuditLib;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class RestfulAuditServlet extends RestfulServer {
	
	private static final long serialVersionUID = -1431954354729236605L;
	private static final Logger L = LogManager.getLogger(RestfulAuditServlet.class);
	
	@Override
	public void initialize() {
		System.out.println("*******************************************");
		System.out.println("*  This system runs RESTFul ATNA Server   *");
		System.out.println("*******************************************");
		L.debug("Initializing the RESTFul ATNA Server");
		AuditLib.init();
		this.setFhirContext(new FhirContext(this.getFHIRVersion()));
		this.setServerName("SPIRIT RESTFul ATNA Server");
		// Subclass providers are requested once, here, after the context is set, so their
		// construction may already read getFhirContext().
		this.setResourceProviders(this.getProviders());
		INarrativeGenerator narrativeGen = new DefaultThymeleafNarrativeGenerator();
		this.getFhirContext().setNarrativeGenerator(narrativeGen);
		// The FIFO provider keeps at most 100 stored searches in memory. Pages default to 100
		// results, and clients may request up to 1000.
		FifoMemoryPagingProvider pp = new FifoMemoryPagingProvider(100);
		pp.setDefaultPageSize(100);
		pp.setMaximumPageSize(1000);
		this.setPagingProvider(pp);
		this.registerInterceptor(new ResponseHighlighterInterceptor());
		// A single LogInjectionInterceptor serves every request; its thread-local keeps
		// per-request state apart.
		this.registerInterceptor(new LogInjectionInterceptor());
		L.info("RESTFul ATNA Server using DSTU version "+this.getFhirContext().getVersion().getVersion().name()+" Successfully Initialized.");
	}

	@Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		super.doGet(request, response);
	}

	/**
	 * Left empty, so this server adds none of the default response headers at this point.
	 */
	@Override
	public void addHeadersToResponse(HttpServletResponse theHttpResponse) {
		
	}
	
	
	/**
	 * Called once from initialize; the returned version fixes the FhirContext for the whole
	 * servlet.
	 */
	protected abstract FhirVersionEnum getFHIRVersion();
	protected abstract List<IResourceProvider> getProviders();

}
