package org.bravibex.tm.plugin.xsquash4gitlab.converter;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Date;

/**
 * Parses GitLab's ISO 8601 values: timestamps with an offset, and dates, taken at midnight UTC.
 */
public class DateConverter {

	public static Date parseDateTime(String iso8601DateTime) {
		return Date.from(OffsetDateTime.parse(iso8601DateTime).toInstant());
	}

	public static Date parseDate(String iso8601Date) {
		return Date.from(LocalDate.parse(iso8601Date).atStartOfDay(ZoneOffset.UTC).toInstant());
	}

	private DateConverter() {
		throw new IllegalStateException("This class is not meant to be instantiated.");
	}
}
