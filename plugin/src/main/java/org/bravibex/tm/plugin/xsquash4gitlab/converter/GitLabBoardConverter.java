/*
 * Turns GitLab GraphQL board query results, for a project or for a group, into lists of ID and
 * name references. Each public method walks the response through Optional, so a missing project,
 * group, boards object or node list yields an empty list rather than an exception. Each node is
 * then mapped through the convertOne overload that matches its generated type. Only static methods
 * are offered, and the constructor refuses instantiation.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.converter;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.bravibex.tm.plugin.xsquash4gitlab.controller.dto.GitLabNamedReferenceDto;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetGroupBoardsQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetProjectBoardsQuery;

public class GitLabBoardConverter {

	public static List<GitLabNamedReferenceDto> convertProjectBoards(
		GetProjectBoardsQuery.Data data
	) {
		// Any null step from project to boards to nodes gives an empty list. The data argument
		// itself is dereferenced directly, so it must not be null.
		List<GetProjectBoardsQuery.Node> nodes = Optional
			.ofNullable(data.project())
			.map(GetProjectBoardsQuery.Project::boards)
			.map(GetProjectBoardsQuery.Boards::nodes)
			.orElse(Collections.emptyList());
		return nodes.stream().map(GitLabBoardConverter::convertOne).collect(Collectors.toList());
	}

	/**
	 * Java picks this overload by node type. The group overload below has the same body for the
	 * group query's node.
	 */
	private static GitLabNamedReferenceDto convertOne(final GetProjectBoardsQuery.Node node) {
		return new GitLabNamedReferenceDto(node.id(), node.name());
	}

	/**
	 * Same null handling as the project variant, but the path starts at data.group().
	 */
	public static List<GitLabNamedReferenceDto> convertGroupBoards(GetGroupBoardsQuery.Data data) {
		List<GetGroupBoardsQuery.Node> nodes = Optional
			.ofNullable(data.group())
			.map(GetGroupBoardsQuery.Group::boards)
			.map(GetGroupBoardsQuery.Boards::nodes)
			.orElse(Collections.emptyList());
		return nodes.stream().map(GitLabBoardConverter::convertOne).collect(Collectors.toList());
	}

	private static GitLabNamedReferenceDto convertOne(final GetGroupBoardsQuery.Node node) {
		return new GitLabNamedReferenceDto(node.id(), node.name());
	}

	/**
	 * Throws even when reached through reflection, so no instance can exist.
	 */
	private GitLabBoardConverter() {
		throw new IllegalStateException("This class is not meant to be instantiated.");
	}
}
