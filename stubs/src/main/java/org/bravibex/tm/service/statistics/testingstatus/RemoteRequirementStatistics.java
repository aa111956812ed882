// Stand-in for the host's test statistics of the requirements synchronised from one remote issue.
package org.bravibex.tm.service.statistics.testingstatus;

public class RemoteRequirementStatistics {

	/** Written test cases among the linked ones. */
	public final Rate redactionRate;
	/** Executed test cases among the linked ones. */
	public final Rate verificationRate;
	/** Passed test cases among the executed ones. */
	public final Rate validationRate;

	public RemoteRequirementStatistics(int linked, int written, int executed, int passed) {
		this.redactionRate = new Rate(written, linked);
		this.verificationRate = new Rate(executed, linked);
		this.validationRate = new Rate(passed, executed);
	}

	public static class Rate {
		public final int matchingCount;
		public final int totalCount;
		/** The share in percent, rounded; 0 when the total is 0. */
		public final int percentRoundedRate;

		Rate(int matchingCount, int totalCount) {
			this.matchingCount = matchingCount;
			this.totalCount = totalCount;
			this.percentRoundedRate = totalCount == 0 ? 0 : Math.round(100f * matchingCount / totalCount);
		}

		boolean isConsistent() {
			return matchingCount >= 0 && matchingCount <= totalCount;
		}
	}
}
