/*
 * Holds a snapshot of audit-trail cache figures as plain long fields, each with its own getter and
 * setter and no logic between them. There is one stored-audit count, then three groups of five
 * figures each, for the entity, participant and object regions. Callers fill it through the
 * setters and read it back through the getters, and no field depends on another.
 */
package com.lanbelor.arr.db.interfaces;

import java.io.Serializable;

/**
 * The number of stored audits and the second-level cache figures of the AuditTrail entity region
 * and of its participant and object collection regions, as AuditTrailBean.getStatistics fills
 * them.
 */
public class CacheStatistics implements Serializable {
	/**
	 * Java serialization checks this value when it reads the object back, and because every field
	 * is a primitive long, the default form covers the whole object.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Stays 0 until setCount is called, as every field here does, so a figure that was never set
	 * reads the same as a real zero.
	 */
	private long count;
	/**
	 * Starts the first of three groups of five figures, with suffixes ElementInMemory, HitCount,
	 * MissCount, PutCount and Size. The auditPart and auditObj groups repeat the same layout.
	 */
	private long auditTrailElementInMemory;
	private long auditTrailHitCount;
	private long auditTrailMissCount;
	private long auditTrailPutCount;
	private long auditTrailSize;
	private long auditPartElementInMemory;
	private long auditPartHitCount;
	private long auditPartMissCount;
	private long auditPartPutCount;
	private long auditPartSize;
	private long auditObjElementInMemory;
	private long auditObjHitCount;
	private long auditObjMissCount;
	private long auditObjPutCount;
	private long auditObjSize;

	/**
	 * Setters store the value exactly as given with no range check, so a negative figure passes
	 * through unchanged.
	 */
	public long getCount() { return count; }
	public void setCount(long count) { this.count = count; }

	public long getAuditTrailElementInMemory() { return auditTrailElementInMemory; }
	public void setAuditTrailElementInMemory(long value) { auditTrailElementInMemory = value; }
	/**
	 * No ratio is stored, so it must be derived from the hit and miss counts. For example, 30 hits
	 * and 10 misses give 0.75, and a caller must guard against both counts being zero.
	 */
	public long getAuditTrailHitCount() { return auditTrailHitCount; }
	public void setAuditTrailHitCount(long value) { auditTrailHitCount = value; }
	public long getAuditTrailMissCount() { return auditTrailMissCount; }
	public void setAuditTrailMissCount(long value) { auditTrailMissCount = value; }
	public long getAuditTrailPutCount() { return auditTrailPutCount; }
	public void setAuditTrailPutCount(long value) { auditTrailPutCount = value; }
	public long getAuditTrailSize() { return auditTrailSize; }
	public void setAuditTrailSize(long value) { auditTrailSize = value; }

	public long getAuditPartElementInMemory() { return auditPartElementInMemory; }
	public void setAuditPartElementInMemory(long value) { auditPartElementInMemory = value; }
	public long getAuditPartHitCount() { return auditPartHitCount; }
	public void setAuditPartHitCount(long value) { auditPartHitCount = value; }
	public long getAuditPartMissCount() { return auditPartMissCount; }
	public void setAuditPartMissCount(long value) { auditPartMissCount = value; }
	public long getAuditPartPutCount() { return auditPartPutCount; }
	public void setAuditPartPutCount(long value) { auditPartPutCount = value; }
	public long getAuditPartSize() { return auditPartSize; }
	public void setAuditPartSize(long value) { auditPartSize = value; }

	public long getAuditObjElementInMemory() { return auditObjElementInMemory; }
	public void setAuditObjElementInMemory(long value) { auditObjElementInMemory = value; }
	public long getAuditObjHitCount() { return auditObjHitCount; }
	public void setAuditObjHitCount(long value) { auditObjHitCount = value; }
	public long getAuditObjMissCount() { return auditObjMissCount; }
	public void setAuditObjMissCount(long value) { auditObjMissCount = value; }
	public long getAuditObjPutCount() { return auditObjPutCount; }
	public void setAuditObjPutCount(long value) { auditObjPutCount = value; }
	public long getAuditObjSize() { return auditObjSize; }
	public void setAuditObjSize(long value) { auditObjSize = value; }
}
