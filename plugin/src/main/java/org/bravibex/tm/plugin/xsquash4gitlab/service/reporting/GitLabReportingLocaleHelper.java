/*
 * Turns remote requirement statistics into the named values of a GitLab issue note and hands them
 * to ReportingNoteFormatter for rendering. The signature and the FR-or-EN template choice are read
 * once in the constructor from the locale of the constructing thread. Status texts, by contrast,
 * are looked up in the message source against the caller's current locale on each call. The status
 * emoji and text, the three ratios and sorted Markdown links to TM requirements under the callback
 * URL fill the template's placeholders.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.service.reporting;

import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Named;

import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;
import org.bravibex.tm.service.internal.configuration.CallbackUrlProvider;
import org.bravibex.tm.service.statistics.testingstatus.RemoteRequirementStatistics;
import org.bravibex.tm.service.statistics.testingstatus.RemoteTestingStatus;
import org.bravibex.tm.service.statistics.testingstatus.exception.IllegalStatisticRatesException;

/**
 * This service is in charge of building GitLab issue notes from templates &amp; formatting info.
 */
@Service("org.bravibex.tm.plugin.xsquash4gitlab.GitLabReportingHelper")
public class GitLabReportingLocaleHelper {

	/**
	 * Percent first, then matching and total counts; %% prints a literal percent sign, so 50, 2
	 * and 4 give 50% (2/4).
	 */
	private static final String RATIO_PATTERN = "%d%% (%d/%d)";
	/**
	 * Appended to the callback URL, so requirement id 42 gives
	 * requirement-workspace/requirement/42/content.
	 */
	private static final String REQUIREMENT_ROUTE_FORMAT = "requirement-workspace/requirement/%d/content";

	private final ReportingNoteFormatter reportingNoteFormatter;
	private final CallbackUrlProvider callbackUrlProvider;
	private final MessageSource messageSource;
	private final String tmSignature;
	private final ReportingNoteFormatter.LocaleCode localeToUse;

	public GitLabReportingLocaleHelper(ReportingNoteFormatter reportingNoteFormatter,
									   CallbackUrlProvider callbackUrlProvider,
									   @Named("xsquash4GitLabMessageSource") MessageSource messageSource) {
		this.reportingNoteFormatter = reportingNoteFormatter;
		this.callbackUrlProvider = callbackUrlProvider;
		this.messageSource = messageSource;

		// Both values are fixed by the locale current when the bean is built.
		// GitLabReportingServiceImpl searches note bodies for this signature to recognise an
		// existing report note, so a changed message text leaves earlier notes unrecognised.
		this.tmSignature = getLocalizedSignature();
		this.localeToUse = findLocaleToUse();
	}

	/**
	 * Returns TM signature in application current locale
	 */
	public String getTmSignature() {
		return tmSignature;
	}

	/**
	 * <p>
	 * Build a note body, using templates and formatting information.
	 * </p>
	 *
	 * <p>
	 *     The template matches the application locale found at construction. It falls back to
	 *     EN if the locale is not French.
	 * </p>
	 *
	 * @param stats         the computed statistics
	 * @param issueRemoteKey    the remote key of the remote requirement
	 * @param requirementIds    the TM requirement ids whose statistics were part of the rollup
	 * @return body of the note
	 */
	public String buildReportNote(RemoteRequirementStatistics stats, String issueRemoteKey, Set<Long> requirementIds) {
		ReportingNoteFormatter.NoteParameters parameters = buildNoteParameters(stats, issueRemoteKey, requirementIds);
		return reportingNoteFormatter.formatReportNote(parameters, localeToUse);
	}

	private ReportingNoteFormatter.NoteParameters buildNoteParameters(RemoteRequirementStatistics stats, String issueRemoteKey, Set<Long> requirementIds) {

		// Status lookup throws IllegalStatisticRatesException when the rates match no status; it
		// is rethrown as IllegalArgumentException naming the remote key of the failing issue.
		try {
			RemoteTestingStatus status = RemoteTestingStatus.findStatus(stats);
			return new ReportingNoteFormatter.NoteParameters(
				getStatusEmoji(status),
				getStatusText(status),
				getRedactionRatio(stats),
				getVerificationRatio(stats),
				getValidationRatio(stats),
				makeLinksToRequirement(requirementIds),
				tmSignature
			);
		} catch (IllegalStatisticRatesException ex) {
			throw new IllegalArgumentException(String.format("Could not find testing status for remote key %s", issueRemoteKey), ex);
		}
	}

	private String getStatusEmoji(RemoteTestingStatus status) {
		switch (status) {
			case CONCEPTION:
				return ":pencil2:";
			case TO_EXECUTE:
				return ":checkered_flag:";
			case VALIDATION_IN_PROGRESS:
				return ":arrow_forward:";
			case VALID:
				return ":white_check_mark:";
			case INVALID:
				return ":x:";
			// Any status not listed above gets an empty emoji instead of failing.
			default:
				return "";
		}
	}

	private String getStatusText(RemoteTestingStatus status) {
		// The key is built from the enum constant name, so VALID looks up
		// reporting.testing.status.VALID and renaming a constant requires renaming its message.
		String code = "reporting.testing.status." + status.name();

		return messageSource.getMessage(code, null, LocaleContextHolder.getLocale());
	}

	private String getLocalizedSignature() {
		return messageSource.getMessage("reporting.signature", null, LocaleContextHolder.getLocale());
	}

	private String getRedactionRatio(RemoteRequirementStatistics stats) {
		return String.format(RATIO_PATTERN,
			stats.redactionRate.percentRoundedRate,
			stats.redactionRate.matchingCount,
			stats.redactionRate.totalCount);
	}

	private String getVerificationRatio(RemoteRequirementStatistics stats) {
		return String.format(RATIO_PATTERN,
			stats.verificationRate.percentRoundedRate,
			stats.verificationRate.matchingCount,
			stats.verificationRate.totalCount);
	}

	private String getValidationRatio(RemoteRequirementStatistics stats) {
		return String.format(RATIO_PATTERN,
			stats.validationRate.percentRoundedRate,
			stats.validationRate.matchingCount,
			stats.validationRate.totalCount);
	}

	/**
	 * Ids are sorted ascending before joining, so ids 7 and 3 give [3](...), [7](...); the stable
	 * order keeps bodies equal between runs when nothing changed, and an empty set yields an empty
	 * string.
	 */
	private String makeLinksToRequirement(Set<Long> requirementIds) {
		return requirementIds.stream()
			.sorted()
			.map(this::makeLinkToRequirement).collect(Collectors.joining(", "));
	}

	private String makeLinkToRequirement(Long requirementId) {
		String url = makeUrlToRequirement(requirementId);
		return String.format("[%d](%s)", requirementId, url);
	}

	private String makeUrlToRequirement(Long requirementId) {
		String baseUrl = callbackUrlProvider.getCallbackUrl().toExternalForm();

		// A slash is added only when missing, so the route is joined with exactly one.
		if (!baseUrl.endsWith("/")) {
			baseUrl += "/";
		}

		return baseUrl + String.format(REQUIREMENT_ROUTE_FORMAT, requirementId);
	}

	private ReportingNoteFormatter.LocaleCode findLocaleToUse() {
		Locale squashLocale = LocaleContextHolder.getLocale();

		// Only the language is compared, so any French variant such as fr_CA picks FR and every
		// other locale falls back to EN.
		if (Locale.FRENCH.getLanguage().equals(squashLocale.getLanguage())) {
			return ReportingNoteFormatter.LocaleCode.FR;
		} else {
			return ReportingNoteFormatter.LocaleCode.EN;
		}
	}

}
