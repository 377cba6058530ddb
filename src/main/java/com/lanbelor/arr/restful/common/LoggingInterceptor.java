/*
 * Logs the REST traffic of a HAPI FHIR server. After HAPI has parsed a request, it builds a
 * multi-line summary of the HTTP method, path, parameters and client address and logs it at info
 * level. On the way out, a response that carries a resource is re-encoded with the server's FHIR
 * parser and logged at trace level. Every hook shown returns true, so HAPI keeps processing.
 */
package com.lanbelor.arr.restful.common;

import ca.uhn.fhir.parser.IParser;
import ca.uhn.fhir.rest.api.EncodingEnum;
import ca.uhn.fhir.rest.api.server.RequestDetails;
import ca.uhn.fhir.rest.server.RestfulServerUtils;
import ca.uhn.fhir.rest.server.exceptions.AuthenticationException;
import ca.uhn.fhir.rest.server.interceptor.InterceptorAdapter;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hl7.fhir.instance.model.api.IBase;
import org.hl7.fhir.instance.model.api.IBaseResource;

public class LoggingInterceptor extends InterceptorAdapter
{
	public static final String   LOGGER_KEY = "LOGGER";
	/**
	 * Shared static logger: request summaries go to info, operation names to debug and response
	 * bodies to trace, so each can be enabled on its own.
	 */
	public static final Logger   L          = LogManager.getLogger(LoggingInterceptor.class);

    @Override
    public boolean incomingRequestPostProcessed(RequestDetails theRequestDetails,
    											HttpServletRequest theServletRequest,
    											HttpServletResponse theResponse)
														throws AuthenticationException
	{
        // Uses the name of the REST operation enum constant, such as READ, in the debug line
        // below.
        String operation = (theRequestDetails.getRestOperationType().name() != null) ?
                theRequestDetails.getRestOperationType().name() : "Unknown";

        L.debug("In incomingRequestPostProcessed: operation " + operation);

        // Keeps one value per parameter name because getParameter returns only the first value, so
        // ?code=a&code=b logs as {code=a}. HashMap gives no fixed order.
        Map<String, String> requestMap = new HashMap<String, String>();
        Enumeration<String> requestParamNames = theServletRequest.getParameterNames();
        while(requestParamNames.hasMoreElements()) {
            String requestParamName = requestParamNames.nextElement();
            String requestParamValue = theServletRequest.getParameter(requestParamName);
            requestMap.put(requestParamName, requestParamValue);
        }

        StringBuilder requestDetails = new StringBuilder("REST Request - ");
        requestDetails.append("\n [HTTP METHOD:").append(theServletRequest.getMethod()).append("]");
        requestDetails.append("\n [PATH INFO:").append(theServletRequest.getPathInfo()).append("]");
        requestDetails.append("\n [REQUEST PARAMETERS:").append(requestMap).append("]");
        requestDetails.append("\n [REMOTE ADDRESS:").append(theServletRequest.getRemoteAddr()).append("]");
        requestDetails.append("\n");
        L.info("LoggingInterceptor: Request Details: \n" + requestDetails);

        return true;
	}

	@Override
	public boolean outgoingResponse(RequestDetails theRequestDetails, 
									IBaseResource theResponseObject, 
									HttpServletRequest theServletRequest, 
									HttpServletResponse theServletResponse)
	{
		// Only this overload, which receives a resource, does any logging.
		return outgoingResponseInternal(theRequestDetails, theResponseObject, theServletRequest, theServletResponse);
	}

	@Override
	public boolean outgoingResponse(RequestDetails theRequestDetails, 
									HttpServletRequest theServletRequest,
									HttpServletResponse theServletResponse) throws AuthenticationException
	{
		// Responses without a resource object are not logged.
		return true;
	}

    /**
     * Handle outgoing responses: logs the encoded response content at trace level.
     */
	private boolean outgoingResponseInternal(RequestDetails theRequestDetails, 
											 IBase theResponseObject, 
											 HttpServletRequest theServletRequest, 
											 HttpServletResponse theServletResponse) throws AuthenticationException
	{
        if (theResponseObject != null) {
            EncodingEnum responseEncoding = null;
            // An explicit _format parameter chooses the encoding, e.g. _format=json gives JSON.
            // When it is absent or cannot be resolved, the server's default response encoding is
            // used.
            if(theRequestDetails.getParameters().containsKey("_format")) {
                responseEncoding = RestfulServerUtils.determineRequestEncodingNoDefault(theRequestDetails);
            }
            if(responseEncoding == null) {
                responseEncoding = theRequestDetails.getServer().getDefaultResponseEncoding();
            }
            // A new pretty-printing parser is built from the server's FhirContext for each
            // response.
            IParser parser = responseEncoding.newParser(theRequestDetails.getServer().getFhirContext());
            parser.setPrettyPrint(true);
            // The cast holds because the only caller passes the IBaseResource it received.
            String encoded = parser.encodeResourceToString((IBaseResource) theResponseObject);
            L.trace("LoggingInterceptor: Response Content: " + encoded);
        }
        return true;
	}

}
