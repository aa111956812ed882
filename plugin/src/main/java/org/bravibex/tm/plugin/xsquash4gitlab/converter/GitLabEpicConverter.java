/*
 * Converts epic query results into lists of ID and title references. The project variant reads
 * epics from the project's parent group, following project, group, epics, nodes. The group variant
 * reads them straight from the group. A null at any step gives an empty list.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.converter;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.bravibex.tm.plugin.xsquash4gitlab.controller.dto.GitLabNamedReferenceDto;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetGroupEpicsQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetProjectEpicsQuery;

public class GitLabEpicConverter {

	public static List<GitLabNamedReferenceDto> convertProjectEpics(
		GetProjectEpicsQuery.Data projectEpicsData
	) {
		// Epics are reached through project.group(), so a project whose group is absent from the
		// response yields an empty list.
		List<GetProjectEpicsQuery.Node> nodes = Optional
			.ofNullable(projectEpicsData.project())
			.map(GetProjectEpicsQuery.Project::group)
			.map(GetProjectEpicsQuery.Group::epics)
			.map(GetProjectEpicsQuery.Epics::nodes)
			.orElse(Collections.emptyList());
		return nodes.stream().map(GitLabEpicConverter::convertOneProjectEpic).collect(Collectors.toList());
	}

	/**
	 * The reference name comes from the epic's title.
	 */
	private static GitLabNamedReferenceDto convertOneProjectEpic(
		final GetProjectEpicsQuery.Node node
	) {
		return new GitLabNamedReferenceDto(node.id(), node.title());
	}

	/**
	 * Same shape as the project variant, minus the hop through project.group().
	 */
	public static List<GitLabNamedReferenceDto> convertGroupEpics(
		GetGroupEpicsQuery.Data groupEpicsData
	) {
		List<GetGroupEpicsQuery.Node> nodes = Optional
			.ofNullable(groupEpicsData.group())
			.map(GetGroupEpicsQuery.Group::epics)
			.map(GetGroupEpicsQuery.Epics::nodes)
			.orElse(Collections.emptyList());
		return nodes.stream().map(GitLabEpicConverter::convertOneGroupEpic).collect(Collectors.toList());
	}

	private static GitLabNamedReferenceDto convertOneGroupEpic(
		final GetGroupEpicsQuery.Node node
	) {
		return new GitLabNamedReferenceDto(node.id(), node.title());
	}

	/**
	 * Throws even when reached through reflection, so no instance can exist.
	 */
	private GitLabEpicConverter() {
		throw new IllegalStateException("This class is not meant to be instantiated.");
	}
}
