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
    super.init();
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
        obj = ic.lookup("java:global/audit/audittrail");
      } finally {
        ic.close();
      }
      AuditTrailManager trail = (AuditTrailManager) PortableRemoteObject.narrow(obj, AuditTrailManager.class);
      logger.debug("Obtaining statistitics");
      CacheStatistics c = trail.getStatistics();
      // The content type is set before getWriter so the UTF-8 charset applies to the writer.
      resp.setContentType("text/html;charset=UTF-8");
      PrintWriter pw = resp.getWriter();
      pw.write("<h1>ARR statistics</h1>");
      pw.write("Count " + c.count() + "<br/>");
      pw.write("AuditTrailElementInMemory: " + c.getAuditTrailElementInMemory() + "<br/>");
      pw.write("AuditTrailHitCount: " + c.getAuditTrailhitcount() + "<br/>");
      pw.write("AuditTrailMissCont: " + c.getAuditTrailmisscount() + "<br/>");
      pw.write("AuditTrailPutCount: " + c.getAuditTrailputcount() + "<br/>");
      pw.write("AuditTrailSize: " + c.getAuditTrailsize() + "<br/>");
      pw.write("AuditPartElementInMemory: " + c.getAuditPartElementInMemory() + "<br/>");
      pw.write("AuditPartHitCount: " + c.getAuditParthitcount() + "<br/>");
      pw.write("AuditPartMissCont: " + c.getAuditPartmisscount() + "<br/>");
      pw.write("AuditPartPutCount: " + c.getAuditPartputcount() + "<br/>");
      pw.write("AuditPartSize: " + c.getAuditPartsize() + "<br/>");
      pw.write("AuditObjElementInMemory: " + c.getAuditObjElementInMemory() + "<br/>");
      pw.write("AuditObjHitCount: " + c.getAuditObjhitcount() + "<br/>");
      pw.write("AuditObjMissCont: " + c.getAuditObjmisscount() + "<br/>");
      pw.write("AuditObjPutCount: " + c.getAuditObjputcount() + "<br/>");
      pw.write("AuditObjSize: " + c.getAuditObjsize() + "<br/>");
      pw.flush();
    } catch (Throwable e) {
      logger.error(e);
      throw new ServletException(e);
    }
  }

}
