/*
 * Stand-in for the maker's audit library (not served by any registry), written from this
 * project's callers: the DICOM EventOutcomeIndicator values.
 */
package com.lanbelor.audit.transition;

public enum EventOutcomeIndicatorCodes {
	NOMINAL_SUCCESS("0"), MINOR_FAILURE("4"), SERIOUS_FAILURE("8"), MAJOR_FAILURE("12");

	private final String code;

	EventOutcomeIndicatorCodes(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
