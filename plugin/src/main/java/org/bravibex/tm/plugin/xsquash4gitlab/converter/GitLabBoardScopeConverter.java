/*
 * Converts the filters of one board, from a project or group GraphQL response, into a
 * GitLabBoardScope. Each entry point wraps the generated board type in the matching BoardAdapter
 * variant, so one shared routine reads milestone, iteration, labels, assignee and weight from
 * either kind. Unlike the list converters, a missing project, group or board is not treated as
 * empty: it raises a RuntimeException built by GitLabConverters.exception.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.converter;

import java.util.Optional;

import org.bravibex.tm.plugin.xsquash4gitlab.adapter.BoardAdapter;
import org.bravibex.tm.plugin.xsquash4gitlab.controller.dto.GitLabNamedReferenceDto;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.GitLabBoardScope;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetGroupBoardScopeQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetProjectBoardScopeQuery;

public class GitLabBoardScopeConverter {

	public static GitLabBoardScope convertProjectBoardScope(GetProjectBoardScopeQuery.Data data) {
		// When data.project() or its board is null, orElseThrow raises the malformed-filters error
		// instead of returning an empty scope.
		return Optional
			.ofNullable(data.project())
			.map(GetProjectBoardScopeQuery.Project::board)
			.map(
				board -> {
					// The adapter hides the difference between the project and group board types.
					// Everything after this point is written once against BoardAdapter.
					BoardAdapter boardAdapter = new BoardAdapter.ProjectBoard(board);
					return convertGitLabBoardFilters(boardAdapter);
				}
			)
			.orElseThrow(() -> GitLabConverters.exception("Received malformed project board filters"));
	}

	/**
	 * Mirrors the project variant, reading data.group() and failing with a group-specific message.
	 */
	public static GitLabBoardScope convertGroupBoardScope(GetGroupBoardScopeQuery.Data data) {
		return Optional
			.ofNullable(data.group())
			.map(GetGroupBoardScopeQuery.Group::board)
			.map(
				board -> {
					BoardAdapter boardAdapter = new BoardAdapter.GroupBoard(board);
					return convertGitLabBoardFilters(boardAdapter);
				}
			)
			.orElseThrow(() -> GitLabConverters.exception("Received malformed group board filters"));
	}

	/**
	 * Arguments go to GitLabBoardScope in the order milestone, iteration, labels, assignee,
	 * weight. Labels and weight are passed straight from the adapter with no null handling here.
	 */
	private static GitLabBoardScope convertGitLabBoardFilters(final BoardAdapter boardAdapter) {
		return new GitLabBoardScope(
			extractMilestone(boardAdapter),
			extractIteration(boardAdapter),
			boardAdapter.getLabels(),
			extractAssignee(boardAdapter),
			boardAdapter.weight()
		);
	}

	/**
	 * extractNamedReference returns null only for a null board, and the Optional chain has already
	 * excluded that. The result is therefore always a reference holding whatever milestoneId and
	 * milestoneTitle return, even when those are null.
	 */
	private static GitLabNamedReferenceDto extractMilestone(final BoardAdapter board) {
		return GitLabConverters.extractNamedReference(
			board,
			BoardAdapter::milestoneId,
			BoardAdapter::milestoneTitle
		);
	}

	private static GitLabNamedReferenceDto extractIteration(final BoardAdapter board) {
		return GitLabConverters.extractNamedReference(
			board,
			BoardAdapter::iterationId,
			BoardAdapter::iterationTitle
		);
	}

	/**
	 * For the assignee, the username serves as the reference ID and the display name as its title.
	 */
	private static GitLabNamedReferenceDto extractAssignee(final BoardAdapter board) {
		return GitLabConverters.extractNamedReference(
			board,
			BoardAdapter::assigneeUsername,
			BoardAdapter::assigneeName
		);
	}

	private GitLabBoardScopeConverter() {
		throw new IllegalStateException("This class is not meant to be instantiated.");
	}
}
