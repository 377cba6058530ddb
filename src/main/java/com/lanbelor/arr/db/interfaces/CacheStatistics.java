package com.lanbelor.arr.db.interfaces;

import java.io.Serializable;

/**
 * The number of stored audits and the second-level cache figures of the AuditTrail entity region
 * and of its participant and object collection regions, as AuditTrailBean.getStatistics fills
 * them.
 */
public class CacheStatistics implements Serializable {
	private static final long serialVersionUID = 1L;

	private long count;
	private long auditTrailElementInMemory;
	private long auditTrailhitcount;
	private long auditTrailmisscount;
	private long auditTrailputcount;
	private long auditTrailsize;
	private long auditPartElementInMemory;
	private long auditParthitcount;
	private long auditPartmisscount;
	private long auditPartputcount;
	private long auditPartsize;
	private long auditObjElementInMemory;
	private long auditObjhitcount;
	private long auditObjmisscount;
	private long auditObjputcount;
	private long auditObjsize;

	public long count() { return count; }
	public void setCount(long count) { this.count = count; }

	public long getAuditTrailElementInMemory() { return auditTrailElementInMemory; }
	public void setAuditTrailElementInMemory(long value) { auditTrailElementInMemory = value; }
	public long getAuditTrailhitcount() { return auditTrailhitcount; }
	public void setAuditTrailHitcount(long value) { auditTrailhitcount = value; }
	public long getAuditTrailmisscount() { return auditTrailmisscount; }
	public void setAuditTrailmisscount(long value) { auditTrailmisscount = value; }
	public long getAuditTrailputcount() { return auditTrailputcount; }
	public void setAuditTrailputcount(long value) { auditTrailputcount = value; }
	public long getAuditTrailsize() { return auditTrailsize; }
	public void setAuditTrailSize(long value) { auditTrailsize = value; }

	public long getAuditPartElementInMemory() { return auditPartElementInMemory; }
	public void setauditPartElementInMemory(long value) { auditPartElementInMemory = value; }
	public long getAuditParthitcount() { return auditParthitcount; }
	public void auditParthitcount(long value) { auditParthitcount = value; }
	public long getAuditPartmisscount() { return auditPartmisscount; }
	public void setauditPartmisscount(long value) { auditPartmisscount = value; }
	public long getAuditPartputcount() { return auditPartputcount; }
	public void setauditPartputcount(long value) { auditPartputcount = value; }
	public long getAuditPartsize() { return auditPartsize; }
	public void setauditPartsize(long value) { auditPartsize = value; }

	public long getAuditObjElementInMemory() { return auditObjElementInMemory; }
	public void setauditObjElementInMemory(long value) { auditObjElementInMemory = value; }
	public long getAuditObjhitcount() { return auditObjhitcount; }
	public void setauditObjhitcount(long value) { auditObjhitcount = value; }
	public long getAuditObjmisscount() { return auditObjmisscount; }
	public void setauditObjmisscount(long value) { auditObjmisscount = value; }
	public long getAuditObjputcount() { return auditObjputcount; }
	public void setauditObjputcount(long value) { auditObjputcount = value; }
	public long getAuditObjsize() { return auditObjsize; }
	public void setauditObjsize(long value) { auditObjsize = value; }
}
