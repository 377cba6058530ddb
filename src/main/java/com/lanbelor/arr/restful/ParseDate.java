/*
 * Turns a list of one or two prefixed date strings into an optional lower and upper bound. The
 * constructor reads each entry. A "ge" prefix sets the lower bound and "le" sets the upper bound,
 * with the rest of the string parsed by Joda-Time's DateTime into a java.util.Date. The getters
 * return whatever was set, or null.
 */
package com.lanbelor.arr.restful;

import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.DateTime;

public class ParseDate {
	private static final Logger L = LogManager.getLogger(ParseDate.class);
	
	private Date lowerBound;
	private Date upperBound;
	
	/**
	 * A null or empty list leaves both bounds null, and more than two entries is rejected. An
	 * entry with neither prefix is skipped. Two entries with the same prefix keep the second
	 * value, so "ge" followed by "ge" leaves the upper bound null.
	 */
	public ParseDate(List<String> dtFrom) {
		if(dtFrom != null && dtFrom.size() > 0){
			L.debug("dtFrom is not null, size is "+dtFrom.size());
			if(dtFrom.size() > 2){
				throw new IllegalArgumentException("Invalid number of date arguments");
			}
			L.debug("dtFrom is the correct size");
			String dt1 = dtFrom.get(0);
			L.debug("Analyzing dt1: "+dt1);
			if(dt1.startsWith("ge")){
				L.debug("Checking if dt1 is ge");
				// substring(2) drops the two-letter prefix, so only the ISO-8601 text after it
				// reaches DateTime, which throws IllegalArgumentException if it cannot parse it.
				String bound = dt1.substring(2);
				DateTime dt = new DateTime(bound);
				this.lowerBound = dt.toDate();
				L.debug("set lower bound"+this.lowerBound);
			}else if(dt1.startsWith("le")){
				L.debug("dt1 is not ge, it is le");
				String bound = dt1.substring(2);
				DateTime dt = new DateTime(bound);
				this.upperBound = dt.toDate();
				L.debug("Setting upper bound "+this.upperBound);
			}
			L.debug("Checking now if I've another paramter");
			if (dtFrom.size() == 2){
				L.debug("Yes, I do");
				String dt2 = dtFrom.get(1);
				L.debug("dt2 is "+dt2);
				if(dt2.startsWith("ge")){
					L.debug("Checking if dt2 is ge");
					String bound = dt2.substring(2);
					DateTime dt = new DateTime(bound);
					this.lowerBound = dt.toDate();
					L.debug("set lower bound"+this.lowerBound);
				}else if(dt2.startsWith("le")){
					L.debug("dt2 is not ge, it is le");
					String bound = dt2.substring(2);
					DateTime dt = new DateTime(bound);
					this.upperBound = dt.toDate();
					L.debug("Setting upper bound "+this.upperBound);
				}
			}
		}
	}

	public Date getLowerBoundAsInstant() {
		return this.lowerBound;
	}

	public Date getUpperBoundAsInstant() {
		return this.upperBound;
	}
}
