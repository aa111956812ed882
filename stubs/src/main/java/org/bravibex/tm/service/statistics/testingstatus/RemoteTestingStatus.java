// Stand-in for the host's testing status of a remote issue, derived from its test statistics.
package org.bravibex.tm.service.statistics.testingstatus;

import org.bravibex.tm.service.statistics.testingstatus.exception.IllegalStatisticRatesException;

public enum RemoteTestingStatus {
	CONCEPTION, TO_EXECUTE, INVALID, VALIDATION_IN_PROGRESS, VALID;

	/**
	 * CONCEPTION while no test case is linked or some are not written, TO_EXECUTE while none is
	 * executed, INVALID when an execution failed, VALIDATION_IN_PROGRESS while some are not executed,
	 * else VALID.
	 */
	public static RemoteTestingStatus findStatus(RemoteRequirementStatistics stats) throws IllegalStatisticRatesException {
		if (!stats.redactionRate.isConsistent() || !stats.verificationRate.isConsistent() || !stats.validationRate.isConsistent()
			|| stats.verificationRate.matchingCount > stats.redactionRate.matchingCount) {
			throw new IllegalStatisticRatesException(String.format("Inconsistent test figures: %d linked, %d written, %d executed, %d passed",
				stats.redactionRate.totalCount, stats.redactionRate.matchingCount, stats.verificationRate.matchingCount,
				stats.validationRate.matchingCount));
		}
		if (stats.redactionRate.totalCount == 0 || stats.redactionRate.matchingCount < stats.redactionRate.totalCount) {
			return CONCEPTION;
		}
		if (stats.verificationRate.matchingCount == 0) {
			return TO_EXECUTE;
		}
		if (stats.validationRate.matchingCount < stats.validationRate.totalCount) {
			return INVALID;
		}
		if (stats.verificationRate.matchingCount < stats.verificationRate.totalCount) {
			return VALIDATION_IN_PROGRESS;
		}
		return VALID;
	}
}
