package org.bravibex.tm.plugin.xsquash4gitlab.converter;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.bravibex.tm.plugin.xsquash4gitlab.controller.dto.GitLabNamedReferenceDto;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetGroupMilestonesQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetProjectMilestonesQuery;

/**
 * Turns project and group milestone query results into id/title references. Both variants follow
 * the same steps on different generated types.
 */
public class GitLabMilestoneConverter {

	/**
	 * Extracts the GitLab milestones data from GraphQL query result.
	 *
	 * @param projectMilestonesData
	 *            The result of the GraphQL query
	 * @return A list of the GitLab milestones
	 */
	public static List<GitLabNamedReferenceDto> convertProjectMilestones(GetProjectMilestonesQuery.Data projectMilestonesData) {
		// A missing project, milestone connection or node list gives an empty list. The data
		// argument itself must be non-null.
		List<GetProjectMilestonesQuery.Node> nodes = Optional.ofNullable(projectMilestonesData.project())
			.map(GetProjectMilestonesQuery.Project::milestones)
			.map(GetProjectMilestonesQuery.Milestones::nodes)
			.orElse(Collections.emptyList());

		return nodes.stream()
			.map(GitLabMilestoneConverter::convertOneProjectMilestone)
			.collect(Collectors.toList());
	}

	/**
	 * Id and title are passed on as received, so null values reach the DTO unchanged.
	 */
	private static GitLabNamedReferenceDto convertOneProjectMilestone(GetProjectMilestonesQuery.Node node) {
        return new GitLabNamedReferenceDto(
			node.id(),
			node.title()
		);
	}

	/**
	 * Extracts the GitLab milestones data from GraphQL query result.
	 *
	 * @param groupMilestonesData
	 *            The result of the GraphQL query
	 * @return A list of the GitLab milestones
	 */
	public static List<GitLabNamedReferenceDto> convertGroupMilestones(GetGroupMilestonesQuery.Data groupMilestonesData) {
		// A missing group or milestone list gives an empty list, as for projects.
		List<GetGroupMilestonesQuery.Node> nodes = Optional.ofNullable(groupMilestonesData.group())
			.map(GetGroupMilestonesQuery.Group::milestones)
			.map(GetGroupMilestonesQuery.Milestones::nodes)
			.orElse(Collections.emptyList());

		return nodes.stream()
			.map(GitLabMilestoneConverter::convertOneGroupMilestone)
			.collect(Collectors.toList());
	}

	private static GitLabNamedReferenceDto convertOneGroupMilestone(GetGroupMilestonesQuery.Node node) {
        return new GitLabNamedReferenceDto(
			node.id(),
			node.title()
		);
	}

	private GitLabMilestoneConverter() {
		throw new IllegalStateException("This class is not meant to be instantiated.");
	}

}
