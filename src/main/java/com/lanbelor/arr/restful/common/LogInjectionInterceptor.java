/*
 * Records each FHIR request the server handles as one STL log message, from arrival to response or
 * error. incomingRequestPreProcessed stores an STLFacSoap factory in a thread-local.
 * incomingRequestPostProcessed uses that factory to create the message, stores it as the "STL"
 * request attribute and adds the request dump and body. outgoingResponse or handleException later
 * reads the attribute, adds the response dump and commits the message, so the hooks rely on
 * running in this order for the same request. Requests whose _format values are not known content
 * types are also rejected.
 */
package com.lanbelor.arr.restful.common;

import ca.uhn.fhir.parser.IParser;
import ca.uhn.fhir.rest.api.EncodingEnum;
import ca.uhn.fhir.rest.api.server.RequestDetails;
import ca.uhn.fhir.rest.server.RestfulServerUtils;
import ca.uhn.fhir.rest.server.exceptions.AuthenticationException;
import ca.uhn.fhir.rest.server.exceptions.BaseServerResponseException;
import ca.uhn.fhir.rest.server.exceptions.InvalidRequestException;
import ca.uhn.fhir.rest.server.interceptor.InterceptorAdapter;
import ca.uhn.fhir.rest.server.servlet.ServletRequestDetails;
import ca.uhn.fhir.util.OperationOutcomeUtil;

import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLAction;
import com.lanbelor.translog.log.obj.STLActor;
import com.lanbelor.translog.log.obj.STLActorInstance;
import com.lanbelor.translog.log.obj.STLContentString;
import com.lanbelor.translog.log.obj.STLCurrentThreadPolicy;
import com.lanbelor.translog.log.obj.STLDevice;
import com.lanbelor.translog.log.obj.STLException;
import com.lanbelor.translog.log.obj.STLLevel;
import com.lanbelor.translog.log.obj.STLType;
import com.lanbelor.translog.soap.STLFacSoap;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;

import org.hl7.fhir.instance.model.api.IBaseOperationOutcome;
import org.hl7.fhir.instance.model.api.IBaseResource;

public class LogInjectionInterceptor extends InterceptorAdapter {
	
	/**
	 * Holds the factory between the pre- and post-processing hooks. Because one interceptor
	 * instance serves all requests, a thread-local keeps concurrent requests from sharing a
	 * factory.
	 */
	private final ThreadLocal<STLFacSoap> stlFac = new ThreadLocal<>();
	
	@Override
	public boolean incomingRequestPreProcessed(HttpServletRequest theRequest, HttpServletResponse theResponse) {
		// One factory is built per incoming request and held for the request's thread, on which
		// the next hook reads it.
		this.stlFac.set(new STLFacSoap(STLType.Backend, STLDevice.ARR, STLActor.ARRServerREST, new STLActorInstance(""), new STLAction("ARR REST Request"), STLCurrentThreadPolicy.SingleInstanceOnThread));
		return true;
	}
	
	@Override
    public boolean incomingRequestPostProcessed(RequestDetails theRequestDetails, HttpServletRequest theServletRequest, HttpServletResponse theResponse) throws AuthenticationException {
		// The action names the operation and, when there is one, the resource type; for example, a
		// read of Patient gives "READ ON Patient".
		String action = theRequestDetails.getRestOperationType().name();
		if(theRequestDetails.getResourceName() != null){
			action += " ON "+theRequestDetails.getResourceName();
		}
		// The message is kept as a request attribute so that outgoingResponse and handleException,
		// which have no factory, can find and commit it.
		STL log_message = this.stlFac.get().instantiate(new STLAction(action));
		theServletRequest.setAttribute("STL", log_message);
        try {
        	String request = logRequest(theServletRequest, theRequestDetails);
        	// The body is encoded with the same parser choice as responses (see getParser),
        	// whereas the second content entry below always encodes the resource as XML.
        	String encoded = toString(theRequestDetails, theRequestDetails.getResource());
			if(encoded == null){
				encoded = "";
			}
			log_message.addRequestContent(new STLContentString(request+"\n"+encoded, "FHIR Request"));
			IBaseResource resource = theRequestDetails.getResource();
			if(resource != null){
				log_message.addRequestContent(new STLContentString(theRequestDetails.getFhirContext().newXmlParser().encodeResourceToString(resource), "FHIR Resource"));
			}
			// Each _format value must map to a known encoding. One unrecognised value fails the
			// whole request, and the OperationOutcome lists all the values given.
			String[] format = theRequestDetails.getParameters().get("_format");
			if(format != null && format.length>0){
				for(String f : format){
					if(EncodingEnum.forContentType(f) == null){
						// The outcome is of the servlet's own FHIR version, so every version can encode it.
						IBaseOperationOutcome oo = OperationOutcomeUtil.newInstance(theRequestDetails.getFhirContext());
						OperationOutcomeUtil.addIssue(theRequestDetails.getFhirContext(), oo, "error",
								Arrays.asList(format).toString()+" format not supported", null, "not-supported");
						throw new InvalidRequestException("Format NOT supported", oo);
					}
				}
			}
			return true;
		}catch (InvalidRequestException e) {
			// An unsupported _format is answered 400.
			log_message.addException(STLLevel.ERROR, new STLException(e));
			// Rethrowing lets the server answer with the exception's status and outcome instead of
			// treating the request as handled.
			throw e;
		}catch (Exception e) {
			log_message.addException(STLLevel.ERROR, new STLException(e));
		}finally{
			// The act part is closed on every exit path, whether the request passed, was rejected
			// or failed.
			if(log_message != null && log_message.getActPart() != null){
				log_message.stopActPart();
			}
		}
		// Reached only after another exception has been recorded. Returning false tells the server
		// not to continue processing this request.
		return false;
    }
    
	@Override
	public boolean outgoingResponse(RequestDetails theRequestDetails, IBaseResource theResponseObject) {
		// The cast expects the servlet-based server, whose request carries the "STL" attribute set
		// earlier.
		ServletRequestDetails details = (ServletRequestDetails) theRequestDetails;
		final STL log_message = (STL) details.getServletRequest().getAttribute("STL");
		
		
		try{
			if(log_message != null){
				String httpResponse = this.logResponse(details.getServletResponse());
				String encoded = toString(theRequestDetails, theResponseObject);
				if(encoded == null){
					encoded = "";
				}
				log_message.addResponseContent(new STLContentString(httpResponse+"\n"+encoded, "FHIR Response"));
			}
			return true;
		}catch (Exception e) {
			log_message.addException(STLLevel.ERROR, new STLException(e));
		}finally{
			// Committing in finally sends the message once per response, even when logging the
			// response itself threw.
			if(log_message != null){
				log_message.commitCatched();
			}
		}
		// A failed response logging does not keep the response from the client.
		return true;
	}
    
	@Override
	public boolean handleException(RequestDetails theRequestDetails, BaseServerResponseException theException, HttpServletRequest theServletRequest, HttpServletResponse theServletResponse) throws ServletException, IOException {
		ServletRequestDetails details = (ServletRequestDetails) theRequestDetails;
		final STL log_message = (STL) details.getServletRequest().getAttribute("STL");
        try{
        	if(log_message != null && theException != null){
        		// The status is set from the exception before the response is dumped, so the
        		// logged status matches the error code sent.
        		theServletResponse.setStatus(theException.getStatusCode());
        		String httpResponse = this.logResponse(theServletResponse);
        		String encoded = null;
            	if (theException.getOperationOutcome() != null) {
            		encoded = toString(theRequestDetails, theException.getOperationOutcome());
            	}
            	// When there is no OperationOutcome, or no parser could encode it, the exception
            	// message is logged as the body text.
            	if(encoded == null){
            		encoded = theException.getMessage();
            	}
            	log_message.error("LoggingInterceptor: Error message: " + theException.getMessage());
            	log_message.addException(STLLevel.ERROR, new STLException(theException));
            	log_message.addResponseContent(new STLContentString("HTTP Header: \n"+httpResponse+"\n"+encoded, "FHIR_Exception_Response"));
        	}
        	return true;
        }finally{
			// Both the stop and the commit run even if the logging above throws, so the message
			// opened for the request is still closed on error paths.
			if(log_message != null && log_message.getActPart() != null){
				log_message.stopActPart();
			}
			if(log_message != null){
				log_message.commitCatched();
			}
        }
	}
    
    /**
     * Builds a readable dump of the request line, selected headers, all headers, cookie names and
     * parameters. For a parameter with several values only the first appears, because getParameter
     * is used.
     */
    private String logRequest(HttpServletRequest request, RequestDetails theRequestDetails) {
		StringBuilder sb = new StringBuilder();

		sb.append("----------------------------REQUEST---------------------------\n");
		sb.append("URI= " + request.getRequestURI() + "\n");
		sb.append("characterEncoding= " + request.getHeader("Content-Encoding") + "\n");
		sb.append("contentLength= " + request.getContentLength() + "\n");
		sb.append("contentType= " + request.getHeader("Content-Type") + "\n");
		sb.append("locale= " + request.getHeader("Accept-Language") + "\n");
		sb.append("method= " + request.getMethod() + "\n");
		sb.append("operation= " + ((theRequestDetails.getRestOperationType().name() != null) ?  theRequestDetails.getRestOperationType().name() : "Unknown") + "\n");
		sb.append("protocol= " + request.getProtocol() + "\n");
		sb.append("queryString= " + request.getQueryString() + "\n");
		sb.append("remoteAddr= " + request.getRemoteAddr() + "\n");
		sb.append("remoteHost= " + request.getRemoteHost() + "\n");
		sb.append("scheme= " + request.getScheme() + "\n");
		sb.append("host= " + request.getHeader("Host") + "\n");
		sb.append("serverPort= " + request.getLocalPort() + "\n");

		// Log cookies
		Cookie[] cookies = request.getCookies();
		if (cookies != null) {
			sb.append("COOKIES:");
			sb.append("\n");
			for (Cookie cookie : cookies) {
				sb.append("\t");
				// Cookie values may be session tokens: only the names are logged
				sb.append(cookie.getName() + "= ****\n");
			}
		}
		
		// Log headers
		Enumeration<String> names = request.getHeaderNames();
		if (names != null) {
			sb.append("HEADERS:");
			sb.append("\n");
			while (names.hasMoreElements()) {
				String key = names.nextElement();
				sb.append("\t");
				// Credentials and cookies are not logged
				boolean secret = key.equalsIgnoreCase("Authorization") || key.equalsIgnoreCase("Proxy-Authorization") || key.equalsIgnoreCase("Cookie");
				sb.append(key + ": " + (secret ? "****" : request.getHeader(key)) + "\n");
			}
		}

		// Log parameters
		Enumeration<String> requestParamNames = request.getParameterNames();
		if (requestParamNames != null) {
			sb.append("PARAMETERS:");
			sb.append("\n");
			while (requestParamNames.hasMoreElements()) {
				String requestParamName = requestParamNames.nextElement();
				sb.append("\t");
				sb.append(requestParamName);
				sb.append("= ");
				sb.append(request.getParameter(requestParamName));
				sb.append("\n");
			}
		}

		return sb.toString();
	}
	

	/**
	 * Builds the matching dump of the response status and all response headers set at the time of
	 * the call.
	 */
	private String logResponse(HttpServletResponse response) {
		StringBuilder sb = new StringBuilder();

		sb.append("--------------------------RESPONSE--------------------------\n");
		sb.append("status= " + response.getStatus() + "\n");
		sb.append("contentLength= " + response.getHeader("Content-Length") + "\n");
		sb.append("contentType= " + response.getHeader("Content-Type") + "\n");
		if (response.getHeaderNames() != null) {
			sb.append("HEADERS:");
			sb.append("\n");
			for (String name : response.getHeaderNames()) {
				sb.append("\t");
				sb.append(name + "= " + response.getHeader(name) + "\n");
			}

		}

		return sb.toString();
	}
	
	
	/**
	 * Returns null when either argument is null; callers turn that into an empty body or the
	 * exception message.
	 */
	private static String toString(RequestDetails theRequestDetails, IBaseResource object){
		String ret = null;
		if(theRequestDetails != null && object != null){
			IParser p = LogInjectionInterceptor.getParser(theRequestDetails);
			if(p != null){
				ret = p.encodeResourceToString(object);
			}
		}
		return ret;
	}

	/**
	 * With a _format parameter, the parser follows that request's format. Otherwise it uses the
	 * server's default response encoding, configured as for a real response. Both parsers are
	 * pretty-printed, so logged bodies are indented.
	 */
	private static IParser getParser(RequestDetails theRequestDetails) {
		IParser ret = null;
		if(theRequestDetails != null){
			if(theRequestDetails.getParameters().containsKey("_format")){
				ret = RestfulServerUtils.getNewParser(theRequestDetails.getServer().getFhirContext(), theRequestDetails.getServer().getFhirContext().getVersion().getVersion(), theRequestDetails);
			}else{
				EncodingEnum defaultResponseEncoding = theRequestDetails.getServer().getDefaultResponseEncoding();
				ret = defaultResponseEncoding.newParser(theRequestDetails.getServer().getFhirContext());
				RestfulServerUtils.configureResponseParser(theRequestDetails, ret);
			}
			ret.setPrettyPrint(true);
		}
		return ret;
	}


}
