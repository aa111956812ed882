// Stand-in for the host's error on test figures that contradict each other.
package org.bravibex.tm.service.statistics.testingstatus.exception;

public class IllegalStatisticRatesException extends Exception {

	public IllegalStatisticRatesException(String message) {
		super(message);
	}
}
