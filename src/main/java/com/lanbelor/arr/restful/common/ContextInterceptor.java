/*
 * Copies the FHIR server base URL of each incoming request into a servlet request attribute, so
 * code that handles the same request later can read it from the HttpServletRequest.
 */
package com.lanbelor.arr.restful.common;

import ca.uhn.fhir.rest.api.server.RequestDetails;
import ca.uhn.fhir.rest.server.exceptions.AuthenticationException;
import ca.uhn.fhir.rest.server.interceptor.InterceptorAdapter;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

public class ContextInterceptor extends InterceptorAdapter
{
    /**
     * Attribute name under which the server base is stored and later looked up.
     */
    public static final String SERVER_BASE_KEY = "SERVER_BASE";

    /**
     * Stores the FHIR server base in the servlet request and lets processing continue.
     */
    @Override
    public boolean incomingRequestPostProcessed(RequestDetails theRequestDetails,
                                                HttpServletRequest theServletRequest,
                                                HttpServletResponse theResponse)
                                                        throws AuthenticationException
    {
        // set it to the request scope
        theServletRequest.setAttribute(SERVER_BASE_KEY, theRequestDetails.getFhirServerBase());

        // Returning true lets HAPI go on processing the request.
        return true;
    }
}
