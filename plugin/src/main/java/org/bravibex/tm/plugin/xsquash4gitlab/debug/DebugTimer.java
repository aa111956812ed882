/*
 * Collects elapsed-time lines in one static instance and writes them out on demand. Every public
 * call does nothing while the timer is disabled. start must run once before mark or flush; until
 * then they only log an error. Lines go to the custom log function when one is set, and otherwise
 * to the class logger at debug level.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.debug;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple tool to measure time between the execution of several pieces of code.
 * Useful only in debug context, hence the name.
 */
public class DebugTimer {
	private static final Logger LOGGER = LoggerFactory.getLogger(DebugTimer.class);
	private static final boolean PRINT_ON_EACH_MARK = false;
	private static final String PREFIX = "DEBUG TIMER : ";
	/** The singleton instance. */
	private static final DebugTimer INSTANCE = new DebugTimer();

	private boolean enabled = false;
	private boolean started = false;
	private long startTime;
	private long previousTime;
	private final List<String> messages = new ArrayList<>();
	private Function<String, Void> customLogFunction;

	// --------------------------- CONTROL METHODS ---------------------------
	public static void setEnabled(boolean enabled) {
		INSTANCE.enabled = enabled;
	}

	public static void start() {
		if (!INSTANCE.enabled) {
			return;
		}

		INSTANCE.startTime = System.currentTimeMillis();
		// previousTime starts equal to startTime so the first mark reports the same step and total
		// duration.
		INSTANCE.previousTime = INSTANCE.startTime;
		INSTANCE.messages.clear();
		INSTANCE.started = true;
		doLog(String.format("%stimer restarted.%n", PREFIX));
	}

	public static void mark(String message) {
		if (!INSTANCE.enabled) {
			return;
		}

		if (checkIfStarted()) {
			long now = System.currentTimeMillis();
			// With start at 1000 ms, a mark at 1250 gives "250ms (total: 250ms) - a", and a later
			// mark at 1400 gives "150ms (total: 400ms) - b".
			String line = String.format("%sms (total: %sms) - %s", (now - INSTANCE.previousTime), (now - INSTANCE.startTime), message);
			INSTANCE.messages.add(line);
			INSTANCE.previousTime = now;
		}
	}

	public static void flush() {
		if (!INSTANCE.enabled) {
			return;
		}

		if (checkIfStarted()) {
			doLog(String.format("%sFlushing messages collected so far :%n", PREFIX));

			// The messages are not cleared here, so a second flush repeats them; only start
			// empties the list.
			for (String message : INSTANCE.messages) {
				doLog(message);
			}
		}
	}

	public static void setCustomLogger(Function<String, Void> customLogFunction) {
		INSTANCE.customLogFunction = customLogFunction;
	}

	// --------------------------- UTILITY METHODS ---------------------------
	private static boolean checkIfStarted() {
		if (!INSTANCE.started) {
			doLog("Error : you have to start the timer once before collecting or flushing messages.");
			return false;
		}

		return true;
	}

	private static void doLog(String message) {
		// Passing null to setCustomLogger sends output back to LOGGER.debug.
		if (INSTANCE.customLogFunction != null) {
			INSTANCE.customLogFunction.apply(message);
		} else {
			LOGGER.debug(message);
		}
	}
}
