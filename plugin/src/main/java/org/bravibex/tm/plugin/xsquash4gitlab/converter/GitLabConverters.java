/*
 * Shared helpers for the GitLab converters. They read a project or group ID out of GraphQL results
 * as an Optional, build named references and notes from any object through extractor callbacks,
 * and create the RuntimeException the converters throw.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.converter;

import java.util.Optional;

import org.bravibex.tm.plugin.xsquash4gitlab.controller.dto.GitLabNamedReferenceDto;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.GitLabNote;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetGroupIdQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetProjectIdQuery;

public class GitLabConverters {

	/**
	 * Returns empty when the response holds no project. Otherwise it wraps project.id(), which
	 * Optional.of requires to be non-null.
	 */
	public static Optional<String> extractProjectId(GetProjectIdQuery.Data data) {
		GetProjectIdQuery.Project project = data.project();
		if (project == null) {
			return Optional.empty();
		}

		return Optional.of(project.id());
	}

	public static Optional<String> extractGroupId(GetGroupIdQuery.Data data) {
		GetGroupIdQuery.Group group = data.group();
		if (group == null) {
			return Optional.empty();
		}

		return Optional.of(group.id());
	}

	/**
	 * Only builds the exception and does not throw it, so callers can hand it to orElseThrow
	 * through a supplier.
	 */
	public static RuntimeException exception(String message) {
		return new RuntimeException(message);
	}

	/**
	 * Generic over T, so one helper serves boards, iterations and other types. For example, given
	 * a board with BoardAdapter::milestoneId and BoardAdapter::milestoneTitle, it returns a
	 * reference holding that board's milestone ID and title. A null entity yields null, not an
	 * empty reference.
	 */
	public static <T> GitLabNamedReferenceDto extractNamedReference(
		final T entity,
		final StringPropertyExtractor<T> idExtractor,
		final StringPropertyExtractor<T> titleExtractor
	) {
		if (entity == null) {
			return null;
		}
		return new GitLabNamedReferenceDto(
			idExtractor.extract(entity),
			titleExtractor.extract(entity)
		);
	}

	public static <T> GitLabNote extractGitLabNote(
		final T entity,
		final ObjectPropertyExtractor<T> idExtractor,
		final StringPropertyExtractor<T> bodyExtractor
	) {
		if (entity == null) {
			return null;
		}
		// The ID extractor returns an Object, which is turned into a string with toString. The ID
		// must therefore be non-null, while the body is passed through as it is.
		return new GitLabNote(idExtractor.extract(entity).toString(), bodyExtractor.extract(entity));
	}

	private GitLabConverters() {
		throw new IllegalStateException("This class is not meant to be instantiated.");
	}
}
