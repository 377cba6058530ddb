/*
 * Holds one participant object row of AUDIT_OBJECT: a group of string code, code-system, name and
 * description columns, two free detail type/value pairs, an optional instance count, and a link to
 * the owning AuditTrail. Because the persistence annotations sit on the fields, Hibernate reads
 * and writes the fields directly and fills pk from its uuid generator on persist. The link to the
 * trail is read-only from this side: its foreign key column is written by the participant object
 * list in AuditTrail, so an object is attached by adding it to that list. The setters under
 * alternative names at the end delegate to the primary setters.
 */
package com.lanbelor.arr.db;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.io.Serializable;

import org.hibernate.annotations.GenericGenerator;

/**
 * Entity
 */
@Entity
@Table(name = "AUDIT_OBJECT")
public class AuditObject implements Serializable
{
  private static final long serialVersionUID = -4134333495821068140L;
  // primary key wo/ business significance!
  @Id

  @GenericGenerator(name="hibernate-uuid", strategy="uuid")
  @GeneratedValue(strategy=GenerationType.AUTO, generator="hibernate-uuid")
  @Column(name = "AUDIT_OBJECT_PK", length = 32)
  private String pk;

  /**
   * Every column below is a plain nullable String with no length given, so each setter stores its
   * argument unchanged, null included, and nothing is checked or trimmed.
   */
  @Column(name = "AUDIT_OBJECT_POID")
  private String participantObjectId;

  @Column(name = "AUDIT_OBJECT_POTYPECODE")
  private String participantObjectTypeCode;

  @Column(name = "AUDIT_OBJECT_POTYPECODEROLE")
  private String participantObjectTypeCodeRole;

  @Column(name = "AUDIT_OBJECT_POLIFECYCLE")
  private String participantObjectLifecycle;

  @Column(name = "AUDIT_OBJECT_POSENSITIVITY")
  private String participantObjectSensitivity;

  /**
   * The next four columns describe one coded value: the code itself, its code system, the code
   * system's name and a text description, kept in separate fields whose column names end in S, SN
   * and DESC.
   */
  @Column(name = "AUDIT_OBJECT_POIDTYPECODE")
  private String participantObjectIDTypeCode;

  @Column(name = "AUDIT_OBJECT_POIDTYPECODES")
  private String participantObjectIDTypeCodeSystem;

  @Column(name = "AUDIT_OBJECT_POIDTYPECODESN")
  private String participantObjectIDTypeCodeSystemName;

  @Column(name = "AUDIT_OBJECT_POIDTYPEDESC")
  private String participantObjectIDTypeCodeDescription;

  @Column(name = "AUDIT_OBJECT_PONAME")
  private String participantObjectName;

  @Column(name = "AUDIT_OBJECT_POQUERY")
  private String participantObjectQuery;

  /**
   * Two detail slots exist: this type/value pair and the pair ending in 1 below; each pair is set
   * independently, and a third detail would need new columns and fields.
   */
  @Column(name = "AUDIT_OBJECT_PODETAILTYPE")
  private String participantObjectDetailType;

  @Column(name = "AUDIT_OBJECT_PODETAILVALUE")
  private String participantObjectDetailValue;

  @Column(name = "AUDIT_OBJECT_PODETAILTYPE1")
  private String participantObjectDetailType1;

  @Column(name = "AUDIT_OBJECT_PODETAILVALUE1")
  private String participantObjectDetailValue1;

  /**
   * An Integer, so it stays null when no count was set.
   */
  @Column(name = "AUDIT_OBJECT_INSTANCES")
  private Integer instances;
  
  // foreign key to audit trail...
  @ManyToOne(fetch = FetchType.EAGER)
  @JoinColumn(name = "AUDIT_OBJECT_AUDITTRAILPK", nullable = false, 
      updatable = false, insertable = false)
  private AuditTrail audit;

  

  //--------------------------------------------------------------------------
  // Methods
  //--------------------------------------------------------------------------
  
  
  public String getPk() {
    // Returns null until Hibernate persists the entity, since the uuid generator assigns the key
    // then.
    return pk;
  }

  public void setPk( String apk ) {
     pk = apk;
  }

  public String getParticipantObjectId() {
    return participantObjectId;
  }

  public void setParticipantObjectId( String aparticipantObjectId ) {
     participantObjectId = aparticipantObjectId;
  }

  public String getParticipantObjectTypeCode() {
    return participantObjectTypeCode;
  }

  public void setParticipantObjectTypeCode( String aparticipantObjectTypeCode ) {
     participantObjectTypeCode = aparticipantObjectTypeCode;
  }

  public String getParticipantObjectTypeCodeRole() {
    return participantObjectTypeCodeRole;
  }

  public void setParticipantObjectTypeCodeRole( String aparticipantObjectTypeCodeRole ) {
     participantObjectTypeCodeRole = aparticipantObjectTypeCodeRole;
  }

  public String getParticipantObjectLifecycle() {
    return participantObjectLifecycle;
  }

  public void setParticipantObjectLifecycle( String aparticipantObjectLifecycle ) {
     participantObjectLifecycle = aparticipantObjectLifecycle;
  }

  public String getParticipantObjectSensitivity() {
    return participantObjectSensitivity;
  }

  public void setParticipantObjectSensitivity( String aparticipantObjectSensitivity ) {
     participantObjectSensitivity = aparticipantObjectSensitivity;
  }

  public String getParticipantObjectIDTypeCode() {
    return participantObjectIDTypeCode;
  }

  public void setParticipantObjectIDTypeCode( String aparticipantObjectIDTypeCode ) {
     participantObjectIDTypeCode = aparticipantObjectIDTypeCode;
  }

  public String getParticipantObjectIDTypeCodeSystem() {
    return participantObjectIDTypeCodeSystem;
  }

  public void setParticipantObjectIDTypeCodeSystem( String aparticipantObjectIDTypeCodeSystem ) {
     participantObjectIDTypeCodeSystem = aparticipantObjectIDTypeCodeSystem;
  }

  public String getParticipantObjectIDTypeCodeSystemName() {
    return participantObjectIDTypeCodeSystemName;
  }

  public void setParticipantObjectIDTypeCodeSystemName( String aparticipantObjectIDTypeCodeSystemName ) {
     participantObjectIDTypeCodeSystemName = aparticipantObjectIDTypeCodeSystemName;
  }

  public String getParticipantObjectIDTypeCodeDescription() {
    return participantObjectIDTypeCodeDescription;
  }

  public void setParticipantObjectIDTypeCodeDescription( String aparticipantObjectIDTypeCodeDescription ) {
     participantObjectIDTypeCodeDescription = aparticipantObjectIDTypeCodeDescription;
  }

  public String getParticipantObjectName() {
    return participantObjectName;
  }

  public void setParticipantObjectName( String aparticipantObjectName ) {
     participantObjectName = aparticipantObjectName;
  }

  public String getParticipantObjectQuery() {
    return participantObjectQuery;
  }

  public void setParticipantObjectQuery( String aparticipantObjectQuery ) {
     participantObjectQuery = aparticipantObjectQuery;
  }

  public String getParticipantObjectDetailType() {
    return participantObjectDetailType;
  }

  public void setParticipantObjectDetailType( String aparticipantObjectDetailType ) {
     participantObjectDetailType = aparticipantObjectDetailType;
  }

  public String getParticipantObjectDetailValue() {
    return participantObjectDetailValue;
  }

  public void setParticipantObjectDetailValue( String aparticipantObjectDetailValue ) {
     participantObjectDetailValue = aparticipantObjectDetailValue;
  }

  public String getParticipantObjectDetailType1() {
    return participantObjectDetailType1;
  }

  /**
   * Despite its parameter name, this writes the second detail type slot and leaves
   * participantObjectDetailType untouched.
   */
  public void setParticipantObjectDetailType1( String aparticipantObjectDetailType ) {
     participantObjectDetailType1 = aparticipantObjectDetailType;
  }

  public String getParticipantObjectDetailValue1() {
    return participantObjectDetailValue1;
  }

  public void setParticipantObjectDetailValue1( String aparticipantObjectDetailValue ) {
     participantObjectDetailValue1 = aparticipantObjectDetailValue;
  }

  public Integer getInstances() {
    return instances;
  }

  /**
   * Passing null clears the count, so the column is stored as null rather than zero.
   */
  public void setInstances( Integer ainstances ) {
     instances = ainstances;
  }

  /**
   * The trail is fetched eagerly, so it is loaded together with this object rather than on first
   * access.
   */
  public AuditTrail getAuditTrail() {
     return audit;
  }

  /**
   * Only changes the in-memory reference: the join column is mapped with insertable and updatable
   * false, so to move an object to another trail, remove it from one trail's participant object
   * list and add it to the other's.
   */
  public void setAuditTrail( AuditTrail aaudit ) {
     audit = aaudit;
  }
  
  //
  // Alternative setter names
  //
  public void setParticipantObjectID(String v) 
  {
      // Each alternative setter delegates to the primary one, so both names write the same field
      // and any check later added to the primary setter also covers this name.
      this.setParticipantObjectId(v);
  }
  
  public void setParticipantObjectDataLifeCycle(String v)
  {
      // There is no separate life cycle column; this name feeds participantObjectLifecycle.
      this.setParticipantObjectLifecycle( v );
  }
  
  public void setParticipantObjectIDTypeDescription(String v)
  {
      // Writes the ID type code description, the AUDIT_OBJECT_POIDTYPEDESC column.
      this.setParticipantObjectIDTypeCodeDescription( v );
  }
  

}
