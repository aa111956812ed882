/*
 * Loads one Markdown note template per LocaleCode from the classpath after construction and
 * renders notes by replacing {{name}} placeholders with the values of a NoteParameters map.
 * Templates are cached in an EnumMap keyed by locale, so formatReportNote relies on
 * loadReportNoteTemplates having run first, which the container does through @PostConstruct.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.service.reporting;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.text.StrSubstitutor;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.stereotype.Service;

@Service("org.bravibex.tm.plugin.xsquash4gitlab.ReportingNoteFormatter")
public class ReportingNoteFormatter {

	/**
	 * Filled with the locale's fileNameSuffix, so EN loads ./xsquash4gitlab-note-template_en.md
	 * through the class loader.
	 */
	private static final String DATA_PATH_FORMAT = "./xsquash4gitlab-note-template_%s.md";
	/**
	 * Placeholders take the form {{statusEmoji}}; one with no matching key is left in the text as
	 * written.
	 */
	private static final String SUBSTITUTOR_PREFIX = "{{";
	private static final String SUBSTITUTOR_SUFFIX = "}}";

	public enum LocaleCode {
		FR("fr"),
		EN("en");

		public final String fileNameSuffix;

		LocaleCode(String fileNameSuffix) {
			this.fileNameSuffix = fileNameSuffix;
		}
	}

	private final EnumMap<LocaleCode, String> templateByLocaleCode = new EnumMap<>(LocaleCode.class);

	/**
	 * Format a notes body from parameters, using a template for the provided locale.
	 */
	public String formatReportNote(NoteParameters parameters, LocaleCode localeCode) {
		StrSubstitutor sub = new StrSubstitutor(parameters.raw(), SUBSTITUTOR_PREFIX, SUBSTITUTOR_SUFFIX);
		return sub.replace(templateByLocaleCode.get(localeCode));
	}

	@PostConstruct
	public void loadReportNoteTemplates() {
		// Cleared first so a repeated call replaces the templates rather than mixing old and new
		// ones.
		templateByLocaleCode.clear();

		Arrays.stream(LocaleCode.values()).forEach(localeCode -> {
			try {
				String resourcePath = String.format(DATA_PATH_FORMAT, localeCode.fileNameSuffix);
				Resource resource = new PathMatchingResourcePatternResolver(getClass().getClassLoader()).getResource(resourcePath);
				try (InputStream inputStream = resource.getInputStream()) {
					String fileContent = new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
					templateByLocaleCode.put(localeCode, fileContent);
				}
			} catch (IOException ioException) {
				// A missing or unreadable template for any locale aborts loading, so the bean
				// fails at startup instead of when a note is first formatted.
				throw new IllegalStateException(String.format("Error while loading the report note template for locale %s. Make sure the template file exists.", localeCode.fileNameSuffix), ioException);
			}
		});
	}

	/**
	 * Keys stored here must match the placeholder names in the template files; raw hands the
	 * backing map itself to the substitutor.
	 */
	static class NoteParameters {

		private final Map<String, String> values = new HashMap<>();

		public NoteParameters(String statusEmoji, String statusText, String redactionRatio, String verificationRatio,
							  String validationRatio, String links, String tmSignature) {
			this.values.put("statusEmoji", statusEmoji);
			this.values.put("statusText", statusText);
			this.values.put("redactionRatio", redactionRatio);
			this.values.put("verificationRatio", verificationRatio);
			this.values.put("validationRatio", validationRatio);
			this.values.put("links", links);
			this.values.put("tmSignature", tmSignature);
		}

		public Map<String, String> raw() {
			return this.values;
		}
	}
}
