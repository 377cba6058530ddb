/*
 * Holds one audit record row of AUDIT_TRAIL: sender host, coded event identification, action, time
 * and outcome, coded event type and audit source values, raw XML text, a failure flag kept as
 * text, and syslog header fields. It owns the active participant and participant object lists,
 * mapped one-to-many with cascade ALL, so persisting, merging or removing a trail does the same to
 * each element and writes each child's foreign key. Hibernate assigns pk from its uuid generator
 * on persist; generatePK is a separate static helper building a hashed key string. Setters under
 * alternative names delegate to the primary setters.
 */
package com.lanbelor.arr.db;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.hibernate.annotations.GenericGenerator;

/**
 * Entity
 */
@Entity
@Table(name = "AUDIT_TRAIL")
public class AuditTrail implements Serializable
{
  private static final long serialVersionUID = 8562968672150551131L;
  // primary key wo/ business significance!
  @Id

  @GenericGenerator(name="hibernate-uuid", strategy="uuid")
  @GeneratedValue(strategy=GenerationType.AUTO, generator="hibernate-uuid")
  @Column(name = "AUDIT_TRAIL_PK", length = 32)
  private String pk;

  // Sender host...
  @Column(name = "AUDIT_TRAIL_HOST")
  private String host;

  // Event ID
  @Column(name = "AUDIT_TRAIL_EIDCODE")
  private String eventIdCode;

  /**
   * Event ID is kept as four columns: code, code system, description and code system name; each
   * setter stores its string unchanged.
   */
  @Column(name = "AUDIT_TRAIL_EIDCODES")
  private String eventIdCodeSystem;

  @Column(name = "AUDIT_TRAIL_EIDDESC")
  private String eventIDDescription;

  @Column(name = "AUDIT_TRAIL_EIDCODESN")
  private String eventIDCodeSystemName;

  @Column(name = "AUDIT_TRAIL_EACTIONCODE")
  private String eventActionCode;

  /**
   * Held as java.sql.Timestamp, so the setter accepts only a Timestamp while the getter hands it
   * back typed as Date.
   */
  @Column(name = "AUDIT_TRAIL_EDATETIME")
  private Timestamp eventDateTime;

  @Column(name = "AUDIT_TRAIL_EOUTCOME")
  private String eventOutcome;

  @Column(name = "AUDIT_TRAIL_ETYPECODE")
  private String eventTypeCode;

  @Column(name = "AUDIT_TRAIL_ETYPECODES")
  private String eventTypeCodeSystem;

  @Column(name = "AUDIT_TRAIL_ETYPECODESN")
  private String eventTypeCodeSystemName;

  @Column(name = "AUDIT_TRAIL_ETYPEDESC")
  private String eventTypeCodeDescription;

  @Column(name = "AUDIT_TRAIL_ASOURCEID")
  private String auditSourceIdentification;

  @Column(name = "AUDIT_TRAIL_AENTERPRISESITEID")
  private String auditSourceEnterpriseSiteId;

  @Column(name = "AUDIT_TRAIL_ASOURCETYPEC")
  private String auditSourceTypeCode;

  @Column(name = "AUDIT_TRAIL_ASOURCETYPECS")
  private String auditSourceTypeCodeSystem;

  @Column(name = "AUDIT_TRAIL_ASOURCETYPECSN")
  private String auditSourceTypeCodeSystemName;

  @Column(name = "AUDIT_TRAIL_ASOURCETYPEDESC")
  private String auditSourceTypeCodeDescription;

  /**
   * The length of 1048576 characters sizes the column when the schema is generated from these
   * mappings; it is not checked when setXml stores a string.
   */
  @Column(name = "AUDIT_TRAIL_XML", length = 1048576)
  private String xml;
  
  /**
   * Text rather than boolean: the boolean setter stores "true" or "false", while the String setter
   * keeps any string, null included.
   */
  @Column(name = "AUDIT_TRAIL_FAILURE")
  private String failure;
  
  //
  // Syslog header fields
  //
  
  @Column(name = "SYSLOG_PRI")
  private Integer syslogPriority; 
  
  /**
   * Integer rather than int, so a missing syslog version or priority stays null instead of
   * becoming zero.
   */
  @Column(name = "SYSLOG_VERSION")
  private Integer syslogVersion;
  
  @Column(name = "SYSLOG_TIMESTAMP")
  private Timestamp syslogTimestamp;
  
  @Column(name = "SYSLOG_HOSTNAME")
  private String syslogHostname;
  
  @Column(name = "SYSLOG_APP_NAME")
  private String syslogAppname;
  
  @Column(name = "SYSLOG_PROC_ID")
  private String syslogProcId;
  
  @Column(name = "SYSLOG_MSG_ID")
  private String syslogMessageId;
  
  
  //
  // Persistent associations
  //
  @OneToMany(cascade=CascadeType.ALL)
  @JoinColumn( name="AUDIT_PART_AUDITTRAILPK", nullable=false )
  private List<AuditPart> activeParticipants = new ArrayList<>();
  
  /**
   * The join columns named here are the same columns that AuditPart and AuditObject map as
   * read-only, so these lists are the only mappings that write the child foreign keys; nullable
   * false means every listed child gets this trail's key.
   */
  @OneToMany(cascade=CascadeType.ALL)
  @JoinColumn( name="AUDIT_OBJECT_AUDITTRAILPK", nullable=false )
  private List<AuditObject> participantObjectId = new ArrayList<>();
  
  /**
   * Null until Hibernate persists the trail; generatePK does not set it.
   */
  public String getPk() {
    return pk;
  }

  public void setPk( String apk ) {
     pk = apk;
  }

  public String getHost() {
    return host;
  }

  public void setHost( String ahost ) {
     host = ahost;
  }

  public String getEventIdCode() {
    return eventIdCode;
  }

  public void setEventIdCode( String aeventIdCode ) {
     eventIdCode = aeventIdCode;
  }

  
  /**
   * Alternative name: delegates, so setEventIDCode and setEventIdCode write the same field.
   */
  public void setEventIDCode( String aeventIdCode )
  {
      this.setEventIdCode( aeventIdCode );
  }
  
  public String getEventIdCodeSystem() {
    return eventIdCodeSystem;
  }

  public void setEventIdCodeSystem( String aeventIdCodeSystem ) {
     eventIdCodeSystem = aeventIdCodeSystem;
  }

  public String getEventIDDescription() {
    return eventIDDescription;
  }

  public void setEventIDDescription( String aeventIDDescription ) {
     eventIDDescription = aeventIDDescription;
  }

  public String getEventIDCodeSystemName() {
    return eventIDCodeSystemName;
  }

  public void setEventIDCodeSystemName( String aeventIDCodeSystemName ) {
     eventIDCodeSystemName = aeventIDCodeSystemName;
  }

  public String getEventActionCode() {
    return eventActionCode;
  }

  public void setEventActionCode( String aeventActionCode ) {
     eventActionCode = aeventActionCode;
  }

  /**
   * Returns the stored Timestamp itself, typed as its superclass Date, so callers can cast it back
   * to Timestamp to read nanoseconds.
   */
  public Date getEventDateTime() {
    return eventDateTime;
  }

  public void setEventDateTime( Timestamp aeventDateTime ) {
     eventDateTime = aeventDateTime;
  }
  
  public Date getSyslogTimestamp() {
      return syslogTimestamp;
  }
  
  /**
   * Named with a capital S in TimeStamp, so under JavaBeans naming it does not pair with
   * getSyslogTimestamp; persistence is unaffected because Hibernate reads the annotated field.
   */
  public void setSyslogTimeStamp(Timestamp aTs)
  {
      syslogTimestamp = aTs;
  }

  public String getEventOutcome() {
    return eventOutcome;
  }

  public void setEventOutcome( String aeventOutcome ) {
     eventOutcome = aeventOutcome;
  }
  
  public void setEventOutcomeIndicator( String aeventOutcome )
  {
      this.setEventOutcome( aeventOutcome );
  }

  public String getEventTypeCode() {
    return eventTypeCode;
  }

  public void setEventTypeCode( String aeventTypeCode ) {
     eventTypeCode = aeventTypeCode;
  }

  public String getEventTypeCodeSystem() {
    return eventTypeCodeSystem;
  }

  public void setEventTypeCodeSystem( String aeventTypeCodeSystem ) {
     eventTypeCodeSystem = aeventTypeCodeSystem;
  }

  public String getEventTypeCodeSystemName() {
    return eventTypeCodeSystemName;
  }

  public void setEventTypeCodeSystemName( String aeventTypeCodeSystemName ) {
     eventTypeCodeSystemName = aeventTypeCodeSystemName;
  }

  public String getEventTypeCodeDescription() {
    return eventTypeCodeDescription;
  }

  public void setEventTypeDescription( String aeventTypeDescription ) {
     // Delegates to setEventTypeCodeDescription; there is only one event type description column.
     this.setEventTypeCodeDescription( aeventTypeDescription );
  }
  
  public void setEventTypeCodeDescription( String aeventTypeCodeDescription ) {
     eventTypeCodeDescription = aeventTypeCodeDescription;
  }

  public String getAuditSourceIdentification() {
    return auditSourceIdentification;
  }

  public void setAuditSourceIdentification( String aauditSourceIdentification ) {
     auditSourceIdentification = aauditSourceIdentification;
  }

  public void setAuditSourceID( String auditSourceID )
  {
      this.setAuditSourceIdentification( auditSourceID );
  }
  
  public String getAuditSourceEnterpriseSiteId() {
    return auditSourceEnterpriseSiteId;
  }

  public void setAuditSourceEnterpriseSiteId( String aauditSourceEnterpriseSiteId ) {
     auditSourceEnterpriseSiteId = aauditSourceEnterpriseSiteId;
  }

  
  public void setAuditEnterpriseSiteID(String id)
  {
      this.setAuditSourceEnterpriseSiteId( id );
  }
  
  
  public String getAuditSourceTypeCode() {
    return auditSourceTypeCode;
  }

  public void setAuditSourceTypeCode( String aauditSourceTypeCode ) {
     auditSourceTypeCode = aauditSourceTypeCode;
  }

  public String getAuditSourceTypeCodeSystem() {
    return auditSourceTypeCodeSystem;
  }

  public void setAuditSourceTypeCodeSystem( String aauditSourceTypeCodeSystem ) {
     auditSourceTypeCodeSystem = aauditSourceTypeCodeSystem;
  }

  public String getAuditSourceTypeCodeSystemName() {
    return auditSourceTypeCodeSystemName;
  }

  public void setAuditSourceTypeCodeSystemName( String aauditSourceTypeCodeSystemName ) {
     auditSourceTypeCodeSystemName = aauditSourceTypeCodeSystemName;
  }

  public String getAuditSourceTypeCodeDescription() {
    return auditSourceTypeCodeDescription;
  }

  public void setAuditSourceTypeCodeDescription( String aauditSourceTypeCodeDescription ) {
     auditSourceTypeCodeDescription = aauditSourceTypeCodeDescription;
  }
  

  public String getXml() {
    return xml;
  }

  public void setXml( String axml ) {
     xml = axml;
  }
  
  public String getFailure() {
      return failure;
  }
   
  public void setFailure( String afailure ) {
     failure = afailure;
  }
  
  public void setFailure(boolean afailure) {
     // For example setFailure(true) stores the string "true", which getFailure then returns as
     // text.
     this.setFailure( String.valueOf( afailure ) );
  }
  
  
  public Integer getSyslogPriority() 
  {
      return this.syslogPriority;
  }
  
  public void setSyslogPriority(Integer asyslogPriority)
  {
      syslogPriority = asyslogPriority;
  }
  
  public Integer getSyslogVersion() 
  {
      return this.syslogVersion;
  }
  
  public void setSyslogVersion(Integer asyslogVersion)
  {
      this.syslogVersion = asyslogVersion;
  }
  

  public String getSyslogHostname() {
    return syslogHostname;
  }

  public void setSyslogHostname( String asyslogHostname ) {
     syslogHostname = asyslogHostname;
  }

  public String getSyslogAppname() {
    return syslogAppname;
  }

  public void setSyslogAppname( String asyslogAppname ) {
     syslogAppname = asyslogAppname;
  }

  public String getSyslogProcId() {
    return syslogProcId;
  }

  public void setSyslogProcId( String asyslogProcId ) {
     syslogProcId = asyslogProcId;
  }

  public String getSyslogMessageId() {
    return syslogMessageId;
  }

  public void setSyslogMessageId( String asyslogMessageId ) {
     syslogMessageId = asyslogMessageId;
  }
  
  
  // Get/Set Active Participants
  public void setActiveParticipants( List<AuditPart> participants )
  {
      // Stores the given list itself, not a copy, so later changes the caller makes to it are
      // persisted with the trail; passing null leaves the getter returning null.
      activeParticipants = participants;
  }
  
  public List<AuditPart> getActiveParticipants()
  {
      // Returns the live list: adding an AuditPart to it and then saving the trail persists the
      // part through the cascade and sets its foreign key.
      return activeParticipants;
  }

  // Get/Set Participant Object ID's
  
  public void setParticipantObjectIDs( List<AuditObject> participants )
  {
      // Same rules as setActiveParticipants: the list is stored as given, and null replaces the
      // default empty list.
      participantObjectId = participants;
  }
  
  public List<AuditObject> getParticipantObjectIDs()
  {
      // Returns the live list; objects added to it are saved with the trail through the cascade.
      return participantObjectId;
  }
  
  /**
   * Generate Primary Key
   */
  public static String generatePK()
  {
      // The hash input is the decimal millisecond count followed by the 36-character UUID text; a
      // millisecond value of 42 would give a 38-character input.
      String timeAndUuid = String.valueOf( System.currentTimeMillis() ) + UUID.randomUUID().toString();
      
      try
      {
          // In the default providers the name SHA selects SHA-1, which yields a 20-byte digest.
          MessageDigest md = MessageDigest.getInstance( "SHA" );
          md.reset();
          // getBytes uses the platform default charset; the input holds only digits, hex letters
          // and hyphens, so any ASCII-compatible charset gives the same bytes.
          md.update( timeAndUuid.getBytes() );
          byte[] digest = md.digest();
          // Base64 of 20 bytes is 28 characters, the last being one = pad, and may include + and
          // /; that length fits the 32-character pk columns.
          String generatedPK = Base64.getEncoder().encodeToString( digest );
          System.out.println( "Generated PK: " + generatedPK );
          return generatedPK;
      }
      catch( NoSuchAlgorithmException e )
      {
          // Wraps the checked exception as unchecked, so callers need no throws clause; the method
          // never returns null.
          throw new IllegalStateException( e );
      }
  }
  
  
  

}
