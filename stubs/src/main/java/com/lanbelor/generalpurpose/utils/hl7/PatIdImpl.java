// Stand-in for the maker's general-purpose library (not served by any registry), written from this project's callers.
package com.lanbelor.generalpurpose.utils.hl7;

/**
 * A patient id as an HL7 v2 CX value: id^^^namespace&universalId&universalIdType, followed by
 * ^typeCode when there is a type code. The searches pass "%" as namespace, so the value works as
 * an SQL LIKE pattern matching any namespace.
 */
public class PatIdImpl {
	private final String id;
	private final String universalId;
	private final String universalIdType;
	private final String namespace;
	private final String typeCode;

	public PatIdImpl(String id, String universalId, String universalIdType, String namespace, String typeCode) {
		this.id = id;
		this.universalId = universalId;
		this.universalIdType = universalIdType;
		this.namespace = namespace;
		this.typeCode = typeCode;
	}

	public String createHL7PatId() {
		String cx = id + "^^^" + namespace + "&" + universalId + "&" + universalIdType;
		return typeCode == null ? cx : cx + "^" + typeCode;
	}
}
