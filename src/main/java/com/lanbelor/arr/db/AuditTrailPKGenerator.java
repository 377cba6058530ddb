/*
 * Builds a string primary key for each Hibernate insert by hashing the current millisecond time
 * joined with a random UUID and Base64-encoding the digest; it keeps no state between calls, and
 * the session and entity arguments are unused.
 */
package com.lanbelor.arr.db;

import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.UUID;

import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.id.IdentifierGenerator;

/**
 * Unique primary key generator for AuditTrailRecords
 */
public class AuditTrailPKGenerator implements IdentifierGenerator {
	private static final long serialVersionUID = -1909296990137119141L;

	@Override
   public Serializable generate(SharedSessionContractImplementor session, Object object) {
      long         timeStamp = System.currentTimeMillis();
      // Joining the time with a random UUID keeps the hashed input distinct even for calls within
      // the same millisecond.
      String       randomNumberAndTimeStamp = "" + timeStamp + UUID.randomUUID().toString();
      MessageDigest messageDigest = null;
      
      try {
         messageDigest = MessageDigest.getInstance("SHA");
      } catch (NoSuchAlgorithmException ex) {
         throw new IllegalStateException(ex);
      }

      messageDigest.reset();
      messageDigest.update(randomNumberAndTimeStamp.getBytes());
      
      byte[] resultBytes = messageDigest.digest();
      // The 20-byte SHA-1 digest encodes to 28 characters, ending in one '=' pad.
      String generatedPK = Base64.getEncoder().encodeToString(resultBytes); 
      
      System.out.println("Generated PK: "+generatedPK);
      
      return generatedPK;
    }
}
