/*
 * Stand-in for the maker's audit library (not served by any registry), written from this
 * project's callers: the application taking part in an audit event, by name and user id.
 */
package com.lanbelor.audit;

public class ActiveParticipant {
	private final String userName;
	private final String userID;

	public ActiveParticipant(String userName, String userID) {
		this.userName = userName;
		this.userID = userID;
	}

	public String getUserName() {
		return userName;
	}

	public String getUserID() {
		return userID;
	}
}
