/*
 * Handles GET requests by looking up the audit trail manager through JNDI, asking it for one
 * CacheStatistics object and writing each of its values as a labelled HTML line. The naming
 * context is closed as soon as the lookup ends. Any failure after the start of the try block is
 * logged and rethrown as a ServletException.
 */
package com.lanbelor.arr.view;

import com.lanbelor.arr.db.interfaces.AuditTrailManager;
import com.lanbelor.arr.db.interfaces.CacheStatistics;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Plain HTML page listing the counters the audit trail manager reports for its three caches, in a
 * fixed order.
 */
public class Statistics extends HttpServlet {

  private static final long serialVersionUID = 8070243255184441674L;

  private static final Logger logger = LogManager.getLogger(Statistics.class);

  @Override
  public void init() throws ServletException {
    // Calling super.init() keeps GenericServlet's own initialisation before the startup message is
    // logged.
    super.init();
    // Runs once, when the container initialises this servlet, not on each request.
    logger.info("**** Starting Statistics servlet ****");
  }


  /**
   * Each request resolves the manager by JNDI name; no reference is kept between requests.
   */
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    //check what we found
    logger.debug(this.getClass().getResource("/ehcache.xml").getPath());
    try {
      logger.debug("Starting the EJB");
      Context ic = new InitialContext();
      Object obj;
      try {
        // The finally block closes the context right after this lookup, so it is released even
        // when the name cannot be resolved.
        obj = ic.lookup("java:global/audit/audittrail");
      } finally {
        ic.close();
      }
      // If the bound object is not an AuditTrailManager, the cast throws, and the Throwable
      // handler below reports it like any other failure.
      AuditTrailManager trail = (AuditTrailManager) PortableRemoteObject.narrow(obj, AuditTrailManager.class);
      logger.debug("Obtaining statistitics");
      // Every value printed below is read from this one returned object, so the manager is called
      // only once per request.
      CacheStatistics cacheStatistics = trail.getStatistics();
      // The content type is set before getWriter so the UTF-8 charset applies to the writer.
      resp.setContentType("text/html;charset=UTF-8");
      PrintWriter pw = resp.getWriter();
      pw.write("<h1>ARR statistics</h1>");
      pw.write("Count " + cacheStatistics.getCount() + "<br/>");
      pw.write("AuditTrailElementInMemory: " + cacheStatistics.getAuditTrailElementInMemory() + "<br/>");
      pw.write("AuditTrailHitCount: " + cacheStatistics.getAuditTrailHitCount() + "<br/>");
      pw.write("AuditTrailMissCont: " + cacheStatistics.getAuditTrailMissCount() + "<br/>");
      pw.write("AuditTrailPutCount: " + cacheStatistics.getAuditTrailPutCount() + "<br/>");
      pw.write("AuditTrailSize: " + cacheStatistics.getAuditTrailSize() + "<br/>");
      pw.write("AuditPartElementInMemory: " + cacheStatistics.getAuditPartElementInMemory() + "<br/>");
      pw.write("AuditPartHitCount: " + cacheStatistics.getAuditPartHitCount() + "<br/>");
      pw.write("AuditPartMissCont: " + cacheStatistics.getAuditPartMissCount() + "<br/>");
      pw.write("AuditPartPutCount: " + cacheStatistics.getAuditPartPutCount() + "<br/>");
      pw.write("AuditPartSize: " + cacheStatistics.getAuditPartSize() + "<br/>");
      pw.write("AuditObjElementInMemory: " + cacheStatistics.getAuditObjElementInMemory() + "<br/>");
      pw.write("AuditObjHitCount: " + cacheStatistics.getAuditObjHitCount() + "<br/>");
      pw.write("AuditObjMissCont: " + cacheStatistics.getAuditObjMissCount() + "<br/>");
      pw.write("AuditObjPutCount: " + cacheStatistics.getAuditObjPutCount() + "<br/>");
      pw.write("AuditObjSize: " + cacheStatistics.getAuditObjSize() + "<br/>");
      // Flushing commits the page to the client before doGet returns.
      pw.flush();
    } catch (Throwable e) {
      // Catching Throwable also covers Errors and runtime failures from the lookup, the cast and
      // the manager call, so each reaches the container wrapped in a ServletException.
      logger.error(e);
      throw new ServletException(e);
    }
  }

}
