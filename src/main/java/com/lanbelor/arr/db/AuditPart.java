/*
 * Holds one active participant row of AUDIT_PART: user identifiers, a requestor flag kept as text,
 * a coded role with code system, system name and description, network access point values, and a
 * link to the owning AuditTrail. Hibernate uses field access, fills pk from its uuid generator on
 * persist, and leaves the trail foreign key to AuditTrail's participant list, so a part is
 * attached by adding it to that list. Setters under alternative names delegate to the primary ones
 * and write the same fields.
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
@Table(name = "AUDIT_PART")
public class AuditPart implements Serializable
{
  private static final long serialVersionUID = -1071031808006908875L;
  // primary key wo/ business significance!
  @Id

  @GenericGenerator(name="hibernate-uuid", strategy="uuid")
  @GeneratedValue(strategy=GenerationType.AUTO, generator="hibernate-uuid")
  @Column(name = "AUDIT_PART_PK", length = 32)
  private String pk;

  @Column(name = "AUDIT_PART_USERID")
  private String userID;

  @Column(name = "AUDIT_PART_USERNAME")
  private String username;

  @Column(name = "AUDIT_PART_ALTUSERID")
  private String alternativeUserId;

  /**
   * Stored as text, not a boolean: the boolean setter writes "true" or "false", while the String
   * setter keeps whatever string it receives.
   */
  @Column(name = "AUDIT_PART_REQUESTOR")
  private String userIsRequestor;

  @Column(name = "AUDIT_PART_ROLEIDC")
  private String roleIdCode;

  @Column(name = "AUDIT_PART_ROLEIDCS")
  private String roleIdCodeSystem;

  @Column(name = "AUDIT_PART_ROLEIDCSN")
  private String roleIdCodeCodeSystemName;

  @Column(name = "AUDIT_PART_ROLEIDDESC")
  private String roleIdCodeDescription;

  /**
   * Receives values from both setNetworkAccessPoint and setNetworkAccessPointTypeCode, so
   * whichever runs last wins.
   */
  @Column(name = "AUDIT_PART_NETWORKAP")
  private String networkAccessPoint;

  @Column(name = "AUDIT_PART_NETWORKAPID")
  private String networkAccessPointId;

    @ManyToOne(fetch = FetchType.EAGER)
  @JoinColumn(name = "AUDIT_PART_AUDITTRAILPK", nullable = false, 
      updatable = false, insertable = false)
  private AuditTrail audit;
  

 
  public AuditTrail getAuditTrail() {
     return audit;
  }

  /**
   * Only updates the in-memory reference; the join column is not insertable or updatable through
   * this mapping, so the stored foreign key comes from the trail's list.
   */
  public void setAuditTrail( AuditTrail aaudit ) {
     audit = aaudit;
  }


  /**
   * Null until Hibernate persists the part and its uuid generator assigns the key.
   */
  public String getPk() {
    return pk;
  }

  public void setPk( String apk ) {
     pk = apk;
  }

  public String getUserID() {
    return userID;
  }

  public void setUserID( String auserID ) {
     userID = auserID;
  }

  public String getUsername() {
    return username;
  }

  public void setUsername( String ausername ) {
     username = ausername;
  }

  public String getAlternativeUserId() {
    return alternativeUserId;
  }

  public void setAlternativeUserId( String aalternativeUserId ) {
     alternativeUserId = aalternativeUserId;
  }

  public String getUserIsRequestor() {
    return userIsRequestor;
  }

  public void setUserIsRequestor( String auserIsRequestor ) {
     userIsRequestor = auserIsRequestor;
  }

  public String getRoleIdCode() {
    return roleIdCode;
  }

  public void setRoleIdCode( String aroleIdCode ) {
     roleIdCode = aroleIdCode;
  }

  public String getRoleIdCodeSystem() {
    return roleIdCodeSystem;
  }

  public void setRoleIdCodeSystem( String aroleIdCodeSystem ) {
     roleIdCodeSystem = aroleIdCodeSystem;
  }

  public String getRoleIdCodeCodeSystemName() {
    return roleIdCodeCodeSystemName;
  }

  public void setRoleIdCodeCodeSystemName( String aroleIdCodeCodeSystemName ) {
     roleIdCodeCodeSystemName = aroleIdCodeCodeSystemName;
  }

  public String getRoleIdCodeDescription() {
    return roleIdCodeDescription;
  }

  public void setRoleIdCodeDescription( String aroleIdCodeDescription ) {
     roleIdCodeDescription = aroleIdCodeDescription;
  }

  public String getNetworkAccessPoint() {
    return networkAccessPoint;
  }

  public void setNetworkAccessPoint( String anetworkAccessPoint ) {
     networkAccessPoint = anetworkAccessPoint;
  }

  public String getNetworkAccessPointId() {
    return networkAccessPointId;
  }

  public void setNetworkAccessPointId( String anetworkAccessPointId ) {
     networkAccessPointId = anetworkAccessPointId;
  }

  //
  // Alternative setter names
  //
  
  public void setAlternateUserID(String id)
  {
      // Alternative names delegate, so for example setAlternateUserID and setAlternativeUserId
      // write the same field.
      this.setAlternativeUserId( id );
  }
  
  public void setUserName(String name)
  {
      this.setUsername(name);
  }
  
  public void setUserIsRequestor(boolean v)
  {
      // String.valueOf turns true into "true" and false into "false", the only two values this
      // overload can store.
      this.setUserIsRequestor( String.valueOf( v ) );
  }
  
  public void setNetworkAccessPointID(String id)
  {
      this.setNetworkAccessPointId( id );
  }
  
  /**
   * Because it shares the column with setNetworkAccessPoint, calling both on one part keeps only
   * the later value.
   */
  public void setNetworkAccessPointTypeCode(String value)
  {
      // stored in the network access point column
      this.setNetworkAccessPoint( value );   
  }
  
  public void setRoleIDCode(String v)
  {
      this.setRoleIdCode( v );
  }
  
  public void setRoleIDCodeSystem(String v)
  {
      this.setRoleIdCodeSystem( v );
  }
  
  public void setRoleIDCodeSystemName(String v)
  {
      // Writes roleIdCodeCodeSystemName, the field named with the doubled Code.
      this.setRoleIdCodeCodeSystemName( v );
  }
  
  public void setRoleIDDescription(String v)
  {
      this.setRoleIdCodeDescription( v );
  }
  
}
