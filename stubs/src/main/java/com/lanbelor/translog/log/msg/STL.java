// Stand-in for the maker's transaction-log library (not served by any registry), written from this project's callers.
package com.lanbelor.translog.log.msg;

import com.lanbelor.translog.log.obj.STLAction;
import com.lanbelor.translog.log.obj.STLActor;
import com.lanbelor.translog.log.obj.STLActorInstance;
import com.lanbelor.translog.log.obj.STLContentString;
import com.lanbelor.translog.log.obj.STLDevice;
import com.lanbelor.translog.log.obj.STLException;
import com.lanbelor.translog.log.obj.STLLevel;
import com.lanbelor.translog.log.obj.STLType;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.Duration;
import java.time.Instant;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * One transaction log message: it collects texts, contents and exceptions of one exchange, and
 * commitCatched writes them to the log as one entry, at ERROR when an error was collected. The act
 * part is the timed span of the action: it starts with the message, and stopActPart records how
 * long it took.
 */
public class STL {
	private static final Logger L = LogManager.getLogger(STL.class);

	private final String header;
	private final StringBuilder entries = new StringBuilder();
	private boolean error = false;
	private Instant actPart = Instant.now();

	public STL(STLType type, STLDevice device, STLActor actor, STLActorInstance instance, STLAction action) {
		this.header = type + "/" + device + "/" + actor + " [" + instance + "] " + action;
	}

	public void info(String text) {
		add(STLLevel.INFO, text);
	}

	public void error(String text) {
		add(STLLevel.ERROR, text);
	}

	public void addRequestContent(STLContentString content) {
		add(STLLevel.INFO, "Request " + content);
	}

	public void addResponseContent(STLContentString content) {
		add(STLLevel.INFO, "Response " + content);
	}

	public void addException(STLLevel level, STLException exception) {
		StringWriter trace = new StringWriter();
		exception.getCause().printStackTrace(new PrintWriter(trace));
		add(level, "Exception " + trace);
	}

	/** The start of the running act part, or null once it was stopped. */
	public Instant getActPart() {
		return actPart;
	}

	public void stopActPart() {
		info("Act part took " + Duration.between(actPart, Instant.now()).toMillis() + " ms");
		actPart = null;
	}

	/** Writes the collected entries as one log entry and starts afresh; it never throws. */
	public void commitCatched() {
		try {
			L.log(error ? Level.ERROR : Level.INFO, "{}{}", header, entries);
		} catch (RuntimeException e) {
			// The log must never break the exchange it records.
		}
		entries.setLength(0);
		error = false;
	}

	private void add(STLLevel level, String text) {
		error |= level == STLLevel.ERROR;
		entries.append('\n').append(level).append(": ").append(text);
	}
}
