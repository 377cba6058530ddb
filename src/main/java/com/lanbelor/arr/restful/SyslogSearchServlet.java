/*
 * Answers GET /services/syslogsearch with the syslog entries matching the query, as a JSON array.
 * Date values go through ParseDate and the other filters become string arrays. The audit trail
 * bean is then looked up in JNDI and queried once, and each returned row is mapped to one JSON
 * object. Lookup or query failures become a 500 response carrying the exception message.
 */
package com.lanbelor.arr.restful;

import com.lanbelor.arr.db.interfaces.AuditTrailManager;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObjectBuilder;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * REST resource class SyslogSearchServlet
 */
@Path("/services")
public class SyslogSearchServlet {
    private static final Logger L = LogManager.getLogger(SyslogSearchServlet.class);

    /**
     * Default constructor. 
     */
    public SyslogSearchServlet() {
    	super();
    }
    
    @GET
    @Path("/syslogsearch")
    @Produces("application/json")
    public Response getSyslogSearches(
    		@QueryParam(value="date") List<String> dtFrom,
    		@QueryParam(value="pri") List<String> pri,
    		@QueryParam(value="version") String version,
    		@QueryParam(value="hostname") List<String> hostname,
    		@QueryParam(value="app-name") List<String> appname,
    		@QueryParam(value="procid") List<String> procid,
    		@QueryParam(value="msg-id") List<String> msgid,
    		@QueryParam(value="msg") List<String> msg
    		) {
    	
    	// More than two date values, or a date that cannot be parsed, makes ParseDate throw before
    	// any lookup happens.
    	ParseDate pd = new ParseDate(dtFrom);

        L.info("Calling the audit repository");
        Date from = pd.getLowerBoundAsInstant();
        Date to = pd.getUpperBoundAsInstant();
        // The search needs at least one bound. With no usable date, including a value that has
        // neither a "ge" nor an "le" prefix, the request fails here.
        if(to == null && from == null){
        	throw new IllegalArgumentException("3.81.4.1.2.1\tDate Search Parameters, at least one data must be set");
        }
        L.debug("Date from: "+from);
        L.debug("Date to: "+to);
        String[] priArr = pri.toArray(new String[]{});
        String[] hostnameArr = hostname.toArray(new String[]{});
        String[] appnameArr = appname.toArray(new String[]{});
        String[] procidArr = procid.toArray(new String[]{});
        String[] msgidArr = msgid.toArray(new String[]{});
        String[] msgArr = msg.toArray(new String[]{});
        List<String[]> back;
		
		Context ic;
		try {
			ic = new InitialContext();
		} catch (NamingException e1) {
			return Response.serverError().entity(e1.getMessage()).build();
		}
		Object obj;
		try {
			obj = ic.lookup("java:global/audit/audittrail");
		} catch (NamingException e1) {
			return Response.serverError().entity(e1.getMessage()).build();
		}
		AuditTrailManager trail = (AuditTrailManager) PortableRemoteObject.narrow(obj, AuditTrailManager.class);

		try {
			// Each present bound is passed as a java.sql.Timestamp with the same millisecond
			// value. A missing bound is passed as null, so one-sided ranges reach the manager as
			// one-sided.
			back = trail.getSyslogEntries((from == null)? null : new java.sql.Timestamp(from.getTime()),
										(to == null)? null : new java.sql.Timestamp(to.getTime()), 
										priArr,
										version,
										hostnameArr,
										appnameArr,
										procidArr,
										msgidArr,
										msgArr);
		} catch (Exception e1) {
			return Response.serverError().entity(e1.getMessage()).build();
		}

		// A null result and an empty result both give a 200 with an empty list rather than an
		// error.
		if(back == null || back.size() == 0){
			L.debug("no audits for searched parameters");
			return Response.ok().entity(Collections.emptyList()).build();
		}else{
			JsonArrayBuilder jab = Json.createArrayBuilder();
			// Rows are read by position: columns 0 through 7 hold Pri, Version, Timestamp,
			// Hostname, App-name, Procid, Msg-id and Msg. A row with fewer than eight entries
			// throws, and the wrapped exception leaves both the stream and the method.
			back.stream().forEach(x -> 
			{
				try {
					JsonObjectBuilder job = Json.createObjectBuilder();
					// jakarta.json rejects null string values, so null columns become empty strings.
					// Pri is wrapped in angle brackets, so 13 becomes "<13>".
					job.add("Pri", x[0] == null? "" : "<"+x[0]+">");
					job.add("Version", x[1] == null? "" : x[1]);
					job.add("Timestamp", x[2] == null? "" : x[2]);
					job.add("Hostname", x[3] == null? "" : x[3]);
					job.add("App-name", x[4] == null? "" : x[4]);
					job.add("Procid", x[5] == null? "" : x[5]);
					job.add("Msg-id", x[6] == null? "" : x[6]);
					job.add("Msg", x[7] == null? "" : x[7]);
					// Structured data is not read from the row and is always sent as an empty
					// string.
					job.add("Structured_data", "");
					jab.add(job);
				} catch (Throwable e) {
					L.error("Unable to create the list of resources", e);
					throw new RuntimeException(e);
				}
			}
					
					);
			JsonArray ret = jab.build();
			
			return Response.ok().entity(ret).build();
		}
    }

}
