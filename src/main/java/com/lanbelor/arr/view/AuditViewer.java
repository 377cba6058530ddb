/*
 * Answers GET requests with audit trail data as JSON, either a match count or one page of rows.
 * Query parameters give optional date bounds and text filters. They are normalised and then passed
 * unchanged to the audit trail bean, which is looked up through JNDI on every request. The request
 * path chooses between counting and paging. Bad dates, bad paging numbers, query failures and
 * lookup failures all surface as ServletException.
 */
package com.lanbelor.arr.view;

import com.lanbelor.arr.db.interfaces.AuditTrailManager;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AuditViewer extends HttpServlet {

  public static final Logger l = LogManager.getLogger(AuditViewer.class);


  private static final long serialVersionUID = 9138909016107872711L;


  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    String remotehost = req.getRemoteHost();
    URL url = new URL(req.getRequestURL().toString());
    l.debug("url is " + url);
    l.debug("Urlpath is: " + url.getPath());
    String queryString = req.getQueryString();
    l.debug("Obtained a request from: " + remotehost + " with querystring: " + queryString);
    l.debug("Analyzing the parameters");
    String from = req.getParameter("from");
    String to = req.getParameter("to");
    Timestamp dateFrom = null;
    Timestamp dateTo = null;
    // Dates must match the pattern with a literal T and no zone, so they are read in the server's
    // default time zone; a parse error aborts the request rather than dropping the filter.
    DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    if (from != null && !from.trim().equals("")) {
      Date tf = null;
      try {
        tf = format.parse(from);
      } catch (ParseException e) {
        l.error("Invalid format for the FROM date");
        throw new ServletException("Invalid format for the FROM date");
      }
      l.debug("Found from date: " + tf);
      dateFrom = new Timestamp(tf.getTime());
    }
    if (to != null && !to.trim().equals("")) {
      Date tf = null;
      try {
        tf = format.parse(to);
      } catch (ParseException e) {
        l.error("Invalid format for the TO date");
        throw new ServletException("Invalid format for the TO date");
      }
      l.debug("Found to date: " + tf);
      dateTo = new Timestamp(tf.getTime());
    }
    String syslogHost = req.getParameter("sysloghost");
    String sourceID = req.getParameter("sourceid");
    String eventID = req.getParameter("eventid");
    String eventActionCode = req.getParameter("eventac");
    String like = req.getParameter("like");
    String idx = req.getParameter("index");
    String count = req.getParameter("count");
    // Empty filters become null so the trail sees them as absent; only eventID is trimmed first,
    // so a blank host or source made only of spaces is still passed through.
    if (syslogHost != null && syslogHost.isEmpty()) syslogHost = null;
    if (sourceID != null && sourceID.isEmpty()) sourceID = null;
    if (eventID != null && eventID.trim().isEmpty()) eventID = null;
    if (eventActionCode != null && eventActionCode.isEmpty()) eventActionCode = null;
    if (like != null && like.isEmpty()) like = null;
    l.debug("Found host " + syslogHost + " sourceID " + sourceID + " eventID " + eventID + " eventActionCode " + eventActionCode + " like " + like + " idx " + idx + " count " + count + ":");
    try {
      l.debug("Starting the EJB");
      Context ic = new InitialContext();
      // The bean is looked up again on each request, and a NamingException from here is handled by
      // the outer catch.
      Object obj = ic.lookup("java:global/audit/audittrail");
      AuditTrailManager trail = (AuditTrailManager) PortableRemoteObject.narrow(obj, AuditTrailManager.class);
      l.debug("Checking what to do");
      // A path under /auditview/audit/count, relative to the context path, returns the count;
      // every other path returns a page.
      if (url.getPath().startsWith(req.getContextPath() + "/auditview/audit/count")) {
        l.debug("Counting the audit trails in the table");
        long audits = 0;
        try {
          audits = trail.count(dateFrom, dateTo, syslogHost, sourceID, eventID, eventActionCode, like);
        } catch (Exception e) {
          l.error("Exception occured when counting the audits", e);
          throw new ServletException("Exception occured when counting the audits", e);
        }
        l.debug("The query returned: " + audits);
        // The response body is a single object such as {"count":42}.
        JsonObject jo = Json.createObjectBuilder().add("count", audits).build();
        l.debug("returning");
        resp.setContentType("application/json");
        PrintWriter out = resp.getWriter();
        out.print(jo);
        out.flush();
        l.debug("Done");
      } else {
        l.debug("Paginating");
        // The defaults are index 0 and count 30. Both parameters must be present to override them,
        // so index=60 with no count still gives rows from 0 to 29. A non-numeric value such as
        // count=abc raises an error.
        int iidx = 0;
        int icount = 30;
        try {
          if (idx != null && count != null) {
            iidx = Integer.valueOf(idx);
            icount = Integer.valueOf(count);
          }
        } catch (Throwable e) {
          throw new ServletException("Oops. Invalid format of index", e);
        }
        l.debug("Found idx: " + iidx + " count " + icount + " going to execute the query");
        List<String[]> back = null;
        try {
          back = trail.getPageForViewer(iidx, icount, dateFrom, dateTo, syslogHost, sourceID, eventID, eventActionCode, like);
        } catch (Exception e) {
          l.error("Exception occured when searching the audits", e);
          throw new ServletException("Exception occured when searching the audits", e);
        }
        l.debug("Came back from the query. Creating the JSON");
        JsonArrayBuilder jab = Json.createArrayBuilder();
        // Each row is read as at least seven strings in a fixed order. Nulls become empty strings
        // because the JSON builder rejects a null string value.
        back.stream().forEach(x->{
          JsonObjectBuilder job = Json.createObjectBuilder();
          if (x[0] == null) x[0] = "";
          if (x[1] == null) x[1] = "";
          if (x[2] == null) x[2] = "";
          if (x[3] == null) x[3] = "";
          if (x[4] == null) x[4] = "";
          if (x[5] == null) x[5] = "";
          if (x[6] == null) x[6] = "";
          job.add("eventdatetime", x[0]);
          job.add("sysloghost", x[1]);
          job.add("auditsourceid", x[2]);
          job.add("eventid", x[3]);
          job.add("eventactioncode", x[4]);
          job.add("outcome", x[5]);
          // The stored XML is sent Base64-encoded, using the platform default charset to get the
          // bytes, so markup needs no escaping inside the JSON.
          job.add("xml", Base64.getEncoder().encodeToString(x[6].getBytes()));
          jab.add(job);
        });
        JsonArray ret = jab.build();
        resp.setContentType("application/json");
        PrintWriter out = resp.getWriter();
        out.print(ret);
        out.flush();
      }
    } catch (NamingException e) {
      l.error("Naming Exception found! Are the EJBs deployed?", e);
      throw new ServletException("Naming Exception found! Are the EJBs deployed?", e);
    }
  }


}
